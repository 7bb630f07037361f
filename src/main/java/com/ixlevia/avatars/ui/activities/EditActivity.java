/*
 * Loads the photo from the launch extras at the avatar size and shows it in an EditPhotoView whose
 * StickerController holds the stickers. Stickers come from the saved state on recreation, else
 * from the template named in the extras, and are added once the view is laid out. A preview strip
 * lists every sticker of the installed home packs; save draws the stickers onto the photo at its
 * own size, writes the file and sets the result. The controller reports selection changes through
 * onStateChanged, which fills the adjust sliders; the sliders send their values back through
 * onProgressChanged.
 */
package com.ixlevia.avatars.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.media.MediaSessionManager;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.AvatarPackRegistry;
import com.ixlevia.avatars.data.AvatarTemplate;
import com.ixlevia.avatars.data.Operation;
import com.ixlevia.avatars.data.PackageRepository;
import com.ixlevia.avatars.data.PhotoPath;
import com.ixlevia.avatars.data.StickerPreview;
import com.ixlevia.avatars.data.ThemesStore;
import com.ixlevia.avatars.ui.components.EditPhotoView;
import com.ixlevia.avatars.ui.components.editing.StickerController;
import com.ixlevia.avatars.utils.AvatarBitmapUtils;
import com.ixlevia.avatars.utils.AvatarRenderer;
import com.ixlevia.avatars.utils.FileUtils;
import com.ixlevia.avatars.utils.HistoryManager;
import com.ixlevia.photostudio.graphics.BitmapUtils;
import com.larvalabs.svgandroid.ViewCookies;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The sticker editor: the photo with its stickers, the installed packs' stickers to add, undo,
 * redo, save, and the selected sticker's opacity and colours, adjusted from its scale handle.
 * The saved photo comes back as the result, in the same extras the screen takes.
 */
