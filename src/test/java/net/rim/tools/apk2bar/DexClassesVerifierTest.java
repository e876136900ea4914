package net.rim.tools.apk2bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DexClassesVerifierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void logsTheBlacklistedPackagesClassesAndMethodsOfClassesDex() throws Exception {
        File dex = tmp.newFile("classes.dex");
        Files.write(dex.toPath(), TestApk.dex("Landroid/app/NotificationManager;.notify",
                "Lcom/google/android/gms/maps/MapView;.onCreate", "Landroid/telephony/TelephonyManager;.getDeviceId",
                "Landroid/appwidget/AppWidgetProvider;.<init>"));
        LogLines log = new LogLines();
        DexClassesVerifier verifier = new DexClassesVerifier(dex, new BlackList(null, null), log);
        assertTrue(verifier.foundClasses.contains("android.app.NotificationManager"));
        assertEquals(Arrays.asList("WARNING(4): (package) android.appwidget", "WARNING(4): (package) com.google.android.gms",
                "WARNING(2): (class-method) android.telephony.TelephonyManager.getDeviceId"), log.lines);
    }

    @Test
    public void readsTheConstantPoolsOfClassFiles() throws Exception {
        File classes = tmp.newFolder("classes");
        try (InputStream in = TestApk.class.getResourceAsStream("TestApk.class")) {
            Files.copy(in, new File(classes, "TestApk.class").toPath());
        }
        File xml = tmp.newFile("list.xml");
        TestApk.write(xml, "<compatibility-excepts><package impact=\"1\">javax.imageio.ImageIO</package>"
                + "<class-method impact=\"3\">java.util.zip.Adler32$update</class-method></compatibility-excepts>");
        LogLines log = new LogLines();
        Set<String> found = CompiledClassesVerifier.verifyFolder(tmp.getRoot(), new BlackList(xml, null), log);
        assertTrue(found.contains("java.security.MessageDigest"));
        assertEquals(Arrays.asList("WARNING(1): (package) javax.imageio.ImageIO",
                "WARNING(3): (class-method) java.util.zip.Adler32.update"), log.lines);
    }
}
