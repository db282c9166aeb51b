/*
 * Adapts the component's register answer. A success parcel carries one string, handed on as the
 * device tag, and a failure passes its reason and message on.
 */
package security.sdk;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class RegisterCallback extends CallbackStub {

    public RegisterCallback() {
        super("com.gardevex.securitycom.IRegisterCallback");
    }

    public abstract void registerSuccess(String deviceTag);

    public abstract void registerFail(int reason, String message);

    @Override
    public final void onSuccess(Parcel data) throws RemoteException {
        registerSuccess(data.readString());
    }

    @Override
    public final void onFail(int reason, String message) throws RemoteException {
        registerFail(reason, message);
    }
}
