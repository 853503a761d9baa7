/*
 * Holds one installed app's name, icon, package and lock state, sorts by name, and travels between
 * Android components as a Parcel that carries only the name, package and lock flag.
 */
package com.evlavio.applock.mode;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class AppLockAppInfo implements Parcelable, Comparable {
    public String appName;                  // 应用名
    public Drawable icon;                   // 应用图标
    public String packageName;              // 包名
    public boolean locked;                  // 是否已上锁
    public boolean enabled;

    /**
     * Raw Comparable, so any argument that is not an AppLockAppInfo fails the cast.
     */
    public int compareTo(Object other) {
        return compareByName((AppLockAppInfo) other);
    }

    public int compareByName(AppLockAppInfo other) {
        // Case-sensitive String ordering; both appName values must be non-null.
        return this.appName.compareTo(other.appName);
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<AppLockAppInfo> CREATOR = new Creator<AppLockAppInfo>() {
        @Override
        public AppLockAppInfo createFromParcel(Parcel source) {
            AppLockAppInfo info = new AppLockAppInfo();
            info.appName = source.readString();
            info.packageName = source.readString();
            // Reads in the same order writeToParcel writes, so icon stays null and enabled false
            // after unparceling.
            info.locked = source.readByte() != 0;
            return info;
        }

        @Override
        public AppLockAppInfo[] newArray(int size) {
            return new AppLockAppInfo[size];
        }
    };

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeString(packageName);
        // One byte stands for the boolean: 1 when locked, 0 otherwise.
        dest.writeByte((byte) (locked ? 1 : 0));
    }

}
