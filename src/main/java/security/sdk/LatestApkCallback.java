/*
 * Handles the reply to the latest-package POST for one dialog and request. Failures set the
 * progress bar to NULL_URL and hide the loading view. A valid reply either calls downloadApk when
 * the server version exceeds the local one, or shows a no-newer toast and dismisses the dialog.
 * The stored RequestInfo supplies the AES key, IV and public key that parseLatestApkInfo needs.
 */
package security.sdk;

import android.text.TextUtils;

import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.bean.DownloadState;
import com.gardevex.securitycomsdk.bean.LatestApkInfo;
import com.gardevex.securitycomsdk.bean.RequestInfo;

import okhttp3.Call;
import okhttp3.Response;

public class LatestApkCallback implements HttpManager.PostListener {

    public final RequestInfo requestInfo;
    public final ApkDownloadDialog dialog;

    public LatestApkCallback(ApkDownloadDialog dialog, RequestInfo requestInfo) {
        this.dialog = dialog;
        this.requestInfo = requestInfo;
    }

    @Override
    public void onFailure(Call call, Exception exception) {
        String msg = exception.toString();
        // A message containing "Canceled" gets type 1, which makes ErrorToastTask skip the toast,
        // so a cancelled request only hides the loading view.
        int type = msg.contains("Canceled") ? 1 : 0;
        Logger.logError("getLatestApk fail msg: " + msg + ", type: " + type);
        dialog.downloadProgressBar.setDownloadState(DownloadState.NULL_URL);
        if (dialog.handler != null) {
            dialog.handler.post(new ErrorToastTask(this, type));
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        String result;
        try {
            result = response.body().string();
        } catch (Exception e) {
            Logger.logError("DownloadDialog getSuccess exception: " + e.toString());
            dialog.downloadProgressBar.setDownloadState(DownloadState.NULL_URL);
            dialog.showErrorToast(false, 0, true);
            return;
        }
        if (result == null) {
            Logger.logError("DownloadDialog getSuccess result is null");
            dialog.downloadProgressBar.setDownloadState(DownloadState.NULL_URL);
            dialog.showErrorToast(false, 0, true);
            return;
        }
        LatestApkInfo apkInfo = ApkApiClient.parseLatestApkInfo(result, requestInfo);
        Logger.logInfo("getLatestApk success, apkInfo: " + apkInfo);
        if (apkInfo != null) {
            long size = apkInfo.getSize();
            long versionCode = apkInfo.getVersionCode();
            // The data is valid only with a non-empty URL and MD5 and a positive size and version.
            // A size of 0, for example, fails and shows the data-error toast.
            boolean isValid = !(TextUtils.isEmpty(apkInfo.getUrl()) || TextUtils.isEmpty(apkInfo.getMd5()) || size <= 0 || versionCode <= 0);
            boolean updateAble = false;
            if (dialog.localVersionCode < versionCode) {
                updateAble = true;
            }
            dialog.downloadProgressBar.setDownloadSize(size);
            // This one call hides the loading view in every case and shows the server-data-error
            // toast only when the data is invalid.
            dialog.showErrorToast(!isValid, R.string.scorpio_server_data_error, true);
            if (!isValid) {
                Logger.logWarn("getLatestApk bad data");
            } else {
                // 下载
                if (updateAble) {
                    dialog.downloadApk(apkInfo.getUrl(), apkInfo.getMd5(), size);
                } else {
                    // An equal or older server version is not downloaded. Loading is not hidden
                    // here because the dialog is dismissed right after.
                    dialog.showErrorToast(true, R.string.scorpio_no_newer_component, false);
                    dialog.dismiss();
                }
                return;
            }
        }
        // Reached when parsing returned null or the data was invalid.
        dialog.downloadProgressBar.setDownloadState(DownloadState.NULL_URL);
        dialog.showErrorToast(false, 0, true);
    }
}
