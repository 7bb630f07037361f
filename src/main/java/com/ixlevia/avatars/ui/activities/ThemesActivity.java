/*
 * Lists themes through ThemeRow, keeping each row and its latest ThemeWrapper by pack id so
 * onThemeChanged and refreshThemes can rebind rows in place. The picked photo lives in the
 * presenter's session cookies: a pick replaces them, showPhoto hands the photo to the filter
 * renderer, and the rows are refreshed so photo templates appear. Template previews open
 * EditActivity and the paint button opens PaintActivity, both with the photo in
 * MediaSessionManager's extras.
 */
package com.ixlevia.avatars.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.data.AvatarPhoto;
import com.ixlevia.avatars.data.AvatarTemplate;
import com.ixlevia.avatars.data.Operation;
import com.ixlevia.avatars.data.PhotoPath;
import com.ixlevia.avatars.data.wrappers.ThemeWrapper;
import com.ixlevia.avatars.media.MediaSessionManager;
import com.ixlevia.avatars.media.SessionCookies;
import com.ixlevia.avatars.mvp.theme.ThemeContract;
import com.ixlevia.avatars.mvp.theme.ThemeView;
import com.ixlevia.avatars.presenter.PresenterFactory;
import com.ixlevia.avatars.utils.AvatarFilterRenderer;
import com.ixlevia.avatars.utils.AvatarRenderer;

import java.util.List;

/**
 * The themes the presenter loads (or the one theme EXTRA_THEME_ID names), with their state and
 * actions and, for an installed pack, previews of its templates; and the photo the editor and
 * paint screens work on.
 */
public class ThemesActivity extends PresenterActivity<ThemeContract> implements ThemeView, ThemeRow.Actions {

    /**
     * Pack id; when set, only that theme is listed, as HomeActivity's details link does.
     */
    public static final String EXTRA_THEME_ID = "theme_id";
    private static final int PICK_PHOTO = 1;

