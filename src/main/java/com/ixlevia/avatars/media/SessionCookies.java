/*
 * Carries the photo picked in a screen session, its file path and content Uri, as a Parcelable
 * kept in a state Bundle under one fixed key: save stores it, restore reads it back, and getPhoto
 * rebuilds the PhotoPath from the two strings.
 */
package com.ixlevia.avatars.media;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.avatars.data.PhotoPath;

/**
 * What a screen's session keeps across recreation: the photo picked for the editor and paint
 * screens.
 */
public class SessionCookies implements Parcelable {

    private static final String KEY = "session_cookies";

    /**
     * Either part may be null; ThemesActivity builds one from a picked Uri with a null path.
     */
    private final String photoPath;
    private final String photoUri;

    public SessionCookies(PhotoPath photo) {
        this.photoPath = photo.getPath();
        this.photoUri = photo.getUri();
    }

    private SessionCookies(Parcel in) {
        photoPath = in.readString();
        photoUri = in.readString();
    }

    /**
     * Null when the state holds none.
     */
    public static SessionCookies restore(Bundle state) {
        // A Bundle without the key also gives null, as getParcelable returns null for a missing
        // key.
        return state == null ? null : state.getParcelable(KEY);
    }

    public static void save(Bundle state, SessionCookies cookies) {
        state.putParcelable(KEY, cookies);
    }

    public PhotoPath getPhoto() {
        return new PhotoPath(photoPath, photoUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads them back: path, then Uri.
        dest.writeString(photoPath);
        dest.writeString(photoUri);
    }

    public static final Creator<SessionCookies> CREATOR = new Creator<SessionCookies>() {
        @Override
        public SessionCookies createFromParcel(Parcel in) {
            return new SessionCookies(in);
        }

        @Override
        public SessionCookies[] newArray(int size) {
            return new SessionCookies[size];
        }
    };
}
