/*
 * Provides one SecureRandom that is seeded during construction. initRandom compares
 * helper.lookupString(fourthValue) with AppConfig's secondValue. On a match it seeds from 20 bytes
 * of /dev/urandom; otherwise it seeds from EntropySource.readEntropy.
 */
package com.ixlevan;

import java.security.SecureRandom;

public final class SeededRandom {
    public SecureRandom random;
    private final boolean fallbackEnabled = false;

    public static final class InstanceHolder {
        public static SeededRandom getInstance() {
            return INSTANCE;
        }

        private static final SeededRandom INSTANCE = new SeededRandom();
    }

    private SeededRandom() {
        initRandom();
    }

    private SecureRandom initRandom() {
        random = new SecureRandom();
        try {
            byte[] seedBytes;
            AppConfig config = AppConfig.INSTANCE;
            ReflectiveInvoker helper = config.helper;
            String expected = config.secondValue;
            String key = config.fourthValue;
            String value = helper.lookupString(key, null);
            // A null lookup result never equals expected, so it takes the readEntropy branch.
            if (expected.equals(value)) {
                seedBytes = EntropySource.readFully("/dev/urandom", 20);
            } else {
                seedBytes = EntropySource.getInstance().readEntropy(20);
            }

            random.setSeed(seedBytes);
        } catch (Exception e) {
            // This is thrown while InstanceHolder initializes, so it reaches the first getInstance
            // caller as an ExceptionInInitializerError.
            throw new RuntimeException(e);
        }
        return random;
    }
}
