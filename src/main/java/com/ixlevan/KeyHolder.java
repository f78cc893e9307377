/*
 * Singleton that builds a 32-character keyName from ENCODED_KEY_NAME during class initialization
 * and holds a storage session taken from LicenseManager.getStorage() when the instance is made.
 */
package com.ixlevan;

public final class KeyHolder {
	public static String keyName;
    public StorageProvider session;
    public static final KeyHolder instance;
    private KeyHolder() {
    	session = LicenseManager.getStorage();
    } 

	private static final byte[] ENCODED_KEY_NAME = { 49,-47,-3,2,7,-2,48,-42,46,-47,3,-4,5,44,-49,1,8,0,46,-47,50,-51,51,4,-51,52,1,-46,50,-53,51 };

	// Rebuilds the obfuscated key name from the delta table, then creates the instance.
	static {
		byte[] table = ENCODED_KEY_NAME;
		int index = 0;
		int pos = 0;
		int value = 53;
		byte[] out = new byte[32];
		int previous = 0;
		byte delta = 0;
		boolean emit;
		if (table == null) {
			previous = 32;
			delta = 0;
			emit = false;
		} else {
			emit = true;
		}
		// Each byte after the first is the previous byte plus the next table entry minus 1, so the
		// 31 entries yield 32 bytes; new String(out, 0) maps each byte to a char with a zero high
		// byte.
		while (true) {
			if (emit) {
				out[pos] = (byte) value;
				if (++pos >= 32) {
					keyName = new String(out, 0);
					break;
				}
				previous = value;
				delta = table[index];
				emit = false;
			} else {
				index++;
				value = previous + delta - 1;
				emit = true;
			}
		}
		// Created after keyName is set, so code that reaches the instance also sees the name.
		instance = new KeyHolder();
	}

}
