package com.galsario.remote.utils;

/**
 * Compares dotted version numbers part by part, so "3.10.0" is newer than "3.9.1".
 */
public class VersionUtils {

    /**
     * -1, 0 or 1 as v1 is older than, equal to or newer than v2. Missing parts count as 0, a part
     * that is not a number as 0, and a null or empty version is older than any other.
     */
    public static int compareVersion(String v1, String v2) {
        boolean empty1 = v1 == null || v1.trim().isEmpty();
        boolean empty2 = v2 == null || v2.trim().isEmpty();
        if (empty1 || empty2) {
            return empty1 == empty2 ? 0 : (empty1 ? -1 : 1);
        }
        String[] p1 = v1.trim().split("\\.");
        String[] p2 = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            long n1 = i < p1.length ? parse(p1[i]) : 0;
            long n2 = i < p2.length ? parse(p2[i]) : 0;
            if (n1 != n2) {
                return n1 < n2 ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parse(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
