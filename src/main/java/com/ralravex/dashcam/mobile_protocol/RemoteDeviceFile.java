/*
 * Holds one file or directory entry reported by a remote device. Raw numbers (date, size,
 * duration_long) sit beside text forms (format_size, duration), along with list display fields
 * such as select_mode, icon and header_title. It can move between Android components as a
 * Parcelable, and it acts as a VideoFileInfo by supplying getName. All twelve fields are written
 * and read back in one fixed order.
 */
package com.ralravex.dashcam.mobile_protocol;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravex.dashcam.communication.file.VideoFileInfo;

public class RemoteDeviceFile implements Parcelable, VideoFileInfo {
    private long date;
    private long size;
    private boolean isDirectory;
    private String permission;
    private String name;
    private String format_size;
    private String duration;
    private long duration_long;
    private String path;
    private boolean select_mode;
    private String icon;

    private String header_title;

    public RemoteDeviceFile() {
    }

    /**
     * Must read in the same order and with the same types as writeToParcel. Reading a long where a
     * string was written, or skipping a byte, shifts every later field. Booleans come back true
     * for any nonzero byte.
     */
    protected RemoteDeviceFile(Parcel in) {
        this.date = in.readLong();
        this.size = in.readLong();
        this.isDirectory = in.readByte()!=0;
        this.permission = in.readString();
        this.name = in.readString();
        this.format_size = in.readString();
        this.duration = in.readString();
        this.duration_long = in.readLong();
        this.path = in.readString();
        this.select_mode=in.readByte()!=0;
        this.icon = in.readString();
        this.header_title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.date);
        dest.writeLong(this.size);
        // The flag is stored as a single byte, 1 or 0, which the Parcel constructor turns back
        // into a boolean with != 0; select_mode below uses the same encoding.
        dest.writeByte((byte) (this.isDirectory ? 1 : 0));
        dest.writeString(this.permission);
        dest.writeString(this.name);
        dest.writeString(this.format_size);
        dest.writeString(this.duration);
        dest.writeLong(this.duration_long);
        dest.writeString(this.path);
        dest.writeByte((byte) (this.select_mode ? 1 : 0));
        dest.writeString(this.icon);
        dest.writeString(this.header_title);
    }

    /**
     * Android finds this static CREATOR field by name to rebuild entries and arrays of entries
     * from a Parcel; single entries go through the Parcel constructor.
     */
    public static final Creator<RemoteDeviceFile> CREATOR = new Creator<RemoteDeviceFile>() {
        @Override
        public RemoteDeviceFile createFromParcel(Parcel source) {
            return new RemoteDeviceFile(source);
        }

        @Override
        public RemoteDeviceFile[] newArray(int size) {
            return new RemoteDeviceFile[size];
        }
    };

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * Code that works through VideoFileInfo gets the stored name unchanged from here, which is
     * null until setName or a Parcel supplies one.
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormat_size() {
        return format_size;
    }

    public void setFormat_size(String format_size) {
        this.format_size = format_size;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public long getDuration_long() {
        return duration_long;
    }

    public void setDuration_long(long duration_long) {
        this.duration_long = duration_long;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelect_mode() {
        return select_mode;
    }

    public void setSelect_mode(boolean select_mode) {
        this.select_mode = select_mode;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getHeader_title() {
        return header_title;
    }

    public void setHeader_title(String header_title) {
        this.header_title = header_title;
    }
}
