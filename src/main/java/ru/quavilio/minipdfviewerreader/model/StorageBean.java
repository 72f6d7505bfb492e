/*
 * Describes one storage location (path, label, size, time, enabled flag) that can be written into
 * and rebuilt from an Android Parcel; only the path has a getter.
 */
package ru.quavilio.minipdfviewerreader.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageBean implements Parcelable {

    private String path;
    private String label;
    private long time;
    private long size;
    private boolean enabled;

    public StorageBean() {

    }

    public String getPath() {
        return path;
    }

    public void setTime(long mTime) {
        time = mTime;
    }

    public void setLabel(String mLabel) {
        label = mLabel;
    }

    public void setPath(String mPath) {
        path = mPath;
    }

    public void setEnabled(boolean mEnabled) {
        enabled = mEnabled;
    }

    public void setSize(long mSize) {
        size = mSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in the order path, label, enabled, size, time, and the Parcel constructor
        // must read them in exactly that order, since a Parcel carries no field names.
        dest.writeString(path);
        dest.writeString(label);
        // The boolean is written as a byte, 1 for true and 0 for false, and read back as true for
        // any nonzero byte.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeLong(size);
        dest.writeLong(time);
    }

    protected StorageBean(Parcel in) {
        path = in.readString();
        label = in.readString();
        enabled = in.readByte() != 0;
        size = in.readLong();
        time = in.readLong();
    }

    /**
     * Android uses CREATOR to rebuild single instances and arrays when unparcelling.
     */
    public static final Creator<StorageBean> CREATOR = new Creator<StorageBean>() {
        @Override
        public StorageBean createFromParcel(Parcel source) {
            return new StorageBean(source);
        }

        @Override
        public StorageBean[] newArray(int size) {
            return new StorageBean[size];
        }
    };

}
