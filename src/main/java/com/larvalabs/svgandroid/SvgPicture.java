/*
 * Keeps a PictureRenderer together with the last Picture it made. Each render overload ends in a
 * renderer call whose result replaces the held picture, so getPicture returns the newest picture
 * or the one given to the constructor. The size overloads fall through to the four-argument one,
 * which calls setup before renderPicture. render(ViewCookies) instead sets pivot, mask and filter
 * on the renderer before rendering with the cookies' opacity and stroke.
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.RectF;

import com.larvalabs.svgandroid.render.PictureRenderer;

/**
 * Holds a rendered picture and renders it again through its renderer.
 */
public class SvgPicture {
	private Picture picture;
	private RectF bounds;
	private RectF clipBounds = null;

	private final boolean cacheEnabled;

	private final PictureRenderer renderer;

	/**
	 * The constructor is package-private, so instances come from code in this package, which
	 * supplies the first picture and the renderer.
	 */
	SvgPicture(Picture picture, RectF bounds, PictureRenderer renderer, boolean cacheEnabled) {
		this.picture = picture;
		this.bounds = bounds;
		this.renderer = renderer;
		this.cacheEnabled = cacheEnabled;
	}

	public Picture getPicture() {
		return picture;
	}

	/**
	 * Same as render(width, height, true, false).
	 */
	public Picture render(int width, int height) {
		return render(width, height, false);
	}

	/**
	 * Renders with transparent set to true.
	 */
	public Picture render(int width, int height, boolean onAllLayers) {
		return render(width, height, true, onAllLayers);
	}

	/**
	 * Configures the renderer with size and flags, then replaces the held picture with a new one.
	 */
	public Picture render(int width, int height, boolean transparent, boolean onAllLayers) {
		// renderPicture takes no size, so width, height and flags reach the picture only through
		// setup, which is why setup runs first.
		renderer.setup(width, height, transparent, onAllLayers);
		return renderPicture();
	}

	/**
	 * Passes the cookies' pivot, mask and filter values to the renderer first. Then it stores and
	 * returns the picture rendered with their opacity, stroke width and stroke color.
	 */
	public Picture render(final ViewCookies cookies) {
		renderer.setPivotX(cookies.getPivotX());
		renderer.setPivotY(cookies.getPivotY());
		renderer.setMaskIndex(cookies.getMaskIndex());
		renderer.setMaskAlpha(cookies.getMaskAlpha());
		renderer.setFilterId(cookies.getFilterId());

		picture = renderer.render(cookies.getOpacity(), cookies.getStrokeWidth(), cookies.getStrokeColor());
		return picture;
	}

	void setClipBounds(RectF clipBounds) {
		this.clipBounds = clipBounds;
	}

	public Picture renderPicture() {
		// Replaces the held picture, so getPicture returns the latest result.
		picture = renderer.render();
		return picture;
	}
}
