package net.obvivik.privatebrowsing.adblocker.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** A rule written in the binary format comes back through the filter's own reading constructor. */
@RunWith(RobolectricTestRunner.class)
public class BinaryRuleReaderTest {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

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
        out.writeByte(1);
        string("b.a.com");
        out.writeByte(0);
        string("");
        out.writeByte(0);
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
}
