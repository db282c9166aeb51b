package com.gardevex.securitycomsdk;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.REQUEST_INSTALL_PACKAGES;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.gardevex.securitycomsdk.bean.DeviceLockInfo;
import com.gardevex.securitycomsdk.bean.LatestApkInfo;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import security.sdk.SecurityComImpl;

/**
 * 风控组件 (Security Component，简称 SecurityCom) SDK 接口
 */
@SuppressWarnings({"IfCanBeSwitch", "unused", "WeakerAccess"})
public abstract class SecurityComManager {

    /**
     * 判断风控组件 是否激活
     */
    public static final int STATUS_ACTIVATED = 0x01;

    /**
     * 状态位：基础应用
     */
    public static final int STATUS_BASE_APP = 0x02;

    /**
     * 判断风控组件 （是否需要更新）
     */
    public static final int STATUS_NEED_UPGRADE = 0x04;

    /**
     * 判断风控组件 是否已锁定
     */
    public static final int STATUS_LOCKED = 0x08;

    /**
     * 设备锁定状态变化广播的 Action
     */
    public static final String ACTION_LOCK_STATUS = "com.securitycom.action.LOCK_STATUS_CHANGE";

    /**
     * 设备锁定标识, 与{@link #ACTION_LOCK_STATUS}广播一起使用
     */
    public static final String IS_LOCKED = "is_locked";

    /**
     * 用于获取设备锁定的原因
     */
    public static final String LOCK_REASON = "locked_type";

    /**
     * 离线导致锁定
     */
    @Deprecated
    public static final int LOCK_REASON_OFFLINE = 0x01;

    /**
     * 证书错误导致锁定
     */
    @Deprecated
    public static final int LOCK_REASON_CERTIFICATE_ERROR = 0x02;

    /**
     * SIM卡状态变更导致锁定
     */
    public static final int LOCK_REASON_SIM_CHANGE = 0x04;

    /**
     * 超时导致锁定
     */
    public static final int LOCK_REASON_TIMEOUT = 0x08;

    /**
     * 连接服务器失败导致锁定
     */
    public static final int LOCK_REASON_SERVER_CONNECTION_FAIL = 0x10;

    /**
     * 未知错误
     */
    public static final int ERROR_CODE_UNKNOWN = 0xFFFFFFFF;

    /**
     * 传递参数错误
     */
    public static final int ERROR_CODE_BAD_PARAM = -2;

    /**
     * 网络异常错误
     */
    public static final int ERROR_CODE_NO_NETWORK = -3;

    /**
     * 未初始化错误
     */
    public static final int ERROR_CODE_NO_INITED = -4;

    /**
     * 不支持的环境错误
     */
    public static final int ERROR_CODE_NOT_SUPPORT = -5;

    /**
     * 激活状态下注册失败
     */
    public static final int ERROR_CODE_REGISTER_FAIL_WHEN_ACTIVE_STATUS = -6;

    /**
     * 没有相应权限错误
     */
    public static final int ERROR_CODE_NO_PERMISSION = -7;

    /**
     * 绑定服务失败
     */
    public static final int ERROR_CODE_BIND_SERVICE_FAIL = -8;

    /**
     * AppSecret传入错误
     */
    public static final int ERROR_CODE_BAD_APPSECRET = -9;

    /**
     * Token错误
     */
    public static final int ERROR_CODE_BAD_TOKEN = -10;

    /**
     * 签名信息错误
     */
    public static final int ERROR_CODE_NO_SIGNATURE = -11;

    /**
     * deviceTag为空
     */
    public static final int ERROR_CODE_NULL_DEVICETAG = -12;

    /**
     * 组件需要重新激活
     */
    public static final int ERROR_CODE_REACTIVATE = -13;

    /**
     * 状态同步时后台数据异常
     */
    public static final int ERROR_CODE_BAD_STATE_SYNC_DATA = -14;

    /**
     * 已废弃的接口
     */
    public static final int ERROR_CODE_DEPRECATED_API = -15;

    /**
     * 不支持的SDK
     */
    public static final int ERROR_CODE_NOT_SUPPORT_SDK = -17;

    /**
     * 未签署隐私协议
     */
    public static final int ERROR_CODE_NOT_SIGN_PRIVACY_POLICY = -16;

    /**
     * 未授权
     */
    public static final int ERROR_CODE_NOT_AUTHORIZED = -18;

    /**
     * 该接口不支持
     */
    public static final int ERROR_CODE_NOT_SUPPORT_API = -19;

