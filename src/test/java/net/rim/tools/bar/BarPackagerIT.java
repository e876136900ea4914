package net.rim.tools.bar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.rim.tools.apk2bar.Verkick;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** blackberry-packager and kickver run as a user runs them, on an app laid out as 003 Apk2Bar lays it out. */
public class BarPackagerIT {
    /** Entry-Point-Name at its limit of 50 characters. */
    private static final String NAME = "Hello World, the entry point with the longest name";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String out;

    @Test
    public void printsUsageWithoutArguments() throws Exception {
        assertEquals(255, run());
        assertTrue(out, out.startsWith("BlackBerry BAR Packager version 1.4"));
        assertTrue(out, out.contains("-metafolder <META-INF-folder> [-folder=<entry> <path>]*"));
    }

    @Test
    public void generatesManifestThatVerifies() throws Exception {
        assertEquals(out, 0, run("-generatemanifest"));
        assertTrue(read("MANIFEST.MF").startsWith("Archive-Manifest-Version: "));
        assertEquals(out, 0, run("-verifymanifest", "MANIFEST.MF"));
        assertEquals("", out);
    }

    @Test
    public void verifiesApk2BarMetaFolderAsSigned() throws Exception {
        app("1.2.0.3");
        assertEquals(out, 0, run("-verifymanifest", "META-INF", "-signed"));
        assertEquals("", out);
    }

    @Test
    public void rejectsBadManifestWithMessageAndExitCode() throws Exception {
        app("1.2.3");
        assertEquals(256 - 90, run("-verifymanifest", "META-INF/MANIFEST.MF"));
        assertTrue(out, out.startsWith("Error: MANIFEST.MF, Invalid value \"1.2.3\" for attribute Package-Version.\n"));
    }

    @Test
    public void buildsBarFromMetaFolderAndInputs() throws Exception {
        app("1.2.0.3");
        assertEquals(out, 0, run("-metafolder", "META-INF", "-folder=native", "lib", "-nocompression", "hello.bar", "android"));
        try (ZipFile bar = new ZipFile(new File(tmp.getRoot(), "hello.bar"))) {
            Set<String> names = new HashSet<String>();
            for (ZipEntry e : Collections.list(bar.entries())) {
                names.add(e.getName());
            }
            assertEquals(new HashSet<String>(Arrays.asList("META-INF/MANIFEST.MF", "META-INF/MANIFEST_FR.BBR",
                    "native/libx.so", "android/app.apk", "android/res/drawable/icon.png")), names);
            assertTrue(entry(bar, "META-INF/MANIFEST.MF").contains("Archive-Created-By: BlackBerry BAR Packager v1.4\n"));
            assertTrue(entry(bar, "META-INF/MANIFEST_FR.BBR").contains("Entry-Point-Localization: " + NAME + "\n"));
        }
    }

    @Test
    public void kickverWritesRaisedManifest() throws Exception {
        app("1.2.0.3");
        assertEquals(out, 0, run("-metafolder", "META-INF", "hello.bar", "android"));
        Verkick.main(new String[] { new File(tmp.getRoot(), "hello.bar").getPath(), "+2" });
        String mf = read("hello.MF");
        assertTrue(mf, mf.contains("Package-Version: 1.2.0.5\n") && mf.contains("Application-Version: 1.2.0.5\n"));
    }

    /** Inputs and a META-INF folder as 003 Apk2Bar writes them in development mode, with a French .BBR. */
    private void app(String version) throws Exception {
        write("android/app.apk", "apk");
        write("android/res/drawable/icon.png", "png");
        write("lib/libx.so", "so");
        write("META-INF/MANIFEST.MF", "Archive-Manifest-Version: 1.1\n"
                + "Archive-Created-By: blackberry-apkpackager version 2.0.6\n\n"
                + "Package-Author: Jane Developer\nPackage-Author-Id: testEP4Mf74IaFsN5kI_SVHbWlE\n"
                + "Package-Name: com.example.hello\nPackage-Description: com.example.hello\n"
                + "Package-Id: testEPHa7pFw_aHfQIjGciYkbcQ\nPackage-Version: " + version + "\n"
                + "Package-Version-Id: testEIonre29VqrSHZXOo2SAHrc\nPackage-Type: application\n"
                + "Package-Architecture: armle-v7\n\n"
                + "Application-Name: Hello World\nApplication-Description: Hello World\n"
                + "Application-Id: testELEKjbFk4HVBBbepm-cuP-U\nApplication-Version: " + version + "\n"
                + "Application-Version-Id: testEIonre29VqrSHZXOo2SAHrc\nApplication-Category: core.games\n"
                + "Application-Requires-System: Tablet OS/10.0.9.0\nApplication-Development-Mode: true\n\n"
                + "Entry-Point-Name: " + NAME + "\nEntry-Point-Icon: android/res/drawable/icon.png\n"
                + "Entry-Point-Type: Qnx/Android\n"
                + "Entry-Point: android://com.example.hello?activity-name=com.example.hello.MainActivity\n"
                + "Entry-Point-User-Actions: access_internet,access_shared,play_audio,use_camera\n"
                + "Entry-Point-System-Actions: _sys_use_consumer_push\n\n"
                + asset("android/app.apk", "apk") + asset("android/res/drawable/icon.png", "png"));
        write("META-INF/MANIFEST_FR.BBR", "Application-Name: Bonjour\n\n"
                + "Entry-Point-Localization: " + NAME + "\nEntry-Point-Name: Bonjour le monde\n");
    }

    private static String asset(String name, String content) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(content.getBytes(UTF_8));
        return "Archive-Asset-Name: " + name + "\nArchive-Asset-SHA-512-Digest: "
                + Base64.getUrlEncoder().withoutPadding().encodeToString(digest) + "\n\n";
    }

    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("sdk.root"), "bin/blackberry-packager").getPath());
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true);
        pb.environment().remove("JAVA_TOOL_OPTIONS"); // the packager needs no home folder; keep its output exact
        Process p = pb.start();
        out = new String(p.getInputStream().readAllBytes(), UTF_8);
        return p.waitFor();
    }

    private void write(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), UTF_8);
    }

    private static String entry(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), UTF_8);
    }
}
