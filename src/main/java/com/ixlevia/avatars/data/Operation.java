/*
 * An immutable step that pairs a type code with an untyped value and, for photos, an opacity. The
 * consumer must cast the value according to the type.
 */
package com.ixlevia.avatars.data;

/**
 * One step of a template: 25 puts the sticker whose id is the value, 28 replays the PaintCookies
 * that are the value, PHOTO lays the PhotoPath that is the value over the picture at the
 * operation's opacity.
 */
public class Operation {

    public static final int PHOTO = 1;

    private int type;
    private Object value;
    private int opacity;

    /**
     * Leaves opacity at 0, so a PHOTO operation built this way has no opacity set.
     */
    public Operation(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Operation(int type, Object value, int opacity) {
        this(type, value);
        this.opacity = opacity;
    }

    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Opacity in percent of a PHOTO operation's photo.
     */
    public int getOpacity() {
        return opacity;
    }
}
