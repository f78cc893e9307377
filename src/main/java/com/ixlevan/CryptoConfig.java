/*
 * Holds crypto settings as a Properties table read from Java properties XML, and copies selected
 * entries into typed fields when built from XML. The XML constructor parses the text through
 * loadXml, then reads each field from its entry; the setters write both the entry and the field so
 * toXml and the getters agree. Entry names and some defaults come from decode, which rebuilds
 * strings from encodedTable. ConfigStore saves the source text, so only the XML given at
 * construction is stored, not later setter changes.
 */
package com.ixlevan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class CryptoConfig extends Properties {
  public String pinType;
  public int keyLength;
  public int pinLength;
  private boolean encrypted;
  private int ivLength = 0;
  private String algorithm, keyAlias;
  private boolean signed;
  private int rsaBits = 2048;
  public String digestAlgorithm;
  public boolean verifyOnLoad = true;
  public boolean strict, useCompression = true, useIntegrity = true;
  /**
   * The XML text this object was built from; it stays null after the no-argument constructor.
   */
  public String source;
  /**
   * Starts with the same decoded value the XML constructor falls back to when the charset entry is
   * absent.
   */
  private String charset = decode(0, -23, 18);

  public CryptoConfig() {
  }

  /**
   * Throws if the XML yields no entries. The pinLength and keyLength entries have no default, so a
   * missing one throws NumberFormatException. A flag is true only when its entry equals one fixed
   * string. useCompression and useIntegrity count an absent entry as true; the other flags count
   * it as false.
   */
  public CryptoConfig(final String xml) throws StorageException {
    source = xml;
    loadXml(xml);
    // An XML document with no entries loads without error, so an empty table is rejected here; the
    // message embeds the full XML text.
    if (this.size() == 0) {
      throw new StorageException(decode(116, -13, -23) + xml + decode(132, -29, 1));
    }
    algorithm = (String) this.get(decode(251, -13, 23));
    keyAlias = (String) this.get(decode(148, -17, 5));
    pinLength = Integer.parseInt((String) this.get(decode(235, -21, 20)));
    pinType = (String) this.get(decode(243, -21, 20));
    keyLength = Integer.parseInt((String) this.get(decode(54, -14, 8)));
    strict = this.get(decode(100, -13, 8)) != null && this.get(decode(100, -13, 8)).equals(decode(132, -26, 24));
    signed = this.get(decode(189, -11, 23)) != null && this.get(decode(189, -11, 23)).equals(decode(132, -26, 24));
    encrypted = this.get(decode(90, -19, 20)) != null && this.get(decode(90, -19, 20)).equals(decode(132, -26, 24));
    // Parses the entry text or the literal "12", so an absent entry gives 12 and a non-numeric one
    // throws NumberFormatException.
    ivLength = Integer.parseInt((String) (this.get(decode(35, -10, 5)) == null ? "12" : this.get(decode(35, -10, 5))));
    charset = (String) (this.get(decode(69, -10, 5)) == null ? decode(0, -23, 18) : this.get(decode(69, -10, 5)));
    useCompression = this.get(decode(207, -1, 7)) == null || this.get(decode(207, -1, 7)).equals(decode(132, -26, 24));
    useIntegrity = this.get(decode(6, 0, 7)) == null || this.get(decode(6, 0, 7)).equals(decode(132, -26, 24));
    // verifyOnLoad starts as true, but this line replaces it, so an XML config without the entry
    // has it false; only the no-argument constructor keeps true.
    verifyOnLoad = this.get(decode(176, -16, 23)) != null && this.get(decode(176, -16, 23)).equals(decode(132, -26, 24));
    // rsaBits keeps its 2048 initializer when the entry is absent.
    rsaBits = this.get(decode(135, -16, 23)) != null ? Integer.parseInt((String) this.get(decode(135, -16, 23))) : rsaBits;
    // Unlike the other entries this one is looked up by a literal name, the same one
    // setDigestAlgorithm writes.
    digestAlgorithm = this.get("digestAlgorithm") != null ? (String) this.get("digestAlgorithm") : decode(88, -27, -9);
  }

  private void loadXml(final String xml) throws StorageException {
    // Null is refused with an unchecked IllegalArgumentException before getBytes is reached, not
    // with StorageException.
    if (xml == null) {
      throw new IllegalArgumentException(decode(160, -13, 7));
    }
    ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
    try {
      super.loadFromXML(bis);
    } catch (Exception ex) {
      // Every load failure, malformed XML included, becomes a StorageException carrying only the
      // exception text.
      throw new StorageException(ex.toString());
    }
  }

  public final String toXml() throws StorageException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      // A null comment writes only the table entries; an IOException is rethrown as
      // StorageException with its text.
      super.storeToXML(bos, null);
    } catch (IOException io) {
      throw new StorageException(io.toString());
    }
    return bos.toString();
  }

  public final void markSigned(final boolean signed) {
    // Writes the entry as "true" or "false" text, then the field, so toXml output and isSigned
    // agree.
    super.put(decode(189, -11, 23), Boolean.toString(signed));
    this.signed = signed;
  }

  public final void setBitLength(final int bitLength) {
    // Stores the decimal text under the same entry the XML constructor parses into rsaBits.
    super.put(decode(135, -16, 23), Integer.toString(bitLength));
    rsaBits = bitLength;
  }

  public final void setVerifyOnLoad(final boolean verifyOnLoad) {
    super.put(decode(176, -16, 23), Boolean.toString(verifyOnLoad));
    this.verifyOnLoad = verifyOnLoad;
  }

  public final void setDigestAlgorithm(final String digestAlgorithm) {
    super.put("digestAlgorithm", digestAlgorithm);
    this.digestAlgorithm = digestAlgorithm;
  }

  public final boolean isSigned() {
    return this.signed;
  }

  public final boolean isEncrypted() {
    return this.encrypted;
  }

  /**
   * Delta table read by decode; each call starts at its own index and reads forward one entry per
   * byte after the first.
   */
  private static final byte[] encodedTable = {12, -3, -3, 18, -4, -1, 10, 2, 3, 13, -19, 23, 3, 23, 2, -8, -29, 49, 4, 5, -4, 3, 22, -6, 11, 4, -22, 39, 0, 5, 4, 8, 7, -10, 4, 7, 22, -6, 18, -16, 24, -6, 11, 4, -38, 49, -6, 6, -20, 30, 14, -2, 18, -7, 10, 15, 2, 1, -6, 29, -37, 42, 1, -31, 30, 14, -2, 18, -7, 7, 22, -6, 18, -16, 24, -6, 11, 4, -38, 49, -6, 6, -26, 46, 8, 0, -7, 24, -6, -2, 10, 3, -6, -30, 46, -8, 6, 15, -2, 4, 10, 15, 2, 1, -6, 29, -37, 42, 1, -38, 46, -8, 6, 15, -2, 4, 45, 8, 9, 10, -84, 72, 17, 4, -3, 8, 3, -66, 61, -6, 4, 20, 3, 8, -11, -5, 3, 12, 0, 10, -2, -23, 31, 25, -33, 27, 22, -16, 20, 5, 1, 2, -1, 3, 24, -6, 11, 4, -32, 32, 17, 4, -3, 8, 3, -10, 26, 4, -71, 78, 15, -78, 83, 12, -4, 5, -5, 3, 12, 0, 10, -2, -29, 46, -8, 6, 15, -2, 4, -1, 11, -30, 42, 3, -6, -32, 42, 2, 3, 13, -33, 46, -8, 6, 15, -2, 4, 10, 2, 3, 13, -19, 23, 3, 23, 2, -8, -29, 49, 4, 5, -4, 3, 22, -6, 11, 4, -23, 24, 17, 9, -7, 14, -8, 4, -2, 10, -29, 30, 14, -2, 18, -7, -2, 10, -35, 46, 8, 0, -7, 24, -9, 18, 9, -8, -1, 7, -16, 39, 2, 12, -8, 0, 6, 18, -36, 32};

  // Rebuilds an obfuscated string from the delta table, starting at the given index.
  private static String decode(int index, int length, int value) {
    int pos = 0;
    // The arguments arrive offset: length gets 30 added and value 92, so a length of -23 yields a
    // 7-byte string, and value becomes the first byte.
    length += 30;
    value += 92;
    byte[] table = encodedTable;
    byte[] out = new byte[length];
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (table == null) {
      previous = length;
      delta = index;
      emit = false;
    } else {
      emit = true;
    }
    // Alternates two steps: emit writes the current byte and loads table[index] as the next delta;
    // the other step advances index and sets the next byte to previous plus delta minus 5, so a
    // call reads length - 1 entries. With a previous byte of 100 and an entry of 8, the next byte
    // is 103.
    while (true) {
      if (emit) {
        out[pos] = (byte) value;
        if (++pos >= length) {
          // new String(bytes, 0) maps each byte to the char with that low byte and a zero high
          // byte, so no charset is involved; the byte cast wraps sums modulo 256.
          return new String(out, 0);
        }
        previous = value;
        delta = table[index];
        emit = false;
        continue;
      }
      index++;
      value = previous + delta - 5;
      emit = true;
    }
  }
  
}
