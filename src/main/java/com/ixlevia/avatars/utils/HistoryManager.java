/*
 * Keeps a list of history items and a position that points at the last item done, or -1 when there
 * is none. add cuts off the redo tail. undo and redo each move the position one step and notify
 * the listeners registered for the item's command. While suspended, added items are held in a
 * pending list, which commitPending replays. saveState and restoreState store the items and
 * position in a Bundle, but not the listeners or the suspended flag.
 */
package com.ixlevia.avatars.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Undo and redo history. The current item is the last one done; undo reverts it and steps back,
 * redo steps forward and re-applies the next one. The listeners registered for an item's command
 * hear of it, after the position has moved, so they may undo or redo further steps themselves.
 * While suspended, undo and redo do nothing and added items wait until commitPending.
 */
public class HistoryManager {

    private final List<HistoryItem> items = new ArrayList<>();
    private final List<HistoryItem> pending = new ArrayList<>();
    private final Map<String, List<HistoryListener<HistoryItem>>> listeners = new HashMap<>();
    private int position = -1;
    private boolean suspended;

    /**
     * Drops the items that were undone, then appends the item as the current one.
     */
    public void add(HistoryItem item) {
        if (suspended) {
            pending.add(item);
            return;
        }
        // Example: with items A, B, C at position 0 after two undos, adding D drops C and B,
        // leaving A, D at position 1.
        while (items.size() > position + 1) {
            items.remove(items.size() - 1);
        }
        items.add(item);
        position = items.size() - 1;
    }

    public void undo() {
        if (suspended || position < 0) {
            return;
        }
        // The post-decrement reads the current item and then steps back, so during the callbacks
        // getLast returns the item being undone.
        HistoryItem item = items.get(position--);
        for (HistoryListener<HistoryItem> listener : listenersOf(item)) {
            listener.onHistoryRemoved(item);
        }
    }

    public void redo() {
        if (!suspended) {
            advance(false);
        }
    }

    /**
     * Steps forward over the next item; its listeners re-apply it unless silent.
     */
    public void advance(boolean silent) {
        // Unlike redo, advance does not check for suspension, so it moves the position even while
        // suspended.
        if (position + 1 >= items.size()) {
            return;
        }
        // The pre-increment moves first, so during the callbacks the re-applied item is already
        // the current one.
        HistoryItem item = items.get(++position);
        if (!silent) {
            for (HistoryListener<HistoryItem> listener : listenersOf(item)) {
                listener.onHistoryAdded(item);
            }
        }
    }

    /**
     * The last item done, or null when everything is undone.
     */
    public HistoryItem getCurrentItem() {
        return item(position);
    }

    /**
     * The last item undone: the one the next redo re-applies.
     */
    public HistoryItem getLast() {
        return item(position + 1);
    }

    /**
     * The item done before the current one.
     */
    public HistoryItem getPrevious() {
        return item(position - 1);
    }

    private HistoryItem item(int index) {
        // Out-of-range indexes give null instead of throwing, so the three accessors above need no
        // bounds checks of their own.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /**
     * Removes the matching items; the current item stays the one it was, or the nearest earlier.
     */
    public void removeMatching(Filter filter) {
        int index = 0;
        // index follows the shrinking list: after each removal it steps back, so the next item,
        // now at the same index, is compared against the adjusted position. Example: with A, B, C
        // at position 2, removing B sets the position to 1, still on C; removing C instead sets it
        // to 1, on B.
        for (Iterator<HistoryItem> it = items.iterator(); it.hasNext(); index++) {
            if (filter.matches(it.next())) {
                it.remove();
                if (index <= position) {
                    position--;
                }
                index--;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends HistoryItem> void forEachItem(Class<T> type, Callback<T> callback) {
        // The walk runs over a copy, so the callback may add or remove items without breaking the
        // loop.
        for (HistoryItem item : new ArrayList<>(items)) {
            if (type.isInstance(item)) {
                callback.onResult((T) item);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void addListener(String action, HistoryListener<?> listener) {
        List<HistoryListener<HistoryItem>> list = listeners.get(action);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(action, list);
        }
        // The cast is unchecked, so a listener typed for a subclass throws ClassCastException when
        // called with an item of another class that carries its command.
        list.add((HistoryListener<HistoryItem>) listener);
    }

    private List<HistoryListener<HistoryItem>> listenersOf(HistoryItem item) {
        // Items are matched to listeners by command through the map. A copy is returned so a
        // listener may register other listeners during notification.
        List<HistoryListener<HistoryItem>> list = listeners.get(item.getCommand());
        return list != null ? new ArrayList<>(list) : new ArrayList<HistoryListener<HistoryItem>>();
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        // Resuming does not replay the pending items; commitPending has to be called afterwards,
        // or they keep waiting.
        suspended = false;
    }

    public void commitPending() {
        // Pending is copied and cleared before the items are added, because add during suspension
        // would put each item straight back into pending.
        List<HistoryItem> waiting = new ArrayList<>(pending);
        pending.clear();
        for (HistoryItem item : waiting) {
            add(item);
        }
    }

    public void clear() {
        // Listeners and the suspended flag are left as they were.
        items.clear();
        pending.clear();
        position = -1;
    }

    public void saveState(Bundle outState) {
        // Each item is written through its own writeToParcel, and that output is what restoreState
        // reads back.
        outState.putParcelableArrayList("history.items", new ArrayList<Parcelable>(items));
        outState.putInt("history.position", position);
    }

    public void restoreState(Bundle state) {
        ArrayList<Parcelable> saved = state.getParcelableArrayList("history.items");
        // When nothing was saved, the current history is left unchanged.
        if (saved == null) {
            return;
        }
        clear();
        for (Parcelable item : saved) {
            items.add((HistoryItem) item);
        }
        // The saved position is taken as it is, without a check against the size of the restored
        // list.
        position = state.getInt("history.position");
    }

    /**
     * One step of the history; its command names the kind of change.
     */
    public abstract static class HistoryItem implements Parcelable {
        private String command;

        public HistoryItem() {
        }

        protected HistoryItem(Parcel in) {
            // Subclasses must call this constructor before reading their own fields, because
            // writeToParcel writes the command first.
            command = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(command);
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public String getCommand() {
            return command;
        }

        public boolean hasAction(String action) {
            // Comparing from the action's side means a null command gives false, while a null
            // action throws.
            return action.equals(command);
        }

        @Override
        public String toString() {
            return "command=" + command;
        }
    }

    public interface HistoryListener<T extends HistoryItem> {
        /** The item is done again (redo). */
        void onHistoryAdded(T item);

        /** The item is reverted (undo). */
        void onHistoryRemoved(T item);
    }

    public interface Filter {
        boolean matches(HistoryItem item);
    }
}
