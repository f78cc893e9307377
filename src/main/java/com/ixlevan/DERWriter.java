/*
 * Writes DER encodings to the wrapped stream: tag bytes, definite lengths and content. Value
 * classes call writeTagged, writeTag and writeTagWithValue from their writeTo methods, and
 * writeObject hands each object to its own encoding, writing a NULL for null. The array write
 * overrides pass whole ranges straight to the wrapped stream.
 */
package com.ixlevan;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DERWriter extends FilterOutputStream {
    public DERWriter(OutputStream outputStream) {
        super(outputStream);
    }

    void writeLength(int length) throws IOException {
        // Lengths up to 127 take one byte; larger ones take a first byte of 128 plus the count of
        // length bytes, then those bytes most significant first. For 300, shifting by 8 leaves 1
        // then 0, so size is 2 and the output is 0x82 0x01 0x2C.
        if (length > 127) {
            int size = 1;
            int val = length;

            while ((val >>>= 8) != 0) {
                size++;
            }
            write((byte) (size | 128));
            for (int i = (size - 1) * 8; i >= 0; i -= 8) {
                write((byte) (length >> i));
            }
        } else {
            write((byte) length);
        }
    }

    final void writeTagged(int tag, byte[] bytes) throws IOException {
        // write(int) keeps only the low 8 bits, so tag must fit one byte; the callers here pass 48
        // and 49.
        write(tag);
        writeLength(bytes.length);
        write(bytes);
    }

    final void writeTag(int tagClass, int tagNo) throws IOException {
        // Tag numbers below 31 share one byte with the class bits; larger ones get the class with
        // all five low bits set, then the number in base-128 digits, high digit first, every digit
        // but the last with bit 128 set.
        if (tagNo < 31) {
            write(tagClass | tagNo);
            return;
        }
        write(tagClass | 31);
        // Numbers 31 to 127 fit a single base-128 digit, which needs no continuation bit.
        if (tagNo < 128) {
            write(tagNo);
            return ;
        }
        byte[] stack;
        int pos;

        stack = new byte[5];
        pos = stack.length;

        // Digits fill the 5-byte stack from the end, so the slice from pos comes out in order. For
        // 200, the last byte is 72, then 1 | 128 = 129, giving 0x81 0x48.
        stack[--pos] = (byte) (tagNo & 127);
        do {
            tagNo >>= 7;
            stack[--pos] = (byte) ((tagNo & 127) | 128);
        } while (tagNo > 127);

        write(stack, pos, stack.length - pos);
    }

    final void writeTagWithValue(int tagClass, int tagNo, byte[] bytes) throws IOException {
        writeTag(tagClass, tagNo);
        writeLength(bytes.length);
        write(bytes);
    }

    /**
     * Replaces FilterOutputStream's byte-at-a-time array write with one call on the wrapped
     * stream.
     */
    public void write(byte[] buf) throws IOException {
        out.write(buf, 0, buf.length);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
    }

    public void writeObject(Object obj) throws IOException {
        if (obj == null) {
            // Null is encoded as the NULL type: tag 5 with zero length.
            write(5);
            write(0);
        } else if (obj instanceof EncodedValue) {
            ((EncodedValue) obj).writeTo(this);
        } else if (obj instanceof DEREncodable) {
            ((DEREncodable) obj).toEncodable().writeTo(this);
        } else {
            // Anything that is neither kind is refused with an IOException.
            throw new IOException("object not DEREncodable");
        }
    }
}
