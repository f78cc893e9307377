/*
 * Presents the start of an activation as a PIN length and input type. Both values are read from
 * the InputConfig inherited from Context, and toString prints them.
 */
package com.ixlevan.encap.android.client.api;

/**
 * Result of starting an activation, with the pin code length and type.
 */
public class StartActivationResult extends Context {
	private static final byte[] TABLE = new byte[0];

	public CharSequence getRegistrationId() {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	/**
	 * The PIN length is the input config's minimum length; this throws NullPointerException if no
	 * InputConfig was set.
	 */
	public int getPinCodeLength() {
		return super.getInputConfig().getMinLength();
	}
	
	public InputType getPinCodeType() {
		return super.getInputConfig().getInputType();
	}
	
	/**
	 * toString calls both getters, so it needs the input config to be set.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append("[");
		builder.append("pinCodeLength=");
		builder.append(getPinCodeLength());
		builder.append(", ");
		builder.append("pinCodeType=");
		builder.append(getPinCodeType());
		// With 0 as the length argument, decode returns one char.
		builder.append(decode(0, 0, 0));
		return builder.toString();
	}

	// Assembles a short string from a start value and the offset table.
	private static String decode(int value, int index, int length) {
		// length+1 chars are produced; for a 0 length the table is never read.
		length++;
		int position = 0;
		byte[] table = TABLE;
		value += 93;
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
				// Later chars are the previous char plus the next table entry, starting at the
				// given index.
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
