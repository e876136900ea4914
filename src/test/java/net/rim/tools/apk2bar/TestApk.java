package net.rim.tools.apk2bar;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/** Builds small APKs for the tests: aapt (Debian) compiles the manifest and resources, then classes.dex and a
 * META-INF/MANIFEST.MF with SHA1-Digest entries are added. */
public final class TestApk {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /** An APK with one launchable activity; extra is put inside &lt;manifest&gt;; methods are "La/b/C;.name". */
    public static File build(File dir, String name, String pkg, String extra, String... methods) throws Exception {
        return buildLabelled(dir, name, pkg, extra, "android:label=\"@string/app_name\" ", methods);
    }

    /** The same, with the &lt;application&gt; element's label attribute ("" for none). */
    public static File buildLabelled(File dir, String name, String pkg, String extra, String label, String... methods) throws Exception {
        File src = new File(dir, name + "-src");
        new File(src, "res/drawable").mkdirs();
        new File(src, "res/values").mkdirs();
        write(new File(src, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"1\" android:versionName=\"1.0\">" + extra
                + "<application " + label + "android:icon=\"@drawable/icon\">"
                + "<activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity></application></manifest>");
        write(new File(src, "res/values/strings.xml"), "<resources><string name=\"app_name\">" + name
                + "</string></resources>");
        ImageIO.write(new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB), "png", new File(src, "res/drawable/icon.png"));
        File apk = new File(dir, name + ".apk");
        run(src, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-S", "res", "-I", FRAMEWORK, "-F", apk.getAbsolutePath());

        Files.write(new File(src, "classes.dex").toPath(), dex(methods));
        StringBuilder mf = new StringBuilder("Manifest-Version: 1.0\r\n\r\n");
        try (ZipFile zip = new ZipFile(apk)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                try (InputStream in = zip.getInputStream(entry)) {
                    mf.append(sha1Entry(entry.getName(), in.readAllBytes()));
                }
            }
        }
        mf.append(sha1Entry("classes.dex", dex(methods)));
        new File(src, "META-INF").mkdirs();
        write(new File(src, "META-INF/MANIFEST.MF"), mf.toString());
        run(src, "aapt", "add", apk.getAbsolutePath(), "classes.dex", "META-INF/MANIFEST.MF");
        return apk;
    }

    private static String sha1Entry(String name, byte[] data) throws Exception {
        return "Name: " + name + "\r\nSHA1-Digest: "
                + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data)) + "\r\n\r\n";
    }

    /** A classes.dex whose string, type, proto and method tables refer to the given methods ("La/b/C;.name"). */
    static byte[] dex(String... methods) throws Exception {
        TreeSet<String> strings = new TreeSet<>();
        strings.add("V");
        for (String m : methods) {
            strings.add(m.substring(0, m.indexOf(";.") + 1));
            strings.add(m.substring(m.indexOf(";.") + 2));
        }
        List<String> s = new ArrayList<>(strings);
        List<String> types = new ArrayList<>();
        for (String t : s) {
            if (t.equals("V") || t.startsWith("L")) {
                types.add(t);
            }
        }
        TreeMap<String, int[]> methodIds = new TreeMap<>();
        for (String m : methods) {
            int type = types.indexOf(m.substring(0, m.indexOf(";.") + 1)), nameIdx = s.indexOf(m.substring(m.indexOf(";.") + 2));
            methodIds.put(String.format("%08d%08d", type, nameIdx), new int[] {type, nameIdx});
        }
        int stringIds = 0x70, typeIds = stringIds + 4 * s.size(), protoIds = typeIds + 4 * types.size();
        int methodIdsOff = protoIds + 12, data = methodIdsOff + 8 * methodIds.size();
        ByteArrayOutputStream stringData = new ByteArrayOutputStream();
        int[] stringOffsets = new int[s.size()];
        for (int i = 0; i < s.size(); i++) {
            stringOffsets[i] = data + stringData.size();
            stringData.write(s.get(i).length()); // uleb128 of a short length
            stringData.write(s.get(i).getBytes(StandardCharsets.UTF_8));
            stringData.write(0);
        }
        int map = (data + stringData.size() + 3) & ~3, size = map + 4 + 7 * 12;
        ByteBuffer bb = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("dex\n035\0".getBytes(StandardCharsets.US_ASCII));
        bb.putInt(32, size).putInt(36, 0x70).putInt(40, 0x12345678).putInt(52, map);
        bb.putInt(56, s.size()).putInt(60, stringIds).putInt(64, types.size()).putInt(68, typeIds);
        bb.putInt(72, 1).putInt(76, protoIds).putInt(88, methodIds.size()).putInt(92, methodIdsOff);
        bb.putInt(104, size - data).putInt(108, data);
        for (int i = 0; i < s.size(); i++) {
            bb.putInt(stringIds + 4 * i, stringOffsets[i]);
        }
        for (int i = 0; i < types.size(); i++) {
            bb.putInt(typeIds + 4 * i, s.indexOf(types.get(i)));
        }
        bb.putInt(protoIds, s.indexOf("V")).putInt(protoIds + 4, types.indexOf("V"));
        bb.position(methodIdsOff);
        for (int[] m : methodIds.values()) {
            bb.putShort((short) m[0]).putShort((short) 0).putInt(m[1]);
        }
        bb.position(data);
        bb.put(stringData.toByteArray());
        bb.position(map);
        bb.putInt(7);
        int[][] items = {{0, 1, 0}, {1, s.size(), stringIds}, {2, types.size(), typeIds}, {3, 1, protoIds},
                {5, methodIds.size(), methodIdsOff}, {0x2002, s.size(), data}, {0x1000, 1, map}};
        for (int[] item : items) {
            bb.putShort((short) item[0]).putShort((short) 0).putInt(item[1]).putInt(item[2]);
        }
        byte[] dex = bb.array();
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(dex, 32, size - 32);
        System.arraycopy(sha1.digest(), 0, dex, 12, 20);
        Adler32 adler = new Adler32();
        adler.update(dex, 12, size - 12);
        ByteBuffer.wrap(dex).order(ByteOrder.LITTLE_ENDIAN).putInt(8, (int) adler.getValue());
        return dex;
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs a program in dir, returns its output; fails on a non-zero exit. */
    static String run(File dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
