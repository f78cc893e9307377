/*
 * Persists boolean flags through the StorageProvider returned by LicenseManager.getStorage, in the
 * store named by BOOLEAN_STORE. Each entry is addressed by key followed directly by identifier.
 */
package com.ixlevan;

public final class BooleanStore {
    private StorageProvider store;
    private static final byte[] table = new byte[] { 34, 6, -83, 83, -12, 3, 3,
            11, 2, -14, 14, -12, 0, -67, 71, 10, 4, -81 };

    public static BooleanStore INSTANCE;

    static {
        INSTANCE = new BooleanStore();
    }

    private BooleanStore() {
    }

    public final void setFlag(boolean val, String key, String identifier)
            throws StorageException {

        // No separator is inserted, so key "ab" with identifier "c" addresses the same entry as
        // key "a" with identifier "bc".
        String fullKey = key + identifier;
        // The provider is fetched again on each call, so whichever provider is current at call
        // time is used.
        store = LicenseManager.getStorage();
        store.storeFlag(fullKey, val, LicenseManager.CallbackWrapper.BOOLEAN_STORE);
    }

    public final boolean getFlag(String key, String identifier)
            throws StorageException {
        boolean val = false;
        String fullKey = key + identifier;
        store = LicenseManager.getStorage();
        try {
            val = store.verifyValue(fullKey, LicenseManager.CallbackWrapper.BOOLEAN_STORE);
        } catch (StorageException ex) {
            throw new StorageException(decodeString(0, 0, 0) + key
                    + ", " + identifier);
        }
        return val;
    }

    /**
     * Always yields 19 chars. The first byte is p_num + 78, and each later byte is the previous
     * one plus the next table entry minus one. Those 18 steps use all 18 table entries, so p_idx
     * must be 0.
     */
    private static String decodeString(int key, int p_idx, int p_num) {
        int j = 0;
        int i = 0;
        int t_idx = p_idx;
        int s_len = 19;
        int entry = p_num + 78;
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
