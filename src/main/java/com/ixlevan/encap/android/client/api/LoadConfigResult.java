/*
 * Presents the loaded configuration as an activation code length and input type. Both values are
 * read from the InputConfig inherited from Context, and toString prints them.
 */
package com.ixlevan.encap.android.client.api;

/**
 * Result of loading the configuration, with the activation code length and input type.
 */
public class LoadConfigResult extends Context {
	private static final byte[] TABLE = new byte[0];
    
	/**
	 * Uses the minimum length as the code length, and throws NullPointerException if no
	 * InputConfig was set.
	 */
	public int getActivationCodeLength() {
		return super.getInputConfig().getMinLength();
	}
	
	public InputType getActivationCodeInputType() {
		return super.getInputConfig().getInputType();
	}
	
	/**
	 * toString calls both getters, so it fails the same way when the input config is missing.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append("[");
		builder.append("activationCodeLength=");
		builder.append(getActivationCodeLength());
		builder.append(", ");
		builder.append("activationCodeInputType=");
		builder.append(getActivationCodeInputType());
		// Here decode's length argument is 0, so it returns one char.
		builder.append(decode(0, 0, 0));
		return builder.toString();
	}

	// Assembles a short string from a start value and the offset table.
	private static String decode(int value, int index, int length) {
		value += 93;
		int position = 0;
		// length+1 chars are produced; for a 0 length only the start value is written and the
		// table is not read.
		length++;
		byte[] table = TABLE;
		byte[] chars = new byte[length];
		int base = 0;
		int step = 0;
		int emit;
		if (table == null) {
			base = length;
			step = index;
			emit = 0;
		} else {
			emit = 1;
		}
		while (true) {
			if (emit != 0) {
				chars[position] = (byte) value;
				if (++position >= length) {
					return new String(chars, 0);
				}
				base = value;
				// Later chars add table entries to the previous char, starting at the given index.
				step = table[index];
				emit = 0;
				continue;
			}
			index++;
			value = base + step;
			emit = 1;
		}
	}
}
