/*
 * An immutable pair of an index and a timestamp that travels through an Android Parcel and is
 * compared by value.
 */
package com.ixlevia.avatars.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TimestampData implements Parcelable {
    public final int index;
    public final long timestamp;

    public TimestampData(int index, long timestamp) {
        this.index = index;
        this.timestamp = timestamp;
    }

    /**
     * Reads the int and then the long, the same order writeToParcel writes them; changing one side
     * alone breaks restoring.
     */
    protected TimestampData(Parcel in) {
        index = in.readInt();
        timestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeLong(timestamp);
    }

    public static final Creator<TimestampData> CREATOR = new Creator<TimestampData>() {
        @Override
        public TimestampData createFromParcel(Parcel source) {
            return new TimestampData(source);
        }

        @Override
        public TimestampData[] newArray(int size) {
            return new TimestampData[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimestampData data = (TimestampData) o;

        if (index != data.index) return false;
        if (timestamp != data.timestamp) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = index;
        // Folds the 64-bit timestamp into an int by XOR of its high and low halves, so equal
        // objects always hash the same.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }
}
