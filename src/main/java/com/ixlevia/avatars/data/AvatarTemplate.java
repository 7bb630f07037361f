/*
 * Built through its Builder, which fills the private fields of one AvatarTemplate and appends
 * operations in call order. build returns that same instance, so later Builder calls still change
 * a template already handed out. Only id has a public setter. MediaSessionManager applies
 * getOperations in that order, so the order of Builder calls is the order of the steps.
 */
package com.ixlevia.avatars.data;

import java.util.Vector;

/**
 * A theme's template: the operations that make an avatar, in order.
 */
public class AvatarTemplate {

    private int id;
    private int packId;
    private int themeId;
    private int slotId;
    private int variant;
    private boolean custom;
    private Vector<Operation> operations = new Vector<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the live Vector, so a caller that adds or removes operations changes the template
     * itself.
     */
    public Vector<Operation> getOperations() {
        return operations;
    }

    public int getPackId() {
        return packId;
    }

    public int getThemeId() {
        return themeId;
    }

    public int getSlotId() {
        return slotId;
    }

    public int getVariant() {
        return variant;
    }

    public boolean isCustom() {
        return custom;
    }

    /**
     * Every method returns this, so calls chain and all write to the single template created here.
     */
    public static class Builder {

        private final AvatarTemplate template = new AvatarTemplate();

        /**
         * The shader id becomes the operation type and the value is boxed as an Integer.
         * setSecondaryShader appends the same kind of operation, so only call order tells the two
         * apart.
         */
        public Builder setShader(int shaderId, int value) {
            return addOperation(new Operation(shaderId, value));
        }

        public Builder setSecondaryShader(int shaderId, int value) {
            return addOperation(new Operation(shaderId, value));
        }

        /**
         * Here resId is the operation type, with the photo as its value.
         */
        public Builder addShader(int resId, PhotoPath photo) {
            return addOperation(new Operation(resId, photo));
        }

        public Builder addOperation(Operation operation) {
            template.operations.add(operation);
            return this;
        }

        /**
         * Overwrites slotId and variant, so with several photos the last call decides both. The
         * appended operation has type PHOTO and carries the opacity.
         */
        public Builder addPhoto(PhotoPath photo, int slotId, int variant, int opacity) {
            template.slotId = slotId;
            template.variant = variant;
            return addOperation(new Operation(Operation.PHOTO, photo, opacity));
        }

        public Builder addPhoto(PhotoPath photo, int slotId, int variant, int opacity, boolean overlay) {
            return addPhoto(photo, slotId, variant, opacity);
        }

        public Builder setPackId(int packId) {
            template.packId = packId;
            return this;
        }

        public Builder setThemeId(int themeId) {
            template.themeId = themeId;
            return this;
        }

        public Builder setCustom(boolean custom) {
            template.custom = custom;
            return this;
        }

        /**
         * Hands out the builder's own instance rather than a copy.
         */
        public AvatarTemplate build() {
            return template;
        }
    }
}
