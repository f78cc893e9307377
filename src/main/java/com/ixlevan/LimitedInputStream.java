package com.ixlevan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A constructed APPLICATION value: tag class 96 with the given tag number around the DER
 * encodings of the members.
 */
public class LimitedInputStream extends PrimitiveBase {
    private final int tagNo;
    private final VectorHolder members;

    LimitedInputStream(int tagNo, VectorHolder members) {
        this.tagNo = tagNo;
        this.members = members;
    }

    void writeTo(DERWriter out) throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DERWriter dOut = new DERWriter(bOut);
        for (int i = 0; i != this.members.items.size(); i++) {
            dOut.writeObject(this.members.items.elementAt(i));
        }
        dOut.close();
        out.writeTagWithValue(96, this.tagNo, bOut.toByteArray());
    }
}
