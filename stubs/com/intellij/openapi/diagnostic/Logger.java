// Stand-in for the IntelliJ Platform's Logger, which the IDE supplies at run time.
// Only the members this library calls; it hands on to java.util.logging.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public class Logger {

  private final java.util.logging.Logger logger;

  private Logger(String name) {
    logger = java.util.logging.Logger.getLogger(name);
  }

  public static Logger getInstance(Class<?> cl) {
    return new Logger(cl.getName());
  }

  public void error(String message) {
    logger.log(Level.SEVERE, message);
  }
}
