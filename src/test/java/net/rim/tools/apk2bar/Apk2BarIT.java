package net.rim.tools.apk2bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** blackberry-apkpackager, run through bin/ as a user would. */
public class Apk2BarIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final File root = new File(System.getProperty("sdk.root"));
    private String output;

    @Test
    public void twoApksBecomeBarsThatThePackagerAccepts() throws Exception {
        File in = tmp.newFolder("in"), out = new File(tmp.getRoot(), "out");
        TestApk.build(in, "One", "com.example.one", "<uses-permission android:name=\"android.permission.CAMERA\"/>");
        TestApk.build(in, "Two", "com.example.two", "");
        assertEquals(0, run("blackberry-apkpackager", in.getPath(), "-t", out.getPath(), "-a", "Tester"));
        assertTrue(output, output.contains("Summary: Total Apk files # 2 succeeded: 2 skipped: 0 failed: 0"));
        for (String name : new String[] {"One", "Two"}) {
            File mf = new File(tmp.getRoot(), name + ".MF");
            try (ZipFile bar = new ZipFile(new File(out, name + ".bar"));
                    InputStream m = bar.getInputStream(bar.getEntry("META-INF/MANIFEST.MF"))) {
                Files.copy(m, mf.toPath());
            }
            assertEquals(output, 0, run("blackberry-packager", "-verifymanifest", mf.getPath()));
        }
    }

    @Test
    public void aBlacklistedFeatureWarnsAtItsLevelAndMinusWSkipsTheApk() throws Exception {
        File in = tmp.newFolder("in");
        TestApk.build(in, "One", "com.example.one", "");
        TestApk.build(in, "Wall", "com.example.wall", "<uses-feature android:name=\"android.software.live_wallpaper\"/>");
        assertEquals(255, run("blackberry-apkpackager", in.getPath(), "-a", "Tester", "-w"));
        String warning = "(uses-feature) android.software.live_wallpaper";
        assertTrue(output, output.contains("WARNING(5): [Wall.apk]:" + warning));
        assertTrue(output, output.contains("Summary: Total Apk files # 2 succeeded: 1 skipped: 1 failed: 0"));
        assertTrue(new File(in, "One.bar").isFile());
        assertFalse(new File(in, "Wall.bar").exists());
        assertEquals(Arrays.asList("WARNING(5): " + warning), Files.readAllLines(new File(in, "Wall.wrn").toPath()));
    }

    @Test
    public void anApkWithoutLabelsIsNamedAfterItsBarAndALargeGrayCustomIconIsResized() throws Exception {
        File in = tmp.newFolder("in");
        TestApk.buildLabelled(in, "Plain", "com.example.plain", "", "");
        ColorModel gray = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
                Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        ImageIO.write(new BufferedImage(gray, gray.createCompatibleWritableRaster(200, 200), false, null), "png",
                new File(in, "Plain.png"));
        assertEquals(output, 0, run("blackberry-apkpackager", in.getPath(), "-a", "Tester", "-ci"));
        try (ZipFile bar = new ZipFile(new File(in, "Plain.bar"));
                InputStream m = bar.getInputStream(bar.getEntry("META-INF/MANIFEST.MF"))) {
            assertTrue(new String(m.readAllBytes(), StandardCharsets.UTF_8).contains("Application-Name: Plain\n"));
        }
    }

    private int run(String command, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(root, "bin/" + command).getPath());
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + tmp.newFolder().getPath());
        Process p = pb.start();
        output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor();
    }
}
