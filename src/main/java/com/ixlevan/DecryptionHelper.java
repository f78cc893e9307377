package com.ixlevan;

public final class DecryptionHelper {
	public static DecryptionHelper instance = new DecryptionHelper();
    /**
     * Bound when the singleton is constructed at class initialisation, so a later storage change
     * is not seen.
     */
    public StorageProvider session = LicenseManager.getStorage();

    private DecryptionHelper() {}

    private final boolean debug = false;
    
    public final byte[] decrypt(String keyId, String alias, String appId) throws SecurityFailure {
        try {
        	byte[] buffer = session.loadBytes(alias + appId, LicenseManager.CallbackWrapper.secretStoreId);
        	// Record layout: a 16-byte IV, then a 16-byte MAC, then the ciphertext. Records under
        	// 32 bytes throw runtime exceptions, not SecurityFailure.
        	byte[] iv = new byte[16];
        	System.arraycopy(buffer, 0, iv, 0, 16);
        	byte[] mac = new byte[16];
        	System.arraycopy(buffer, 16, mac, 0, 16);
        	byte[] cipherText = new byte[buffer.length-iv.length-mac.length];
        	System.arraycopy(buffer, 32, cipherText, 0, cipherText.length);
        	CryptoProvider provider = LicenseManager.getCryptoProvider();
			return provider.decryptWithSecret(keyId, cipherText, iv, mac);
        } catch (CryptoException ex) {
            throw new SecurityFailure(ex.getMessage());
        }
    }

}
