/*
 * Holds a 14-character label built from ENCODED_LABEL in a static block, plus a singleton
 * INSTANCE.
 */
package com.ixlevan;

public final class LabelHolder {
	public StorageProvider session;
	/**
	 * Static initializers run in text order, so INSTANCE is constructed before the block below
	 * sets label.
	 */
	public static LabelHolder INSTANCE = new LabelHolder();
	public static String label;
	private static final byte[] ENCODED_LABEL = { 45,14,-7,10,19,-1,19,13,-46,45,5,6,16 };

	// Rebuilds the obfuscated label from the delta table.
	static {
		byte[] table = ENCODED_LABEL;
		int index = 0;
		int pos = 0;
		int value = 73;
		byte[] out = new byte[14];
		int previous = 0;
		byte delta = 0;
		boolean emit;
		if (table == null) {
			previous = 14;
			delta = 0;
			emit = false;
		} else {
			emit = true;
		}
		// Each byte after the first is the previous byte plus the next entry minus 8, so the 13
		// entries give 14 bytes.
		while (true) {
			if (emit) {
				out[pos] = (byte) value;
				if (++pos >= 14) {
					label = new String(out, 0);
					break;
				}
				previous = value;
				delta = table[index];
				emit = false;
			} else {
				index++;
				value = previous + delta - 8;
				emit = true;
			}
		}
	}

	private LabelHolder() {
	}
}
