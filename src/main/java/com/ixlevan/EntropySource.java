/*
 * Supplies seed material by reading a fixed number of bytes from a file. getInstance hands out one
 * lazily built instance through InstanceHolder. readEntropy decodes a path and delegates to
 * readFully, which loops over partial reads until the buffer is full.
 */
package com.ixlevan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Logger;

public class EntropySource {
    private static final byte[] encodedTable = new byte[] { 55, 3, 19, -69,
            69, -15, 15, -8, 13, 0, 25, -3, -13, 16, -31, 21, -2, 5, -66, 31, 2,
            -27, 15, 6 };

    static {
        Logger.getLogger(EntropySource.class.getSimpleName());
    }

    /**
     * The holder class is initialized only on the first getInstance call, so the instance is
     * created only at that point.
     */
    static final class InstanceHolder {
        private static final EntropySource INSTANCE = new EntropySource();
    }

    public static EntropySource getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private EntropySource() {
    }

    // the requested size is not used; always 20 bytes are read
    public final synchronized byte[] readEntropy(int numBytes)
            throws IOException {
        String entropyPath = decodeString(0, -4, -25);
        return readFully(entropyPath, 20);
    }

    /**
     * count and offset advance together, so each read fills the next gap of at most length - count
     * bytes. If the file ends early, an IOException is thrown: with length 20 and a 12-byte file,
     * the first read returns 12 and the next returns -1. With length 0, one zero-length read runs
     * and an empty array is returned.
     */
    static byte[] readFully(String filename, int length) throws IOException {
        FileInputStream in = null;
        byte[] buffer = new byte[length];
        int offset = 0;
        int count = 0;

        try {
            in = new FileInputStream(new File(filename));
            do {
                // read block
                int bytesRead = in.read(buffer, offset, length - count);
                if (bytesRead == -1) {
                    throw new IOException(decodeString(10, 0, 26));
                } else {
                    count += bytesRead;
                    offset += bytesRead;
                }
            } while (count < length);

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // A failure to close is printed and ignored, so it does not replace the returned
            // buffer or an earlier exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    /**
     * Builds p_num + 15 bytes. The first is p_idx + 72, and each later byte is the previous one
     * plus the next encodedTable entry minus two, reading from index key onward.
     */
    private static String decodeString(int key, int p_num, int p_idx) {
        int i = 0;
        int j = 0;
        byte[] str = new byte[p_num + 15];
        int s_len = p_num + 15;
        int t_idx = key;
        int entry = p_idx + 72;
        boolean fillingString = true;
        if (encodedTable == null) {
            j = s_len;
            entry = key;
            fillingString = false;
        }

        while (true) {
            if (fillingString) {
                str[i] = (byte) entry;
                i += 1;

                if (i >= s_len)
                    break;

                j = entry;
                entry = encodedTable[t_idx];
                fillingString = false;
                continue;
            }

            t_idx += 1;
            entry = j + entry - 2;
            fillingString = true;
        }
        return new String(str, 0);
    }

}
