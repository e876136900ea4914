package net.rim.tools.apk2bar.verifier;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * apk2barVerifier run as a user runs it, with Debian's aapt and dexdump (and android-framework-res to build the APKs)
 * in a fake SDK folder. flagged.dex and clean.dex were assembled from the .smali files beside them with Debian's smali.
 */
public class Apk2BarVerifierIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void flagsBlacklistedPermissionAndPassesCleanApk() throws Exception {
        File root = new File(System.getProperty("sdk.root"));
        File sdk = tmp.newFolder("sdk", "platform-tools").getParentFile();
        for (String tool : new String[] {"aapt", "dexdump"}) {
            Files.createSymbolicLink(new File(sdk, "platform-tools/" + tool).toPath(), new File("/usr/bin/" + tool).toPath());
        }
        File apks = tmp.newFolder("apks", "sub");
        apk(new File(apks, "flagged.apk"), "com.example.flagged", "flagged.dex", "android.permission.RECEIVE_SMS");
        apk(new File(apks, "clean.apk"), "com.example.clean", "clean.dex", null);

        ProcessBuilder pb = new ProcessBuilder("java", "-Duser.home=" + tmp.newFolder("home"), "-cp", root + "/lib/*",
                "net.rim.tools.apk2bar.verifier.Apk2BarVerifier", apks.getParent(),
                root + "/blackberry/Apk2Bar_compatibility_excepts.xml", "-R").directory(root).redirectErrorStream(true);
        pb.environment().put("ANDROID_HOME", sdk.getPath());
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("Total apk(s) verified: 2"));

        assertEquals("uses-permission:impact=3:RECEIVE_SMS\n"
                + "class-method:impact=3:android.telephony.SmsManager$sendTextMessage\n"
                + "native-method:impact:1:com.example.flagged.Main\n"
                + "intent-action:impact=3:android.intent.action.CALL\n"
                + "\nimpact-summary: [5]=0; [4]=0; [3]=3; [2]=0; [1]=1;", read(new File(apks, "flagged.wrn")));
        assertFalse(new File(apks, "clean.wrn").exists());
        File[] sums = apks.listFiles((d, n) -> n.matches("_Apk2BarVerifier_\\d{8}_\\d{6}\\.sum"));
        assertEquals(1, sums.length);
        String sum = read(sums[0]);
        assertTrue(sum, sum.contains("clean.apk: [5]=0; [4]=0; [3]=0; [2]=0; [1]=0;\n"));
        assertTrue(sum, sum.contains("flagged.apk: [5]=0; [4]=0; [3]=3; [2]=0; [1]=1;\n"));
    }

    /** An SDK whose aapt writes much to its error stream (over a pipe's 64 KiB) before its report. */
    @Test
    public void verifiesWhileAaptWritesMuchToItsErrorStream() throws Exception {
        File root = new File(System.getProperty("sdk.root"));
        File sdk = tmp.newFolder("sdk", "platform-tools").getParentFile();
        Files.createSymbolicLink(new File(sdk, "platform-tools/dexdump").toPath(), new File("/usr/bin/dexdump").toPath());
        File aapt = new File(sdk, "platform-tools/aapt");
        write(aapt, "#!/bin/sh\nyes 'W/ResourceType: warning' | head -n 5000 >&2\nexec /usr/bin/aapt \"$@\"\n");
        aapt.setExecutable(true);
        File apk = new File(tmp.newFolder("apks"), "clean.apk");
        apk(apk, "com.example.clean", "clean.dex", null);

        File out = tmp.newFile("out.txt");
        Process p = new ProcessBuilder("java", "-Duser.home=" + tmp.newFolder("home"), "-cp", root + "/lib/*",
                "net.rim.tools.apk2bar.verifier.Apk2BarVerifier", apk.getPath(), sdk.getPath()).directory(root)
                .redirectErrorStream(true).redirectOutput(out).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue("still running after 60 s", ended);
        assertTrue(read(out), read(out).contains("Total apk(s) verified: 1"));
    }

    /** An APK from aapt with classes.dex and a META-INF/MANIFEST.MF of SHA1-Digest entries, as signed APKs have. */
    private void apk(File apk, String pkg, String dex, String permission) throws Exception {
        File dir = tmp.newFolder();
        File raw = new File(dir, "raw");
        new File(raw, "META-INF").mkdirs();
        try (InputStream in = getClass().getResourceAsStream(dex)) {
            Files.write(new File(raw, "classes.dex").toPath(), in.readAllBytes());
        }
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(new File(raw, "classes.dex").toPath()));
        write(new File(raw, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\r\n\r\nName: classes.dex\r\nSHA1-Digest: "
                + Base64.getEncoder().encodeToString(sha1) + "\r\n\r\n");
        write(new File(dir, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"3\"><uses-sdk android:minSdkVersion=\"8\"/>"
                + (permission == null? "": "<uses-permission android:name=\"" + permission + "\"/>")
                + "<application><activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity></application></manifest>");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath(), raw.getPath())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        assertEquals(out, 0, p.waitFor());
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }
}
