/*
 * Implements StorageProvider on top of SharedPreferences, using one private preferences file per
 * filename argument. Every entry name is the key's ISO-8859-1 bytes run through
 * CipherUtil.transform with derivedKey and fixedIv, then hex encoded. Byte values are transformed
 * and hex encoded the same way, while flags are stored as plain booleans under the transformed
 * name. derivedKey is computed once in the constructor from salt and a secure-setting string, and
 * every later read and write depends on it. Any exception inside an operation surfaces as a
 * StorageException that carries only the original message.
 */
package com.ixlevan;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EncryptedPreferences implements StorageProvider {
    private final Context context;
    private final CipherUtil cipher;
    /**
     * Combined from salt and the setting string in the constructor. Every entry name and value
     * passes through it, so instances built from different setting values compute different names
     * for the same key.
     */
    private final byte[] derivedKey;

    private static final byte[] salt;
    private static final byte[] fixedIv;

    static {
        EncryptedPreferences.class.getSimpleName();
        // placeholder key material
        salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        fixedIv = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }

    public EncryptedPreferences(Context context, CipherUtil cipher) {
        this.context = context;
        this.cipher = cipher;

        // derive the key used to store all values from a secure setting
        String settingName = decodeString(-13, 16, 31);
        String key = settingName;
        // When the secure setting is absent, a decoded fallback string stands in so that
        // derivedKey can still be built. Otherwise the setting is read a second time to get its
        // value.
        if (Settings.Secure.getString(context.getContentResolver(), settingName) == null) {
            key = decodeString(-13, -16, 0);
        } else {
            key = Settings.Secure.getString(context.getContentResolver(),
                    settingName);
        }
        // The setting string is converted here with the platform default charset, unlike the
        // ISO-8859-1 used for entry names.
        byte[][] parts = { salt, key.getBytes() };
        derivedKey = combineKeys(parts);
    }

    @Override
    public final void storeBytes(String key, byte[] val, String filename)
            throws StorageException {

        try {
            SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Lookups recompute this name from the plain key. A later loadBytes or verifyValue
            // therefore finds the entry only when transform gives the same output for the same
            // input, key and IV.
            String encryptedKey = HexCodec.bytesToHex(CipherUtil.transform(
                    key.getBytes("ISO-8859-1"), derivedKey, fixedIv, true));

            editor.putString(
                    encryptedKey,
                    HexCodec.bytesToHex(CipherUtil.transform(val, derivedKey,
                            fixedIv, true)));
            editor.commit();

        } catch (Exception e) {
            throw new StorageException(e.getMessage());
        }
    }

    @Override
    public final void storeFlag(String key, boolean val, String filename)
            throws StorageException {

        try {
            SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String encryptedKey = HexCodec.bytesToHex(CipherUtil.transform(
                    key.getBytes("ISO-8859-1"), derivedKey, fixedIv, true));

            editor.putBoolean(encryptedKey, val);
            editor.commit();

        } catch (Exception e) {
            throw new StorageException(e.getMessage());
        }
    }

    public final byte[] loadBytes(String key, String filename)
            throws StorageException {
        byte[] plainBytes = null;
        StorageException exception = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            String encryptedKey = HexCodec.bytesToHex(CipherUtil.transform(
                    key.getBytes("ISO-8859-1"), derivedKey, fixedIv, true));
            String encryptedHex = prefs.getString(encryptedKey, null);
            if (encryptedHex != null) {
                byte[] encryptedBytes = HexCodec.hexToBytes(encryptedHex);
                plainBytes = CipherUtil.transform(encryptedBytes, derivedKey,
                        fixedIv, false);
            } else {
                // A missing entry is reported with a decoded prefix plus the plain key. The
                // exception is held and thrown after the try, so the catch below does not replace
                // it.
                exception = new StorageException(decodeString(0, -3, 9)
                        + key);
            }

        } catch (Exception e) {
            exception = new StorageException(e.getMessage());
        }

        if (exception != null) {
            throw exception;
        }

        return plainBytes;

    }

    @Override
    public final boolean verifyValue(String key, String filename)
            throws StorageException {
        boolean flag = false;
        StorageException exception = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            String encryptedKey = HexCodec.bytesToHex(CipherUtil.transform(
                    key.getBytes("ISO-8859-1"), derivedKey, fixedIv, true));
            // A missing entry reads as false rather than raising an error, unlike loadBytes. A
            // non-boolean value stored under the same name makes getBoolean throw, and that
            // becomes a StorageException.
            flag = prefs.getBoolean(encryptedKey, false);

        } catch (Exception e) {
            exception = new StorageException(e.getMessage());
        }
        if (exception != null) {
            throw exception;
        }
        return flag;

    }

    public final String[] listEntries(String filename) throws StorageException {
        String[] result = null;
        StorageException exception = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            Map<String, ?> entries = prefs.getAll();
            Set<String> keys = entries.keySet();
            Set<String> plainKeys = new HashSet<String>();
            // Each stored name is turned back into its plain key by hex decoding and the reverse
            // transform. A name that fails either step aborts the whole listing. Results pass
            // through a HashSet, so the array order is unspecified, and an empty file gives an
            // empty array.
            for (String k : keys) {
                byte[] encryptedBytes = HexCodec.hexToBytes(k);
                byte[] plainBytes = CipherUtil.transform(encryptedBytes, derivedKey, fixedIv,
                        false);
                k = new String(plainBytes, "ISO-8859-1");
                plainKeys.add(k);
            }
            result = plainKeys.toArray(new String[plainKeys.size()]);
        } catch (Exception e) {
            exception = new StorageException(e.getMessage());
        }
        if (exception != null) {
            throw exception;
        }
        return result;
    }

    /**
     * A CryptoException here is printed and rethrown unchecked, so the constructor fails instead
     * of leaving derivedKey null.
     */
    private byte[] combineKeys(byte[][] parts) {
        byte[] result = null;
        try {
            result = CipherUtil.combineParts(parts);
        } catch (CryptoException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        return result;
    }

    private static final byte[] stringTable = new byte[] { 12, -11, 13, -4, -7,
            -6, 26, -23, -6, 32, -80, 85, -22, 10, 8, -17, -70, 69, 8, 2, -83,
            83, -13, 0, 9, -84, 74, -7, 19, -64, -27, 12, -11, 13, -4, -7, -6,
            -6, 9, -6 };

    /**
     * Builds p_num + 23 bytes. The first is p_idx + 81, and each later byte is the previous one
     * plus the next stringTable entry plus one, reading from index key onward. Each byte becomes
     * one char from 0 to 255.
     */
    private static String decodeString(int p_num, int p_idx, int key) {
        int i = 0;
        int j = 0;
        byte[] str = new byte[p_num + 23];
        int s_len = p_num + 23;
        int t_idx = key;
        int entry = p_idx + 81;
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
            entry = j + entry + 1;
            fillingString = true;
        }
        return new String(str, 0);
    }
}
