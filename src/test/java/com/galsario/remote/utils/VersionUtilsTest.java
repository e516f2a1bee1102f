package com.galsario.remote.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionUtilsTest {

    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertEquals(1, VersionUtils.compareVersion("3.10.0", "3.9.1"));
        assertEquals(-1, VersionUtils.compareVersion("3.3.7.9", "3.3.8.0"));
        assertEquals(0, VersionUtils.compareVersion("3.3.8", "3.3.8.0"));
        assertEquals(-1, VersionUtils.compareVersion(null, "3.3.8.0"));
        assertEquals(-1, VersionUtils.compareVersion("beta", "0.1"));
    }
}
