package com.ixlevan;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#5 padding, and the key derivation used with it. The same key and IV
 * always give the same output, which lets {@link EncryptedPreferences} find an entry by its
 * encrypted name.
 */
public final class CipherUtil {

    public CipherUtil() {
    }

    /**
     * Encrypts or decrypts data.
     *
     * @param data    input bytes
     * @param key     AES key of 16, 24 or 32 bytes
     * @param iv      16-byte IV
     * @param encrypt true to encrypt, false to decrypt
     * @return the output bytes
     * @throws CryptoException on a bad key, IV or, when decrypting, bad padding
     */
    public static byte[] transform(byte[] data, byte[] key, byte[] iv, boolean encrypt) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException(e.toString());
        }
    }

    /**
     * Combines the parts, in order, into one 32-byte key: the SHA-256 digest of their
     * concatenation.
     *
     * @param parts key material
     * @return a 32-byte AES key
     * @throws CryptoException when the digest is not available
     */
    public static byte[] combineParts(byte[][] parts) throws CryptoException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int i = 0; i < parts.length; i++) {
                digest.update(parts[i]);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new CryptoException(e.toString());
        }
    }
}
