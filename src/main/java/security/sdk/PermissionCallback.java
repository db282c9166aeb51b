/*
 * Adapts the component's permission-request answer. A success has no payload and maps to
 * requestSuccess, a failure passes its reason and message on, and the descriptor must match what
 * the component sends.
 */
package security.sdk;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class PermissionCallback extends CallbackStub {

    public PermissionCallback() {
        super("com.gardevex.securitycom.IPermissionCallback");
    }

    public abstract void requestSuccess();

    public abstract void requestFail(int reason, String message);

    @Override
    public final void onSuccess(Parcel data) throws RemoteException {
        requestSuccess();
    }

    @Override
    public final void onFail(int reason, String message) throws RemoteException {
        requestFail(reason, message);
    }
}
