/*
 * Static geometry helpers for a sticker editor. They turn a sticker's relative position, relative
 * size and scale into a pixel rectangle inside an image, rotate points about that rectangle's
 * center by the sticker's rotation, and clamp pinch scales. computeBounds and both computeRect
 * overloads end in the same rectangle math. computeHandles and computeCorners take such a
 * rectangle and rotate its edge midpoints or its corners in the same direction, so the handles and
 * the corners line up. Results are written into RectF objects that the caller passes in, or
 * returned as new PointF values.
 */
package com.ixlevia.avatars.ui.components.editing;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.larvalabs.svgandroid.ViewCookies;
import com.larvalabs.svgandroid.StickerState;

public class StickerGeometry {

    public static double diagonalLength(RectF area) {
        return Math.sqrt(Math.pow(area.right - area.left, 2) + Math.pow(area.bottom - area.top, 2));
    }

    /**
     * Scales by the square root of the diagonal ratio, then clamps to the range 0.55 to 1.75. For
     * example, a diagonal of 400 against 100 with scale 1 gives sqrt(4) = 2, which is clamped to
     * 1.75.
     */
    protected static float computeScale(float diagonal, float diagonalScaled, float scale) {
        float newScale = (float) Math.sqrt(diagonal / diagonalScaled) * scale;

        if (newScale <= 0.55f) {
            newScale = 0.55f;
        }

        if (newScale >= 1.75f) {
            newScale = 1.75f;
        }

        return newScale;
    }

    /**
     * Rotating by the negated angle with these signs gives x' = dx·cosθ − dy·sinθ and y' = dx·sinθ
     * + dy·cosθ, the same direction as Matrix.setRotate. For example, an angle of 90 maps (10,0)
     * about the origin to (0,10).
     */
    protected static PointF rotatePoint(float pX, float pY, float rotationAngle, float centerX, float centerY) {
        //Set up an object for the rotated coordinates
        PointF rotated = new PointF();

        //Negated rotation angle in radians
        float radians = (float) Math.toRadians(rotationAngle * -1.0f);

        //Rotate the point around the center
        rotated.x = (float) (((pX - centerX) * Math.cos(radians) + (pY - centerY) * Math.sin(radians)) + centerX);
        rotated.y = (float) (((pY - centerY) * Math.cos(radians) - (pX - centerX) * Math.sin(radians)) + centerY);

        //Return the rotated coordinates
        return rotated;
    }

    protected static RectF computeBounds(ViewCookies cookies, int imageWidth, int imageHeight, float relWidth, float relHeight) {
        RectF bounds = new RectF();

        StickerGeometry.computeRect(cookies, relWidth, relHeight, cookies.getScaleX(), cookies.getScaleY(), imageWidth, imageHeight, bounds);

        return bounds;
    }

    protected static void computeHandles(RectF bounds, StickerState ss, Matrix matrix, int knobSize, int strokeWidth, RectF left, RectF right, RectF top, RectF bottom) {
        // Holds the midpoints of the left, right, top and bottom edges as x,y pairs in that order;
        // after mapping, the pairs are read back by index below.
        float[] handlerCoords = new float[] {
                bounds.left, bounds.centerY(),
                bounds.right, bounds.centerY(),
                bounds.centerX(), bounds.top,
                bounds.centerX(), bounds.bottom
        };

        matrix.reset();

        matrix.setRotate(ss.getCookies().getRotation(), bounds.centerX(), bounds.centerY());

        matrix.mapPoints(handlerCoords);

        // strokeWidth / 2 is integer division, so a knob of 20 and a stroke of 5 give 22, which
        // makes a 44-pixel square around each rotated midpoint.
        final int halfSize = (knobSize + strokeWidth / 2);

        left.set(
                handlerCoords[0] - halfSize,
                handlerCoords[1] - halfSize,
                handlerCoords[0] + halfSize,
                handlerCoords[1] + halfSize
        );

        right.set(
                handlerCoords[2] - halfSize,
                handlerCoords[3] - halfSize,
                handlerCoords[2] + halfSize,
                handlerCoords[3] + halfSize
        );

        top.set(
                handlerCoords[4] - halfSize,
                handlerCoords[5] - halfSize,
                handlerCoords[4] + halfSize,
                handlerCoords[5] + halfSize

        );

        bottom.set(
                handlerCoords[6] - halfSize,
                handlerCoords[7] - halfSize,
                handlerCoords[6] + halfSize,
                handlerCoords[7] + halfSize

        );
    }

