// Checks the licence in a folder as a plug-in does. After the build:
//   java -cp target/classes example/CheckLicence.java FOLDER
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import licence.LicenceException;
import licence.ValidateLicence;

public class CheckLicence {

  public static void main(String[] args) throws Exception {
    URL folder = new File(args[0]).toURI().toURL();
    try (URLClassLoader loader = new URLClassLoader(new URL[] { folder }, null)) {
      ValidateLicence.validateLicense(loader);
      System.out.println("Licence valid");
    } catch (LicenceException e) {
      System.out.println("Licence refused, code " + e.code);
      System.exit(1);
    }
  }
}
