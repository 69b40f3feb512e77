package com.galvano.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** WebSettingsWrapper caps the Chrome version in the user agent by this order. */
public class VersionUtilsTest {

    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertTrue(VersionUtils.compareVersion("52.0.2743.98", "44.0.2403.119") > 0);
        assertTrue(VersionUtils.compareVersion("44.0.2403.99", "44.0.2403.119") < 0);
        assertEquals(0, VersionUtils.compareVersion("44.0", "44.0.0.0"));
    }
}
