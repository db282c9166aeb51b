/*
 * Defines the binder contract with the security component on both sides. ServiceStub receives
 * transactions and dispatches them to the thirteen abstract calls, and Proxy turns each call into
 * a transaction on a remote binder. The two sides share DESCRIPTOR, a code per call equal to
 * FIRST_CALL_TRANSACTION plus its index from 0 to 12, and the order of the arguments in the
 * parcel. Adding, moving or reordering a call or an argument therefore has to change the
 * interface, the switch in onTransact and the matching Proxy method together. asInterface decides
 * whether a caller gets the local object or a Proxy.
 */
package security.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The security component's service API (action com.securitycom.action.SERVICE_API). Each call
 * answers through its callback binder (TokenCallback, StatusCallback, ... and
 * SyncDataListener.SyncDataListenerStub) or returns its result.
 */
public interface ISecurityService extends IInterface {

    /**
     * Index 0. The token is not returned here; it comes back later through the callback binder.
     */
    void getToken(String appId, String appSecret, String packageName, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException;

    /**
     * Index 1. This is one of only two calls answered in the reply parcel, so the caller blocks
     * until the component returns the version string.
     */
    String getVersion(int sdkVersionCode, String sdkVersionName) throws RemoteException;

    void getStatus(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException;

    /**
     * Index 3. The reason bits come back directly in the reply, e.g. 12 when the bits worth 4 and
     * 8 are both set.
     */
    int getLockReason(int sdkVersionCode, String sdkVersionName) throws RemoteException;

    void register(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException;

    void registerEasily(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException;

    void activate(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException;

    void syncData(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException;

    void requestPermission(int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException;

    void requestPrivacyPolicy(int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException;

    void getDeviceTag(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException;

    /**
     * Index 11, and the only call with a trailing boolean. refresh goes after the callback binder
     * and is encoded as an int, 1 or 0.
     */
    void getDeviceLockInfo(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback, boolean refresh) throws RemoteException;

    /**
     * Index 12, the highest code, which ServiceStub reaches through its default branch.
     */
    void downloadAndInstall(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException;

    abstract class ServiceStub extends Binder implements ISecurityService {
        /**
         * Proxy.call writes this as the interface token, and enforceInterface checks it before any
         * argument is read, so both ends must use the same string.
         */
        public static final String DESCRIPTOR = "com.gardevex.securitycom.ISecurityService";

        public ServiceStub() {
            // Attaching itself as its own local interface lets asInterface hand this object back
            // directly within the same process, with no parcels involved.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the local service where the binder holds one, else a proxy that marshals each
         * call over transact
         */
        public static ISecurityService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder that lives in this process yields the object attached under DESCRIPTOR. A
            // remote binder yields null, and a Proxy is built for it instead.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISecurityService) {
                return (ISecurityService) local;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Transaction codes are FIRST_CALL_TRANSACTION + the call's place in ISecurityService;
         * arguments are read in the order the proxy writes them.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before the range check and without
            // enforceInterface, because that transaction carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside FIRST_CALL_TRANSACTION through FIRST_CALL_TRANSACTION + 12 go to
            // Binder's own handling.
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 12) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Java evaluates the read calls in each argument list left to right, so every
            // readString, readInt and readStrongBinder lines up with the value Proxy wrote at that
            // position.
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0:
                    getToken(data.readString(), data.readString(), data.readString(), data.readInt(), data.readString(), data.readStrongBinder());
                    break;
                case 1:
                    // getVersion and getLockReason write the no-exception header and then their
                    // result, and return early so the shared header after the switch is not
                    // written a second time.
                    String version = getVersion(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                case 2:
                    getStatus(data.readString(), data.readString(), data.readInt(), data.readString(), data.readStrongBinder());
                    break;
                case 3:
                    int reason = getLockReason(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(reason);
                    return true;
                case 4:
                    register(data.readString(), data.readString(), data.readInt(), data.readString(), data.readStrongBinder());
                    break;
                case 5:
                    registerEasily(data.readString(), data.readString(), data.readInt(), data.readString(), data.readStrongBinder());
                    break;
                case 6:
                    activate(data.readString(), data.readString(), data.readInt(), data.readString(), data.readStrongBinder());
                    break;
                case 7:
                    syncData(data.readString(), data.readString(), data.readInt(), data.readString(), data.readStrongBinder());
                    break;
                case 8:
                    requestPermission(data.readInt(), data.readString(), data.readStrongBinder());
                    break;
                case 9:
                    requestPrivacyPolicy(data.readInt(), data.readString(), data.readStrongBinder());
                    break;
                case 10:
                    getDeviceTag(data.readString(), data.readString(), data.readInt(), data.readString(), data.readStrongBinder());
                    break;
                case 11:
                    getDeviceLockInfo(data.readString(), data.readString(), data.readInt(), data.readString(), data.readStrongBinder(), data.readInt() != 0);
                    break;
                // After the range check, the only code that can reach this branch is 12, which is
                // downloadAndInstall.
                default:
                    downloadAndInstall(data.readString(), data.readString(), data.readInt(), data.readString(), data.readStrongBinder());
                    break;
            }
            // The void calls still send a no-exception header, which Proxy.call consumes through
            // readException.
            reply.writeNoException();
            return true;
        }

        /**
         * Client side for a binder in another process. It keeps no state beyond the remote binder.
         */
        public static class Proxy implements ISecurityService {
            public final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the interface token and the arguments (String, int, boolean as int, binder),
             * makes the call and returns the reply, positioned after the exception header.
             */
            public final Parcel call(int index, Object... args) throws RemoteException {
                // Both parcels come from the pool. data is recycled in finally on every path,
                // while reply passes to the caller on success and is recycled here only when the
                // call throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Each argument is written by its runtime class: Integer as an int, Boolean as
                    // an int 1 or 0, IBinder as a strong binder, and any other value as a string.
                    // Callers must therefore pass only these types, in the order the stub reads
                    // them.
                    for (Object arg : args) {
                        if (arg instanceof Integer) {
                            data.writeInt((Integer) arg);
                        } else if (arg instanceof Boolean) {
                            data.writeInt((Boolean) arg ? 1 : 0);
                        } else if (arg instanceof IBinder) {
                            data.writeStrongBinder((IBinder) arg);
                        } else {
                            data.writeString((String) arg);
                        }
                    }
                    // Flag 0 makes the call two-way, so transact waits for the reply. For example,
                    // getDeviceLockInfo goes out as FIRST_CALL_TRANSACTION + 11.
                    remote.transact(FIRST_CALL_TRANSACTION + index, data, reply, 0);
                    // readException rethrows an exception the service side wrote into the reply.
                    // Otherwise it moves past the header, so the caller's first read is the
                    // result.
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            public void getToken(String appId, String appSecret, String packageName, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
                // The void calls recycle the reply at once, because their answers come through the
                // callback binder.
                call(0, appId, appSecret, packageName, sdkVersionCode, sdkVersionName, callback).recycle();
            }

            public String getVersion(int sdkVersionCode, String sdkVersionName) throws RemoteException {
                Parcel reply = call(1, sdkVersionCode, sdkVersionName);
                // The result is read before recycle, which hands the parcel back to the pool.
                String version = reply.readString();
                reply.recycle();
                return version;
            }

            public void getStatus(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
                call(2, appId, token, sdkVersionCode, sdkVersionName, callback).recycle();
            }

            public int getLockReason(int sdkVersionCode, String sdkVersionName) throws RemoteException {
                Parcel reply = call(3, sdkVersionCode, sdkVersionName);
                int reason = reply.readInt();
                reply.recycle();
                return reason;
            }

            public void register(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
                call(4, appId, token, sdkVersionCode, sdkVersionName, callback).recycle();
            }

            public void registerEasily(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
                call(5, appId, token, sdkVersionCode, sdkVersionName, callback).recycle();
            }

            public void activate(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
                call(6, appId, token, sdkVersionCode, sdkVersionName, callback).recycle();
            }

            public void syncData(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
                call(7, appId, token, sdkVersionCode, sdkVersionName, callback).recycle();
            }

            public void requestPermission(int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
                call(8, sdkVersionCode, sdkVersionName, callback).recycle();
            }

            public void requestPrivacyPolicy(int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
                call(9, sdkVersionCode, sdkVersionName, callback).recycle();
            }

            public void getDeviceTag(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
                call(10, appId, token, sdkVersionCode, sdkVersionName, callback).recycle();
            }

            public void getDeviceLockInfo(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback, boolean refresh) throws RemoteException {
                // refresh is passed last, matching the order case 11 reads it in.
                call(11, appId, token, sdkVersionCode, sdkVersionName, callback, refresh).recycle();
            }

            public void downloadAndInstall(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
                call(12, appId, token, sdkVersionCode, sdkVersionName, callback).recycle();
            }
        }
    }
}
