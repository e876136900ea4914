package net.rim.tools.apk2bar;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AndroidResourceParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPrintsTheDecodedManifest() throws Exception {
        // a string of 256 characters or more is decoded whole
        String name = "com.example.permission." + new String(new char[300]).replace('\0', 'x');
        File apk = TestApk.build(tmp.getRoot(), "One", "com.example.one",
                "<uses-permission android:name=\"android.permission.CAMERA\"/><uses-permission android:name=\"" + name + "\"/>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            AndroidResourceParser.main(new String[] {apk.getPath()});
        } finally {
            System.setOut(console);
        }
        String xml = out.toString("UTF-8");
        assertTrue(xml, xml.startsWith("<manifest ") && xml.contains(" package=\"com.example.one\""));
        assertTrue(xml, xml.contains("\n  <uses-permission android:name=\"android.permission.CAMERA\"/>\n"));
        assertTrue(xml, xml.contains("\n  <uses-permission android:name=\"" + name + "\"/>\n"));
        assertTrue(xml, xml.contains(" android:label=\"One\""));
        assertTrue(xml, xml.trim().endsWith("</manifest>"));
    }
}
