/*
 * Reads an integer setting through reflection, so the settings class can be chosen at run time by
 * SDK level. The constructor decodes a class name, a getter name and two field names. It then
 * resolves the class, a static getter taking ContentResolver, String and int, and the String
 * values of the two static fields. isSettingEnabled calls that getter with the first resolved name
 * and a default of 0. Any reflective failure in either step becomes a RuntimeException.
 */
package com.ixlevan;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class HiddenSettingsReader {
    private Context context;
    private Class settingsClass;
    private Method method;
    private String settingName;
    private String otherSettingName;

    public HiddenSettingsReader(Context context) {
        // These fields are declared further down but must be set here, before the try block reads
        // them.
        this.legacyClassName = decodeString(0, 13, 0);
        this.className = decodeString(31, 13, 0);
        this.settingFieldName = decodeString(62, -11, -9);
        this.otherSettingFieldName = decodeString(89, -19, -21);
        this.getterName = decodeString(84, 19, -26);
        this.context = context;
        try {
            int sdk_version = Build.VERSION.SDK_INT;
            // Below DONUT this throws, and the catch wraps that exception in a RuntimeException as
            // well.
            if (sdk_version < Build.VERSION_CODES.DONUT) {
                throw new UnsupportedOperationException(Build.VERSION.SDK);
            }
            String settingsClassName = className;
            if (sdk_version < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                settingsClassName = legacyClassName;
            }
            settingsClass = Class.forName(settingsClassName);
            method = settingsClass.getMethod(getterName, ContentResolver.class, String.class, int.class);

            Field field = settingsClass.getField(settingFieldName);
            // The field is static, so the object passed to get is ignored.
            settingName = (String) field.get(settingsClass);

            field = settingsClass.getField(otherSettingFieldName);
            otherSettingName = (String) field.get(settingsClass);

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public final boolean isSettingEnabled() {
        try {
            // The receiver is ignored for a static method. The int result arrives boxed as an
            // Integer, and any nonzero value counts as enabled.
            Integer value = (Integer) method.invoke(settingsClass, context.getContentResolver(), settingName, 0);
            if (value.intValue() != 0) //true
            {
                return true;
            }
        } catch (Exception ex) {
            throw new java.lang.RuntimeException(ex);
        }
        return false;
    }

    private String legacyClassName;
    private String className;
    private String settingFieldName;
    private String otherSettingFieldName;
    private String getterName;
    private static final byte[] table = new byte[] { 19, -4, 20, 3, 0, 1, -48,
            72, 8, 3, 13, -7, 1, 7, 19, -62, 43, 24, 21, 6, -5, 11, -1, 18, -73,
            53, 24, 4, 24, 3, -7, 19, -4, 20, 3, 0, 1, -48, 72, 8, 3, 13, -7, 1,
            7, 19, -62, 43, 24, 21, 6, -5, 11, -1, 18, -73, 41, 43, 9, -7, 5,
            17, 11, 11, 7, -13, 17, 6, 25, -11, 7, 5, 23, -12, -6, 23, -1, 0,
            21, 17, -24, 21, 6, 9, 4, 21, -37, 43, 12, 9, 4, 35, -20, 15, -7,
            7, 16, -1, 5 };

    /**
     * Builds p_num + 32 bytes from the shared table, starting at index key. The first byte is
     * p_idx + 84, and each later byte is the previous one plus the next entry minus six.
     */
    private static String decodeString(int key, int p_idx, int p_num) {
        int j = 0;
        int i = 0;
        boolean fillingString = true;
        int t_idx = key;
        int s_len = p_num + 32;
        int entry = p_idx + 84;
        byte[] myChar = new byte[p_num + 32];
        if (table == null) {
            j = s_len;
            entry = key;
            fillingString = false;
        }

        while (true) {
            if (fillingString) {
                j = entry;
                myChar[i] = (byte) j;
                i += 1;

                if (i >= s_len)
                    break;

                entry = table[t_idx];
                fillingString = false;
            } else {
                t_idx += 1;
                entry = j + entry - 6;
                fillingString = true;
            }
        }
        return new String(myChar, 0);
    }
}