    private LinearLayout list;
    private final SparseArray<View> rows = new SparseArray<>();
    /**
     * The latest ThemeWrapper per pack id, which refreshThemes rebinds.
     */
    private final SparseArray<ThemeWrapper> themes = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        list = findViewById(R.id.themes_list);
        findViewById(R.id.pick_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any content of an image type; the result comes back in onActivityResult under
                // PICK_PHOTO.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
            }
        });
        findViewById(R.id.paint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(withPhoto(new Intent(ThemesActivity.this, PaintActivity.class)));
            }
        });
        presenter = PresenterFactory.createThemePresenter(this, this);
        // presenter.onCreate receives the saved state first, since showPhoto reads the presenter's
        // session cookies.
        presenter.onCreate(getIntent(), savedInstanceState);
        showPhoto();
        presenter.onStartup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other requests, a cancelled pick and a result without a Uri are ignored.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        if (AvatarPhoto.isDecodable(uri, getContentResolver())) {
            // The picked photo has only a Uri; its path is null.
            presenter.setSessionCookies(new SessionCookies(new PhotoPath(null, uri.toString())));
            showPhoto();
            // Rebinding every row rebuilds the previews of idle themes, so photo templates now
            // appear.
            refreshThemes();
        } else {
            Toast.makeText(this, R.string.photo_not_image, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The picked photo is what the photo templates are shown on, and what the paint screen opens.
     */
    private void showPhoto() {
        SessionCookies cookies = presenter.getSessionCookies();
        TextView state = findViewById(R.id.photo_state);
        // Paint stays disabled without a photo, so withPhoto never runs from it without cookies.
        findViewById(R.id.paint).setEnabled(cookies != null);
        if (cookies == null) {
            state.setText(R.string.photo_none);
        } else {
            PhotoPath photo = cookies.getPhoto();
            state.setText(getString(R.string.photo_picked, photo.getUri()));
            // Cleared on every pick or restore, before the new source bitmap is set.
            AvatarFilterRenderer.getInstance().clearCache();
            AvatarFilterRenderer.getInstance().setSourceBitmap(
                    AvatarPhoto.decodeBitmap(photo.getPath(), photo.getUri(), getContentResolver(), null));
        }
    }

    private Intent withPhoto(Intent intent) {
        // Needs session cookies: both callers check for a photo first.
        PhotoPath photo = presenter.getSessionCookies().getPhoto();
        return intent.putExtra(MediaSessionManager.EXTRA_PHOTO_PATH, photo.getPath())
                .putExtra(MediaSessionManager.EXTRA_PHOTO_URI, photo.getUri());
    }

    /**
     * Opens the editor on the picked photo with the template's sticker.
     */
    private View.OnClickListener editor(final ThemeWrapper theme, final AvatarTemplate template) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a photo the editor is not opened and the no-photo text is shown instead.
                if (presenter.getSessionCookies() == null) {
                    Toast.makeText(ThemesActivity.this, R.string.photo_none, Toast.LENGTH_LONG).show();
                    return;
                }
                // The template goes by pack id and template id, which EditActivity looks up in
                // ThemesStore.
                startActivity(withPhoto(new Intent(ThemesActivity.this, EditActivity.class))
                        .putExtra(EditActivity.EXTRA_THEME_ID, theme.getPack().getId())
                        .putExtra(EditActivity.EXTRA_TEMPLATE_ID, template.getId()));
            }
        };
    }

    private static boolean isPhotoTemplate(AvatarTemplate template) {
        for (Operation operation : template.getOperations()) {
            // A template counts as a photo template if any operation is of type Operation.PHOTO or
            // carries a PhotoPath value.
            if (operation.getType() == Operation.PHOTO || operation.getValue() instanceof PhotoPath) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void showThemes(List<ThemeWrapper> all) {
        // -1, the default, lists every theme.
        int only = getIntent().getIntExtra(EXTRA_THEME_ID, -1);
        list.removeAllViews();
        rows.clear();
        for (ThemeWrapper theme : all) {
            int id = theme.getPack().getId();
            if (only == -1 || only == id) {
                View row = ThemeRow.create(this, list, theme, this);
                rows.put(id, row);
                themes.put(id, theme);
                list.addView(row);
                showPreviews(row, theme);
            }
        }
    }

    /**
     * One preview per template of an installed pack, a photo template's only once a photo is
     * picked; each view's id is its template's id, which the renderers key their caches by.
     */
    private void showPreviews(View row, ThemeWrapper theme) {
        ViewGroup previews = row.findViewById(R.id.theme_previews);
        // Cleared first, so rebuilding on a state change or a new photo does not duplicate
        // previews.
        previews.removeAllViews();
        if (!ThemeRow.pack(theme).isInstalled()) {
            return;
        }
        int size = getResources().getDimensionPixelSize(R.dimen.preview_thumb_size);
        for (AvatarTemplate template : theme.getPack().getTemplateList()) {
            boolean photo = isPhotoTemplate(template);
            // Photo templates wait for a photo; the others show regardless.
            if (photo && presenter.getSessionCookies() == null) {
                continue;
            }
            ImageView preview = new ImageView(this);
            preview.setId(template.getId());
            preview.setOnClickListener(editor(theme, template));
            previews.addView(preview, new LinearLayout.LayoutParams(size, size));
            // Photo templates render through the filter renderer, which holds the picked photo as
            // its source; the rest through AvatarRenderer.
            if (photo) {
                AvatarFilterRenderer.getInstance().showAvatar(preview, template);
            } else {
                AvatarRenderer.getInstance().showAvatar(preview, template);
            }
        }
    }

    @Override
    public void onThemeChanged(ThemeWrapper theme) {
        int id = theme.getPack().getId();
        View row = rows.get(id);
        // A theme filtered out by EXTRA_THEME_ID has no row and is ignored.
        if (row != null) {
            themes.put(id, theme);
            ThemeRow.bind(row, theme, this);
            // Previews are rebuilt only in state 0, so they stay as they were while a download or
            // removal runs.
            if (theme.getState() == 0) {
                showPreviews(row, theme);
            }
        }
    }

    @Override
    public void onCarouselStateChanged(boolean canShowCarousel) {
        // this screen has no carousel
    }

    @Override
    public void refreshThemes() {
        // Rebinds every listed row from its stored wrapper.
        for (int i = 0; i < rows.size(); i++) {
            onThemeChanged(themes.get(rows.keyAt(i)));
        }
    }

    @Override
    public void download(ThemeWrapper theme) {
        // The three ThemeRow actions map onto the theme presenter's calls.
        presenter.startThemeDownload(theme);
    }

    @Override
    public void remove(ThemeWrapper theme) {
        presenter.removeTheme(theme);
    }

    @Override
    public void buy(ThemeWrapper theme) {
        presenter.openTheme(this, theme);
    }
}
