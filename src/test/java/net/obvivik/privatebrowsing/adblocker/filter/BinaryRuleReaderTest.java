/*
 * Builds rule records byte by byte with a DataOutputStream in the layout the readers expect, then
 * reads them back from a ByteBuffer to check the decoded filters. One test feeds a bare record to
 * BasicFilter's reading constructor and checks that it stops at the record's end. The other runs
 * tagged records through FilterParser.deserialize, which picks the filter class from a leading tag
 * byte and returns null for a tag it does not know.
 */
package net.obvivik.privatebrowsing.adblocker.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import antivirus.privatebrowsing.adblocker.AdBlockerHelper.RuleType;

/** A rule written in the binary format comes back through the filter's own reading constructor. */
@RunWith(RobolectricTestRunner.class)
public class BinaryRuleReaderTest {

    /**
     * JUnit makes a fresh instance for each test, so each test starts with an empty buffer, and
     * out writes into it.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * Writes a length-prefixed UTF-8 string: a big-endian int byte count, then the bytes, so "ads"
     * becomes 0,0,0,3 followed by three bytes; null is written as -1 with no bytes after it.
     * ByteBuffer.wrap reads big-endian by default, matching DataOutputStream.
     */
    private void string(String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] b = s.getBytes("UTF-8");
        out.writeInt(b.length);
        out.write(b);
    }

    @Test
    public void basicFilterReadsTextKeywordOptionsTypesAndDomains() throws IOException {
        string("||ads.a.com^$script,domain=a.com|~b.a.com"); // text
        string("ads"); // keyword
        string(null); // options source
        out.writeInt(1); // required types
        string("SCRIPT");
        out.writeInt(3); // domain options
        string("a.com");
        // Each domain entry is a string followed by a flag byte; as the assertions below show,
        // hosts under a.com (written with 1) match and hosts under b.a.com (written with 0) do
        // not.
        out.writeByte(1);
        string("b.a.com");
        out.writeByte(0);
        string("");
        out.writeByte(0);
        // The trailing int lets the last assertion prove that the constructor consumed exactly the
        // record and no more.
        out.writeInt(7); // whatever follows the record

        ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
        BasicFilter filter = new BasicFilter(buffer);

        assertEquals("||ads.a.com^$script,domain=a.com|~b.a.com", filter.getText());
        assertEquals("ads", filter.getExtraData());
        assertTrue(filter.matchesHost("www.a.com", "script"));
        assertFalse(filter.matchesHost("x.b.a.com", "script"));
        assertFalse(filter.matchesHost("c.com", "script"));
        assertFalse(filter.matchesHost("www.a.com", "image"));
        assertEquals(7, BinaryRuleReader.readInt(buffer));
    }

    @Test
    public void parserPicksEachRecordsFilterByItsTypeTag() throws IOException {
        out.writeByte(4); // blocking rule
        string("||ads.b.com^$image");
        string(null); // keyword
        string(null); // options source
        out.writeInt(-1); // required types
        out.writeInt(-1); // domain options
        out.writeInt(4); // type mask: image
        out.writeByte(0); // match case
        out.writeByte(2); // third party: either
        string("||ads.b.com^");
        string(null); // sitekey
        string(null); // compiled pattern
        out.writeByte(1); // collapse
        out.writeByte(7); // hiding exception
        string("a.com#@#.ad");
        string(null);
        string(null);
        out.writeInt(-1);
        out.writeInt(1);
        string("a.com");
        out.writeByte(1);
        string("a.com"); // domain list
        string(".ad"); // selector
        // Tag 99 is unknown, so the third deserialize call returns null rather than throwing.
        out.writeByte(99); // unknown tag

        ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
        FilterParser parser = FilterParser.getInstanceFor(RuleType.TYPE_FULL);
        UrlFilter blocking = (UrlFilter) parser.deserialize(buffer);
        assertTrue(blocking instanceof BlockingFilter);
        assertTrue(blocking.matchesRule("http://x.ads.b.com/1.png", "IMAGE", "page.org", true, null));
        assertFalse(blocking.matchesRule("http://x.ads.b.com/1.js", "SCRIPT", "page.org", true, null));
        HideFilter exception = (HideFilter) parser.deserialize(buffer);
        assertEquals(4, exception.getType());
        assertEquals(".ad", exception.getSelector());
        assertTrue(exception.matchesHost("www.a.com", null));
        assertFalse(exception.matchesHost("c.com", null));
        assertNull(parser.deserialize(buffer));
    }
}
