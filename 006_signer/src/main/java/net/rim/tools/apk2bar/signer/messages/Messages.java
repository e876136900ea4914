/*
 * Loads the signer's messages resource bundle on first use, for the default locale, and returns
 * its strings by key.
 */
package net.rim.tools.apk2bar.signer.messages;

import java.util.ResourceBundle;

public class Messages {

  private static ResourceBundle bundle;

  public static ResourceBundle getBundle() {
    if (bundle == null) {
      bundle = ResourceBundle.getBundle("net/rim/tools/apk2bar/signer/messages");
    }
    return bundle;
  }

  public static String getString(String key) {
    return getBundle().getString(key);
  }
}
