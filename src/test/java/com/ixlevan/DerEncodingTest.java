package com.ixlevan;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.Test;

/**
 * ASN.1 values encode to DER.
 */
public class DerEncodingTest {
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 255));
        }
        return sb.toString();
    }

    private static VectorHolder vec(Object... items) {
        VectorHolder v = new VectorHolder();
        v.items.addAll(Arrays.asList(items));
        return v;
    }

    private static PrintableStringValue ps(String s) {
        return new PrintableStringValue(s.getBytes());
    }

    /**
     * A sequence holding a printable string, a set (sorted as unsigned octet strings), explicit,
     * implicit (primitive and constructed) and empty tags and a T61 string with a high byte.
     */
    @Test
    public void encodesStructure() throws Exception {
        SetValue set = new SetValue(vec(new TaggedObject(false, 2, ps("x")), ps("b"),
                new T61StringValue(new byte[] {'a'}), ps("a")));
        SequenceValue seq = new SequenceValue(vec(ps("AB"), set,
                new TaggedObject(0, ps("AB")),
                new TaggedObject(false, 1, new SequenceValue(new EncodableBase[] {
                        new T61StringValue(new byte[] {'c'})})),
                new T61StringValue(new byte[] {(byte) 0xE9}),
                new TaggedObject(true, 3, null)));

        String expected = "3022" + "13024142"
                + "310C" + "130161" + "130162" + "140161" + "820178"
                + "A004" + "13024142"
                + "A103" + "140163"
                + "1401E9"
                + "A300";
        assertEquals(expected, hex(seq.encodeDer()));
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        new DERWriter(bOut).writeObject(seq);
        assertEquals(expected, hex(bOut.toByteArray()));
    }

    /**
     * Tag numbers above 30 and lengths above 127 take the long forms.
     */
    @Test
    public void encodesLongTagAndLength() {
        byte[] z = new byte[200];
        Arrays.fill(z, (byte) 'z');
        byte[] der = new TaggedObject(200, new PrintableStringValue(z)).encodeDer();
        assertEquals(208, der.length);
        assertEquals("BF814881CB1381C87A", hex(Arrays.copyOf(der, 9)));
    }

    /**
     * Values with the same encoding are equal and hash alike.
     */
    @Test
    public void comparesByEncoding() {
        SequenceValue a = new SequenceValue(vec(ps("a")));
        SequenceValue b = new SequenceValue(new EncodableBase[] {ps("a")});
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }
}