    /**
     * 请求时远端服务已死亡
     */
    public static final int ERROR_CODE_BINDING_DIED = -20;

    /**
     * 请求时远端服务已断开
     */
    public static final int ERROR_CODE_DISCONNECTED = -21;

    /**
     * 无可更新
     */
    public static final int ERROR_CODE_NO_UPDATES = -22;

    /**
     * 未激活
     */
    public static final int ERROR_CODE_NOT_ACTIVATED = -23;

    /**
     * 启用失败
     */
    public static final int ERROR_CODE_NO_ENABLE_FAILED = -24;

    /**
     * 系统版本不支持
     */
    public static final int ERROR_CODE_OS_NOT_SUPPORT = -25;

    /**
     * 不满足内部更新的条件
     */
    public static final int ERROR_CODE_NOT_SUPPORT_NEED_UPDATED_INTERNAL = -26;

    /**
     * 不满足手动更新的条件
     */
    public static final int ERROR_CODE_NOT_SUPPORT_NEED_UPDATE_MANUALLY = -27;

    /**
     * 非系统应用
     */
    public static final int ERROR_CODE_NOT_SUPPORT_NON_SYSTEM_APP = -28;

    /**
     * 无不支持原因
     */
    public static final int NOT_SUPPORT_REASON_NONE = -1;

    /**
     * 未知不适用原因
     */
    public static final int NOT_SUPPORT_REASON_UNKNOWN = 0;

    /**
     * 组件不存在
     */
    public static final int NOT_SUPPORT_REASON_NOT_EXIST = 0x01;

    /**
     * 组件未启用
     */
    public static final int NOT_SUPPORT_REASON_DISABLED = 0x01 << 1;

    /**
     * 非系统应用
     */
    public static final int NOT_SUPPORT_REASON_NON_SYSTEM_APP = 0x01 << 2;

    /**
     * 需要更新
     */
    public static final int NOT_SUPPORT_REASON_NEED_UPDATED = 0x01 << 3;

    /**
     * 需要手动更新
     */
    public static final int NOT_SUPPORT_REASON_NEED_UPDATED_MANUALLY = 0x01 << 4;

    /**
     * 无法手动更新
     */
    public static final int NOT_SUPPORT_REASON_CAN_NOT_UPDATED_MANUALLY = 0x01 << 5;

    /**
     * 测试环境
     */
    @Deprecated
    public static final int ENV_TEST = 0x02;

    /**
     * 产品环境
     */
    public static final int ENV_PRODUCT = 0x00;

    /**
     * 支持安装自更新的 API 标记位
     */
    public static final int API_INSTALL_SELF_UPDATES = 0x01;

    /**
     * 获取SDK单例
     */
    public static SecurityComManager getInstance() {
        // Fast path: once the singleton exists, callers get it back without taking the class lock.
        if (null != instance) {
            return instance;
        }
        // Locking on the class object means two threads racing on first use create only one
        // instance. The null check inside is still needed because another thread may have stored
        // one while this thread waited for the lock.
        synchronized (SecurityComManager.class) {
            if (null == instance) {
                // The object created is a SecurityComImpl, so every call on the returned manager
                // runs that subclass's overrides. The bodies in this class only define the
                // fallback results.
                instance = new SecurityComImpl();
            }
        }
        // Reads the field again after the lock, so a thread that lost the race returns the
        // instance the winning thread stored.
        return instance;
    }

    /**
     * 初始化 风控sdk
     * @param context       上下文
     * @param appId         appId
     * @param appSecret     appSecret
     * @param initListener  初始化 成功/失败 的回调
     */
    @Deprecated
    @RequiresPermission(ACCESS_NETWORK_STATE)
    public void init(Context context, String appId, String appSecret, IInitListener initListener) {
    }

    /**
     * 注册风控组件通道, 通过 {@link IRegisterListener} 的回调接口获取 token参数
     *
     * @param registerListener 注册结果 成功/失败 的回调
     */
    @Deprecated
    @RequiresPermission(ACCESS_NETWORK_STATE)
    public void register(IRegisterListener registerListener) {
    }

    /**
     * 手动激活
     *
     * @param activateListener 激活结果 成功/失败 的回调
     */
    @Deprecated
    @RequiresPermission(ACCESS_NETWORK_STATE)
    public void activate(IActivateListener activateListener) {
    }

    /**
     * 组件状态同步
     *
     * @param listener 结果回调
     */
    @RequiresPermission(ACCESS_NETWORK_STATE)
    public void syncServerData(ISyncDataListener listener) {
    }

