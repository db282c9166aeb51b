/*
 * Adapts CallbackStub's generic success and failure calls to download events. Each success parcel
 * carries one int, read as the percentage, and failures pass through unchanged, so subclasses
 * implement only the two abstract methods.
 */
package security.sdk;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class DownloadCallback extends CallbackStub {

    public DownloadCallback() {
        super("com.gardevex.securitycom.IDownloadCallback");
    }

    public abstract void downloadProgress(int percentage);

    public abstract void downloadFail(int reason, String message);

    @Override
    public final void onSuccess(Parcel data) throws RemoteException {
        downloadProgress(data.readInt());
    }

    @Override
    public final void onFail(int reason, String message) throws RemoteException {
        downloadFail(reason, message);
    }
}
