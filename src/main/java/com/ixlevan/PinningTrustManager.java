package com.ixlevan;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * It uses the underlying native X509TrustManager provided with the JVM but further validates
 * the result by comparing the hash of a server certificate validated by the JVM with a set of
 * public key hashes provided to this class at creation time.
 */
public class PinningTrustManager implements X509TrustManager {

  /**
   * Raw list of PublicKeyPin. When it is empty, isPublicKeyAccepted accepts every key.
   */
  private ArrayList pins;

  private final Logger logger;

  /**
   * The native X509TrustManager provided by the jvm.
   */
  private final X509TrustManager delegate;

  private boolean checkRootCertificates;

  /**
   * Maps each accepted issuer's subject DN to its public key. checkServerTrusted looks it up by a
   * chain certificate's issuer DN.
   */
  private final HashMap rootCertificates;

  /**
   * No pins, so every chain the JVM's trust manager accepts also passes here.
   */
  public PinningTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
    this(null, true);
  }

  public PinningTrustManager(String[] publicKeyHashes, boolean checkRootCertificates)
          throws NoSuchAlgorithmException, KeyStoreException {
    super();
    pins = new ArrayList();
    this.checkRootCertificates = checkRootCertificates;
    logger = Logger.getLogger(PinningTrustManager.class.getName());
    rootCertificates = new HashMap();

    String trustMgrAlg = TrustManagerFactory.getDefaultAlgorithm();
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(trustMgrAlg);
    // A null KeyStore makes the factory use the JVM's default trust store.
    tmf.init((KeyStore) null);
    TrustManager[] trustManagers = tmf.getTrustManagers();
    if (trustManagers.length == 0) {
      throw new NoSuchAlgorithmException("No trust manager found for algorithm: " + trustMgrAlg);
    }
    else if (trustManagers.length >= 2) {
      throw new UnsupportedOperationException("This implementation supports 1 trust manager, not " + trustManagers.length);
    }
    delegate = (X509TrustManager) trustManagers[0];

    // Parsing can throw NoSuchAlgorithmException or IllegalArgumentException, which aborts
    // construction.
    initPublicKeyHashes(publicKeyHashes);
    if (checkRootCertificates) {
      initAcceptedIssuers(getAcceptedIssuers());
    }
  }