    /**
     * 释放连接服务
     */
    public void release() {

    }

    /**
     * 请求组件对应权限
     *
     * @param permissionRequestListener 权限请求结果回调
     */
    public void requestPermissions(IPermissionRequestListener permissionRequestListener) {

    }

    /**
     * 请求隐私政策授权
     *
     * @param privacyPolicyRequestListener 隐私政策请求回调
     */
    public void requestPrivacyPolicy(IPrivacyPolicyRequestListener privacyPolicyRequestListener) {

    }

    /**
     * 用于获取设备tag
     * @param listener 获取设备tag结果回调
     */
    public void getDeviceTag(IDeviceTagListener listener) {

    }

    /**
     * 获取渠道SDK 对应版本
     *
     * @return 渠道SDK 对应的版本
     */
    public String getVersion() {
        // The base result is null, so callers must handle a null version string.
        return null;
    }

    /**
     * 获取渠道SDK 对应版本Code
     *
     * @return 渠道SDK 版本Code
     */
    public int getSdkVersionCode() {
        // 0 here means this class has no version code to report.
        return 0;
    }

    /**
     * 获取渠道SDK对应版本名
     *
     * @return 返回渠道SDK 版本名
     */
    public String getSdkVersionName() {
        // The base result is null, like getVersion.
        return null;
    }

    /**
     * 判断风控组件 当前是否支持
     *
     * @param context 上下文
     * @return SecurityCom模块是否支持。false：不支持；true：支持
     * @see #isSupportSecurityComNew(Context)
     */
    @Deprecated
    public boolean isSupportSecurityCom(Context context) {
        // The base answer is "not supported". This method is deprecated in favour of
        // isSupportSecurityComNew.
        return false;
    }

    /**
     * 判断风控组件 当前是否支持
     *
     * @param context 上下文
     * @return SecurityCom模块是否支持。false：不支持；true：支持
     */
    public boolean isSupportSecurityComNew(Context context) {
        // The base answer is "not supported" until a subclass overrides it.
        return false;
    }

    /**
     * 获取风控组件 不支持理由
     *
     * @param context 上下文
     * @return 不支持原因
     * @see #getNotSupportReasonNew(Context)
     */
    @Deprecated
    public int getNotSupportReason(Context context) {
        // The base returns NOT_SUPPORT_REASON_UNKNOWN (0), not NOT_SUPPORT_REASON_NONE (-1). Only
        // -1 means nothing prevents support. The other reasons are distinct powers of two (1, 2, 4
        // ... 32), so they can be tested with a mask, e.g. 4 | 8 = 12 is a non-system app that
        // also needs an update.
        return NOT_SUPPORT_REASON_UNKNOWN;
    }

    /**
     * @param context 上下文
     * @return 不支持原因 <br>
     * {@link #NOT_SUPPORT_REASON_NONE}, {@link #NOT_SUPPORT_REASON_UNKNOWN}, {@link #NOT_SUPPORT_REASON_NOT_EXIST},
     * {@link #NOT_SUPPORT_REASON_DISABLED}, {@link #NOT_SUPPORT_REASON_NON_SYSTEM_APP}, {@link #NOT_SUPPORT_REASON_NEED_UPDATED},
     * {@link #NOT_SUPPORT_REASON_NEED_UPDATED_MANUALLY}, {@link #NOT_SUPPORT_REASON_CAN_NOT_UPDATED_MANUALLY}
     */
    public int getNotSupportReasonNew(Context context) {
        // Returns the same default as the deprecated getNotSupportReason. Callers should check for
        // NONE (-1) before treating the value as a set of reason bits.
        return NOT_SUPPORT_REASON_UNKNOWN;
    }

    /**
     * 获取锁定原因
     *
     * @return 锁定原因
     */
    public int getLockedReason() {
        // 0 matches no LOCK_REASON_* flag. The reasons are the bits 0x01 to 0x10 and are tested
        // with a mask, e.g. 0x14 = SIM change plus server connection failure.
        return 0;
    }

    /**
     * 获取风控组件 的状态
     *
     * @param listener 获取风控组件 成功/失败的 回调
     */
    public void getStatus(final IStatusListener listener) {
    }

    /**
     * 已废弃
     */
    @Deprecated
    public void launchDownloadComp() {

    }

    /**
     * 已废弃
     *
     * @param ctx 上下文
     */
    @Deprecated
    @RequiresApi(api = Build.VERSION_CODES.M)
    @RequiresPermission(REQUEST_INSTALL_PACKAGES)
    public void launchDownloadComp(Context ctx) {
    }

