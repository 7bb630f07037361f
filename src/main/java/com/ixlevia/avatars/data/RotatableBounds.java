/*
 * Tracks the four corners of a rectangle as it turns about a pivot and keeps the axis-aligned box
 * around them in public fields. setPoints and setPivot must be called before rotate, which turns
 * the stored corners in place and recomputes the box.
 */
package com.ixlevia.avatars.data;

import android.graphics.Matrix;
import android.graphics.RectF;

public class RotatableBounds {
	
	private float pivotX;
	private float pivotY;
	
	private float[] points;
	/**
	 * Static and reused across instances; rotate resets it on every call.
	 */
	private static Matrix matrix = new Matrix();
	
	public float minX;
	public float minY;
	public float maxX;
	public float maxY;
	public float width;
	public float height;
	
	/**
	 * Computes the rect representation of the poly lines around current rotated state
	 */
	private void computeBounds() {
		minX = Float.MAX_VALUE;
		maxX = -Float.MAX_VALUE;
		minY = Float.MAX_VALUE;
		maxY = -Float.MAX_VALUE;
		
		for (int i = points.length - 1; i >= 0 ; i--) {
			// Even indices hold x and odd indices hold y, as laid out by setPoints.
			if (i % 2 == 0) {
				if (minX > points[i]) {
					minX = points[i];
				}
				if (maxX < points[i]) {
					maxX = points[i];
				}
			} else {
				if (minY > points[i]) {
					minY = points[i];
				}
				if (maxY < points[i]) {
					maxY = points[i];
				}
			}
		}
		
		width = maxX - minX;
		height = maxY - minY;
	}
	
	public void rotate(float degrees) {
		matrix.setRotate(degrees, pivotX, pivotY);
		// Rotations accumulate because the stored corners are overwritten: two calls of rotate(30)
		// give 60 degrees in total.
		matrix.mapPoints(points);
		computeBounds();
	}
	
	public void setPivot(float x, float y) {
		pivotX = x;
		pivotY = y;
	}
	/**
	 * The box fields are not updated here; they reflect the new corners only after the next
	 * rotate.
	 */
	public void setPoints(RectF boxRect) {
		this.points = new float[] {
			boxRect.left, boxRect.top,
			boxRect.right, boxRect.top,
			boxRect.right, boxRect.bottom,
			boxRect.left, boxRect.bottom,
		};
	}
	public float[] getPoints() {
		return points;
	}
}
