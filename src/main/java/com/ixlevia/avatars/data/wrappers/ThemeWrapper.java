/*
 * Adds mutable screen state to an AvatarPack without changing the pack. state and progress start
 * at 0, meaning idle at 0 percent, and are set by whatever drives a download or removal.
 */
package com.ixlevia.avatars.data.wrappers;

import com.ixlevia.avatars.data.AvatarPack;

import java.util.ArrayList;
import java.util.List;

/**
 * A theme as a screen shows it: state 0 idle, 1 downloading, 2 removing, with a progress in
 * percent.
 */
public class ThemeWrapper {

    private AvatarPack pack;
    private int state;
    private int progress;

    public ThemeWrapper(AvatarPack pack) {
        this.pack = pack;
    }

    /**
     * One wrapper per pack in input order; the packs are shared, not copied. An empty list gives
     * an empty result.
     */
    public static List<ThemeWrapper> fromPacks(List<AvatarPack> packs) {
        List<ThemeWrapper> result = new ArrayList<>();
        for (AvatarPack pack : packs) {
            result.add(new ThemeWrapper(pack));
        }
        return result;
    }

    public AvatarPack getPack() {
        return pack;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * No range check, so a value outside 0 to 100 is stored as given.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
