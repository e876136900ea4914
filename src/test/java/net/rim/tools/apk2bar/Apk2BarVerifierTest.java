package net.rim.tools.apk2bar;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Apk2BarVerifierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anApkWithoutClassesDexIsOneError() throws Exception {
        File apk = TestApk.build(tmp.getRoot(), "NoDex", "com.example.nodex", "");
        TestApk.run(tmp.getRoot(), "aapt", "remove", apk.getPath(), "classes.dex");
        LogLines log = new LogLines();
        Apk2BarVerifier.verify(apk, new BlackList(null, null), log);
        assertEquals(Arrays.asList("ERROR: Cannot find classes.dex in: " + apk.getAbsolutePath()), log.lines);
    }

    @Test
    public void librariesAndKeyboardsFollowTheExceptsAndTheHardKeyboardMap() throws Exception {
        BlackList bl = new BlackList(null, null);
        LogLines log = new LogLines();
        Apk2BarVerifier.verifyAndroidManifest(manifest("<uses-configuration android:reqKeyboardType=\"qwerty\"/>"
                + "<uses-library android:name=\"android.test.runner\"/>"), bl, log);
        assertEquals(Collections.emptyList(), log.lines);
        Apk2BarVerifier.verifyAndroidManifest(manifest("<uses-configuration android:reqKeyboardType=\"twelvekey\"/>"
                + "<uses-library android:name=\"com.google.android.maps\"/>"), bl, log);
        assertEquals(Arrays.asList(
                "WARNING(4): (uses-library) com.google.android.maps", "WARNING(2): (reqKeyboardType) 3"), log.lines);
    }

    @Test
    public void aTextManifestWithADoctypeIsReadWithoutItsDtd() throws Exception {
        AndroidManifest am = new AndroidManifest(new ByteArrayInputStream(("<!DOCTYPE manifest SYSTEM \"manifest.dtd\">"
                + "<manifest package=\"com.example\"/>").getBytes("UTF-8")));
        assertEquals("com.example", am.packageName);
    }

    private static AndroidManifest manifest(String elements) throws Exception {
        return new AndroidManifest(new ByteArrayInputStream(("<manifest package=\"com.example\">" + elements
                + "<application><activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity></application></manifest>").getBytes("UTF-8")));
    }
}
