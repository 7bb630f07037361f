/*
 * Shared static values: a box of four fractions, fixed JPEG quality levels, brush sizes in
 * ascending order, and a list of palette integers.
 */
package com.ixlevia.avatars.utils;

import java.util.Arrays;
import java.util.List;

public class AvatarConstants {
    /**
     * These four are not final, so other code can change them. Left plus width is about 0.79 and
     * top plus height about 0.78.
     */
    public static float faceLeft = 0.23824312f;
    public static float faceTop = 0.09115541f;

    public static float faceWidth = 0.5529614f;
    public static float faceHeight = 0.6912018f;

    public static final int[] JPEG_QUALITIES = {75, 85, 100};

    public static final float[] BRUSH_SIZES = new float[] { 3f, 4f, 5f, 6f, 7f, 8f, 10f, 12f, 14f, 18f, 22f, 26f, 40f, 60f, 90f};

    public static final List<Integer> PALETTE_COLORS = Arrays.asList(
            -11171934, -601512, -15971190, -1092051, -6695456,
            -1061179, -7818933, -3067786, -10718904, -2969964,
            -11703662, -7162154, -8158072, -5270397, -4292479,
            -16748975, -16748975, -2576570, -6404829, -4822109);
}
