/*
 * A process-wide singleton holding a list of AvatarTemplate objects; clearHistory empties the list
 * while holding the instance lock.
 */
package com.ixlevia.avatars.utils;

import com.ixlevia.avatars.data.AvatarTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * The templates applied to the open photo.
 */
public class TemplateHistory {

    /**
     * The instance is created when the class loads, so getInstance needs no locking.
     */
    private static final TemplateHistory instance = new TemplateHistory();

    private final List<AvatarTemplate> history = new ArrayList<>();

    public static TemplateHistory getInstance() {
        return instance;
    }

    public synchronized void clearHistory() {
        history.clear();
    }
}
