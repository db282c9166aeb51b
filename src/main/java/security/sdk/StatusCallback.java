/*
 * Adapts the component's status answer. A success parcel carries one int, handed on as the status
 * (e.g. STATUS_ACTIVATED after activate), and a failure passes its reason and message on.
 */
package security.sdk;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class StatusCallback extends CallbackStub {

    public StatusCallback() {
        super("com.gardevex.securitycom.IStatusCallback");
    }

    public abstract void getStatusSuccess(int status);

    public abstract void getStatusFail(int reason, String message);

    @Override
    public final void onSuccess(Parcel data) throws RemoteException {
        getStatusSuccess(data.readInt());
    }

    @Override
    public final void onFail(int reason, String message) throws RemoteException {
        getStatusFail(reason, message);
    }
}
