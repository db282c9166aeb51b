package security.sdk;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of the callback binders that the security component answers through, in the shape of
 * SyncDataListener.SyncDataListenerStub: code 1 reports success (with the callback's own result),
 * code 2 a failure as an int reason then a string message.
 */
public abstract class CallbackStub extends Binder {

    public CallbackStub(String descriptor) {
        // no local interface: the component always answers over transact
        this.attachInterface(null, descriptor);
    }

    public abstract void onSuccess(Parcel data) throws RemoteException;

    public abstract void onFail(int reason, String message) throws RemoteException;

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String descriptor = getInterfaceDescriptor();
        switch (code) {
            case 1:
                // The token must match this descriptor. enforceInterface throws before any
                // argument is read otherwise.
                data.enforceInterface(descriptor);
                onSuccess(data);
                break;
            case 2:
                data.enforceInterface(descriptor);
                // The failure order is int reason then string message, as the component writes
                // them.
                onFail(data.readInt(), data.readString());
                break;
            case INTERFACE_TRANSACTION:
                // INTERFACE_TRANSACTION answers with the descriptor alone, with no exception
                // header.
                reply.writeString(descriptor);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        // reply is null for oneway calls, so the header is written only when the caller waits for
        // a reply.
        if (reply != null) {
            reply.writeNoException();
        }
        return true;
    }
}
