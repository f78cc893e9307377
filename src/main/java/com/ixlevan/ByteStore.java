/*
 * Stores and reads raw byte arrays through the current StorageProvider under the BYTE_STORE name,
 * addressing each entry by key and identifier concatenated. dumpBytes flattens the whole store
 * into one string.
 */
package com.ixlevan;

public final class ByteStore {
    private StorageProvider store;
    public static ByteStore INSTANCE = new ByteStore();

    private ByteStore() {
    }

    public final void setBytes(byte[] val, String key, String identifier)
            throws StorageException {

        String fullKey = key + identifier;
        store = LicenseManager.getStorage();
        store.storeBytes(fullKey, val, LicenseManager.CallbackWrapper.BYTE_STORE);
    }

    public final byte[] getBytes(String key, String identifier)
            throws StorageException {
        String fullKey = key + identifier;
        store = LicenseManager.getStorage();
        return store.loadBytes(fullKey, LicenseManager.CallbackWrapper.BYTE_STORE);
    }

    /**
     * Appends each listed key followed by its bytes as signed decimals with no separators, so key
     * "k" holding {1, -2} gives "k1-2". An empty store gives "".
     */
    public final String dumpBytes() throws StorageException {
        store = LicenseManager.getStorage();
        String[] keys = store.listEntries(LicenseManager.CallbackWrapper.BYTE_STORE);
        String keyVal = "";
        for (int i = 0; i < keys.length; ++i) {
            keyVal = keyVal + keys[i];
            byte[] val = store.loadBytes(keys[i], LicenseManager.CallbackWrapper.BYTE_STORE);
            for (int j = 0; j < val.length; ++j) {
                keyVal = keyVal + val[j];
            }
        }
        return keyVal;
    }
}
