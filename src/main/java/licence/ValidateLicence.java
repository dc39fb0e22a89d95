/*
 * Checks a bundled licence resource by base64-decoding it, deserialising and AES-decrypting it
 * into a signed object, and verifying that signature against a certificate from a bundled
 * truststore. The truststore's bytes are accepted only if their SHA-1 hash equals a stored digest.
 * Properties from the verified licence then decide the edition check and the expiry check. Each
 * failure is reported as a LicenceException whose code names the failing step.
 */
package licence;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.Base64Converter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignedObject;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

public class ValidateLicence {

  private static final Logger logger = Logger.getInstance(ValidateLicence.class);

  /**
   * AES key used to decrypt the licence file
   */
  static final byte[] key = { 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00 };

  /**
   * SHA-1 hash of the truststore
   */
  private static final byte[] digest = { -0x40, -0x04,
      -0x26, -0x3b, -0x1f, 0x0c, -0x13, -0x6e, 0x1a,
      -0x1d, 0x3a, 0x4f, 0x5e, -0x4b, -0x4c, 0x3c,
      0x0a, 0x6c, -0x17, 0x4f };

  /**
   * Password used to open truststore, disguised from simply viewing the
   * binary.
   */

  private static final byte[] truststorePassword = { 0x50, 0x4c,
      0x41, 0x43, 0x45, 0x48, 0x4f, 0x4c, 0x44, 0x45,
      0x52 };


  /**
   * Returns true only when every step passes; any failure throws instead of returning false. Codes
   * used: 2 for no licence resource, 0 for no truststore, 3 for a bad signature, 7 for a beta
   * licence without an expiry, 8 for an expired beta, 100 for I/O or deserialisation errors and
   * 101 for crypto errors.
   */
  public static boolean validateLicense(ClassLoader classLoader) throws LicenceException {
    try {
      InputStream licenceStream = classLoader.getResourceAsStream("beta.lic");
      if (licenceStream == null)
        throw new LicenceException(2);
      BufferedReader reader = new BufferedReader(new InputStreamReader(licenceStream));
      StringBuilder buffer = new StringBuilder();
      // Lines are trimmed and joined without separators, so line breaks or padding in the base64
      // text do not change the decoded bytes.
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        buffer.append(line.trim());
      }

      // Get the base 64 bytes, unencoded them
      byte[] decoded = Base64Converter.decode(buffer.toString().getBytes());
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decoded));

      SealedObject sealed = (SealedObject) in.readObject();
      in.close();

      SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, keySpec);

      // Decryption must succeed before the signed content can be reached; a wrong key or corrupt
      // data surfaces as a GeneralSecurityException, mapped to 101.
      SignedObject signed = (SignedObject) sealed.getObject(cipher);

      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      InputStream is = classLoader.getResourceAsStream("truststore.jks");
      if (is == null)
        throw new LicenceException(0);
      // The truststore is loaded only from bytes whose hash has already been checked against the
      // stored digest.
      byte[] trustStore = ValidateLicence.loadTrustStore(is, digest);

      keyStore.load(new ByteArrayInputStream(trustStore), new String(truststorePassword).toCharArray());

      String keyId = "CommercialKey";

      Certificate certificate = keyStore.getCertificate(keyId);
      Signature sig = Signature.getInstance("SHA1withRSA");
      // The licence contents are read only after this check, so unsigned or altered properties are
      // never used.
      if (!signed.verify(certificate.getPublicKey(), sig))
        throw new LicenceException(3);

      // Once the signature is verified, the referenced object can be retrieved.
      Properties properties = (Properties) signed.getObject();
      String edition = properties.getProperty("edition");

      // Only beta editions carry an expiry; other editions pass once the signature has been
      // verified.
      if (edition.equals("beta")) {
        if (!keyId.equals("CommercialKey")) {
          logger.error("Key ID: " + keyId);
          throw new LicenceException(6);
        }

        String expires = properties.getProperty("expires");
        if (expires == null)
          throw new LicenceException(7);
        else if (isExpired(expires))
          throw new LicenceException(LicenceException.EXPIRED_BETA);
      } else if (!keyId.equals("CommercialKey")) {
        logger.error("Key ID: " + keyId);
        throw new LicenceException(6);
      }
    } catch (IOException e) {
      throw new LicenceException(100);
    } catch (ClassNotFoundException e) {
      throw new LicenceException(100);
    } catch (GeneralSecurityException e) {
      throw new LicenceException(101);
    }

    return true;
  }


  /**
   * Compares midnight today with the parsed date, which is also midnight, using a strict after().
   * For an expiry of day D, the licence is still valid on D because the two times are equal, and
   * expired from D+1 on. Text that is not in yyyy-MM-dd form throws code 5.
   */
  public static boolean isExpired(String expires) throws LicenceException {
    try {
      GregorianCalendar today = new GregorianCalendar();
      today.set(GregorianCalendar.HOUR_OF_DAY, 0);
      today.set(GregorianCalendar.MINUTE, 0);
      today.set(GregorianCalendar.SECOND, 0);
      today.set(GregorianCalendar.MILLISECOND, 0);

      Date expiryDate = new SimpleDateFormat("yyyy-MM-dd").parse(expires);

      return today.getTime().after(expiryDate);
    } catch (ParseException e) {
      throw new LicenceException(5);
    }
  }


  /**
   * Reads the truststore stream, validates the digest and returns it as a byte array
   */

  public static byte[] loadTrustStore(InputStream trustStore, byte[] digest)
      throws LicenceException {
    byte[] returnValue;

    try {
      int count;
      // Data is read in 128-byte chunks, and each chunk is both copied out and fed to the digest,
      // so the stream is consumed exactly once.
      byte[] buffer = new byte[128];
      MessageDigest testDigest = MessageDigest.getInstance("SHA-1");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      count = trustStore.read(buffer);
      // read returns -1 only at end of stream; a zero-length read just loops again.
      while (count >= 0) {
        out.write(buffer, 0, count);
        testDigest.update(buffer, 0, count);
        count = trustStore.read(buffer);
      }

      // Make sure the truststore matches the digest before using it
      if (Arrays.equals(digest, testDigest.digest())) {
        returnValue = out.toByteArray();
      }
      else
        throw new LicenceException(1);
    } catch (IOException e) {
      logger.error(e.getMessage());
      throw new LicenceException(100);
    } catch (NoSuchAlgorithmException e) {
      logger.error(e.getMessage());
      throw new LicenceException(101);
    }

    return returnValue;
  }
}
