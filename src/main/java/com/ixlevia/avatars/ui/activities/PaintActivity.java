/*
 * Shows the photo from the saved state or, on first creation, from the launch extras, and records
 * it as the one shown so onSaveInstanceState can carry it over. The presenter is created last and
 * runs start-up on every onStart; it calls back through PaintView to list brushes, show progress
 * and swap the photo.
 */
package com.ixlevia.avatars.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.data.AvatarPhoto;
import com.ixlevia.avatars.data.PhotoPath;
import com.ixlevia.avatars.media.MediaSessionManager;
import com.ixlevia.avatars.mvp.paint.PaintContract;
import com.ixlevia.avatars.mvp.paint.PaintView;
import com.ixlevia.avatars.presenter.PresenterFactory;
import com.ixlevia.avatars.ui.components.CustomScrollBar;
import com.ixlevia.avatars.ui.listeners.CustomScrollBarListener;
import com.ixlevia.photostudio.paint.Brush;
import com.ixlevia.photostudio.paint.BrushPreviewLoader;
import com.ixlevia.photostudio.paint.components.DrawView;

import java.util.Vector;

/**
 * The paint screen: the photo of the launch extras (MediaSessionManager.EXTRA_PHOTO_PATH and
 * EXTRA_PHOTO_URI) under a DrawView, the brushes, a brush size bar and Apply, which hands the
 * strokes to the presenter to paint into the photo and save it.
 */
public class PaintActivity extends PresenterActivity<PaintContract> implements PaintView {
    /**
     * Operation of the size bar: its values map onto AvatarConstants.BRUSH_SIZES.
     */
    private static final int BRUSH_SIZE_OPERATION = 103;

    private ImageView photoView;
    private DrawView drawView;
    private LinearLayout brushList;
    private View progress;
    /**
     * The photo on screen, set only by showPhoto; onSaveInstanceState writes it out.
     */
    private PhotoPath shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paint);
        photoView = findViewById(R.id.photo_view);
        drawView = findViewById(R.id.draw_view);
        brushList = findViewById(R.id.brush_list);
        progress = findViewById(R.id.paint_progress);

        // Saved state takes precedence, so a recreated screen reopens the photo last shown rather
        // than the launch photo; on first creation the launch intent must carry extras.
        Bundle photo = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        showPhoto(new PhotoPath(photo.getString(MediaSessionManager.EXTRA_PHOTO_PATH),
                photo.getString(MediaSessionManager.EXTRA_PHOTO_URI)));

        CustomScrollBar sizeBar = findViewById(R.id.brush_size);
        sizeBar.setOperation(BRUSH_SIZE_OPERATION);
        sizeBar.setCustomScrollBarListener(new CustomScrollBarListener() {
            @Override
            public void onScrollBarChanged(CustomScrollBar scrollBar) {
                drawView.setBrushSize(CustomScrollBar.scaleValue(scrollBar.getProgress(), BRUSH_SIZE_OPERATION));
            }
        });
        findViewById(R.id.apply_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over the DrawView's strokes as they are at the tap.
                presenter.onPaintApplied(drawView.getPaintCookies());
            }
        });

        // Created after the views and listeners; the Apply listener reads presenter only when
        // clicked, so assigning it last is enough.
        presenter = PresenterFactory.createPaintPresenter(this, this);
        presenter.onCreate(getIntent(), savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start-up runs on every start, not only after onCreate.
        presenter.onStartup();
    }

    @Override
    public void setBrushes(Vector<Brush> brushes) {
        // Each brush gets an equal-width preview in the row, Brush.baseSize tall.
        for (final Brush brush : brushes) {
            ImageView preview = new ImageView(this);
            // BrushPreviewLoader takes the view id for the brush id.
            preview.setId(brush.getId());
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawView.setBrush(brush);
                }
            });
            brushList.addView(preview, new LinearLayout.LayoutParams(0, (int) Brush.baseSize, 1));
            // Loaded after addView, with the brush id already set as the view id.
            BrushPreviewLoader.getInstance().loadPreview(preview);
        }
        // The first brush is selected, so the vector must not be empty.
        drawView.setBrush(brushes.get(0));
    }

    @Override
    public void showPaintProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hidePaintProgress() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public boolean isPaintActive() {
        // False from the moment finishing begins, before onDestroy.
        return !isFinishing() && !isDestroyed();
    }

    /**
     * The strokes are in the photo now.
     */
    @Override
    public void onPaintFinished() {
        drawView.clear();
    }

    /**
     * The photo last shown is what a recreated screen's session opens.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super also runs the presenter's saveState, so the presenter's state and the photo go
        // into the same Bundle.
        super.onSaveInstanceState(outState);
        outState.putString(MediaSessionManager.EXTRA_PHOTO_PATH, shown.getPath());
        outState.putString(MediaSessionManager.EXTRA_PHOTO_URI, shown.getUri());
    }

    @Override
    public void showPhoto(PhotoPath path) {
        shown = path;
        // shown is set before decoding, so the saved photo follows every swap; the bitmap is
        // decoded from the path or the Uri.
        photoView.setImageBitmap(AvatarPhoto.decodeBitmap(path.getPath(), path.getUri(), getContentResolver(), null));
    }
}
