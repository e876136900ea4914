package net.rim.tools.apk2bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlackListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void minOsPicksTheEntriesOfTheDefaultList() throws Exception {
        assertNotNull(new BlackList(null, null).uses_feature.getRecord("android.hardware.nfc"));
        assertNull(new BlackList(null, "10.2").uses_feature.getRecord("android.hardware.nfc"));
        assertEquals(10, new BlackList(null, "10.0").minSdkVersion.getIntValue());
        assertEquals(17, new BlackList(null, "10.2.1").minSdkVersion.getIntValue());
    }

    @Test
    public void aCustomListReplacesTheDefaultAndLogsAtItsLevel() throws Exception {
        File xml = tmp.newFile("custom.xml");
        TestApk.write(xml, "<compatibility-excepts><uses-permission impact=\"3\">INTERNET</uses-permission>"
                + "<min-sdk-version impact=\"5\" os=\"10.3\">5</min-sdk-version></compatibility-excepts>");
        BlackList bl = new BlackList(xml, "10.2");
        assertNull(bl.uses_feature.getRecord("android.software.live_wallpaper"));
        assertFalse(bl.minSdkVersion.isBlacklisted());
        LogLines log = new LogLines();
        bl.uses_permission.verify("INTERNET", log);
        bl.uses_permission.verify("CAMERA", log);
        assertEquals(Arrays.asList("WARNING(3): (uses-permission) INTERNET"), log.lines);
        assertEquals(3, log.getStatus());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownEntryIsRefused() throws Exception {
        File xml = tmp.newFile("bad.xml");
        TestApk.write(xml, "<compatibility-excepts><uses-feeture impact=\"1\">x</uses-feeture></compatibility-excepts>");
        new BlackList(xml, null);
    }
}
