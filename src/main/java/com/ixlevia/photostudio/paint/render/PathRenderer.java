/*
 * Replays recorded paint paths over a pixel buffer and writes the result back into that same
 * array. render copies the pixels into a bitmap. For each PaintPath, it builds a brush with
 * DrawView.createBrush from stored coordinates that are fractions scaled by width and height.
 * Paths without a bitmap are stroked segment by segment by one or more brushes. Bitmap paths are
 * stamped instead: spaced evenly between points for normal paths, or scattered with random
 * rotation and scale when isErased is set. run then copies the bitmap back into pixels, recycles
 * it and calls the callback.
 */
package com.ixlevia.photostudio.paint.render;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.ixlevia.photostudio.algorithm.PixelAlgorithm;
import com.ixlevia.photostudio.algorithm.PixelCallback;
import com.ixlevia.photostudio.paint.brush.Brush;
import com.ixlevia.photostudio.paint.components.DrawView;
import com.ixlevia.photostudio.paint.data.PaintCookies;
import com.ixlevia.photostudio.paint.data.PaintPath;
import com.ixlevia.photostudio.graphics.BitmapRecycler;

import java.util.ArrayList;
import java.util.Random;

public class PathRenderer extends PixelAlgorithm {
    private PaintCookies paintCookies;

    public PathRenderer(PixelCallback callback, int[] pixels, PaintCookies cookies, int w, int h) {
    	super(pixels, callback, w, h);
    	paintCookies = cookies;
    }

    /**
     * Scales by width alone; it only turns the path's spacing into a blur radius in pixels.
     */
    private float scaleToCanvas(float fraction) {
    	return fraction * width;
    }

