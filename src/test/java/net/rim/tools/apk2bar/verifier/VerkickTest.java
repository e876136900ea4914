package net.rim.tools.apk2bar.verifier;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** kickver (the verifier package's copy) run through main() on a folder holding a small BAR. */
public class VerkickTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesManifestWithVersionsRaised() throws Exception {
        File bar = tmp.newFile("app.bar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bar))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Archive-Manifest-Version: 1.5\nPackage-Version: 1.0.0.7\nPackage-Version-Id: 7\nApplication-Version: 1.0.0\n"
                    .getBytes(UTF_8));
        }

        Verkick.main(new String[] {tmp.getRoot().getPath(), "+2"});

        assertEquals("Archive-Manifest-Version: 1.5\nPackage-Version: 1.0.0.9\nPackage-Version-Id: 7\nApplication-Version: 1.0.2\n",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "app.MF").toPath()), UTF_8));
    }
}
