package com.ixlevan;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the single entry point for the license framework where singletons of {@link SessionHandler} and {@link ProtectedClient}
 * are available.
 */
public class LicenseManager {

    /**
     * These are shared by all callers. CallbackWrapper.execute sets manager and both handlers back
     * to null, and the next get*Instance call rebuilds them.
     */
    private static SessionHandler primaryInstance = null;
    private static ProtectedClient secondaryInstance = null;
    private static MessageDispatcher manager = null;
    private static ApiClient storeProvider = null;
    private static StorageProvider storage = null;
    private static CryptoProvider cryptoProvider = null;
    private static final byte[] encodedText = {38, 7, -14, 3, 12, -8, 12, 6, -88, 80, -8, -69, 69, -2, 20, -18, -64, 87,
            -12, 7, -2, -10, 20, -14, 0};

    private LicenseManager() {
    }

    /**
     * Private initialization. Called internally from {@link #getPrimaryInstance(CommandExecutor, ApiClient, StorageProvider, CryptoProvider)} or {@link #getSecondaryInstance(CommandExecutor, ApiClient, StorageProvider, CryptoProvider)}.
     * In case no manager exists, creates a new one.
     */
    private static synchronized void initialize(ApiClient client, StorageProvider provider, CryptoProvider crypto
    ) throws ValidationException, StorageException, CryptoException {
        // Only the first call after a reset uses its arguments. While manager is set, later
        // client, provider and crypto arguments are ignored.
        if (manager == null) {
            storeProvider = client;
            storage = provider;
            cryptoProvider = crypto;
            // The signature covers this exact concatenation, so the order of the three dumps must
            // not change.
            final String data = StringStore.INSTANCE.dumpStrings() + ByteStore.INSTANCE.dumpBytes() + ConfigStore.instance.dump();
            // With nothing persisted, as on a first run, there is no signature to check.
            if (!"".equals(data)) {
                // We have some persistent data, sign should be valid
                final LabelHolder labelHolder = LabelHolder.INSTANCE;
                StorageProvider storageProvider = storage;
                labelHolder.session = storageProvider;
                final byte[] sign = storageProvider.loadBytes(LabelHolder.label, CallbackWrapper.decodedE);
                // generateSalt() serves as the verifying key, so it must return the same bytes on
                // every call for stored data to verify. On failure manager stays null and the next
                // call retries.
                if (!cryptoProvider.verifySignature(data.getBytes(), sign, cryptoProvider.generateSalt())) {
                    // the signature is not valid!
                    throw new ValidationException(decode(0, 0, 0));
                }
            }
            manager = new MessageDispatcher();
        }
    }

    /**
     * Returns **the** primary session handler singleton.
     */
    public synchronized static SessionHandler getPrimaryInstance(CommandExecutor callback, ApiClient client,
                                                                 StorageProvider provider, CryptoProvider crypto)
            throws ValidationException, StorageException, CryptoException {
        // A new wrapper is built on every call, but it is kept only when the handler is first
        // created. Later callbacks are dropped.
        CommandExecutor wrapped = new CallbackWrapper(callback);
        // Runs before the null check so that a reset manager exists again before addHandler.
        initialize(client, provider, crypto);
        if (primaryInstance == null) {
            primaryInstance = new SessionHandler(wrapped);
            manager.addHandler(primaryInstance);
        }
        return primaryInstance;
    }

    /**
     * Returns **the** secondary session handler singleton.
     */
    public synchronized static ProtectedClient getSecondaryInstance(CommandExecutor callback, ApiClient client,
                                                                    StorageProvider provider, CryptoProvider crypto
    ) throws ValidationException, StorageException, CryptoException {
        CommandExecutor wrapped = new CallbackWrapper(callback);
        initialize(client, provider, crypto);
        if (secondaryInstance == null) {
            secondaryInstance = new ProtectedClient(wrapped);
            manager.addHandler(secondaryInstance);
        }
        return secondaryInstance;
    }

