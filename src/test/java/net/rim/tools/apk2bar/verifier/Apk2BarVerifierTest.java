package net.rim.tools.apk2bar.verifier;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class Apk2BarVerifierTest {
    /** Run from the classes folder (not a jar), the default blacklist is found beside target/, as beside lib/. */
    @Test
    public void findsDefaultBlacklistFromClassesFolder() throws Exception {
        assertEquals(new File("blackberry/Apk2Bar_compatibility_excepts.xml").getCanonicalFile(),
                Apk2BarVerifier.getDefaultBlackListFile().getCanonicalFile());
    }
}
