/*
 * An undo-history entry that pairs a command string, set through the superclass, with a
 * ViewCookies snapshot of a sticker view. It can also hold a weak reference to the live
 * StickerState it describes. Parceling writes the superclass data and the cookies, but not the
 * view reference, so a restored item has no view until setView is called. The predicates classify
 * the entry by its command string.
 */
package com.ixlevia.avatars.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.avatars.utils.HistoryManager;
import com.larvalabs.svgandroid.ViewCookies;

import java.lang.ref.WeakReference;

public class ViewCookieHistoryItem extends HistoryManager.HistoryItem {
    private ViewCookies viewCookies;

    /**
     * A weak reference, so the history does not keep the sticker alive; getView returns null once
     * it has been collected or was never set.
     */
    private WeakReference<com.larvalabs.svgandroid.StickerState> viewRef;

    public ViewCookieHistoryItem() {
    }

    /**
     * Reads the superclass data first and then the cookies, matching the order in writeToParcel.
     */
    protected ViewCookieHistoryItem(Parcel in) {
        super(in);
        viewCookies = in.readParcelable(ViewCookies.class.getClassLoader());
    }

    public static ViewCookieHistoryItem createItem(String command, ViewCookies viewCookies) {
        ViewCookieHistoryItem historyItem = new ViewCookieHistoryItem();
        historyItem.setCommand(command);
        historyItem.viewCookies = viewCookies;
        return historyItem;
    }

    public ViewCookies getViewCookies() {
        return viewCookies.copy();
    }

    public void setView(com.larvalabs.svgandroid.StickerState view) {
        if (view == null) {
            viewRef = null;
        } else {
            viewRef = new WeakReference<>(view);
        }
    }

    public boolean equalsCookies(ViewCookieHistoryItem another) {
        return viewCookies.equals(another.viewCookies);
    }

    public boolean matchesCookies(ViewCookies cookies) {
        return viewCookies.isSameState(cookies);
    }

    public int getCookieId() {
        return viewCookies.getId();
    }

    public com.larvalabs.svgandroid.StickerState getView() {
        return viewRef != null ? viewRef.get() : null;
    }

    /**
     * Command strings: "st.new" marks a new sticker, "st.rem" and "st.rem.step" mark removal, and
     * "st.mvd" and "st.edit" mark modification.
     */
    public boolean isNew() {
        return "st.new".equals(getCommand());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isRemoved() {
        return "st.rem".equals(getCommand()) || "st.rem.step".equals(getCommand());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewCookieHistoryItem that = (ViewCookieHistoryItem) o;

        // Equal when the commands match and the cookies are in the same state by isSameState; the
        // view reference is ignored.
        return getCommand().equals(that.getCommand()) && viewCookies.isSameState(that.viewCookies);
    }

    public boolean isModified() {
        return "st.mvd".equals(getCommand()) || "st.edit".equals(getCommand());
    }
    
    @Override
    public int hashCode() {
        return viewCookies.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(", viewCookies=").append(viewCookies.getId());
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes the cookies after the superclass data, the order the Parcel constructor reads
        // them.
        dest.writeParcelable(viewCookies, flags);
    }

    public static final Parcelable.Creator<ViewCookieHistoryItem> CREATOR = new Parcelable.Creator<ViewCookieHistoryItem>() {
        @Override
        public ViewCookieHistoryItem createFromParcel(Parcel source) {
            return new ViewCookieHistoryItem(source);
        }

        @Override
        public ViewCookieHistoryItem[] newArray(int size) {
            return new ViewCookieHistoryItem[size];
        }
    };
}
