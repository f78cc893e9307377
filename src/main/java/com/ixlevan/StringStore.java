/*
 * Persists strings as bytes through the StorageProvider from LicenseManager.getStorage, in the
 * store named by STRING_STORE. Each entry is addressed by key followed directly by identifier.
 * setString and getString both convert with the platform default charset, so on the same platform
 * a value reads back as it was written. dumpStrings flattens every entry into one string.
 */
package com.ixlevan;

public final class StringStore {
    private StorageProvider store;
    private static final byte[] table = new byte[] { 34, 6, -83, 83, -12, 3, 3,
            11, 2, -14, 14, -12, 0, -67, 71, 10, 4, -81 };

    public static StringStore INSTANCE;

    static {
        INSTANCE = new StringStore();
    }

    private StringStore() {
    }

    public final void setString(String val, String key, String identifier)
            throws StorageException {

        String fullKey = key + identifier;
        // The provider is fetched on every call, so whichever provider is current at that time is
        // used.
        store = LicenseManager.getStorage();
        store.storeBytes(fullKey, val.getBytes(), LicenseManager.CallbackWrapper.STRING_STORE);
    }

    public final String getString(String key, String identifier)
            throws StorageException {
        String val = null;
        String fullKey = key + identifier;
        store = LicenseManager.getStorage();
        try {
            byte[] bytes = store.loadBytes(fullKey,
                    LicenseManager.CallbackWrapper.STRING_STORE);
            val = new String(bytes, 0, bytes.length);
        } catch (StorageException ex) {
            // The provider's message is replaced by a decoded prefix followed by key and
            // identifier.
            throw new StorageException(decodeString(0, 0, 0) + key
                    + ", " + identifier);
        }
        return val;
    }

    /**
     * Appends each key followed by its bytes as signed decimals, not characters, so key "k"
     * holding "A" gives "k65". An empty store gives "".
     */
    public final String dumpStrings() throws StorageException {
        store = LicenseManager.getStorage();
        String[] keys = store.listEntries(LicenseManager.CallbackWrapper.STRING_STORE);
        String keyVal = "";
        for (int i = 0; i < keys.length; ++i) {
            keyVal = keyVal + keys[i];
            byte[] val = store.loadBytes(keys[i], LicenseManager.CallbackWrapper.STRING_STORE);
            for (int j = 0; j < val.length; ++j) {
                keyVal = keyVal + val[j];
            }
        }
        return keyVal;
    }

    /**
     * Always yields 19 chars. The first byte is p_idx + 78, and each later byte is the previous
     * one plus the next table entry minus one. The 18 steps use all 18 table entries, so key must
     * be 0.
     */
    private static String decodeString(int key, int p_num, int p_idx) {
        int j = 0;
        int i = 0;
        int t_idx = key;
        int s_len = 19;
        int entry = p_idx + 78;
        boolean fillingString = true;
        byte str[] = new byte[19];
        if (table == null) {
            j = s_len;
            entry = 0;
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
            entry = j + entry - 1;
            fillingString = true;
        }
        return new String(str, 0);
    }
}
