package com.ixlevan;

import com.ixlevan.encap.android.client.util.Obfuscator;

import java.security.SecureRandom;

/**
 * An obfuscator that XORs every character of the input with a single key.
 * Obfuscating and de-obfuscating are the same operation.
 */
public final class XorObfuscator implements Obfuscator {

    private int xorKey;

    /**
     * Constructs the XOR obfuscator with a random key.
     */
    public XorObfuscator() {
        // nextInt(127) yields 0 to 126, so a random key changes at most the low seven bits of each
        // char.
        xorKey = new SecureRandom().nextInt(127);
    }

    /**
     * Constructs the XOR obfuscator
     *
     * @param xorKey The key to be used for XOR operation.
     */
    public XorObfuscator(int xorKey) {
        this.xorKey = xorKey;
    }

    private StringBuilder xor(CharSequence input) {
        final StringBuilder xored = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            final int value = input.charAt(i);
            // XOR with the same key twice restores the value. For example, with key 5, 65 becomes
            // 68 and then 65 again.
            xored.append((char) (xorKey ^ value));
        }
        return xored;
    }

    @Override
    public CharSequence obfuscate(CharSequence original) {
        return xor(original);
    }

    @Override
    public CharSequence deObfuscate(CharSequence obfuscated) {
        return xor(obfuscated);
    }
}
