package com.ixlevan;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A hash algorithm name and a pre-calculated digest of a public key, parsed from {@code algorithm/base64}.
 * The digest is compared to the digest of a server certificate's public key.
 */
public final class PublicKeyPin {

  final String algorithm; // Never null. A MessageDigest algorithm name.
  final byte[] hash;

  /**
   * @throws NoSuchAlgorithmException on a missing hash algorithm.
   */
  public PublicKeyPin(final String pin) throws NoSuchAlgorithmException {
    super();

    // Splits at the first slash only. Base64 may itself contain '/', so any later slashes stay in
    // the hash part.
    int index = pin.indexOf('/');
    if (index < 0) {
      throw new IllegalArgumentException(
            "Missing delimiter / between algorithm and base64 encoded value for argument: " + pin
            + ". Expected format:" + " sha1/4n972HfV354KP560yw4uqe/baXc=");
    }

    String algorithmStr = pin.substring(0, index);
    final String b64Hash = pin.substring(index + 1);

    // Only surrounding whitespace is trimmed from the algorithm name. Whitespace after the slash
    // stays in the base64 part.
    index = 0;
    if (algorithmStr != null) {
      index = algorithmStr.length();
      if (index > 0) {
        algorithmStr = algorithmStr.trim();
      }
    }

    // Fails early on an unknown hash algorithm.
    MessageDigest.getInstance(algorithmStr);
    algorithm = algorithmStr;
    // Decoding runs after the algorithm check, so an unknown algorithm is reported before any
    // base64 problem.
    hash = Base64.decode(b64Hash);
  }

  /**
   * E.g., {@code sha256/4n972HfV354KP560yw4uqe/baXc=}
   */
  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(algorithm);
    sb.append('/');
    sb.append(Base64.encode(hash));
    return sb.toString();
  }
}
