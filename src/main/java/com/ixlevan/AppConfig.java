/*
 * Holds eight string settings and a ReflectiveInvoker in one eagerly built shared instance. The
 * constructor fills seven strings by expanding slices of stringTable through decodeString and sets
 * sixthValue to the literal "1". Other classes, such as SeededRandom, read these public fields
 * from INSTANCE.
 */
package com.ixlevan;

public final class AppConfig {
    public String firstValue;
    public String secondValue;
    public String thirdValue;
    public String fourthValue;
    public String fifthValue;
    public String sixthValue;
    public String seventhValue;
    public String eighthValue;
    public ReflectiveInvoker helper;

    private static final byte[] stringTable = new byte[] { -3, -65, 54, 1, -3,
            19, -14, 0, -6, 1, 10, -7, -20, 13, 9, -64, -2, 3, -7, 0, -5, 5,
            -7, 8, -3, -8, 2, 3, 10, -11, -3, -65, 58, -7, 17, -14, 19, -22,
            17, -13, -3, -65, 61, -6, 13, -4, -9, 7, -62, 67, -12, 8, 8, 5, -5,
            11, -70, 69, 3, -19, -53, 51, 3, -2, 2 };

    /**
     * Built in the static block when AppConfig is first initialized, so ReflectiveInvoker.INSTANCE
     * is initialized by that point as well.
     */
    public static AppConfig INSTANCE;

    static {
        INSTANCE = new AppConfig();
    }

    public AppConfig() {
        firstValue = decodeString(-1, 4, 0);
        secondValue = decodeString(-6, -7, 23);
        thirdValue = decodeString(-8, 8, 12);
        fourthValue = decodeString(-3, 4, 30);
        fifthValue = decodeString(-1, -5, 53);
        sixthValue = "1";
        seventhValue = decodeString(0, 4, 40);
        eighthValue = decodeString(-7, 4, 17);
        helper = ReflectiveInvoker.INSTANCE;
    }

    /**
     * Builds p_num + 14 bytes. The first is p_idx + 110, and each later byte is the previous one
     * plus the next stringTable entry, read from index key onward and kept to its low 8 bits. The
     * hibyte-zero String constructor turns each byte into one char from 0 to 255.
     */
    private static String decodeString(int p_num, int p_idx, int key) {
        int i = 0;
        int j = 0;
        byte[] str = new byte[p_num + 14];
        int s_len = p_num + 14;
        int t_idx = key;
        int entry = p_idx + 110;
        boolean fillingString = true;
        if (stringTable == null) {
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
                entry = stringTable[t_idx];
                fillingString = false;
                continue;
            }

            t_idx += 1;
            entry = j + entry;
            fillingString = true;
        }
        return new String(str, 0);
    }

}
