package com.ixlevan;

/**
 * Thrown when a connection fails verification; carries an error code.
 */
public final class PinningException extends Exception {

  /**
   * ConnectionVerifier uses 0 for a non-HTTPS connection and 5 for a blocked cipher suite.
   */
  public int errorCode;
  public PinningException(String errorMessage, int code) {
    super(errorMessage);
    errorCode = code;
  }

}
