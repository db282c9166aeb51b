/*
 * A dialog that fetches the latest package, downloads it into an app cache folder with resume,
 * checks its MD5 and hands it to the installer. initViews calls loadLatestApk, whose reply goes to
 * LatestApkCallback, which calls downloadApk when a newer version is offered. The progress bar can
 * call loadLatestApk again through its URL listener. A single instance lives in a static field
 * that is cleared on dismiss or detach, so getInstance builds a fresh dialog after the old one
 * closes. The request and the download both use the shared HttpManager, and each call gives it a
 * listener bound to this dialog.
 */
package security.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.SecurityComManager;
import com.gardevex.securitycomsdk.bean.DownloadState;
import com.gardevex.securitycomsdk.bean.RequestInfo;
import com.gardevex.securitycomsdk.ui.PyDownloadProgressBar;

import java.io.File;
import java.io.IOException;

public class ApkDownloadDialog extends BaseDialog {

    @SuppressLint("StaticFieldLeak")
    public static ApkDownloadDialog instance;

    public Context context;
    public PyDownloadProgressBar downloadProgressBar;
    public ProgressBar loadingView;
    public Handler handler;

    public long localVersionCode;

    /**
     * Uses double-checked creation. While an instance exists, the context and version code passed
     * to later calls are ignored.
     */
    public static ApkDownloadDialog getInstance(@NonNull Context context, long localVersionCode) {
        if (instance == null) {
            synchronized (ApkDownloadDialog.class) {
                if (instance == null) {
                    instance = new ApkDownloadDialog(context, localVersionCode);
                }
            }
        }
        return instance;
    }

    public ApkDownloadDialog(@NonNull Context context, long localVersionCode) {
        super(context);
        this.context = context;
        this.localVersionCode = localVersionCode;
    }

