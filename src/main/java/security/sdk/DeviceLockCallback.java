/*
 * Turns the component's lock-info answer into typed calls. A success parcel starts with a presence
 * int, and a DeviceLockInfo follows only when that int is nonzero.
 */
package security.sdk;

import android.os.Parcel;
import android.os.RemoteException;

import com.gardevex.securitycomsdk.bean.DeviceLockInfo;

public abstract class DeviceLockCallback extends CallbackStub {

    public DeviceLockCallback() {
        super("com.gardevex.securitycom.IDeviceLockCallback");
    }

    public abstract void getDeviceLockInfoSuccess(DeviceLockInfo deviceLockInfo) throws RemoteException;

    public abstract void getDeviceLockInfoFail(int reason, String message) throws RemoteException;

    @Override
    public final void onSuccess(Parcel data) throws RemoteException {
        // A zero marker yields null without reading further, so implementations of
        // getDeviceLockInfoSuccess must accept a null argument.
        getDeviceLockInfoSuccess(data.readInt() != 0 ? DeviceLockInfo.CREATOR.createFromParcel(data) : null);
    }

    @Override
    public final void onFail(int reason, String message) throws RemoteException {
        getDeviceLockInfoFail(reason, message);
    }
}
