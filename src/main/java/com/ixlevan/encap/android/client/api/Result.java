/*
 * Carries an operation's response type, raw response bytes and last-used date as mutable fields.
 * Text and byte getters read the same array, and toString lists the last-used date and, only when
 * content is non-empty, the type and the content length.
 */
package com.ixlevan.encap.android.client.api;

import java.util.Date;

/**
 * The result of a finished operation, with its response type and response content.
 * 
 * @see Controller
 * @see ResponseType
 */
public class Result {
    public enum ResponseType {
        MESSAGE,
        OTP,
        RESERVED_2,
        SAML_TOKEN,
    }

	/**
	 * getResponseContent decodes these bytes with the platform default charset.
	 */
	private byte[] responseContent;
    private ResponseType responseType;
    private Date lastUsed;
    private static final byte[] TABLE = new byte[0];

    public void setLastUsed(Date lastUsed) {
        this.lastUsed = lastUsed;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    public boolean hasLastUsed() {
        return lastUsed != null;
    }

	public CharSequence getResponseContent() {
		// Builds a new String on each call, or returns null when no content is set.
		return responseContent == null ? null : new String(responseContent);
	}

    /**
     * Returns the stored array itself, so changes made by the caller reach this Result.
     */
    public byte[] getResponseContentAsBytes() {
		return responseContent;
	}

	/**
	 * An empty array counts as no content, just like null.
	 */
	public boolean hasResponseContent() {
    	return (responseContent != null) && (responseContent.length > 0);
    }
    
    public void setResponseContent(byte[] responseContent) {
		this.responseContent = responseContent;
	}

	public void setResponseType(ResponseType responseType) {
		this.responseType = responseType;
	}

    public ResponseType getResponseType() {
        return responseType;
    }

	/**
	 * The response type is printed only together with content, so a type set without content is
	 * left out.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getName());
		builder.append(decode(0, 0, -1));
        // The separator is added only if content follows, so a Result with just a date prints no
        // trailing comma.
        if (hasLastUsed()) {
            builder.append("lastUsed=");
            builder.append(lastUsed);
            if (hasResponseContent()) {
                builder.append(", ");
            }
        }
        if (hasResponseContent()) {
            builder.append("responseType=");
            builder.append(responseType);
            builder.append(", ");
            builder.append("responseContent.length=");
            // Only the length is printed, never the content bytes.
            builder.append(responseContent.length);
        }
		builder.append(decode(0, 0, 1));
		return builder.toString();
	}

	// Assembles a short string from a start value and the offset table.
	private static String decode(int index, int length, int value) {
		// length+1 chars are produced; both calls pass 0, so each returns one char and the table
		// is never read.
		length++;
		byte[] table = TABLE;
		value += 92;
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
