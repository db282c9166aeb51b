/*
 * Adapts the component's device-tag answer. On success one string is read as the tag, and it is
 * null if the component wrote a null string; on failure the reason and message are passed on.
 */
package security.sdk;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class DeviceTagCallback extends CallbackStub {

    public DeviceTagCallback() {
        super("com.gardevex.securitycom.IDeviceTagCallback");
    }

    public abstract void getDeviceTagSuccess(String deviceTag);

    public abstract void getDeviceTagFail(int reason, String message);

    @Override
    public final void onSuccess(Parcel data) throws RemoteException {
        getDeviceTagSuccess(data.readString());
    }

    @Override
    public final void onFail(int reason, String message) throws RemoteException {
        getDeviceTagFail(reason, message);
    }
}
