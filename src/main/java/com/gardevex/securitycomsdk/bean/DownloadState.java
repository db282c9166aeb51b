/*
 * Names the states a download button can show, including a missing URL.
 */
package com.gardevex.securitycomsdk.bean;

/**
 * 下载按钮 (PyDownloadProgressBar) 的状态
 */
public enum DownloadState {
    NO_TEXT,
    INITIAL,
    IDLE,
    RUNNING,
    COMPLETED,
    INSTALLING,
    INSTALLED,
    NULL_URL
}
