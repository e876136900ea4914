package net.rim.tools.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of manifest.properties and the manifest reader that blackberry-packager rests on. */
public class BarManifestRulesTest {
    private static final String EOL = BarManifestConstants.EOL;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void longValueIsWrittenWithContinuationLinesAndReadBack() throws Exception {
        StringBuilder actions = new StringBuilder("access_shared");
        for (int i = 0; i < 40; i++) {
            actions.append(",action_").append(i);
        }
        String written = new BarManifest(new StringReader(BarManifest.getManifestTamplate()
                + "Entry-Point-User-Actions: " + actions + EOL)).toString();
        assertTrue(written, written.contains(EOL + " "));
        BarManifest read = new BarManifest(new StringReader(written));
        read.validate(false);
        assertEquals(written, read.toString());
    }

    @Test
    public void entryPointNameAllowsNoContinuationLine() throws Exception {
        String text = BarManifest.getManifestTamplate().replace("Entry-Point-Name: Example", "Entry-Point-Name: Example" + EOL + " ");
        try {
            new BarManifest(new StringReader(text));
            fail();
        } catch (ManifestException e) {
            assertEquals(230, e.getErrorCode(0));
            assertEquals("Attribute Entry-Point-Name does not allow continuation lines.", e.getMessage());
        }
    }

    @Test
    public void signedManifestNeedsIds() throws Exception {
        File mf = write("MANIFEST.MF", BarManifest.getManifestTamplate());
        try {
            BarPackager.verifyManifest(mf.getPath(), true);
            fail();
        } catch (ManifestException e) {
            assertEquals(290, e.getErrorCode(0));
            assertEquals(5, e.getErrorCount());
        }
    }

    @Test
    public void localizedEntryPointMustNameAnEntryPoint() throws Exception {
        write("MANIFEST.MF", BarManifest.getManifestTamplate());
        write("MANIFEST_DE.BBR", "Entry-Point-Localization: Nobody" + EOL + "Entry-Point-Name: Niemand" + EOL);
        try {
            BarPackager.verifyManifest(tmp.getRoot().getPath(), false);
            fail();
        } catch (ManifestException e) {
            assertEquals(1, e.getErrorCount());
            assertEquals(210, e.getErrorCode(0));
            assertEquals("MANIFEST_DE.BBR", e.getFileName(0));
        }
    }

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }
}
