package com.ixlevan;

/**
 * Interface of the storage used by the library.
 */
public interface StorageProvider {

    /**
     * Stores the given flag value corresponding to the given keyName.
     *
     * @param keyName key name
     * @param flag    flag value
     * @param file    optional filename. Representation of the storage structure, not concrete filename.
     * @throws StorageException
     */
    void storeFlag(String keyName, boolean flag, String file) throws StorageException;

    /**
     * Stores the given bytes corresponding to the given keyName.
     *
     * @param keyName key name
     * @param bytes   data to be stored
     * @param file    optional filename. Representation of the storage structure, not concrete filename.
     * @throws StorageException
     */
    void storeBytes(String keyName, byte[] bytes, String file) throws StorageException;

    /**
     * Checks the stored value.
     *
     * @return the result of the check
     */
    boolean verifyValue(String keyName, String file) throws StorageException;

    /**
     * Loads the bytes located at given key
     *
     * @param keyName cell name
     * @param file    optional filename. Representation of the storage structure, not concrete filename.
     * @return loaded data
     * @throws StorageException
     */
    byte[] loadBytes(String keyName, String file) throws StorageException;

    /**
     * Returns the storage entries matching the given regular expression.
     *
     * @param regExp the regular expression to match keys
     * @return the keys that match the regular expression
     * @throws StorageException
     */
    String[] listEntries(String regExp) throws StorageException;
}