    public Bitmap render() {
    	Brush brush;
    	ArrayList<Brush> brushes;
    	Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    	Canvas canvas = new Canvas(bmp);
    	
    	for (PaintPath way : paintCookies.getPaths()) {
    		brush = DrawView.createBrush(way, width);
    		// The list starts with one brush, and every entry it holds after configureBrushes is
    		// stroked below.
    		brushes = new ArrayList<Brush>();
    		brushes.add(0, brush);
    		if (way.getBitmap() == null) {
			if (way.isHighlighted()) {
			    DrawView.configureBrushes(brushes, true, brushes.get(0).getWidth());
			}

			for (Brush b : brushes) {
			    // Index 0 is read unguarded, so each path needs at least one point.
			    b.startStroke(way.getXs().get(0) * width, way.getYs().get(0) * height);
			    if (way.isBlurred()) {
				BlurMaskFilter filt = new BlurMaskFilter(scaleToCanvas(way.getSpacing()), BlurMaskFilter.Blur.NORMAL);
				b.setMaskFilter(filt);
				b.setBlurEnabled(true);
			    }
			}

			for (int i = 1; i < way.getXs().size(); i++) {
			    for (int j = 0; j < brushes.size(); j++) {
				// Each segment goes from the previous point to the current one, and the brush also
				// gets its index j in the list.
				brushes.get(j).addSegment(way.getXs().get(i) * width, way.getYs().get(i) * height, way.getXs().get(i - 1) * width, way.getYs().get(i - 1) * height, j);
			    }
			}

			for (int i = 0; i < brushes.size(); i++) {
			    brushes.get(i).finish(canvas);
			}
			// A second configureBrushes call, with false, runs after finishing only when more than
			// one brush was used.
			if (brushes.size() > 1) {
			    DrawView.configureBrushes(brushes, false, brushes.get(0).getWidth());
			}
    		}

		if (way.getBitmap() != null) {
		    // The stamp is a square whose side is the width of the first brush.
		    Bitmap way_bmp = Bitmap.createScaledBitmap(way.getBitmap(), (int) brushes.get(0).getWidth(), (int) brushes.get(0).getWidth(), false);
		    if (!way.isErased()) {
			for (int i = 1; i < way.getXs().size(); i++) {
			    float cur_x = way.getXs().get(i) * width;
			    float prev_x = way.getXs().get(i - 1) * width;
			    float cur_y = way.getYs().get(i) * height;
			    float prev_y = way.getYs().get(i - 1) * height;
			    canvas.drawBitmap(way_bmp, cur_x - way_bmp.getWidth() / 2, cur_y - way_bmp.getHeight() / 2, brushes.get(0).getPaint());
			    float estim_x = Math.abs(cur_x - prev_x);
			    float estim_y = Math.abs(cur_y - prev_y);
			    int step = 1;

			    // stamp intermediate copies between the previous and the current point
			    if (estim_x < 1 && estim_y < 1) continue;
			    // Only one of the two branches runs, and a move equal on both axes takes neither,
			    // so only the point stamp is drawn.
			    if (estim_x > estim_y) {
				float estimate;
				// Intermediate stamp count: 3 when the stamp is at least as wide as the gap,
				// giving two extra stamps. Otherwise, for stamps 10 or more wide, it is gap
				// divided by a quarter width (integer division): a width of 20 and a gap of 100
				// give 20. Otherwise it is one per pixel.
				if (way_bmp.getWidth() >= estim_x) estimate = 3;
				else if (way_bmp.getWidth() >= 10) estimate = (float) Math.floor(estim_x / (way_bmp.getWidth() / 4));
				else estimate = (float) Math.floor(estim_x);

				while (step < estimate) {
				    // The expression reduces to (step*prev + (estimate-step)*cur) / estimate, a
				    // point step/estimate of the way from cur back toward prev. With estimate 3
				    // and step 1 that is (prev + 2*cur) / 3.
				    canvas.drawBitmap(way_bmp, ((step * prev_x) / ((estimate - step)) + cur_x) / (1 + step / (estimate - step)) - way_bmp.getWidth() / 2, ((step * prev_y) / (estimate - step) + cur_y) / (1 + step / (estimate - step)) - way_bmp.getHeight() / 2, brushes.get(0).getPaint());
				    step++;
				}
			    }
			    if (estim_x < estim_y) {
				float estimate;
				if (way_bmp.getHeight() >= estim_y) estimate = 3;
				else if (way_bmp.getHeight() >= 10) estimate = (float) Math.floor(estim_y / (way_bmp.getHeight() / 4));
				else estimate = (float) Math.floor(estim_y);

				while (step < estimate) {
				    canvas.drawBitmap(way_bmp, ((step * prev_x) / ((estimate - step)) + cur_x) / (1 + step / (estimate - step)) - way_bmp.getWidth() / 2, ((step * prev_y) / (estimate - step) + cur_y) / (1 + step / (estimate - step)) - way_bmp.getHeight() / 2, brushes.get(0).getPaint());
				    step++;
				}
			    }

			}
		    }

		    if (way.isErased()) {
			float old_x = way.getXs().get(0) * width;
			float old_y = way.getYs().get(0) * height;

			// scatter randomly rotated and scaled stamps once the point moved far enough
			for (int i = 1; i < way.getXs().size(); i++) {
			    float cur_x = way.getXs().get(i) * width;
			    float cur_y = way.getYs().get(i) * height;
			    float estim_x = Math.abs(old_x - cur_x);
			    float estim_y = Math.abs(old_y - cur_y);
			    // old_x and old_y move only when stamps are drawn, so a stamp appears only once
			    // the pointer is 1.5 stamp widths or heights away from the last placed one.
			    if (estim_x < way_bmp.getWidth() * 1.5 && estim_y < way_bmp.getHeight() * 1.5) continue;

			    Matrix matr = new Matrix();
			    Random rand = new Random();
			    // nextInt(7) gives 0 to 6, so the scale runs from 0.3 to 0.9.
			    float scale_factor = ((float) rand.nextInt(7) + 3) / 10;
			    // The stamp is first centred on the point, then rotated and scaled about that same
			    // point, so it stays centred.
			    matr.setTranslate(cur_x - way_bmp.getWidth() / 2, cur_y - way_bmp.getHeight() / 2);
			    matr.postRotate(rand.nextInt(360), cur_x, cur_y);
			    matr.postScale(scale_factor, scale_factor, cur_x, cur_y);
			    canvas.drawBitmap(way_bmp, matr, brushes.get(0).getPaint());

			    matr.reset();
			    scale_factor = ((float) rand.nextInt(7) + 3) / 10;
			    // A second random stamp goes at the midpoint between the last placed point and the
			    // current one.
			    matr.setTranslate((old_x + cur_x) / 2 - way_bmp.getWidth() / 2, (old_y + cur_y) / 2 - way_bmp.getHeight() / 2);
			    matr.postRotate(rand.nextInt(360), (old_x + cur_x) / 2, (old_y + cur_y) / 2);
			    matr.postScale(scale_factor, scale_factor, (old_x + cur_x) / 2, (old_y + cur_y) / 2);
			    canvas.drawBitmap(way_bmp, matr, brushes.get(0).getPaint());

			    old_x = way.getXs().get(i) * width;
			    old_y = way.getYs().get(i) * height;
			}
		    }
		    
		    if (way_bmp != null) way_bmp.recycle();
		}

    	}

    	return bmp;
    }

    @Override
    public void run() {
    	try {
    		Bitmap bmp = render();
    		// Overwrites the input pixels in place, and the callback receives that same array.
    		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
    		BitmapRecycler.recycle(bmp);
    	} catch (Throwable e) {
    		// A failed render reaches the caller instead of passing the input pixels as the result.
    		throw new RuntimeException(e);
    	}
    	if (callback != null) {
    		callback.onComplete(pixels, width, height);
    	}
    }
}