    /**
     * Prefers the external cache directory and falls back to the internal one when it is null, for
     * example when shared storage is unavailable. "/scorpio" is appended in both cases.
     */
    public static String getCachePath(@NonNull Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            return context.getCacheDir() + "/scorpio";
        }
        return cacheDir + "/scorpio";
    }

    @Override
    public int getLayoutId() {
        return R.layout.scorpio_dialog_download;
    }

    @Override
    public void initViews() {
        setCanceledOnTouchOutside(false);
        // Clearing the static instance here lets getInstance create a new dialog next time instead
        // of returning this dismissed one.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.logInfo("onDismiss");
                instance = null;
            }
        });
        // The Handler binds to the looper of the thread running initViews. showErrorToast and
        // LatestApkCallback use it to post UI work from network callbacks.
        downloadProgressBar = findViewById(R.id.download_progressbar);
        loadingView = findViewById(R.id.loading);
        handler = new Handler();

        downloadProgressBar.setGetUrlListener(new PyDownloadProgressBar.GetUrlListener() {
            @Override
            public void requestUrl() {
                loadLatestApk();
            }
        });
        loadLatestApk();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.logInfo("onDetachedFromWindow");
        instance = null;
    }

    /**
     * Resumes by comparing the local file length with the expected size. A larger file is treated
     * as corrupt, deleted, and the method starts again. An equal length means a finished file, and
     * its MD5 decides between installing and downloading again. A smaller file shows its current
     * progress and the download continues.
     */
    public final void downloadApk(final String url, final String md5, final long size) {
        // 下载
        final String cacheDir = getCachePath(context);
        File dir = new File(cacheDir);
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.logError("mkdirs fail, dir: " + cacheDir);
            return;
        }

        String fileName = "security.apk";
        String[] strArr = url.split("/");
        if (strArr.length > 0) {
            String lastSegment = new File(strArr[strArr.length - 1]).getName();
            if (!lastSegment.isEmpty() && !".".equals(lastSegment) && !"..".equals(lastSegment)) {
                fileName = lastSegment;
            }
        }
        final File apkFile = new File(dir, fileName);
        try {
            // The canonical parent must be the cache directory itself, so a name that resolves
            // elsewhere, for instance through a symbolic link, is refused before any file is
            // created.
            if (!apkFile.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile())) {
                Logger.logError("bad file name: " + fileName);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("getCanonicalFile exception, file: " + apkFile.getAbsolutePath());
            return;
        }
        // A missing file is created up front. An existing file is kept so its length can serve as
        // the resume point.
        if (!apkFile.exists()) {
            try {
                if (!apkFile.createNewFile()) {
                    Logger.logError("createNewFile fail, file: " + apkFile.getAbsolutePath());
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.logError("createNewFile exception, file: " + apkFile.getAbsolutePath());
                return;
            }
        }

        final HttpManager httpManager = HttpManager.getInstance();
        httpManager.setDownloadListener(new ApkDownloadCallback(this, md5, apkFile, url, size));

        // 断点
        long localSize = apkFile.length();
        int cmp = Long.compare(localSize, size);
        if (cmp > 0) {
            // 本地的文件比服务器上的还大，逻辑错误，可能是下载出错，本地的文件有错
            if (!apkFile.delete()) {
                Logger.logWarn("delete bad file fail, file: " + apkFile.getAbsolutePath());
            } else {
                // The retry runs only after a successful delete, so the recursive call sees length
                // 0 and takes the partial branch. If the delete fails, the method just returns.
                downloadApk(url, md5, size);
            }
            return;
        } else if (cmp == 0) {
            // 检测apk完整性
            if (!md5.equals(FileMd5Utils.computeFileMd5(apkFile))) {
                // The finished file's Base64 MD5 differs from the server value, so it is deleted
                // and fetched again. If the delete fails, nothing more happens.
                if (apkFile.delete()) {
                    Logger.logError("delete bad file");
                    downloadApk(url, md5, size);
                } else {
                    Logger.logError("delete bad file fail, do nothing");
                }
            } else {
                downloadProgressBar.setDownloadState(DownloadState.COMPLETED);
                ApkInstaller.installApkFromPath(apkFile.getAbsolutePath(), context);
                dismiss();
            }
            return;
        } else {
            // This branch runs only when size is greater than localSize, which is at least 0, so
            // size is positive and the division cannot be by zero. Multiplying in long avoids int
            // overflow: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25 percent.
            int progress = (int) (localSize * 100L / size);
            downloadProgressBar.updateProgress(progress);
        }

        // The start, stop and install actions reuse the same URL and target path, so a restart
        // writes into the same file.
        downloadProgressBar.setDownloadActionListener(new PyDownloadProgressBar.DownloadActionListener() {
            @Override
            public void start() {
                httpManager.get(url, apkFile.getAbsolutePath());
            }

            @Override
            public void stop() {
                httpManager.cancelCall();
            }

            @Override
            public void install() {
                ApkInstaller.installApkFromPath(apkFile.getAbsolutePath(), context);
                dismiss();
            }
        });
        downloadProgressBar.setDownloadState(DownloadState.RUNNING);
        // The download starts right away in RUNNING state, and the ApkDownloadCallback set above
        // receives its events.
        httpManager.get(url, apkFile.getAbsolutePath());
    }

    /**
     * The system property "debug.securitycomsdk.env" chooses the environment: exactly "test"
     * selects the test host and key, and any other value selects production.
     */
    public final void loadLatestApk() {
        loadingView.setVisibility(View.VISIBLE);
        downloadProgressBar.setDownloadState(DownloadState.NO_TEXT);
        String flagEnv = SystemPropertyUtils.get("debug.securitycomsdk.env");
        int env = flagEnv.equals("test") ? SecurityComManager.ENV_TEST : SecurityComManager.ENV_PRODUCT;
        final RequestInfo requestInfo = ApkApiClient.buildRequestInfo(context, env, context.getString(R.string.scorpio_api_get_latest_apk), localVersionCode);
        if (requestInfo == null) {
            Logger.logError("getLatestApk fail requestInfo is null");
            downloadProgressBar.setDownloadState(DownloadState.NULL_URL);
            // The loading view is hidden with no toast, because resId 0 makes showErrorToast skip
            // the toast.
            showErrorToast(false, 0, true);
            return;
        }
        HttpManager httpManager = HttpManager.getInstance();
        httpManager.setPostListener(new LatestApkCallback(this, requestInfo));
        httpManager.post(requestInfo.getUrl(), requestInfo.getRequestBody());
    }

    /**
     * Posts to the dialog's handler so it can be called from network threads. It does nothing
     * before initViews has created the handler. A toast appears only when showToast is true and
     * resId is non-zero.
     */
    public final void showErrorToast(final boolean showToast, final int resId, final boolean hideLoading) {
        if (handler != null && context != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (hideLoading) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (!showToast || resId == 0) {
                        return;
                    }
                    Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
