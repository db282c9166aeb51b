/*
 * Receives package broadcasts, ignores those for other packages when a name is set, and sends each
 * matching action to a handler. Install, uninstall and change are only logged. An update calls
 * listener.handleIsEnabled and cancels the pending timeout. The optional timeout is posted to the
 * main handler by the constructor and calls the listener when it fires. release drops the listener
 * and cancels the timeout.
 */
package security.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardevex.securitycomsdk.SecurityComManager;

public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }

        // The data URI has the form package:<name>, so its scheme-specific part is the package
        // name.
        String packageName = intent.getData().getSchemeSpecificPart();
        String action = intent.getAction();

        Logger.logDebug("enable_receive - Action: " + action + ", Package: " + packageName);
        // A null packageName lets broadcasts for every package through.
        if (this.packageName != null) {
            if (!packageName.equals(this.packageName)) {
                return;
            }
        }

        if (action == null) {
            return;
        }
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                // An ADDED broadcast with EXTRA_REPLACING set belongs to an update, which the
                // REPLACED case handles, so it is not counted as an install.
                if (!isReplacing) {
                    onInstalled(context, packageName);
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if (!isReplacing) {
                    onUninstalled(context, packageName);
                }
                break;
            case Intent.ACTION_PACKAGE_REPLACED:
                onAppUpdated(context, packageName);
                break;
            case Intent.ACTION_PACKAGE_CHANGED:
                onStateChanged(context, packageName);
                break;
        }
    }
    //监听的app包名
    public String packageName;
    //监听结果
    public volatile SecurityComManager.AppStateListener listener;
    //超时
    public long timeout = -1;
    /**
     * 超时后回调监听
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing this runnable also drops any other pending post of it before the listener
            // is called.
            MainHandler.getInstance().getHandler().removeCallbacks(this);
            if (listener != null)
                listener.handleIsEnabled();
        }
    };


    public PackageReceiver(String packageName, SecurityComManager.AppStateListener listener, long timeout) {
        this.packageName = packageName;
        this.listener = listener;
        this.timeout = timeout;
        //启动延迟，超时检测
        if (timeout != -1) {
            // Only -1 disables the timeout; any other value, including 0, is posted as a delay in
            // milliseconds.
            MainHandler.getInstance().getHandler().postDelayed(timeoutRunnable, timeout);
        }
    }
    public void release() {
        // Once the listener is null, neither the timeout nor an update reaches the caller.
        listener = null;
        MainHandler.getInstance().getHandler().removeCallbacks(timeoutRunnable);
    }

    public final void onInstalled(Context context, String packageName) {
        Logger.logDebug("Installed: " + packageName);
    }

    public final void onUninstalled(Context context, String packageName) {
        Logger.logDebug("UnInstalled: " + packageName);
    }

    public final void onAppUpdated(Context context, String packageName) {
        Logger.logDebug("AppUpdated: " + packageName);
        // Cancelling the timeout keeps it from calling the listener a second time after the update
        // has.
        MainHandler.getInstance().getHandler().removeCallbacks(timeoutRunnable);
        if (listener != null)
            listener.handleIsEnabled();
    }

    public final void onStateChanged(Context context, String packageName) {
        Logger.logDebug("AppStateChanged: " + packageName);
    }
}
