/*
 * A Runnable posted by LatestApkCallback after a failed request. It hides the loading view and
 * shows the network error toast unless the result code is 1, which marks a cancelled call.
 */
package security.sdk;

import android.view.View;
import android.widget.Toast;

import com.gardevex.securitycomsdk.R;

public class ErrorToastTask implements Runnable {

    public final LatestApkCallback callback;
    public final int resultCode;

    public ErrorToastTask(LatestApkCallback callback, int resultCode) {
        this.callback = callback;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        callback.dialog.loadingView.setVisibility(View.GONE);
        if (resultCode != 1) {
            Toast.makeText(callback.dialog.context, R.string.scorpio_net_error, Toast.LENGTH_SHORT).show();
        }
    }
}