    /**
     * 初始化 风控sdk
     *
     * @param context       上下文
     * @param appId         appId
     * @param appSecret     appSecret
     * @param initListener  初始化 成功/失败 的回调
     */
    @RequiresPermission(ACCESS_NETWORK_STATE)
    public void initEasily(@NonNull final Context context, final String appId, final String appSecret, final IInitListener initListener){

    }

    /**
     * 注册风控组件通道, 通过 {@link IRegisterListener} 的回调接口获取 token参数
     *
     * @param listener 注册结果 成功/失败 的回调
     */
    @RequiresPermission(ACCESS_NETWORK_STATE)
    public void registerEasily(IRegisterListener listener) {

    }

    /**
     * 下载并安装风控组件
     *
     * @param listener 安装和下载回调
     */
    @RequiresPermission(ACCESS_NETWORK_STATE)
    public void downloadAndInstall(IDownloadAndInstallListener listener){

    }

    /**
     * 获取最新版本信息
     *
     * @param context   上下文
     * @param callback  获取回调结果
     */
    @RequiresPermission(ACCESS_NETWORK_STATE)
    public void getLatestApk(@NonNull Context context, @NonNull ILatestApkListener callback){
    }

    /**
     * 获取最新版本信息
     *
     * @param context           上下文
     * @param env               环境类型, {@link #ENV_PRODUCT} 或 {@link #ENV_TEST}
     * @param callback          获取回调
     */
    @RequiresPermission(ACCESS_NETWORK_STATE)
    public void getLatestApk(@NonNull Context context, int env, @NonNull ILatestApkListener callback){
    }

    /**
     * 获取文件MD5值
     *
     * @param file 文件
     * @return MD5
     */
    public String getFileMD5(File file) {
        // The base returns null, not an empty string, when no digest is computed.
        return null;
    }

    /**
     * 获取设备锁定信息
     *
     * @param refresh   是否刷新
     * @param listener  获取回调结果
     */
    public void getDeviceLockInfo(boolean refresh, @NonNull IDeviceLockInfoListener listener) {

    }

    /**
     * 获取支持的API标记位
     *
     * @param context 上下文
     * @return 支持的API标记位，例如 {@link #API_INSTALL_SELF_UPDATES}
     */
    public int getSupportedApis(Context context) {
        // 0 means no optional API bit is set. Test support with (getSupportedApis(ctx) &
        // API_INSTALL_SELF_UPDATES) != 0.
        return 0;
    }

    /**
     * 手动更新风控组件
     *
     * @param context       上下文
     * @param listener      更新回调结果
     */
    public void updateManually(final Context context, final IUpdateListener listener){

    }

    /**
     * 内部更新风控组件
     *
     * @param context               上下文
     * @param appId                 appId
     * @param appSecret             appSecret
     * @param listener              更新回调
     */
    public void updateInternal(Context context, String appId, String appSecret, IUpdateListener listener){

    }

    /**
     * 启用风控组件
     *
     * @param context   上下文
     */
    public void enable(@NonNull Context context) {

    }

    /**
     * 获取设备状态回调接口
     */
    public interface IStatusListener {
        /***
         * 查询成功时 的回调
         * @param status 组件的状态
         */
        void getStatusSuccess(int status);

        /**
         * 查询失败时 的回调
         * @param result 失败原因
         */
        void getStatusFail(Result result);
    }

    /**
     * 监听 风控sdk注册到风控 成功/失败 的回调
     */
    public interface IRegisterListener {
        /**
         * 注册到风控成功
         * @param token 返回标识token
         */
        void registerSuccess(String token);
        /**
         * 注册到风控失败
         * @param result 失败原因code,msg
         */
        void registerFail(Result result);
    }

    /**
     * 权限请求 成功/失败 的回调
     */
    public interface IPermissionRequestListener {
        /**
         * 权限请求成功
         */
        void requestSuccess();
        /**
         * 权限请求失败
         * @param result 失败原因
         */
        void requestFail(Result result);
    }

    /**
     * 隐私政策请求 成功/失败 的回调
     */
    public interface IPrivacyPolicyRequestListener {
        /**
         * 隐私政策请求成功
         */
        void requestSuccess();
        /**
         * 隐私政策请求失败
         * @param reason 失败原因
         */
        void requestFail(Result reason);
    }

    /**
     * 激活 成功/失败 的回调
     */
    public interface IActivateListener {
        /**
         * 激活成功
         */
        void activateSuccess();
        /**
         * 激活失败
         * @param result 失败原因
         */
        void activateFail(Result result);
    }

