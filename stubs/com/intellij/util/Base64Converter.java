// Stand-in for the IntelliJ Platform's Base64Converter, which the IDE supplies at run time.
// Only the member this library calls; it hands on to java.util.Base64.
package com.intellij.util;

import java.util.Base64;

public class Base64Converter {

  /**
   * Decodes base 64, skipping characters outside the alphabet.
   */
  public static byte[] decode(byte[] encoded) {
    return Base64.getMimeDecoder().decode(encoded);
  }
}
