/*
 * Tests the licence check by running ValidateLicence.validateLicense against a class loader rooted
 * at a JUnit temporary folder, then reading the LicenceException code through refusal. Each test
 * writes files such as beta.lic or truststore.jks into that folder before checking the code.
 * writeLicence builds a licence in layers: Properties signed with RSA, sealed with AES,
 * serialized, then MIME base 64 encoded. Other tests call isExpired and loadTrustStore directly.
 */
package licence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignedObject;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidateLicenceTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Validates the licence in the folder as the plug-in does, and gives the code it was refused with. */
  private int refusal() throws Exception {
    // A null parent keeps resources on the test's own class path out of reach, so only files
    // written to the folder are found.
    try (URLClassLoader loader = new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL() }, null)) {
      ValidateLicence.validateLicense(loader);
      // fail throws, so the return below only satisfies the compiler.
      fail("licence accepted");
      return -1;
    } catch (LicenceException e) {
      return e.code;
    }
  }

  private void write(String name, byte[] content) throws Exception {
    Files.write(new File(folder.getRoot(), name).toPath(), content);
  }

  /** Writes a beta.lic: a beta edition signed with a throwaway key, sealed with the AES key given. */
  private void writeLicence(byte[] aesKey) throws Exception {
    Properties properties = new Properties();
    properties.setProperty("edition", "beta");
    properties.setProperty("expires", "2099-12-31");
    // A new key pair is generated on each call.
    KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    SignedObject signed = new SignedObject(properties, pair.getPrivate(), Signature.getInstance("SHA1withRSA"));
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(new SealedObject(signed, cipher));
    }
    // The MIME encoder breaks the output into lines of at most 76 characters.
    write("beta.lic", Base64.getMimeEncoder().encode(bytes.toByteArray()));
  }

  @Test
  public void validateLicenseRefusesAMissingOrUnreadableLicence() throws Exception {
    // The folder is still empty here.
    assertEquals(2, refusal());
    write("beta.lic", "this is no licence".getBytes(StandardCharsets.US_ASCII));
    assertEquals(100, refusal());
    // Cloning leaves the shared key unchanged for the other tests.
    byte[] otherKey = ValidateLicence.key.clone();
    // Flipping one bit gives an AES key of the same length that does not match, so unsealing fails
    // with 101.
    otherKey[0] ^= 1;
    writeLicence(otherKey);
    assertEquals(101, refusal());
  }

  @Test
  public void validateLicenseNeedsTheExpectedTrustStore() throws Exception {
    writeLicence(ValidateLicence.key);
    // No truststore.jks has been written yet; once one with the wrong content is added, the code
    // becomes 1.
    assertEquals(0, refusal());
    write("truststore.jks", "not the expected truststore".getBytes(StandardCharsets.US_ASCII));
    assertEquals(1, refusal());
  }

  @Test
  public void isExpiredComparesWithToday() throws Exception {
    // Dates far in the past and future keep the results independent of the day the test runs.
    assertTrue(ValidateLicence.isExpired("2000-01-01"));
    assertFalse(ValidateLicence.isExpired("2999-01-01"));
    try {
      // Only the year-month-day form is read, so this slash form gives code 5.
      ValidateLicence.isExpired("31/12/2099");
      fail("date read");
    } catch (LicenceException e) {
      assertEquals(5, e.code);
    }
  }

  @Test
  public void loadTrustStoreChecksTheDigestOfAllTheStream() throws Exception {
    byte[] content = new byte[300];
    for (int i = 0; i < content.length; i++)
      content[i] = (byte) i;
    byte[] digest = MessageDigest.getInstance("SHA-1").digest(content);
    assertArrayEquals(content, ValidateLicence.loadTrustStore(new ByteArrayInputStream(content), digest));
    // Changing only the last byte must still fail, which shows the digest covers the stream to its
    // end.
    content[299]++;
    try {
      ValidateLicence.loadTrustStore(new ByteArrayInputStream(content), digest);
      fail("stream accepted");
    } catch (LicenceException e) {
      assertEquals(1, e.code);
    }
  }
}
