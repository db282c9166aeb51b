package security.sdk;

public class SystemPropertyUtils {

    /**
     * Reads android.os.SystemProperties (a hidden API, reached by reflection).
     *
     * @return the value, "" when unset or unreadable, never null
     */
    public static String get(String key) {
        try {
            Class<?> cl = Class.forName("android.os.SystemProperties");
            // The "" default means an unset key reads as "", the same as a key set to empty.
            Object value = cl.getMethod("get", String.class, String.class).invoke(null, key, "");
            return value == null ? "" : (String) value;
        } catch (Exception e) {
            Logger.logWarn("get system property " + key + " fail: " + e);
            return "";
        }
    }
}
