/*
 * Opens a connection to an address and, when either check flag is set, rejects the negotiated
 * cipher suite if it starts with any entry of blockedPrefixes. The static block builds
 * blockedPrefixes through decodeString from encodedData. verifyCipherSuite works through a shared,
 * lazily created instance whose status field is set to 0 before checking and to 5 once the check
 * starts. PinningException is raised for a non-HTTPS connection or a blocked suite, and the
 * finally block disconnects the connection.
 */
package com.ixlevan;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public final class ConnectionVerifier {

  private int status;
  private static final String[] blockedPrefixes;
  private static ConnectionVerifier instance;

  /**
   * Synchronized, so concurrent first callers share one instance and its status field.
   */
  private static synchronized ConnectionVerifier getInstance() {
    if (instance == null) {
      ConnectionVerifier.instance = new ConnectionVerifier();
    }
    return instance;
  }

  public static void verifyCipherSuite (String address, boolean checkForBlocked, boolean checkForWhitelisted) throws PinningException, IOException {

    // When both flags are false, no connection is opened and the method returns without any check.
    if (checkForBlocked || checkForWhitelisted) {

      URL url = new URL(address);
      URLConnection connection = url.openConnection();
      connection.connect();

      ConnectionVerifier verifier = getInstance();

      try {

        if (!(connection instanceof HttpsURLConnection)) {
          // Error code 0 marks a connection that is not HTTPS.
          throw new PinningException(decodeString(-5, -38, 13) + connection, 0);
        }
        verifier.status = 0;
        verifier.checkForBlockedCipherSuite(((HttpsURLConnection)connection).getCipherSuite());
      }
      catch (PinningException e) {
        e.printStackTrace();
        throw e;
      }
      finally {
        if (connection != null) {
          try {
            ((HttpsURLConnection)connection).disconnect();
          }
          catch (Exception e) {
          }
        }
      }

    }

  }


  private void checkForBlockedCipherSuite(String cipherSuite) throws PinningException {
    // Status is set before the null check, so it reads 5 even when the suite is null.
    status = 5;
    String nullMessage = decodeString(16, -30, 110);
    if (cipherSuite == null) {
      throw new IllegalArgumentException(nullMessage);
    }
    // Linear scan: the first prefix that matches throws with code 5. If nothing matches, the
    // method returns normally.
    for (int i = 0; i < blockedPrefixes.length; i++) {
      if (cipherSuite.startsWith(blockedPrefixes[i])) {
        throw new PinningException(decodeString(-16, -23, 143) + cipherSuite, 5);
      }
    }
  }


  private static final byte[] encodedData = {19, -8, -35, -14, 13, 4, -17, 13, 13, -17, -13, 12, -8, 33, 5, -84, 40,
          12, 0, -4, 3, -25, -26, -10, -2, 7, -13, 19, 1, -3, -13, 26,
          -30, 11, -5, 8, 3, -9, 11, -12, 5, 33, -1, -9, 2, -3, 5, -5,
          -12, 12, -3, 28, -11, 19, -14, 9, 3, -5, -77, 68, 11, -10, 14, -83,
          78, 1, 5, -84, 83, 2, -5, 0, -1, 3, 2, -84, 83, -14,
          -2, 18, -3, -13, -69, 67, 12, -1, 0, -9, -2, 17, -11, 6,
          -1, -78, 67, 5, -3, -2, 8, 6, 7, -8, -3, 13, 13, -12,
          2, -12, 11, -15, 6, 7, -8, -3, 13, -31, 34, -12, 11,
          -15, -69, 73, 10, -83, 78, 7, -9, 0, 33, 5, -84, 83,
          2, -5, 0, -1, 3, 2, -15, -1, -3, 19, -15, 38, 7,
          -8, -3, 13, -82, 83, 2, -12, 11, -15, -69, 78, 1,
          5, -84, 65, 11, 0, 3, 8, -18, -1, -42, -26};

  // The first char is start + 83; each following char adds the next byte of encodedData from index on.
  private static final String decodeString(int start, int length, int index) {
    // The argument is offset by 49 to give the output size. For example, -45 gives 4 bytes, which
    // read 3 entries of encodedData.
    length += 49;
    byte[] data = encodedData;
    int value = start + 83;
    int count = 0;
    byte[] buffer = new byte[length];
    while (true) {
      buffer[count] = (byte) value;
      if (++count >= length) {
        // The high-byte constructor with 0 maps each byte to a char in the range 0 to 255.
        return new String(buffer, 0);
      }
      value += data[index++];
    }
  }


  static {
    // Decoded but not used.
    String[] discardedStrings = {decodeString(-5, -45, 41), decodeString(-3, -41, 44), decodeString(0, -38, 3),
            decodeString(-15, -45, 140), decodeString(0, -30, 23), decodeString(-16, -37, 99),
            decodeString(-5, -36, 128)};
    // Only this single prefix is checked by checkForBlockedCipherSuite.
    blockedPrefixes = new String[] {decodeString(-14, -45, 0)};
  }

}