public class EditActivity extends Activity implements View.OnClickListener, StickerController.StickerListener,
        SeekBar.OnSeekBarChangeListener {

    /** The photo: a file path, and where known its content Uri. */
    public static final String EXTRA_PHOTO_PATH = MediaSessionManager.EXTRA_PHOTO_PATH;
    public static final String EXTRA_PHOTO_URI = MediaSessionManager.EXTRA_PHOTO_URI;
    /** Optional: the template (int id in the theme's templates) whose sticker is put on first. */
    public static final String EXTRA_THEME_ID = "theme_id";
    public static final String EXTRA_TEMPLATE_ID = "template_id";

    /**
     * Undo and redo act on it; its state goes into the same Bundle as the sticker cookies.
     */
    private final HistoryManager historyManager = new HistoryManager();
    private EditPhotoView photoView;
    /**
     * The loaded bitmap that save draws on, so the saved photo's size is this bitmap's, not the
     * source file's.
     */
    private Bitmap photo;

    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The history exists before the view, whose controller listens to it.
        if (savedInstanceState != null) {
            historyManager.restoreState(savedInstanceState);
        }
        setContentView(R.layout.activity_edit);
        photoView = findViewById(R.id.photo_view);
        // The activity listens before any sticker is added, including the restored or template
        // ones posted below.
        final StickerController controller = photoView.getStickerController();
        controller.setListener(this);

        Intent intent = getIntent();
        // Either extra may be absent, giving a null path or Uri in the PhotoPath.
        PhotoPath photoPath = new PhotoPath(intent.getStringExtra(EXTRA_PHOTO_PATH), intent.getStringExtra(EXTRA_PHOTO_URI));
        int size = AvatarsApplication.getAvatarSize();
        photo = AvatarBitmapUtils.loadScaledBitmap(photoPath, 0, size, size, false);
        photoView.setImageBitmap(photo);

        findViewById(R.id.undo).setOnClickListener(this);
        findViewById(R.id.redo).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.adjust_ok).setOnClickListener(this);
        findViewById(R.id.adjust_cancel).setOnClickListener(this);
        // All four sliders share one listener; onProgressChanged reads all of them on every
        // change.
        for (int id : new int[] {R.id.adjust_opacity, R.id.adjust_red, R.id.adjust_green, R.id.adjust_blue}) {
            ((SeekBar) findViewById(id)).setOnSeekBarChangeListener(this);
        }
        listPreviews(findViewById(R.id.previews));

        // Stickers are laid out on the shown photo, so they are added once the view has its size.
        if (savedInstanceState != null) {
            // The key matches onSaveInstanceState. Saved state wins over the template extra, so a
            // recreated screen does not add the template's sticker a second time.
            final ArrayList<ViewCookies> cookies = savedInstanceState.getParcelableArrayList("stickers");
            photoView.post(new Runnable() {
                @Override
                public void run() {
                    controller.loadStickers(new Vector<>(cookies));
                }
            });
        } else if (intent.hasExtra(EXTRA_TEMPLATE_ID)) {
            // The theme id defaults to 0 and the template id is looked up in that theme's
            // templates, so both extras must name existing entries.
            final AvatarTemplate template = ThemesStore.getInstance().getTheme(intent.getIntExtra(EXTRA_THEME_ID, 0))
                    .getTemplates().get(intent.getIntExtra(EXTRA_TEMPLATE_ID, 0));
            photoView.post(new Runnable() {
                @Override
                public void run() {
                    for (Operation op : template.getOperations()) {
                        // Only type 25 operations are added, their value taken as the Integer item
                        // id, the same form listPreviews builds with new Operation(25, id).
                        if (op.getType() == 25) {
                            StickerPreview preview = AvatarPackRegistry.getInstance().getItem((Integer) op.getValue());
                            controller.addStickerGroup(preview, System.currentTimeMillis());
                        }
                    }
                }
            });
        }
    }

    /**
     * One preview per sticker of the installed home packs; a tap adds that sticker.
     */
    private void listPreviews(ViewGroup list) {
        // 56 dp in pixels: at a density of 2.0 each preview is 112 pixels square.
        int side = (int) (56 * getResources().getDisplayMetrics().density);
        for (int packId : PackageRepository.homeIds) {
            if (!PackageRepository.getInstance().isInstalled(packId)) {
                continue;
            }
            // Both ends of the range are included: a range of {10, 12} gives ids 10, 11 and 12.
            int[] range = AvatarPackRegistry.getInstance().getRange(packId);
            for (int id = range[0]; id <= range[1]; id++) {
                final StickerPreview preview = AvatarPackRegistry.getInstance().getItem(id);
                if (preview == null) {
                    continue;
                }
                ImageView item = new ImageView(this);
                // The view id is the item id and the tag its StickerPreview, which the last branch
                // of onClick adds.
                item.setId(id);
                item.setTag(preview);
                item.setOnClickListener(this);
                list.addView(item, new LinearLayout.LayoutParams(side, side));
                // Each preview is rendered as a one-operation template of that item, tagged with
                // its pack id.
                AvatarRenderer.getInstance().showAvatar(item, new AvatarTemplate.Builder()
                        .addOperation(new Operation(25, id)).setPackId(packId).build());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The fixed button ids are tested first; any other clicked view is a preview from
        // listPreviews.
        if (v.getId() == R.id.undo) {
            historyManager.undo();
        } else if (v.getId() == R.id.redo) {
            historyManager.redo();
        } else if (v.getId() == R.id.save) {
            save();
        } else if (v.getId() == R.id.adjust_ok || v.getId() == R.id.adjust_cancel) {
            if (v.getId() == R.id.adjust_ok) {
                photoView.getStickerController().reset();
            } else {
                photoView.getStickerController().applyAll();
            }
            findViewById(R.id.adjust).setVisibility(View.GONE);
        } else {
            // The tag cast assumes only preview views reach this branch.
            photoView.getStickerController().addStickerGroup((StickerPreview) v.getTag(), System.currentTimeMillis());
        }
    }

    /**
     * Draws the stickers over the photo at the photo's own size, without the selection frame.
     */
    private void save() {
        StickerController controller = photoView.getStickerController();
        controller.deselectAll(false);
        RectF shown = photoView.getDisplayRect();
        Bitmap output = BitmapUtils.copy(photo);
        Canvas canvas = new Canvas(output);
        // Maps view coordinates onto the bitmap: with a 1024 pixel wide photo shown 512 wide at
        // left 20, the scale is 2 and a sticker at view x 276 lands at (276 - 20) × 2 = 512. The
        // translate comes after the scale, so it is applied in view units.
        canvas.scale(output.getWidth() / shown.width(), output.getHeight() / shown.height());
        canvas.translate(-shown.left, -shown.top);
        controller.draw(canvas);
        PhotoPath saved = FileUtils.saveBitmap(output, this);
        // The result uses the launch extras' keys, so the caller reads the saved photo the way it
        // passed the first one.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PHOTO_PATH, saved.getPath()).putExtra(EXTRA_PHOTO_URI, saved.getUri()));
        Toast.makeText(this, getString(R.string.edit_saved, saved.getPath()), Toast.LENGTH_SHORT).show();
        photoView.invalidate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the keys onCreate reads: the history's own and "stickers".
        historyManager.saveState(outState);
        outState.putParcelableArrayList("stickers", new ArrayList<>(photoView.getStickerController().getCookies()));
    }

    @Override
    public void onAdded(int layerIndex) {
    }

    @Override
    public void onRemoved(int layerIndex) {
    }

    /**
     * The scale handle (32769) shows the adjust controls with the sticker's values and locks the
     * stickers; while they show they follow the active sticker (32771); no selection (32770) hides them.
     */
    @Override
    public void onStateChanged(int action, SparseIntArray params) {
        View panel = findViewById(R.id.adjust);
        if (action == 32770) {
            panel.setVisibility(View.GONE);
        } else if (action == 32769 || panel.getVisibility() == View.VISIBLE) {
            // The colour shifts run -50 to 50 on sliders of 0 to 100.
            ((SeekBar) findViewById(R.id.adjust_opacity)).setProgress(params.get(1));
            ((SeekBar) findViewById(R.id.adjust_red)).setProgress(params.get(2) + 50);
            ((SeekBar) findViewById(R.id.adjust_green)).setProgress(params.get(3) + 50);
            ((SeekBar) findViewById(R.id.adjust_blue)).setProgress(params.get(4) + 50);
            panel.setVisibility(View.VISIBLE);
            photoView.getStickerController().setLocked(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the user's moves are sent, as the controller's own values fill the sliders through
        // setProgress.
        if (fromUser) {
            // All four values go each time: a red slider at 80 sends +30, and opacity goes
            // unchanged.
            photoView.getStickerController().updateAdjustments(progress(R.id.adjust_red) - 50,
                    progress(R.id.adjust_green) - 50, progress(R.id.adjust_blue) - 50, progress(R.id.adjust_opacity));
        }
    }

    private int progress(int id) {
        return ((SeekBar) findViewById(id)).getProgress();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCleared() {
    }
}
