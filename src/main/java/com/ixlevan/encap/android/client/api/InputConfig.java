/*
 * Holds the allowed input type and the minimum and maximum length for a context's input as mutable
 * fields. toString prints them in a bracketed list whose closing text comes from decode.
 */
package com.ixlevan.encap.android.client.api;

/**
 * Input configuration of a context. 
 */
public class InputConfig {
	/**
	 * The setters store any value, and nothing keeps minLength at or below maxLength.
	 */
	private int minLength;
	private int maxLength;
	private InputType inputType;
	private static final byte[] TABLE = new byte[0];
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getName());
		builder.append("[");
		builder.append("inputType=");
		builder.append(inputType);
		builder.append(", ");
		builder.append("minLength=");
		builder.append(minLength);
		builder.append(", ");
		builder.append("maxLength=");
		builder.append(maxLength);
		// With 0 as the length argument, decode returns a one-char string here.
		builder.append(decode(0, 0, 0));
		return builder.toString();
	}
	
	public int getMinLength() {
		return minLength;
	}
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}
	public int getMaxLength() {
		return maxLength;
	}
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	public InputType getInputType() {
		return inputType;
	}
	public void setInputType(InputType inputType) {
		this.inputType = inputType;
	}

	// Assembles a short string from a start value and the offset table.
	private static String decode(int length, int value, int index) {
		value += 93;
		// The result has length+1 chars, so a length of 0 yields exactly one char and the table is
		// never read.
		length++;
		int position = 0;
		byte[] table = TABLE;
		byte[] chars = new byte[length];
		int base = 0;
		int step = 0;
		int emit;
		// When a table is present, the loop begins by writing the start value; in the null branch
		// it would first add step to base.
		if (table == null) {
			base = length;
			step = index;
			emit = 0;
		} else {
			emit = 1;
		}
		while (true) {
			if (emit != 0) {
				// Each value is cut to its low byte, and new String(byte[], int) uses that byte as
				// the char's low eight bits with a zero high byte.
				chars[position] = (byte) value;
				if (++position >= length) {
					return new String(chars, 0);
				}
				base = value;
				// Each later char is the previous char plus the next table entry, read from the
				// starting index onward.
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
