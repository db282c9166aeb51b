package security.sdk;

public class NumberUtils {

    /**
     * @return the number, or 0 when the text is not a whole number
     */
    public static long parseLong(String text) {
        try {
            // Trimming lets " 12 " parse. Null text throws inside the try and also yields 0.
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            Logger.logWarn("parseLong fail: " + text);
            return 0;
        }
    }
}