    /**
     * A local check whether the given entitlement is stored on the local data storage.
     *
     * @param entitlement the entitlement name
     * @return a boolean value indicating whether such an entitlement exists
     */
    public static boolean checkLicense(String entitlement) {
        return validateLicense(ActivationInfo.DEFAULT_TEXT_A, entitlement);
    }

    /**
     * A local check whether the given entitlement for the given license key is stored on the local data storage.
     *
     * @param licenseKey  the license key
     * @param entitlement the entitlement name
     * @return a boolean value indicating whether such an entitlement exists for the given license
     */
    private static boolean validateLicense(String licenseKey, String entitlement) {
        boolean store = false;
        // Once the marker entry loads, the answer comes from the cached flag in BooleanStore.
        try {
            final KeyHolder keyHolder = KeyHolder.instance;
            String keyName = KeyHolder.keyName;
            // A StorageException here or from getFlag switches to the path below.
            final byte[] bytes = keyHolder.session.loadBytes(keyName, CallbackWrapper.decodedG);
            new String(bytes, 0, bytes.length);

            store = BooleanStore.INSTANCE.getFlag(licenseKey, entitlement);
        } catch (StorageException ex) {
            // Any failure here is ignored and store is returned as it stood, so true can come back
            // even if caching failed.
            try {
                // The entitlement holds when a config is stored for it. The result is cached and
                // the marker written, so later calls take the path above.
                final CryptoConfig config = ConfigStore.instance.load(licenseKey, entitlement);
                store = config != null;

                BooleanStore.INSTANCE.setFlag(store, licenseKey, entitlement);

                final KeyHolder keyHolder11 = KeyHolder.instance;
                final String keyName1 = KeyHolder.keyName;

                // The content is not inspected. The check above only needs loadBytes to succeed.
                String lastValidated = "2";
                keyHolder11.session.storeBytes(keyName1, lastValidated.getBytes(), CallbackWrapper.decodedG);
            } catch (Exception ignored) {
            }

        }
        return store;
    }

    public static String getValidatedValue(String key) {
        return readValidatedValue(ActivationInfo.DEFAULT_TEXT_A, key);
    }

