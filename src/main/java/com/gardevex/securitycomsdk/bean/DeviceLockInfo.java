/*
 * Carries a device's lock state across binder calls as a locked flag plus an int of lock-reason
 * bits. writeToParcel and createFromParcel write and read the two values in the same order.
 */
package com.gardevex.securitycomsdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备锁定信息: 是否锁定, 以及锁定原因 (SecurityComManager.LOCK_REASON_* 位)
 */
public class DeviceLockInfo implements Parcelable {
    public final boolean locked;
    public final int lockReason;

    public DeviceLockInfo(boolean locked, int lockReason) {
        this.locked = locked;
        this.lockReason = lockReason;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getLockReason() {
        return lockReason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is written as an int, 1 or 0, ahead of lockReason, and createFromParcel
        // reads the two ints back in that order.
        dest.writeInt(locked ? 1 : 0);
        dest.writeInt(lockReason);
    }

    public static final Creator<DeviceLockInfo> CREATOR = new Creator<DeviceLockInfo>() {
        @Override
        public DeviceLockInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt is the flag and the
            // second the reason. Any nonzero flag reads as locked.
            return new DeviceLockInfo(in.readInt() != 0, in.readInt());
        }

        @Override
        public DeviceLockInfo[] newArray(int size) {
            return new DeviceLockInfo[size];
        }
    };

    @Override
    public String toString() {
        // ComponentJobsTest compares this exact text, e.g. DeviceLockInfo{locked=true,
        // lockReason=12}.
        return "DeviceLockInfo{locked=" + locked + ", lockReason=" + lockReason + "}";
    }
}
