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
        int type = msg.contains("Canceled") ? 1 : 0;
        Logger.logError("getLatestApk fail msg: " + msg + ", type: " + type);
        ApkDownloadDialog.getProgressBar(dialog).setDownloadState(DownloadState.NULL_URL);
        if (ApkDownloadDialog.getHandler(dialog) != null) {
            ApkDownloadDialog.getHandler(dialog).post(new ErrorToastTask(this, type));
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        String result;
        try {
            result = response.body().string();
        } catch (Exception e) {
            Logger.logError("DownloadDialog getSuccess exception: " + e.toString());
            ApkDownloadDialog.getProgressBar(dialog).setDownloadState(DownloadState.NULL_URL);
            ApkDownloadDialog.showErrorToastFor(dialog, false, 0, true);
            return;
        }
        if (result == null) {
            Logger.logError("DownloadDialog getSuccess result is null");
            ApkDownloadDialog.getProgressBar(dialog).setDownloadState(DownloadState.NULL_URL);
            ApkDownloadDialog.showErrorToastFor(dialog, false, 0, true);
            return;
        }
        LatestApkInfo apkInfo = ApkApiClient.parseLatestApkInfo(result, requestInfo);
        Logger.logInfo("getLatestApk success, apkInfo: " + apkInfo);
        if (apkInfo != null) {
            long size = apkInfo.getSize();
            long versionCode = apkInfo.getVersionCode();
            boolean isValid = !(TextUtils.isEmpty(apkInfo.getUrl()) || TextUtils.isEmpty(apkInfo.getMd5()) || size <= 0 || versionCode <= 0);
            boolean updateAble = false;
            if (ApkDownloadDialog.getLocalVersionCode(dialog) < versionCode) {
                updateAble = true;
            }
            ApkDownloadDialog.getProgressBar(dialog).setDownloadSize(size);
            ApkDownloadDialog.showErrorToastFor(dialog, !isValid, R.string.scorpio_server_data_error, true);
            if (!isValid) {
                Logger.logWarn("getLatestApk bad data");
            } else {
                // 下载
                if (updateAble) {
                    ApkDownloadDialog.downloadApkFor(dialog, apkInfo.getUrl(), apkInfo.getMd5(), size);
                } else {
                    ApkDownloadDialog.showErrorToastFor(dialog, true, R.string.scorpio_no_newer_component, false);
                    dialog.dismiss();
                }
                return;
            }
        }
        ApkDownloadDialog.getProgressBar(dialog).setDownloadState(DownloadState.NULL_URL);
        ApkDownloadDialog.showErrorToastFor(dialog, false, 0, true);
    }
}
