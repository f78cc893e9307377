package com.ixlevan.encap.android.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class UtilTest {

    @Test
    public void utf8BytesOfPinText() {
        // The characters take one, two, three and four UTF-8 bytes, the last being a surrogate
        // pair. The secure encoder must therefore match the JDK encoder byte for byte.
        String text = "a\u00e9\u20ac\uD83D\uDE00";
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), ByteUtil.getBytesUtf8Secure(text));
        // a lone surrogate becomes U+FFFD
        assertArrayEquals(new byte[]{(byte) 0xEF, (byte) 0xBF, (byte) 0xBD, 'x'}, ByteUtil.getBytesUtf8Secure("\uD800x"));
    }

    @Test
    public void stringCases() {
        assertEquals("a b c ", StringUtil.insertSpace("abc").toString());
        assertEquals("_a_bc", StringUtil.toLowerSnakeCase("ABc", '_'));
    }

    @Test
    public void isoDatesParseAndFormat() throws ParseException {
        Iso8601Date iso = new Iso8601Date();
        Date date = iso.parse("2020-01-02T03:04:05+0100");
        // 03:04:05 at +0100 is 02:04:05 UTC, which gives this epoch value. Formatting in UTC
        // therefore prints +0000 with the hour moved back.
        assertEquals(1577930645000L, date.getTime());
        iso.getDateFormat().setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("2020-01-02T02:04:05+0000", iso.format(date));
        HumanIso8601Date human = new HumanIso8601Date();
        assertEquals("2020-01-02 03:04:05", human.format(human.parse("2020-01-02 03:04:05")));
        // each format refuses the other's text and non-dates
        for (Iso8601Date format : new Iso8601Date[]{iso, human}) {
            try {
                // Each format is fed the other's layout: iso gets the space-separated text and
                // human gets the T-separated text.
                format.parse(format == iso ? "2020-01-02 03:04:05" : "2020-01-02T03:04:05");
                fail();
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void xorObfuscatorRoundTrip() {
        Obfuscator fixed = (Obfuscator) new ObfuscatorFactory().createObfuscator(5);
        // With key 5, 'A' (0x41) XOR 5 is 0x44, which is 'D'. Applying the same key to 'D' gives
        // back 'A'.
        assertEquals("D", fixed.obfuscate("A").toString());
        assertEquals("A", fixed.deObfuscate("D").toString());
        Obfuscator random = (Obfuscator) new ObfuscatorFactory().createObfuscator();
        CharSequence hidden = random.obfuscate("1234");
        assertEquals("1234", random.deObfuscate(hidden).toString());
    }
}
