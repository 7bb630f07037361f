/*
 * Applies and records undo and redo steps for stickers through a HistoryManager whose items carry
 * ViewCookies. Each history item is tied to a live StickerState by findMatching on layer index and
 * uid. Undo and redo then remove, restore or update that sticker through the StickerController.
 * Restoring finishes in a callback. Items tagged "st.rem.step" chain: after one is handled,
 * another undo or redo is started at once. isRedundant lets redo skip items that would change
 * nothing.
 */
package com.ixlevia.avatars.ui.components.editing;

import com.ixlevia.avatars.data.ViewCookieHistoryItem;
import com.ixlevia.avatars.utils.Callback;
import com.ixlevia.avatars.utils.HistoryManager;
import com.larvalabs.svgandroid.ViewCookies;
import com.larvalabs.svgandroid.StickerState;

import java.util.Vector;

public class StickerHistory {
    public static void undo(final StickerController controller, final HistoryManager manager,
            final ViewCookieHistoryItem item, Vector<StickerState> stickers) {
        if (item == null) return;

        final ViewCookies cookies = item.getViewCookies();

        final StickerState sticker = StickerUtils.findMatching(stickers, cookies);

        // A modification whose sticker is gone cannot be applied, so the manager steps one further
        // back instead.
        if (sticker == null && item.isModified()) {
            manager.undo();
            return;
        }

        // Undoing a creation removes the sticker; if the item that is current afterwards is a
        // chained removal step, that step is undone as well.
        if (item.isNew()) {
            item.setView(sticker);

            controller.removeSticker(sticker);

            HistoryManager.HistoryItem nextItem = manager.getCurrentItem();

            if (nextItem != null && nextItem.hasAction("st.rem.step")) {
                manager.undo();
            }
        }
        else if (item.isRemoved()) {
            // The restore finishes in the callback, so the redraw and the check for a chained step
            // run only after the sticker is back.
            controller.restoreSticker(item, sticker, new Callback<StickerState>() {
                @Override
                public void onResult(StickerState ss) {
                    controller.invalidateView();

                    HistoryManager.HistoryItem nextItem = manager.getCurrentItem();

                    if (nextItem != null && nextItem.hasAction("st.rem.step")) {
                        manager.undo();
                    }
                }
            });
        }
        else if (item.isModified()) {
            if (sticker == null) {
                return;
            }

            // If the sticker already matches the stored state, applying it would show no change,
            // so the manager undoes one more step.
            if (cookies.isSameState(sticker.getCookies())) {
                manager.undo();
            }
            else {
                controller.updateSticker(sticker, cookies);
            }
        }
    }

    public static void record(HistoryManager manager, StickerState ss, String operation) {
        // The item receives the result of copy(), not the live cookies object of the sticker.
        ViewCookies cookies = ss.getCookies().copy();
        HistoryManager.HistoryItem last = manager.getCurrentItem();

        // When the current item is a creation, an "st.edit" item with that creation's cookies is
        // added first; the cast expects that item to be a ViewCookieHistoryItem.
        if (last != null && last.hasAction("st.new")) {
            manager.add(ViewCookieHistoryItem.createItem("st.edit", ((ViewCookieHistoryItem) last).getViewCookies()));
        }

        switch (operation) {
            // A creation is stored as an "st.new" item followed by an "st.edit" item with the same
            // cookies; operations not listed here add nothing.
            case "st.new":
                manager.add(ViewCookieHistoryItem.createItem("st.new", cookies));
                manager.add(ViewCookieHistoryItem.createItem("st.edit", cookies));
                break;
            case "st.edit":
            case "st.mvd":
                manager.add(ViewCookieHistoryItem.createItem(operation, cookies));
                break;
            case "st.rem":
            case "st.rem.step":
                manager.add(ViewCookieHistoryItem.createItem(operation, cookies));
                break;
        }
    }

    /**
     * Returns true when any of these holds: the item equals the last one; it repeats the last
     * command with equal cookies that also match the given cookies; it is a move following a
     * removal; or it follows an "st.edit" as a move or as an equal edit.
     */
    public static boolean isRedundant(HistoryManager.HistoryItem item, HistoryManager manager, ViewCookies cookies) {
        HistoryManager.HistoryItem lastItem = manager.getLast();

        if (lastItem == null || item == null || !(item instanceof ViewCookieHistoryItem)) {
            return false;
        }

        if (item.equals(lastItem)) {
            return true;
        }

        ViewCookieHistoryItem newItem = (ViewCookieHistoryItem) item;

        if (lastItem instanceof ViewCookieHistoryItem) {
            ViewCookieHistoryItem lastCookieItem = (ViewCookieHistoryItem) lastItem;

            if (newItem.matchesCookies(cookies) && newItem.getCommand().equals(lastCookieItem.getCommand()) && newItem.equalsCookies(lastCookieItem)) {
                return true;
            }

            if (lastItem.hasAction("st.rem") && newItem.hasAction("st.mvd")) {
                return true;
            }
        }

        HistoryManager.HistoryItem previous = manager.getPrevious();

        if (previous != null && previous instanceof ViewCookieHistoryItem) {
            ViewCookieHistoryItem old = (ViewCookieHistoryItem) previous;

            if (old.getCommand().equals("st.edit") && newItem.getCommand().equals("st.mvd")) {
                return true;
            }

            if (old.getCommand().equals("st.edit") && newItem.getCommand().equals("st.edit")) {
                return newItem.equals(old);
            }
        }

        return false;
    }

    public static void redo(final StickerController controller, final HistoryManager manager, ViewCookieHistoryItem next, Vector<StickerState> stickers) {
        if (next == null) return;

        final ViewCookies cookies = next.getViewCookies();
        final StickerState ss = StickerUtils.findMatching(stickers, cookies);

        if (next.isNew()) {
            controller.restoreSticker(next, ss, new Callback<StickerState>() {
                @Override
                public void onResult(StickerState ss) {
                    controller.invalidateView();
                    // The manager moves forward only after the restored sticker has been redrawn.
                    manager.advance(true);
                }
            });
        }
        else if (next.isRemoved()) {
            next.setView(ss);

            controller.removeSticker(ss);

            // Chained removal steps are redone together.
            if (next.hasAction("st.rem.step")) {
                manager.redo();
            }
        }
        else if (next.isModified()) {
            if (ss == null) {
                return;
            }

            // A redundant item is skipped by redoing once more instead of being applied.
            if (isRedundant(next, manager, ss.getCookies())) {
                manager.redo();
            }
            else {
                controller.updateSticker(ss, cookies);
            }
        }
    }
}
