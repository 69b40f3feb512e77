/*
 * Tests MimeTypes. getFileCategory maps the last extension of a file name, in any letter case, to
 * a category, and gives "other" for names with no extension, an unknown one, or null.
 * getMimeMainType returns what comes before the slash.
 */
package com.galvano.browser.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The file categories the download prompt sorts saved files by. */
public class MimeTypesTest {

    @Test
    public void categoryComesFromTheLastExtensionWhateverItsCase() {
        assertEquals("video", MimeTypes.getFileCategory("Movie.MP4"));
        // Only the last extension counts: gz decides, not tar.
        assertEquals("zip", MimeTypes.getFileCategory("backup.tar.gz"));
        assertEquals("apk", MimeTypes.getFileCategory("app.apk"));
    }

    @Test
    public void unknownMissingOrNullNamesAreOther() {
        assertEquals("other", MimeTypes.getFileCategory("README"));
        assertEquals("other", MimeTypes.getFileCategory("file.unknownext"));
        assertEquals("other", MimeTypes.getFileCategory(null));
    }

    @Test
    public void mainTypeIsTheTextBeforeTheSlash() {
        assertEquals("audio", MimeTypes.getMimeMainType("audio/mpeg"));
        // With no slash the whole string comes back, and null gives an empty string rather than
        // null.
        assertEquals("text", MimeTypes.getMimeMainType("text"));
        assertEquals("", MimeTypes.getMimeMainType(null));
    }
}
