package com.ixlevan;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The library's {@link CryptoProvider}. Ciphers are AES/CBC/PKCS5Padding through {@link CipherUtil},
 * with a symmetric key of any length first reduced to its SHA-256 digest. Digests are SHA-256, MACs
 * HMAC-SHA256, key pairs RSA from BouncyCastle (registered by {@link ProviderRegistry}), and all
 * randomness comes from {@link SeededRandom}.
 */
public final class DefaultCryptoProvider implements CryptoProvider {
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;

    private final String deviceId;
    private final byte[] salt;

    /**
     * The device id is the hex SHA-256 digest of the ANDROID_ID setting, the build fingerprint and
     * the package name, so it stays the same across runs on one device. The salt is the SHA-256
     * digest of the device id.
     */
    public DefaultCryptoProvider(Context context) {
        ProviderRegistry.registerProvider();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            deviceId = HexCodec.bytesToHex(hashData(utf8(androidId + "/" + Build.FINGERPRINT + "/"
                    + context.getPackageName())));
            salt = hashData(utf8(deviceId));
        } catch (CryptoException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Deterministic, so that the same inputs give the same bytes again later: data is encrypted
     * under the digest of deviceId followed by randomKey, with the cipher IV taken from the first
     * 16 bytes of the digestAlgorithm digest (a MessageDigest name) of accountId.
     */
    @Override
    public byte[] encryptPayload(byte[] data, byte[] deviceId, byte[] randomKey, byte[] accountId, String digestAlgorithm)
            throws CryptoException {
        byte[] cipherIv;
        try {
            cipherIv = Arrays.copyOf(MessageDigest.getInstance(digestAlgorithm).digest(accountId), IV_LENGTH);
        } catch (Exception e) {
            throw new CryptoException(e.toString());
        }
        return CipherUtil.transform(data, CipherUtil.combineParts(new byte[][] { deviceId, randomKey }), cipherIv, true);
    }

    /**
     * Reverses {@link DecryptionHelper#encryptPadded} with the same key: a 16-byte IV, then the
     * ciphertext.
     */
    @Override
    public byte[] decryptData(byte[] data, byte[] key) throws CryptoException {
        if (data.length < IV_LENGTH) {
            throw new CryptoException("data too short");
        }
        return CipherUtil.transform(Arrays.copyOfRange(data, IV_LENGTH, data.length),
                CipherUtil.combineParts(new byte[][] { key }), Arrays.copyOf(data, IV_LENGTH), false);
    }

    /**
     * True when signature is the {@link #deriveKey} of data with verifyingKey as the salt, which is
     * how the stored data is signed: {@code deriveKey(data, generateSalt())}.
     */
    @Override
    public boolean verifySignature(byte[] data, byte[] signature, byte[] verifyingKey) throws CryptoException {
        return MessageDigest.isEqual(deriveKey(data, verifyingKey), signature);
    }

    /**
     * Gives a random 16-byte IV, then the ciphertext, then, when requireSign is set, their
     * HMAC-SHA256 under the digest of the AES key.
     */
    @Override
    public byte[] encryptBlock(byte[] inputBlock, byte[] blockKey, boolean requireSign) throws CryptoException {
        byte[] key = CipherUtil.combineParts(new byte[][] { blockKey });
        byte[] iv = randomBytes(IV_LENGTH);
        byte[] body = concat(iv, CipherUtil.transform(inputBlock, key, iv, true));
        return requireSign ? concat(body, deriveKey(body, CipherUtil.combineParts(new byte[][] { key }))) : body;
    }

    /**
     * Reverses {@link #encryptBlock}. With hasSign, a MAC that does not match throws.
     */
    @Override
    public byte[] decryptBlock(byte[] encryptedBlock, byte[] blockKey, boolean hasSign) throws CryptoException {
        byte[] key = CipherUtil.combineParts(new byte[][] { blockKey });
        byte[] body = encryptedBlock;
        if (hasSign) {
            if (encryptedBlock.length < IV_LENGTH + MAC_LENGTH) {
                throw new CryptoException("block too short");
            }
            body = Arrays.copyOf(encryptedBlock, encryptedBlock.length - MAC_LENGTH);
            byte[] mac = Arrays.copyOfRange(encryptedBlock, body.length, encryptedBlock.length);
            if (!verifySignature(body, mac, CipherUtil.combineParts(new byte[][] { key }))) {
                throw new CryptoException("block signature mismatch");
            }
        }
        if (body.length < IV_LENGTH) {
            throw new CryptoException("block too short");
        }
        return CipherUtil.transform(Arrays.copyOfRange(body, IV_LENGTH, body.length), key,
                Arrays.copyOf(body, IV_LENGTH), false);
    }

    @Override
    public byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        SeededRandom.InstanceHolder.getInstance().random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Lower-case hex in groups of blockLength bytes (one group when it is not positive), joined by
     * the delimiter bytes read as ISO-8859-1, and cut after maxItems groups when that is positive.
     */
    @Override
    public String toHexString(byte[] data, byte[] delimiter, int blockLength, int maxItems) throws CryptoException {
        int step = blockLength > 0 ? blockLength : Math.max(data.length, 1);
        String separator = delimiter == null ? "" : new String(delimiter, StandardCharsets.ISO_8859_1);
        StringBuilder sb = new StringBuilder();
        int items = 0;
        for (int i = 0; i < data.length && (maxItems <= 0 || items < maxItems); i += step, items++) {
            if (items > 0) {
                sb.append(separator);
            }
            sb.append(HexCodec.bytesToHex(Arrays.copyOfRange(data, i, Math.min(i + step, data.length))));
        }
        return sb.toString();
    }

    /**
     * The device id: 64 lower-case hex digits, the same on every call and run on one device.
     */
    @Override
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The same 32 bytes on every call and run on one device: the key of the stored-data signature.
     */
    @Override
    public byte[] generateSalt() {
        return salt.clone();
    }

    @Override
    public KeyPair generateKeyPair(int keysize) throws CryptoException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
            generator.initialize(keysize, SeededRandom.InstanceHolder.getInstance().random);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new CryptoException(e.toString());
        }
    }

    /**
     * A SHA256withRSA signature with the private key over the UTF-8 bytes of stringToEnc followed
     * by those of signKey (a null string counts as empty). The public key verifies it.
     */
    @Override
    public byte[] signWithKeyPair(KeyPair keyPair, String stringToEnc, String signKey) throws CryptoException {
        try {
            Signature signer = Signature.getInstance("SHA256withRSA", BouncyCastleProvider.PROVIDER_NAME);
            signer.initSign(keyPair.getPrivate(), SeededRandom.InstanceHolder.getInstance().random);
            signer.update(utf8(stringToEnc == null ? "" : stringToEnc));
            signer.update(utf8(signKey == null ? "" : signKey));
            return signer.sign();
        } catch (Exception e) {
            throw new CryptoException(e.toString());
        }
    }

    /**
     * HMAC-SHA256 of context with salt as the key (32 bytes). This also signs the stored data.
     */
    @Override
    public byte[] deriveKey(byte[] context, byte[] salt) throws CryptoException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            return mac.doFinal(context);
        } catch (Exception e) {
            throw new CryptoException(e.toString());
        }
    }

    /**
     * Encrypts data under the {@link #deriveKey} of the secret's UTF-8 bytes and salt, with the
     * 16-byte iv. As the crypto thread calls it: the key algorithm name, the encoded private key,
     * then the salt and IV it stores before the result.
     */
    @Override
    public byte[] encryptWithSecret(String secret, byte[] data, byte[] salt, byte[] iv) throws CryptoException {
        return CipherUtil.transform(data, deriveKey(utf8(secret), salt), iv, true);
    }

    /**
     * Reverses {@link #encryptWithSecret} given the same secret, salt and iv.
     */
    @Override
    public byte[] decryptWithSecret(String secret, byte[] cipherText, byte[] salt, byte[] iv) throws CryptoException {
        return CipherUtil.transform(cipherText, deriveKey(utf8(secret), salt), iv, false);
    }

    /**
     * SHA-256, 32 bytes.
     */
    @Override
    public byte[] hashData(byte[] data) throws CryptoException {
        return CipherUtil.combineParts(new byte[][] { data });
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
