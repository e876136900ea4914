package net.rim.tools.signing;

import static net.rim.tools.signing.SigningIT.click;
import static net.rim.tools.signing.SigningIT.find;
import static net.rim.tools.signing.SigningIT.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.xml.bind.DatatypeConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alrarix.bbt.deploy.DeployIT;

import net.rim.tools.Settings;
import net.rim.tools.Tools;

/**
 * bin/blackberry-debugtokenrequest on the command line, and its window (-gui) against the device stand-in on
 * 127.0.0.5. The tools share the tests' user.home (target/home), whose RIM home is emptied before each test.
 */
public class DebugTokenIT {

    static final File ROOT = SigningIT.ROOT;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File rim;

    @Before
    public void emptyRimHome() {
        new File(System.getProperty("user.home")).mkdirs();
        rim = Tools.getRimHome();
        for (File f : rim.listFiles())
            f.delete();
    }

    @After
    public void closeWindows() {
        for (Window w : Window.getWindows())
            w.dispose();
    }

    @Test
    public void tokenForAPin() throws Exception {
        String request = ROOT + "/bin/blackberry-debugtokenrequest";
        String usage = run(request);
        assertTrue(usage, usage.matches("(?s).*-proxypassword[^\n]*\n +-gui .*"));
        File token = new File(tmp.getRoot(), "token.bar");
        String out = run(request, "-storepass", "secret1", "-devicepin", "1234abcd", token.getPath());
        assertTrue(out, out.contains("Error: signing is not configured") && !out.endsWith("exit=0"));
        configure();
        out = run(request, "-storepass", "wrong1", "-cskpass", "secret1", "-devicepin", "1234abcd", token.getPath());
        assertTrue(out, out.matches("(?s).*Error: [^\n]*password.*") && !out.endsWith("exit=0") && !token.exists());
        out = run(request, "-storepass", "secret1", "-cskpass", "secret1", "-devicepin", "1234abcd", token.getPath());
        assertTrue(out, out.endsWith("exit=0"));
        ZipFile zip = new ZipFile(token);
        Properties manifest = new Properties();
        manifest.load(zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF")));
        assertTrue(zip.getEntry("META-INF/RDK.SF") != null && zip.getEntry("META-INF/AUTHOR.SF") != null);
        zip.close();
        assertEquals("debug-token", manifest.getProperty("Package-Type"));
        assertEquals("1234ABCD", manifest.getProperty("Debug-Token-Device-Id"));
        assertEquals("Tester", manifest.getProperty("Package-Author"));
        assertEquals(27, manifest.getProperty("Package-Author-Id").length());
        assertTrue(DatatypeConverter.parseDateTime(manifest.getProperty("Debug-Token-Expiry-Date")).after(Calendar.getInstance()));
    }

    @Test
    public void debugTokenWindow() throws Exception {
        configure();
        List<String> log = new CopyOnWriteArrayList<String>();
        Process device = DeployIT.startDevice(log, "127.0.0.5", "-password", "secret", "-pin", "5555ABCD");
        try {
            System.setProperty("net_rim_tools_devices", "127.0.0.5");
            DebugTokenMain.main(new String[] { "-gui", "-storepass", "secret1" });
            final JComboBox combo = find(JComboBox.class, null);
            waitFor(() -> combo.getItemCount() == 1); // detected
            assertEquals("BLACKBERRY-ABCD (127.0.0.5)", combo.getSelectedItem().toString());
            find(JPasswordField.class, null).setText("secret");
            final JTextArea output = find(JTextArea.class, null);
            deviceInfo(output, "device does not contain a debug token");
            assertTrue(output.getText(), output.getText().contains("devicepin::0x5555ABCD"));

            final AbstractButton install = find(AbstractButton.class, "Deploy Debug Token");
            click("Deploy Debug Token");
            waitFor(() -> install.isEnabled() && output.getText().contains("result::"));
            assertTrue(output.getText(), output.getText().contains("Device PIN: 5555ABCD") && output.getText().contains("result::success"));
            Settings settings = new Settings();
            assertEquals("Tester", settings.get("author"));
            assertEquals(27, settings.get("authorId").length());
            assertEquals("127.0.0.5", settings.get("device"));
            deviceInfo(output, "debug token is valid");

            File expired = DeployIT.bar(tmp.getRoot(), "expired.bar", "Package-Author: Tester\nPackage-Author-Id: " + settings.get("authorId")
                    + "\nPackage-Name: debug.token\nPackage-Type: debug-token\n\nDebug-Token-Expiry-Date: 2020-01-01T00:00:00Z\nDebug-Token-Device-Id: 5555ABCD\n");
            String out = run(ROOT + "/bin/blackberry-deploy", "-installdebugtoken", expired.getPath(), "127.0.0.5", "-password", "secret");
            assertTrue(out, out.endsWith("result::success\nexit=0"));
            deviceInfo(output, "debug token is expired");
        } finally {
            device.destroy();
        }
    }

    /** Clicks Device Info and waits for the line that ends its output. */
    void deviceInfo(final JTextArea output, final String last) throws Exception {
        final AbstractButton info = find(AbstractButton.class, "Device Info");
        waitFor(info::isEnabled);
        click("Device Info");
        waitFor(() -> info.isEnabled() && output.getText().contains(last));
    }

    /** The author keystore and signing token of a registration, made with the SDK key tool. */
    void configure() throws Exception {
        String out = run(ROOT + "/bin/blackberry-keytool", "-genkeypair", "-keystore", new File(rim, "author.p12").getPath(),
                "-storepass", "secret1", "-dname", "CN=Tester", "-alias", "author");
        assertTrue(out, out.endsWith("exit=0"));
        Files.write(Tools.getTokenFile().toPath(), "token".getBytes());
    }

    /** Runs a command; returns its output followed by "exit=" and its exit code. */
    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).replaceAll("Picked up JAVA_TOOL_OPTIONS.*\n", "");
        return out + "exit=" + p.waitFor();
    }
}
