/*
 * Adapts the component's token answer. A success parcel carries one string, handed on as the
 * token, and a failure passes its reason and message on.
 */
package security.sdk;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class TokenCallback extends CallbackStub {

    public TokenCallback() {
        super("com.gardevex.securitycom.ITokenCallback");
    }

    public abstract void onTokenSuccess(String token);

    public abstract void onTokenFail(int reason, String message);

    @Override
    public final void onSuccess(Parcel data) throws RemoteException {
        onTokenSuccess(data.readString());
    }

    @Override
    public final void onFail(int reason, String message) throws RemoteException {
        onTokenFail(reason, message);
    }
}
