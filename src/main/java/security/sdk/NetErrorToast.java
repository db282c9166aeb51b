/*
 * A Runnable that shows the network error toast using the context of the dialog behind an
 * ApkDownloadCallback. It must run on a thread with a looper, such as the main thread.
 */
package security.sdk;

import android.widget.Toast;

import com.gardevex.securitycomsdk.R;

public class NetErrorToast implements Runnable {

    public final ApkDownloadCallback callback;

    public NetErrorToast(ApkDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.dialog.context, R.string.scorpio_net_error, Toast.LENGTH_SHORT).show();
    }
}
