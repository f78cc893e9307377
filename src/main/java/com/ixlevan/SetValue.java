/*
 * Collection of DEREncodable elements encoded as a DER SET with tag 49; the public VectorHolder
 * constructor calls sort after adding, while the path SetFactory uses skips it.
 */
package com.ixlevan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class SetValue extends SetBase {
    public SetValue() {
    }

    public SetValue(VectorHolder vec) {
        this(vec, true);
    }

    SetValue(VectorHolder vec, boolean doSort) {
        for (int i = 0; i != vec.items.size(); i++) {
            add((DEREncodable) vec.items.elementAt(i));
        }
        if (doSort) {
            sort();
        }
    }

    void writeTo(DERWriter out) throws IOException {
        // Buffering the elements gives the content length, which must be written before the
        // content.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DERWriter dOut = new DERWriter(bOut);
        Enumeration e = enumerate();
        while (e.hasMoreElements()) {
            dOut.writeObject(e.nextElement());
        }
        dOut.close();
        out.writeTagged(49, bOut.toByteArray());
    }
}