// From X509TrustManager

  public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
    if (logger.isLoggable(Level.FINE))
      logger.log(Level.FINE, "checkClientTrusted(" + chain + ", " + authType);

    // Client authentication is always refused.
    throw new UnsupportedOperationException("checkClientTrusted not supported.");
  }

  /**
   * Validates the chain with the JVM's X509TrustManager, then returns normally only if the public key hash
   * of some certificate in the chain matches one of the provided ones. Otherwise an exception is thrown.
   */
  public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "checkServerTrusted(" + chain + ", " + authType);
    }

    // Runs first and throws on an invalid path, so pinning can only narrow what the JVM accepts,
    // never widen it.
    delegate.checkServerTrusted(chain, authType); // Validate the whole cert path with the JVM's X509TrustManager.

    // Further limit the server cert by comparing its public key hash to the provided set of hashes.
    for (X509Certificate certificate : chain) {
      try {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "checkServerTrusted: examining certificate: "
                  + certificate.getSubjectDN());
        }

        if (isPublicKeyAccepted(certificate.getPublicKey())) { // OK.
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "checkServerTrusted: public key accepted for subject " + certificate.getSubjectDN());
          }
          return;
        }
        else if (checkRootCertificates) {
          Principal issuerDN = certificate.getIssuerDN();

          // Finds the key of the issuer of this certificate among the JVM's accepted issuers, even
          // when the server does not send that issuer.
          PublicKey rootKey = (PublicKey) rootCertificates.get(issuerDN);
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "findRootCertificate = " + rootKey);
          }
          if (rootKey != null && isPublicKeyAccepted(rootKey)) { // OK.
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, "checkServerTrusted: public key accepted for subject " + certificate.getSubjectDN());
            }
           return;
          }
        }

      }
      catch (final NoSuchAlgorithmException e) { // Wrap in a java.security exception.
        // Raised when a pin's algorithm is unavailable at check time.
        throw new CertificateException("Error calculating public key hash for certificate: " + certificate, e);
      }
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "checkServerTrusted: public key not accepted for chain: " + Arrays.toString(chain));
    }
    throw new CertificateException("No public key hash found for certificate chain: " + Arrays.toString(chain));
  }

  /**
   * Returns the accepted issuers of the underlying X509TrustManager.
   */
  public X509Certificate[] getAcceptedIssuers() {

    X509Certificate[] issuers = delegate.getAcceptedIssuers();

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "getAcceptedIssuers length = " + issuers.length);
    }
    return delegate.getAcceptedIssuers();
  }

  /**
   * @return true if the hash of the publicKey argument matches any of the public key hashes from the {@link #pins}
   * collection. Returns true if no hashes have been provided to this class instance.
   */
  private boolean isPublicKeyAccepted(final PublicKey publicKey) throws NoSuchAlgorithmException {
    if (pins == null || pins.isEmpty()) {
      return true;
    }

    // For X.509 keys this is the encoded SubjectPublicKeyInfo, so a pin must hash that whole
    // structure, not just the raw key.
    final byte[] publicKeyBytes = publicKey.getEncoded();
    for (PublicKeyPin pin : (ArrayList<PublicKeyPin>) pins) {
      // A fresh digest is made per pin because pins may use different algorithms.
      final MessageDigest digest = MessageDigest.getInstance(pin.algorithm);
      byte[] keyHash = digest.digest(publicKeyBytes);
      if (Arrays.equals(pin.hash, keyHash)) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "isPublicKeyAccepted: public key hash matched: " + pin);
        }
        return true;
      }
    }
    return false; // Didn't find a match.
  }

  /**
   * Parses the publicKeyHashes and builds an ArrayList of {@link PublicKeyPin} instances, then adds them to the field pins var.
   * @throws NoSuchAlgorithmException on a missing hash algorithm.
   */
  public void initPublicKeyHashes(final String[] publicKeyHashes) throws NoSuchAlgorithmException {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "initPublicKeyHashes = " + Arrays.toString(publicKeyHashes));
    }
    ArrayList parsed = parsePins(publicKeyHashes);

    // Cleared only after parsing succeeds, so a bad entry leaves the previous pins in place.
    this.pins.clear();
    for (Object pin : parsed) {
      this.pins.add((PublicKeyPin) pin);
    }
  }

  /**
   * Maps the subject of each certificate to its public key.
   * @param certificates array of {@link java.security.cert.X509Certificate} objects.
   */
  private void initAcceptedIssuers(final X509Certificate[] certificates) {
    logger.log(Level.INFO, "initAcceptedIssuers: starting, length = " + certificates.length + ")");

    long startTime = System.currentTimeMillis();

    for (X509Certificate cert : certificates) {
      // Keyed by subject DN, so certificates with the same subject keep only the last key.
      rootCertificates.put(cert.getSubjectDN(), cert.getPublicKey());
    }

    long endTime = System.currentTimeMillis();
    logger.log(Level.INFO, "initAcceptedIssuers: done in  " + (endTime - startTime) + " ms.");
  }

  /**
   * @throws NoSuchAlgorithmException on a missing hash algorithm.
   * @return never null but possibly an empty collection. Returns a {@link PublicKeyPin} collection created from
   * the publicKeyHashes argument which should consist of hash algorithm, slash, base64 encoded public key, e.g.
   * {@code sha256/jQJTbIh0grw0/1TkHSumWb+Fs0Ggogr621gT3PvPKG0=}, {@code sha1/DFYiTsSsPp/6p3hXrBxJBFS0nlA=}.
   */
  private static ArrayList parsePins(final String[] publicKeyHashes) throws NoSuchAlgorithmException {
    final ArrayList pins = new ArrayList();
    if (publicKeyHashes != null && publicKeyHashes.length > 0) {
      for (final String publicKeyHash : publicKeyHashes) {
        // Null and empty entries are skipped silently.
        if (publicKeyHash != null && publicKeyHash.length() > 0) {
          pins.add(new PublicKeyPin(publicKeyHash));
        }
      }
    }
    return pins;
  }
}
