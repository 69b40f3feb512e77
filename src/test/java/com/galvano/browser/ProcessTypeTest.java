package com.galvano.browser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** KApplication sets up the main process only for type 0. */
public class ProcessTypeTest {

    @Test
    public void namesWithoutASuffixAreTheMainProcess() {
        assertEquals(0, ProcessType.getType("com.extreme.privacy.fast.xpbrowser"));
        assertEquals(0, ProcessType.getType("/usr/lib/jvm/bin/java -cp a.jar org.junit.Main"));
        assertEquals(1, ProcessType.getType("com.extreme.privacy.fast.xpbrowser:kbrowser_service"));
        assertEquals(2, ProcessType.getType("com.extreme.privacy.fast.xpbrowser:gcm_service"));
    }
}
