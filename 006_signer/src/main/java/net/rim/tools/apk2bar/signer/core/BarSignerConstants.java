/*
 * Shared string constants for the batch bar signer: command-line option flags, file extensions,
 * log naming, the manifest entry path and the jar names that make up the signer classpath.
 */
package net.rim.tools.apk2bar.signer.core;

public interface BarSignerConstants {
  
  // signing constants
  public static final String CSK_PASS_OPTION = "-cskpass";
  public static final String  KEY_STORE_OPTION = "-keystore";
  public static final String  STORE_PASS_OPTION = "-storepass";
  public static final String  SIGNED_BAR_OPTION = "-signedbar";
  public static final String AUTHOR = "author";
  public static final String  RIM_DEVELOPER_KEY_ID = "RDK";
  public static final String  JAVA_CMD = "java";
  public static final String JAVA_CLASSPATH_OPTION = "-cp";
  
  /** Jars that make up the bar signer classpath. */
  public static final String[] SIGNER_CP = { "EccpressoJDK15ECC.jar",
      "EccpressoAll.jar", "TrustpointAll.jar",
      "TrustpointJDK15.jar", "TrustpointProviders.jar",
      "BarSigner.jar", "BarPackager.jar", "KeyTool.jar" };

  /**
   * Both extensions are matched with endsWith, so the check is case-sensitive: app.BAR or cert.P12
   * is rejected.
   */
  public static final String  BAR_FILE_EXTENSION = ".bar";
  public static final String  CERTIIFCATE_FILE_EXTENSION = ".p12";
  public static final String LOG_FILE_EXTENSION = ".log";
  
  /**
   * An argument that starts with this text is never taken as the CSK password.
   */
  public static final String  TARGET_OPTION = "-t";
  public static final String VERSION_OPTION = "-v";
  public static final String HELP_OPTION = "-h";
  
  /**
   * The log file is named BatchBarSigner_yyyyMMdd_HHmmss.log inside a log folder under the target
   * directory.
   */
  public static final String  LOG_FILE_NAME = "BatchBarSigner";
  public static final String  LOG_FOLDER_NAME = "log";

  public static final String MF_PATH = "META-INF/MANIFEST.MF";
  
  public static final String LSV_EXT_WO_DOT = "lsv"; //Last signed version file extension without the .
}
