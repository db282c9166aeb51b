/*
 * A Binder callback interface for the results of a data sync, with a stub that decodes incoming
 * transactions. Code 1 calls syncDataSuccess, and code 2 reads an int and then a String and calls
 * onSyncError. INTERFACE_TRANSACTION replies with the descriptor. The calling side must write the
 * same descriptor token and arguments in that order, and a subclass implements the two callbacks.
 */
package security.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SyncDataListener extends IInterface {
    /**
     * 数据同步成功
     */
    void syncDataSuccess() throws RemoteException;

    /**
     * 出现异常
     * @param exceptionCode
     * @param errorMessage
     */
    void onSyncError(int exceptionCode, String errorMessage) throws RemoteException;

    abstract class SyncDataListenerStub extends Binder implements SyncDataListener {
        public SyncDataListenerStub() {
            // Attaching the descriptor lets queryLocalInterface return this object to in-process
            // callers.
            this.attachInterface(this, "com.gardevex.securitycom.ISyncDataListener");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.gardevex.securitycom.ISyncDataListener";
            switch (code) {
                case 1:
                    // enforceInterface checks the descriptor token the caller wrote first and
                    // throws if it does not match.
                    data.enforceInterface(descriptor);
                    this.syncDataSuccess();
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(descriptor);
                    // Arguments are read in the order they were written: the int code first, then
                    // the message.
                    this.onSyncError(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                default:
                    // Any other code falls through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
