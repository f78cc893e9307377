/*
 * Calls a static two-String method on a class, both named by strings decoded in the constructor,
 * and returns its String result. The shared INSTANCE is the object that AppConfig hands out as
 * helper.
 */
package com.ixlevan;

import java.lang.reflect.Method;

public final class ReflectiveInvoker {
    private static final byte[] table = new byte[] { 15, -8, 16, -1, -4, -3,
            -52, 67, 6, -67, 39, 40, -4, 3, -13, 10, -27, 36, -1, 3, -9, 15, 4,
            -9, -2, 16, 0, 17 };

    private String methodName;
    private String className;

    static ReflectiveInvoker INSTANCE;

    static {
        INSTANCE = new ReflectiveInvoker();
    }

    public ReflectiveInvoker() {
        methodName = decodeString(26, 3, -24);
        className = decodeString(0, -3, 0);
    }

    // the default value is not passed on; null is used instead
    public final String lookupString(String key, String defaultValue) {
        String result = null;
        try {
            // The class and method are resolved on every call. Any failure, including a result
            // that is not a String, yields null instead of an exception.
            Class<?> targetClass = Class.forName(className);
            Method getter = targetClass.getMethod(methodName, new Class[] {
                    String.class, String.class });
            // targetClass is passed as the receiver, which invoke ignores for a static method.
            result = (String) getter.invoke(targetClass, new Object[] { key, null });

        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    /**
     * Builds p_num + 27 bytes. The first is p_idx + 100, and each later byte is the previous one
     * plus the next table entry minus two, reading from index key onward.
     */
    private static String decodeString(int key, int p_idx, int p_num) {
        int j = 0;
        int i = 0;
        int t_idx = key;
        int s_len = p_num + 27;
        int entry = p_idx + 100;
        boolean fillingString = true;
        byte str[] = new byte[p_num + 27];
        if (table == null) {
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
                entry = table[t_idx];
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
