/*
 * Checks that DefaultCryptoProvider round-trips data: block encryption with and without signing,
 * secret-based encryption and padded encryption. It also checks that a key derived on one instance
 * is verified by a second instance built later on the same application context.
 */
package com.ixlevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultCryptoProviderTest {
    private final CryptoProvider crypto = new DefaultCryptoProvider(RuntimeEnvironment.getApplication());
    private final byte[] data = "key material to protect".getBytes();
    private final byte[] key = { 1, 2, 3, 4, 5 };

    @Test
    public void blockRoundTripsAndTamperedSignedBlockIsRefused() throws Exception {
        // The boolean picks the signed form, and the same flag must be passed again to decrypt.
        assertArrayEquals(data, crypto.decryptBlock(crypto.encryptBlock(data, key, false), key, false));
        byte[] signed = crypto.encryptBlock(data, key, true);
        assertArrayEquals(data, crypto.decryptBlock(signed, key, true));
        // Flipping one bit at offset 20 of the signed block must make decryptBlock throw
        // CryptoException; fail runs only if it does not.
        signed[20] ^= 1;
        try {
            crypto.decryptBlock(signed, key, true);
            fail();
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void secretAndPaddedEncryptionRoundTrip() throws Exception {
        byte[] salt = crypto.randomBytes(16);
        byte[] iv = crypto.randomBytes(16);
        byte[] cipherText = crypto.encryptWithSecret("RSA", data, salt, iv);
        assertArrayEquals(data, crypto.decryptWithSecret("RSA", cipherText, salt, iv));
        // Data padded and encrypted by DecryptionHelper with the same key must come back intact
        // through decryptData.
        assertArrayEquals(data, crypto.decryptData(DecryptionHelper.encryptPadded(data, key), key));
    }

    @Test
    public void storedDataSignatureVerifiesOnNextStartAndTamperingIsRefused() throws Exception {
        byte[] sign = crypto.deriveKey(data, crypto.generateSalt());
        // A second provider, as on the next start, must report the same device id and accept the
        // value derived by the first, while data differing only in the case of its last letter is
        // refused.
        CryptoProvider next = new DefaultCryptoProvider(RuntimeEnvironment.getApplication());
        assertEquals(crypto.getDeviceId(), next.getDeviceId());
        assertTrue(next.verifySignature(data, sign, next.generateSalt()));
        assertFalse(next.verifySignature("key material to protecT".getBytes(), sign, next.generateSalt()));
    }
}
