package com.ixlevan;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A SET: its elements, which sort puts in DER order.
 */
public abstract class SetBase extends PrimitiveBase {
    private final Vector elements = new Vector();

    Enumeration enumerate() {
        return this.elements.elements();
    }

    void add(DEREncodable obj) {
        this.elements.addElement(obj);
    }

    /**
     * Orders the elements by their DER encodings compared as unsigned octet strings, a shorter
     * encoding that is a prefix of a longer one coming first (X.690 11.6).
     */
    void sort() {
        int n = this.elements.size();
        byte[][] encodings = new byte[n][];
        for (int i = 0; i != n; i++) {
            encodings[i] = ((DEREncodable) this.elements.elementAt(i)).toEncodable().encodeDer();
        }
        // Insertion sort, moving each encoding and its element together.
        for (int i = 1; i < n; i++) {
            byte[] enc = encodings[i];
            Object obj = this.elements.elementAt(i);
            int j = i - 1;
            while (j >= 0 && compare(encodings[j], enc) > 0) {
                encodings[j + 1] = encodings[j];
                this.elements.setElementAt(this.elements.elementAt(j), j + 1);
                j--;
            }
            encodings[j + 1] = enc;
            this.elements.setElementAt(obj, j + 1);
        }
    }

    private static int compare(byte[] a, byte[] b) {
        int len = Math.min(a.length, b.length);
        for (int i = 0; i != len; i++) {
            if (a[i] != b[i]) {
                return (a[i] & 255) - (b[i] & 255);
            }
        }
        return a.length - b.length;
    }
}
