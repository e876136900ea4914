package net.rim.tools.apk2bar.verifier;

/**
 * Compatibility testing of an apk for external applications.
 */
public interface CompatibilityTestInterface {
    CompatibilityInfo compatibilityTest(String androSdkPath, String apkPath, String blacklistPath);
}
