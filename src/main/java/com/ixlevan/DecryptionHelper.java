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
    
    public final byte[] decrypt(String keyId, String alias, String appId) throws StorageException {
        try {
        	byte[] buffer = session.loadBytes(alias + appId, LicenseManager.CallbackWrapper.secretStoreId);
        	// Record layout, as the crypto thread writes it: the 16-byte salt, then the 16-byte IV,
        	// then the ciphertext. Records under 32 bytes throw runtime exceptions, not
        	// StorageException.
        	byte[] salt = new byte[16];
        	System.arraycopy(buffer, 0, salt, 0, 16);
        	byte[] iv = new byte[16];
        	System.arraycopy(buffer, 16, iv, 0, 16);
        	byte[] cipherText = new byte[buffer.length-salt.length-iv.length];
        	System.arraycopy(buffer, 32, cipherText, 0, cipherText.length);
			return LicenseManager.getCryptoProvider().decryptWithSecret(keyId, cipherText, salt, iv);
        } catch (CryptoException ex) {
            throw new StorageException(ex.getMessage());
        }
    }

    /**
     * Overwrites the array with random bytes. Does nothing for null.
     */
    public static void fillRandom(byte[] data) {
        if (data != null) {
            SeededRandom.InstanceHolder.getInstance().random.nextBytes(data);
        }
    }

    /**
     * Overwrites the array with zeros. Does nothing for null, as a server key the response did not
     * carry is null.
     */
    public static void clear(byte[] data) {
        if (data != null) {
            java.util.Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Encrypts data with AES/CBC/PKCS5Padding under the SHA-256 digest of key, with a random IV.
     * The result is the 16-byte IV followed by the ciphertext; {@link CryptoProvider#decryptData}
     * with the same key reverses it.
     */
    public static byte[] encryptPadded(byte[] data, byte[] key) throws CryptoException {
        byte[] iv = new byte[16];
        fillRandom(iv);
        byte[] cipherText = CipherUtil.transform(data, CipherUtil.combineParts(new byte[][] { key }), iv, true);
        byte[] result = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
        return result;
    }

}
