/*
 * Checks the home screen. It covers the feed built from home data (headings, theme rows, preview
 * buttons and an ad), the progress shown around loading, and opening a theme from a preview
 * button. It also checks the what's-new dialog, which a second screen does not show again. The
 * feed helper flattens the item list into one string per row so whole feeds can be compared, and
 * the presenter cast lets tests push home data straight into the screen.
 */
package com.ixlevia.avatars.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.data.homedata.HomeData;
import com.ixlevia.avatars.mvp.home.HomeLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** The texts of the feed, a row of buttons or a theme row as one line each. */
    private static List<String> feed(HomeActivity home) {
        List<String> lines = new ArrayList<>();
        ViewGroup items = home.findViewById(R.id.items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            // A bare TextView is a heading or the ad, and a row holding theme_name is a theme row,
            // read as its name then its action. Any other row is read as a group of TextView
            // buttons, each written in brackets, such as "[Animals][Love][Eyes]".
            if (row instanceof TextView) {
                lines.add(((TextView) row).getText().toString());
            } else if (row.findViewById(R.id.theme_name) != null) {
                lines.add(((TextView) row.findViewById(R.id.theme_name)).getText() + " "
                        + ((TextView) row.findViewById(R.id.theme_action)).getText());
            } else {
                StringBuilder buttons = new StringBuilder();
                for (int b = 0; b < ((ViewGroup) row).getChildCount(); b++) {
                    buttons.append('[').append(((TextView) ((ViewGroup) row).getChildAt(b)).getText()).append(']');
                }
                lines.add(buttons.toString());
            }
        }
        return lines;
    }

    private static HomeLifecycle.HomeAdsListener presenter(HomeActivity home) {
        // The cast throws ClassCastException if the screen's presenter does not implement
        // HomeLifecycle.HomeAdsListener.
        return (HomeLifecycle.HomeAdsListener) home.presenter;
    }

    @Test
    public void theAppOpensOnTheHomeFeed() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling the main looper lets work posted there lay out the feed before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Christmas stickers are here", ((TextView) home.findViewById(R.id.banner)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.progress).getVisibility());
        // The feed runs headings, theme rows with their action, one row of preview buttons,
        // popular rows, and then the ad.
        assertEquals(List.of("New themes", "christmas Buy", "crazy Buy", "football Buy",
                "Sticker packs", "[Animals][Love][Eyes]",
                "Popular", "animal Download", "love Download", "eyes Download", "beard Download", "half_face Download",
                "Ad"), feed(home));

        // Child 5 is the row of preview buttons, and its first button must open the themes screen
        // on theme 200.
        ViewGroup previews = (ViewGroup) ((ViewGroup) home.findViewById(R.id.items)).getChildAt(5);
        previews.getChildAt(0).performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(ThemesActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(200, details.getIntExtra(ThemesActivity.EXTRA_THEME_ID, 0));
    }

    @Test
    public void aFailingItemIsSkippedAndAnEmptyFeedOnlyHidesTheProgress() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The THEMES item carries no data and is left out, while the PREVIEWS and ADS items after
        // it still show.
        presenter(home).onHomeDataLoaded(new HomeData("{\"items\": [{\"type\": \"THEMES\"},"
                + " {\"type\": \"PREVIEWS\", \"data\": {\"previews\": [{\"packId\": 105, \"title\": \"Fantasy\"}]}},"
                + " {\"type\": \"ADS\", \"data\": {}}]}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("[Fantasy]", "Ad"), feed(home));

        // onLoadingStart shows the progress. An empty item list then hides it and leaves the feed
        // as it was.
        presenter(home).onLoadingStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.progress).getVisibility());
        presenter(home).onHomeDataLoaded(new HomeData("{\"items\": []}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.findViewById(R.id.progress).getVisibility());
        assertEquals(List.of("[Fantasy]", "Ad"), feed(home));
    }

    @Test
    public void whatsNewShowsOnceAfterAVersionChange() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("whats_new");
        // On this first start the what's-new dialog is shown under the tag whats_new, with the
        // version, the title and two entries in its gallery.
        assertTrue(dialog.getDialog().isShowing());
        View root = dialog.getView();
        assertEquals("v.1.33", ((TextView) root.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(home.getString(R.string.whats_new_title), ((TextView) root.findViewById(R.id.tv_title)).getText().toString());
        ViewGroup list = root.findViewById(R.id.gallery_view);
        assertEquals(2, list.getChildCount());

        root.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK removes the dialog fragment, and a second home screen in the same test finds
        // no dialog under that tag.
        assertFalse(dialog.isAdded());

        HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next.getFragmentManager().findFragmentByTag("whats_new"));
    }
}
