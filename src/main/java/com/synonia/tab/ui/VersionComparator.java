package com.synonia.tab.ui;

public class VersionComparator {
    /**
     * Returns true only when the first differing part is larger, e.g. "1.10" beats "1.9". If one
     * version is a prefix of the other, the longer one wins. A part outside the int range throws
     * NumberFormatException.
     */
    public static boolean isVersionNewer(String strLaterVersion, String strOriginalVersion) {
        // both versions must be dot-separated numbers
        if (strLaterVersion == null
                || !strLaterVersion.matches("[0-9]+(\\.[0-9]+)*")
                || strOriginalVersion == null
                || !strOriginalVersion.matches("[0-9]+(\\.[0-9]+)*")) {
            return false;
        }

        String[] arrOriginalVersion = strOriginalVersion.split("\\.");
        String[] arrLaterVersion = strLaterVersion.split("\\.");

        int i = 0;

        // skip the leading parts both versions share
        while (i < arrOriginalVersion.length
                && i < arrLaterVersion.length
                && arrOriginalVersion[i].equals(arrLaterVersion[i])) {
            i++;
        }

        // one version ran out of parts before any difference was found
        if (i >= arrOriginalVersion.length
                || i >= arrLaterVersion.length) {
            // the version with more parts counts as newer
            return arrLaterVersion.length > arrOriginalVersion.length;
        }

        // the first differing part decides
        int intLatest = Integer.parseInt(arrLaterVersion[i]);
        int intCurrent = Integer.parseInt(arrOriginalVersion[i]);

        // is latest version ahead?
        return intLatest > intCurrent;
    }
}
