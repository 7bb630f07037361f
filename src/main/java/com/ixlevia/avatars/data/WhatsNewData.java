/*
 * A serializable entry for a what's-new list: a type code plus either title, icon and image
 * resource ids with a messages array, or a single text message. Fields not set by the chosen
 * constructor keep their defaults of 0 or null.
 */
package com.ixlevia.avatars.data;

import java.io.Serializable;

public class WhatsNewData implements Serializable {
    
    private int type;
    private int titleId;
    private int iconId;
    private int imageRes;
    private String message;
    private String[] messages;

    public WhatsNewData(int type, int titleId, int iconId) {
        this.type = type;
        this.titleId = titleId;
        this.iconId = iconId;
    }
    
    public WhatsNewData(int type, int titleId, int iconId, String[] messages, int imageRes) {
        this(type, titleId, iconId);
        this.messages = messages;
        this.imageRes = imageRes;
    }
       
    public WhatsNewData(int type, String message) {
        this.type = type;
        this.message = message;
    }
    
    /**
     * Uses type 3 and wraps the one message in a single-element messages array.
     */
    public static WhatsNewData create(int titleId, int iconId, String message, int imageRes) {
        return new WhatsNewData(3, titleId, iconId, new String[] {message}, imageRes);
    }

    /**
     * Uses type 0 and stores the title as message; titleId, iconId and imageRes stay 0, and
     * messages stays null.
     */
    public static WhatsNewData createText(String title) {
        return new WhatsNewData(0, title);
    }

    public int getType() {
        return type;
    }
        
    public int getTitleId() {
        return titleId;
    }
    
    public int getIconId() {
        return iconId;
    }

    public String[] getMessages() {
        return messages;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getMessage() {
        return message;
    }

}
