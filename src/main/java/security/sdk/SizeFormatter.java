/*
 * Turns a byte count into text with one decimal place and the largest fitting binary unit.
 * Negative counts give an empty string.
 */
package security.sdk;

import android.annotation.SuppressLint;

public class SizeFormatter {

    @SuppressLint("DefaultLocale")
    public static String formatSize(long size) {
        if (size < 0) {
            return "";
        }
        // For example, 1536 is not below 1024 but is below 1,048,576, so it prints 1536 / 1024 as
        // "1.5KB", and 500 prints "500.0B". The default locale decides the decimal separator.
        if (size < 1024L) {
            return String.format("%.1fB", (double) size);
        } else if (size < 1024 * 1024L) {
            return String.format("%.1fKB", (double) size / 1024L);
        } else if (size < 1024 * 1024 * 1024L) {
            return String.format("%.1fMB", (double) size / (1024 * 1024L));
        } else {
            return String.format("%.1fGB", (double) size / (1024 * 1024 * 1024L));
        }
    }
}
