/*
 * Adapts the component's activate answer to two abstract methods. A success transaction carries no
 * payload, so the parcel is ignored; a failure passes its reason and message on.
 */
package security.sdk;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class ActivateCallback extends CallbackStub {

    public ActivateCallback() {
        // CallbackStub enforces this descriptor on every incoming transaction.
        super("com.gardevex.securitycom.IActivateCallback");
    }

    public abstract void activateSuccess();

    public abstract void activateFail(int reason, String message);

    @Override
    public final void onSuccess(Parcel data) throws RemoteException {
        activateSuccess();
    }

    @Override
    public final void onFail(int reason, String message) throws RemoteException {
        activateFail(reason, message);
    }
}
