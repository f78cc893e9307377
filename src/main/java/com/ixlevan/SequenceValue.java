/*
 * Ordered collection of DEREncodable elements, encoded as a DER SEQUENCE.
 */
package com.ixlevan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class SequenceValue extends SequenceBase {
    public SequenceValue() {
    }

    public SequenceValue(VectorHolder vec) {
        for (int i = 0; i != vec.items.size(); i++) {
            // Each item is cast, so a non-DEREncodable item throws ClassCastException; the
            // vector's order is kept.
            elements.addElement((DEREncodable) vec.items.elementAt(i));
        }
    }

    public SequenceValue(EncodableBase[] array) {
        for (int i = 0; i != array.length; i++) {
            elements.addElement(array[i]);
        }
    }

    void writeTo(DERWriter out) throws IOException {
        // Elements are encoded into a buffer first because the total length must be written before
        // the content.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DERWriter dOut = new DERWriter(bOut);
        Enumeration e = enumerate();
        while (e.hasMoreElements()) {
            dOut.writeObject(e.nextElement());
        }
        dOut.close();
        // 48 is the constructed SEQUENCE tag.
        out.writeTagged(48, bOut.toByteArray());
    }
}
