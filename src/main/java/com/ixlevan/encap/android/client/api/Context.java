package com.ixlevan.encap.android.client.api;

/**
 * The Context object holds the input configuration, the content and the purpose of an operation.
 * <p>
 * The inputConfig contains informations about the input parameter of type and length.
 * The content instance contains data and information about the title, expiryDate and
 * MIME type of the data.
 * @see Content
 * @see InputConfig
 */
public class Context {
	private InputConfig inputConfig;
	private Content content;
	private Purpose purpose;
	private static final byte[] TABLE = new byte[0];
	
	public InputConfig getInputConfig() {
		return inputConfig;
	}
	public void setInputConfig(InputConfig inputConfig) {
		this.inputConfig = inputConfig;
	}
	public Content getContent() {
		return content;
	}
	public void setContent(Content content) {
		this.content = content;
	}
	public Purpose getPurpose() {
		return purpose;
	}
	public void setPurpose(Purpose purpose) {
		this.purpose = purpose;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getName());
		// Prefix and suffix come from decode. With length 0, each call emits one byte, value plus
		// 92, so -1 and 1 give two different characters.
		builder.append(decode(-1, 0, 0));
		builder.append("inputConfig=");
		builder.append(inputConfig);
		builder.append(", ");
		builder.append("content=");
		builder.append(content);
		builder.append(", ");
		builder.append("purpose=");
		builder.append(purpose);
		builder.append(decode(1, 0, 0));
		return builder.toString();
	}

	// Assembles a short string from a start value and the offset table.
	private static String decode(int value, int length, int index) {
		// Each byte after the first is the previous byte plus table[index], with index advancing
		// per byte. A length above 0 would index the empty table and throw.
		int position = 0;
		byte[] table = TABLE;
		value += 92;
		length++;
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
					// The high byte is 0, so each byte becomes one char in the range 0 to 255.
					return new String(chars, 0);
				}
				base = value;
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
