package security.sdk;

public class VersionComparer {

    /**
     * Compares dotted versions part by part as numbers ("1.0.0.10" > "1.0.0.9"); a missing part
     * counts as 0 and a null version sorts below every other.
     *
     * @return negative, 0 or positive as v1 is below, equal to or above v2
     */
    public static int compare(String v1, String v2) {
        if (v1 == null || v2 == null) {
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        // split drops trailing empty parts, so "1.0." compares as "1.0".
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // A part that is not a number counts as 0, so "1.0.a", "1.0.0" and "1.0" all compare
            // equal.
            long p1 = i < parts1.length ? NumberUtils.parseLong(parts1[i]) : 0;
            long p2 = i < parts2.length ? NumberUtils.parseLong(parts2[i]) : 0;
            if (p1 != p2) {
                return Long.compare(p1, p2);
            }
        }
        return 0;
    }
}
