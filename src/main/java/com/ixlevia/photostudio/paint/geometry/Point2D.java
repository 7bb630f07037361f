/*
 * Mutable float point with public coordinates; length gives its distance from the origin, e.g. (3,
 * 4) gives 5.
 */
package com.ixlevia.photostudio.paint.geometry;

public class Point2D {
    public float x;
    public float y;

    public Point2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public double length() {
        return Math.sqrt((x * x) + (y * y));
    }

    @Override
    public String toString() {
        return "x = " + x + "   y = " + y;
    }
}