    protected static void computeRect(ViewCookies cookies, float relWidth, float relHeight, float scaleX, float scaleY, int imageWidth, int imageHeight, RectF rect) {
        // When quarterTurn or quarterTurnMirrored is set, the relative sizes swap roles and the box is turned a quarter
        // about its own center. Width and height then trade places: the width becomes spH - spY
        // and the height becomes spW - spX.
        if (cookies.quarterTurn || cookies.quarterTurnMirrored) {
            float spW = scaleX * imageWidth * relHeight + (cookies.getRelX() * imageWidth);
            float spH = scaleY * imageHeight * relWidth + (cookies.getRelY() * imageHeight);

            float spX = (imageWidth * relHeight - spW) + (imageWidth * 2 * cookies.getRelX());
            float spY = (imageHeight * relWidth - spH) + (imageHeight * 2 * cookies.getRelY());

            // Each edge is the center of the unturned box plus or minus half the extent of the
            // other axis, so the turned box keeps the same center.
            float left = ((spX + spW) - (spH - spY)) / 2f;
            float right = ((spX + spW) + (spH - spY)) / 2f;
            float top = ((spY + spH) - (spW - spX)) / 2f;
            float bottom = ((spY + spH) + (spW - spX)) / 2f;

            // The mirrored case reflects the box across the image's horizontal midline and keeps
            // its height.
            if (cookies.quarterTurnMirrored) {
                top = imageHeight - bottom;
                bottom = top + Math.abs(spW - spX);
            }

            rect.set(left, top, right, bottom);
        }
        else {
            // Here spW and spH are the right and bottom edges, and spX and spY are the left and
            // top. The center stays at relX·W + relWidth·W/2 while scale changes the width. For
            // example, with W=1000, relWidth=0.2 and relX=0.1, the box spans 100..300 at scaleX 1
            // and 0..400 at scaleX 1.5.
            float spW = scaleX * imageWidth * relWidth + (cookies.getRelX() * imageWidth);
            float spH = scaleY * imageHeight * relHeight + (cookies.getRelY() * imageHeight);

            float spX = imageWidth * relWidth - spW + (imageWidth * 2 * cookies.getRelX());
            float spY = imageHeight * relHeight - spH + (imageHeight * 2 * cookies.getRelY());

            rect.set(spX, spY, spW, spH);
        }
    }

    protected static void computeRect(StickerState ss, float scaleX, float scaleY, int imageWidth, int imageHeight, RectF rect) {
        StickerGeometry.computeRect(
                ss.getCookies(),
                ss.getRelWidth(),
                ss.getRelHeight(),
                scaleX,
                scaleY,
                imageWidth,
                imageHeight,
                rect
        );
    }

    /**
     * The pivot of the cookies follows the centre of the sticker's bounds, e.g. after a pinch.
     */
    protected static void adjustToBounds(ViewCookies cookies, RectF bounds) {
        cookies.setPivot((int) bounds.centerX(), (int) bounds.centerY());
    }

    /**
     * Returns the corners in order top-left, top-right, bottom-right, bottom-left of the unrotated
     * rect. Each corner is rotated by getRotation() around the rect's center.
     */
    protected static PointF[] computeCorners(ViewCookies cookies, RectF rect) {
        // The corners turn in the same direction as the matrix in computeHandles, so each corner
        // sits in line with the handles.
        PointF[] points = new PointF[4];

        float centerX = rect.centerX();
        float centerY = rect.centerY();

        points[0] = rotatePoint(
                rect.left, rect.top,
                cookies.getRotation(),
                centerX, centerY
        );

        points[1] = rotatePoint(
                rect.right, rect.top,
                cookies.getRotation(),
                centerX, centerY
        );

        points[2] = rotatePoint(
                rect.right, rect.bottom,
                cookies.getRotation(),
                centerX, centerY
        );

        points[3] = rotatePoint(
                rect.left, rect.bottom,
                cookies.getRotation(),
                centerX, centerY
        );

        return points;
    }
}
