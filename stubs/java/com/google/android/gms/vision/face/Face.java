// Stand-in for the face detector's Face (play-services-vision): a found face's position, size
// and landmarks. No detector is part of the app, so nothing creates one yet.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.List;

public class Face {

    private final PointF position;
    private final float width;
    private final float height;
    private final List<Landmark> landmarks;

    public Face(PointF position, float width, float height, List<Landmark> landmarks) {
        this.position = position;
        this.width = width;
        this.height = height;
        this.landmarks = landmarks;
    }

    /** Top-left corner of the face. */
    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
