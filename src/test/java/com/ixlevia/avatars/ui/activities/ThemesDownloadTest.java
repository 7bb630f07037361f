/*
 * Drives a theme row of ThemesActivity under Robolectric against a local CdnServer. One test
 * clicks the row's action to download a theme and checks that the row's state text climbs through
 * percentages to Installed, then clicks again to remove it. The other test asks for a theme the
 * server cannot deliver and checks that the row falls back and a 404 toast appears. row builds the
 * activity for a theme id and takes the first child of its list. states steps the main looper one
 * task at a time and records each change of the state text, so the percentages in between are seen
 * as well as the final text.
 */
package com.ixlevia.avatars.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixlevia.avatars.PackTestSupport;
import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.PackageRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cdn.CdnServer;

@RunWith(RobolectricTestRunner.class)
public class ThemesDownloadTest {

    /**
     * Builds, starts and resumes a fresh ThemesActivity for the theme id and returns the first row
     * of its list; the tests treat that row as the requested theme.
     */
    private static View row(int themeId) {
        ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class,
                new Intent(AvatarsApplication.getInstance(), ThemesActivity.class).putExtra(ThemesActivity.EXTRA_THEME_ID, themeId))
                .setup().get();
        return ((android.view.ViewGroup) themes.findViewById(R.id.themes_list)).getChildAt(0);
    }

    private static String state(View row) {
        return ((TextView) row.findViewById(R.id.theme_state)).getText().toString();
    }

    /** The row's state texts as the main looper delivers the events, one task at a time, up to the last. */
    private static List<String> states(View row, String last) throws Exception {
        List<String> states = new ArrayList<>();
        // A 20 second wall-clock limit: if the looper stays idle that long without the text
        // reaching last, the assert below fails instead of the test hanging.
        long end = System.currentTimeMillis() + 20000;
        // Only seeing last as the most recent recorded text ends the loop, so a text that skips
        // last runs into the timeout.
        while (states.isEmpty() || !states.get(states.size() - 1).equals(last)) {
            // Idle means the background work has not posted anything yet, so the loop sleeps
            // briefly and polls again.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(5);
                continue;
            }
            // Runs exactly one posted task, so each update to the text can be seen before the next
            // one overwrites it.
            shadowOf(Looper.getMainLooper()).runOneTask();
            // Repeated equal texts are recorded once, so Downloading 0% followed by Downloading 0%
            // leaves one entry.
            if (states.isEmpty() || !states.get(states.size() - 1).equals(state(row))) {
                states.add(state(row));
            }
        }
        return states;
    }

    @Test
    public void aThemeIsDownloadedAndRemovedFromItsRow() throws Exception {
        CdnServer server = PackTestSupport.serve(PackTestSupport.archives());
        View row = row(200);
        assertEquals("Not installed", state(row));
        row.findViewById(R.id.theme_action).performClick();
        List<String> states = states(row, "Installed");
        server.stop();

        // The first entry is the text after the first looper task, so this holds whether the click
        // or that task set it.
        assertEquals("Downloading 0%", states.get(0));
        assertTrue(states.size() > 2);
        // Non-digits are stripped, so "Downloading 42%" gives 42; the last entry is skipped
        // because "Installed" has no digits and parseInt would throw on the empty string.
        for (int i = 1; i < states.size() - 1; i++) {
            int before = Integer.parseInt(states.get(i - 1).replaceAll("\\D", ""));
            assertTrue(Integer.parseInt(states.get(i).replaceAll("\\D", "")) >= before);
        }
        // Drains the remaining tasks so that the action button's label has caught up once the
        // state reads Installed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Remove", ((TextView) row.findViewById(R.id.theme_action)).getText().toString());

        // The remover reports through the theme it was given, and the row shows that theme as it is
        // when the report arrives; holding the repository's lock stops the remover after its start.
        synchronized (PackageRepository.class) {
            row.findViewById(R.id.theme_action).performClick();
            assertEquals("Removing 0%", states(row, "Removing 0%").get(0));
        }
        // Runs after the lock is released, since a remover still held back by it would never reach
        // Not installed and this wait would time out.
        states(row, "Not installed");
        assertFalse(PackageRepository.getInstance().isInstalled(104));
    }

    @Test
    public void aFailedDownloadResetsTheRowAndShowsTheError() throws Exception {
        CdnServer server = PackTestSupport.serve(PackTestSupport.archives());
        // Theme 5500 is one the server cannot deliver, so the download fails.
        View row = row(5500);
        row.findViewById(R.id.theme_action).performClick();
        List<String> states = states(row, "Not installed");
        server.stop();

        // Exactly two entries: the download showed 0% and was reset with no progress in between.
        assertEquals(List.of("Downloading 0%", "Not installed"), states);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(404)"));
    }
}
