/*
 * Pins isVersionNewer's rules: parts compare as numbers from the left and the first difference
 * decides, so 1.10 beats 1.9; on equal shared parts the longer version wins. A non-numeric part,
 * an empty or null version gives false, and a part too large to parse throws
 * NumberFormatException.
 */
package com.synonia.tab.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.synonia.tab.ui.VersionComparator.isVersionNewer;

import org.junit.Test;

public class VersionComparatorTest {

    @Test
    public void theFirstDifferingPartOrElseTheLongerVersionDecides() {
        assertTrue(isVersionNewer("1.10", "1.9"));
        assertTrue(isVersionNewer("2.0", "1.99.9"));
        assertFalse(isVersionNewer("1.9", "1.10"));
        assertFalse(isVersionNewer("1.0", "1.0"));
        assertTrue(isVersionNewer("1.0.1", "1.0"));
        assertFalse(isVersionNewer("1.0", "1.0.1"));
        // only dot-separated numbers compare
        assertFalse(isVersionNewer("2.0-beta", "1.0"));
        assertFalse(isVersionNewer("2.0", ""));
        assertFalse(isVersionNewer(null, "1.0"));
        assertThrows(NumberFormatException.class, () -> isVersionNewer("1.99999999999", "1.0"));
    }
}
