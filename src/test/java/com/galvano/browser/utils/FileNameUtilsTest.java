package com.galvano.browser.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download bridge drops a download whose file name comes out empty. */
@RunWith(RobolectricTestRunner.class)
public class FileNameUtilsTest {

    @Test
    public void aNameComesFromThePathOrTheContentDisposition() {
        assertEquals("report.pdf", FileNameUtils.guessFileName("http://host/docs/report.pdf?x=1", null, "application/pdf", false));
        assertEquals("a.zip", FileNameUtils.guessFileName("http://host/", "attachment; filename=\"a.zip\"", "application/zip", false));
    }

    @Test
    public void withNoNameOnlyTheDefaultFormGivesOne() {
        assertEquals("", FileNameUtils.guessFileName("http://host/", null, "text/html", false));
        assertEquals("downloadfile.html", FileNameUtils.guessFileName("http://host/", null, "text/html", true));
    }
}
