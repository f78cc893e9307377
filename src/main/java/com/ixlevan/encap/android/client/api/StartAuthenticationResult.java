/*
 * Presents the start of an authentication through getters that read the inherited Context. The PIN
 * length and type come from its InputConfig, and the title, data and MIME type come from its
 * Content. toString calls all five getters, so it needs both objects to be set.
 */
package com.ixlevan.encap.android.client.api;

/**
 * Result of starting an authentication, with the pin code length and type and the context title,
 * content and content type.
 * @see Controller
 */
public class StartAuthenticationResult extends Context {
	private static final byte[] TABLE = new byte[0];
	
	/**
	 * Uses the input config's minimum length as the PIN length.
	 */
	public int getPinCodeLength() {
		return super.getInputConfig().getMinLength();
	}
	
	public InputType getPinCodeType() {
		return super.getInputConfig().getInputType();
	}
	
	/**
	 * Reads through getContent(), so a Result with no Content throws NullPointerException here and
	 * in the next two getters.
	 */
	public CharSequence getContextTitle() {
		return super.getContent().getTitle();
	}
	
	/**
	 * Returns the Content's data array itself, not a copy, so changes made by the caller reach the
	 * Content.
	 */
	public byte[] getContextContent() {
		return super.getContent().getData();
	}
	
	public CharSequence getContextMIME() {
		return super.getContent().getType();
	}
	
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
		builder.append(", ");
		builder.append("contextTitle=");
		builder.append(getContextTitle());
		builder.append(", ");
		builder.append("contextContent=");
		// StringBuilder.append(Object) uses the array's toString, so this prints an identity
		// string, not the bytes.
		builder.append(getContextContent());
		builder.append(", ");
		builder.append("contextMIME=");
		builder.append(getContextMIME());
		// With 0 as the length argument, decode returns one char.
		builder.append(decode(0, 0, 0));
		return builder.toString();
	}

	// Assembles a short string from a start value and the offset table.
	private static String decode(int value, int index, int length) {
		// length+1 chars are produced; for a 0 length only the start value is written and the
		// table is not read.
		length++;
		value += 93;
		byte[] table = TABLE;
		int position = 0;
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
