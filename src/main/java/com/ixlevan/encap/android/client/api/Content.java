/*
 * Holds a context's title, type, expiry date and raw data as mutable fields. Each has-check treats
 * null, or a zero expiry date, as absent, and toString uses those checks to list only the fields
 * that are present.
 */
package com.ixlevan.encap.android.client.api;

import java.io.UnsupportedEncodingException;

/**
 * Title, type, expiry date and data of a context. 
 */
public class Content {
	private CharSequence title;
	private CharSequence type;
	/**
	 * Zero means no expiry date, because hasExpiryDate tests against zero.
	 */
	private long expiryDate;
	private byte[] data;

	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		// Stores the caller's array itself, and getData returns that same array.
		this.data = data;
	}
	public long getExpiryDate() {
		return expiryDate;
	}
	public void setExpiryDate(long expiryDate) {
		this.expiryDate = expiryDate;
	}
	public CharSequence getTitle() {
		return title;
	}
	public void setTitle(CharSequence title) {
		this.title = title;
	}
	public CharSequence getType() {
		return type;
	}
	public void setType(CharSequence type) {
		this.type = type;
	}
	public boolean hasTitle() {
		return title != null;
	}
	public boolean hasType() {
		return type != null;
	}
	public boolean hasExpiryDate() {
		return expiryDate != 0;
	}
	public boolean hasData() {
		return data != null;
	}
	
	/**
	 * Each field adds a separator only when a later field is present, so no comma trails: with
	 * only type and data set, the output is ClassName[type=..., data=...].
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(getClass().getName());
		sb.append('[');
		if (hasTitle()) {
			sb.append("title=").append(title);
			if (hasType() || hasExpiryDate() || hasData()) {
				sb.append(", ");
			}
		}
		if (hasType()) {
			sb.append("type=").append(type);
			if (hasExpiryDate() || hasData()) {
				sb.append(", ");
			}
		}
		if (hasExpiryDate()) {
			sb.append("expiryDate=").append(expiryDate);
			if (hasData()) {
				sb.append(", ");
			}
		}
		if (hasData()) {
			try {
				// The data bytes are shown as UTF-8 text.
				sb.append("data=").append(new String(data, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this branch, which prints the array's
				// identity string, is not expected to run.
				sb.append(data.toString());
			}
		}
		sb.append(']');
		return sb.toString();
	}
	
}