    /**
     * 初始化 成功/失败 的回调
     */
    public interface IInitListener {
        /**
         * 初始化成功
         */
        void initSuccess();
        /**
         * 初始化失败
         * @param result 失败原因code, msg
         */
        void initFail(Result result);
    }

    /**
     * 设备tag获取回调
     */
    public interface IDeviceTagListener {
        /**
         * 获取成功回调
         * @param deviceTag 设备tag
         */
        void getDeviceTagSuccess(String deviceTag);
        /**
         * 获取失败回调
         * @param result 失败原因
         */
        void getDeviceTagFail(Result result);
    }

    /**
     * 状态同步 成功/失败 的回调
     */
    public interface ISyncDataListener {
        /**
         * 同步数据成功 的回调
         */
        void syncDataSuccess();
        /**
         * 同步数据失败 的回调
         * @param result 失败原因
         */
        void syncDataFail(Result result);
    }

    /**
     * 获取设备锁定信息回调
     */
    public interface IDeviceLockInfoListener {
        /**
         * 获取成功
         * @param info 设备锁定信息
         */
        void getDeviceLockInfoSuccess(DeviceLockInfo info);
        /**
         * 获取失败
         * @param result 失败原因
         */
        void getDeviceLockInfoFail(Result result);
    }

    /**
     * 下载及安装监听
     */
    public interface IDownloadAndInstallListener {
        /**
         * 下载进度
         * @param percent 百分比进度
         */
        void downloadProgress(int percent);
        /**
         * 下载失败
         * @param result 错误码，错误信息
         */
        void downloadFail(Result result);
        /**
         * 安装成功
         */
        void installSuccess();
        /**
         * 安装失败
         * @param result 失败原因
         */
        void installFail(Result result);
    }

    /**
     * 升级信息获取回调
     */
    public interface ILatestApkListener {
        /**
         * 获取升级信息成功
         * @param info  升级信息
         */
        void getLatestApkSuccess(LatestApkInfo info);
        /**
         * 获取升级信息失败回调
         * @param result 失败原因
         */
        void getLatestApkFail(Result result);
    }

    /**
     * 安装&enable 监听
     */
    public interface IEnableListener {
        /**
         * 安装&enable成功
         */
        void enableSuccess();

        /**
         * 安装启用进度
         * @param stage 阶段
         * @param percent 百分比进度
         */
        void enableProcess(int stage, int percent);
        /**
         * 安装&enable失败
         * @param result 失败原因
         */
        void enableFail(Result result);
    }

    /**
     * 安装&update 监听
     */
    public interface IUpdateListener {
        /**
         * 安装&update成功
         */
        void updateSuccess();

        /**
         * 安装&update进度
         * @param stage 阶段
         * @param percent 百分比进度
         */
        void updateProcess(int stage, int percent);
        /**
         * 安装&update失败
         * @param result 失败原因
         */
        void updateFail(Result result);
    }

    /**
     * 应用状态回调
     */
    public interface AppStateListener {
        /**
         * 处理组件已启用
         */
        void handleIsEnabled();
    }

    /**
     * 通用调用回调
     */
    public interface ICallListener {
        /**
         * A generic no-argument callback with no result or error path.
         */
        void call();
    }

    // Result is an inner, non-static class, so creating one needs an enclosing manager, e.g.
    // manager.new Result(code, msg). mCode carries an ERROR_CODE_* value. All of these are
    // negative, and ERROR_CODE_UNKNOWN is 0xFFFFFFFF, which is -1 as an int.
    public class Result {
        /**
         * These fields are public and mutable. getCode and getMsg read the same fields, so any
         * direct assignment is seen through the getters too.
         */
        public int mCode;
        public String mMsg;

        public Result(int errorCode, String errorMsg) {
            mCode = errorCode;
            mMsg = errorMsg;
        }

        /**
         * @return 错误码
         */
        public int getCode() {
            return mCode;
        }

        /**
         * @return 错误信息
         */
        public String getMsg() {
            return mMsg;
        }

        @Override
        public String toString() {
            // String concatenation prints "null" when no message was given.
            return "Code: " + mCode + ", msg: " + mMsg;
        }
    }

    // Holds the singleton that getInstance fills. Assigning to it directly skips getInstance's
    // lock. The SuppressLint silences the lint check for a static field of this type.
    @SuppressLint("StaticFieldLeak")
    public static volatile SecurityComImpl instance;

    /**
     * 环境类型
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EnvType {
    }
}