    /**
     * Returns an empty string when validation fails or the read throws. A read error is logged at
     * SEVERE.
     */
    private static String readValidatedValue(String license, String key) {
        String result = "";
        if (validateLicense(license, key)) {
            try {
                final StringStore instance = StringStore.INSTANCE;
                String string = instance.getString(license, key);
                result = string;
            } catch (StorageException e) {
                Logger.getLogger(LicenseManager.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        return result;
    }

    /**
     * Get the API client assigned to the library
     *
     * @return {@link ApiClient}
     */
    public static ApiClient getStoreProvider() {
        // This and the two getters below return null until the first get*Instance call. They are
        // not cleared when the singletons are reset.
        return storeProvider;
    }

    /**
     * Get the storage provider assigned to the library
     *
     * @return {@link StorageProvider}
     */
    public static StorageProvider getStorage() {
        return storage;
    }

    /**
     * Get the crypto provider assigned to the library
     *
     * @return {@link CryptoProvider}
     */
    public static CryptoProvider getCryptoProvider() {
        return cryptoProvider;
    }

    /**
     * Always builds 26 bytes and ignores the third argument: value + 73, then each next byte adds
     * encodedText[index++] minus 1. From index 0 this uses all 25 entries.
     */
    private static String decode(int value, int index, int unused) {
        int taken = 0;
        value += 73;
        byte[] s = encodedText;
        byte[] ret = new byte[26];
        int prev = 0;
        byte delta = 0;
        boolean emit;
        if (s == null) {
            prev = 26;
            delta = 0;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                ret[taken] = (byte) value;
                if (++taken >= 26) {
                    return new String(ret, 0);
                }
                prev = value;
                delta = s[index];
                emit = false;
            } else {
                index++;
                value = prev + delta - 1;
                emit = true;
            }
        }
    }

    /**
     * Intermediate callback wrapper. Clears the singleton objects when a {@link ClientWrapper} command passes,
     * then forwards the commands to the wrapped executor.
     */
    public static class CallbackWrapper implements CommandExecutor {
        /**
         * Each string below uses 31 consecutive entries from its index. The indices 0, 31, 62 up to
         * 186 give each string its own slot.
         */
        public static final byte[] encodedBytes = {-45, 1, 46, 1, -45, -6, 1, -1, 5, 1, -4, 6, 0, -9, 5, 49, -54, 2, 52, -52, -1,
                -1, 52, -2, -44, -4, 50, -52, 2, -1, 0, 2, -49, 47, -43, -5, 50, -51, 6, 44, -3, -50, 0, 49, -46, 48,
                -50, 52, -51, 7, -5, 46, -1, -40, -9, 1, 52, -50, 50, 1, -2, -51, -52, 50, -2, -50, 52, 2, -54, 5, -5,
                49, 4, -48, -2, 51, -51, 50, -47, 1, 42, -49, 5, 45, -49, 2, 49, -1, -50, 0, 5, 48, -1, 3, 0, 41, -41,
                -8, 6, -5, 3, 45, 3, -47, -1, 1, 46, -43, 43, -2, -42, 1, 46, -53, 6, 46, -48, 4, 40, -42, -6, 48, 5,
                -51, 8, 41, -41, 45, -48, 0, -2, 2, 0, -2, 3, -3, -2, 4, 45, -42, -3, 1, 43, 3, -48, -4, 7, -7, 53, -50,
                -1, 7, 43, -51, 5, -2, 46, -46, 49, -3, -43, 45, -51, 54, -4, -48, 6, 0, 43, -43, -6, -2, 3, -1, 52, -2,
                1, -49, 48, -44, 45, -53, 53, -51, -1, 49, 3, 3, -2, -3, 2, -3, 1, 5, 41, -48, 4, -5, 49, -48, 0, 7, 44,
                -46, -6, 8, 40, 3, -48, 1, 45, -45, 4, -8, 2, 2, 4};

        /**
         * Declared after encodedBytes, so the table is already set when these run at class load.
         */
        public static String STRING_STORE = decode(27, 62, 0);
        public static String BYTE_STORE = decode(-22, 155, 0);
        public static String BOOLEAN_STORE = decode(-24, 186, 0);
        public static String configStoreId = decode(-27, 124, 0);
        public static String decodedE = decode(25, 31, 0);
        public static String secretStoreId = decode(-22, 93, 0);
        public static String decodedG = decode(22, 0, 0);
        private final CommandExecutor wrapped;

        /**
         * Constructs the callback wrapper
         *
         * @param wrapped {@link CommandExecutor} to be wrapped
         */
        public CallbackWrapper(CommandExecutor wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public void execute(Command[] command) throws Exception {
            // Only the first command is checked, and an empty array throws
            // ArrayIndexOutOfBoundsException. The reset happens before forwarding, so it holds
            // even if the wrapped executor throws.
            if (command[0] instanceof ClientWrapper) {
                manager = null;
                primaryInstance = null;
                secondaryInstance = null;
            }
            wrapped.execute(command);
        }

        /**
         * Builds 32 bytes: value + 75, then each next byte adds encodedBytes[index++] with no
         * offset.
         */
        public static String decode(int value, int index, int unused) {
            int taken = 0;
            byte[] s = encodedBytes;
            value += 75;
            byte[] ret = new byte[32];
            int prev = 0;
            int delta = 0;
            boolean emit;
            if (s == null) {
                prev = 32;
                delta = index;
                emit = false;
            } else {
                emit = true;
            }
            while (true) {
                if (emit) {
                    ret[taken] = (byte) value;
                    if (++taken >= 32) {
                        return new String(ret, 0);
                    }
                    prev = value;
                    delta = s[index];
                    emit = false;
                } else {
                    index++;
                    value = prev + delta;
                    emit = true;
                }
            }
        }
    }
}
