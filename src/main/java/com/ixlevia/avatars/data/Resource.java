/*
 * A serializable holder of one pack file name with a type code and a flag, both taken as given.
 * Name, file name and rect all return the same string, so any placement has to be encoded in the
 * name. Repeating and ready are fixed answers, false and true.
 */
package com.ixlevia.avatars.data;

import java.io.Serializable;

/**
 * One file of a pack. Its name is the file name, and a placement such as
 * "face_100_200_600_800-min.png" is read from it.
 */
public class Resource implements Serializable {

    private String name;
    private int type;
    private boolean isGuiltyNames;

    public Resource(String name, int type, boolean isGuiltyNames) {
        this.name = name;
        this.type = type;
        this.isGuiltyNames = isGuiltyNames;
    }

    public String getName() {
        return name;
    }

    /**
     * Same string as getName and getRect.
     */
    public String getFileName() {
        return name;
    }

    /**
     * The name the placement is read from (AvatarRenderer.parseRect).
     */
    public String getRect() {
        return name;
    }

    /**
     * No file of the pack list repeats over the whole picture.
     */
    public boolean isRepeating() {
        return false;
    }

    /**
     * The files of an installed pack are all on the storage, so each is ready to be adjusted.
     */
    public boolean isReady() {
        return true;
    }
}
