package net.rim.tools.apk2bar;

import static net.rim.tools.signing.SigningIT.click;
import static net.rim.tools.signing.SigningIT.find;
import static net.rim.tools.signing.SigningIT.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alrarix.bbt.deploy.DeployIT;

import net.rim.tools.Settings;
import net.rim.tools.Tools;
import net.rim.tools.signing.SigningIT;

/**
 * blackberry-apkpackager -gui: Detect... (the device stand-in on 127.0.0.8 holds a debug token), then Package with
 * Sign and Deploy. The tools share the tests' user.home (target/home), whose RIM home is emptied first.
 */
public class Apk2BarFrameIT {
    private static final String ROOT = System.getProperty("sdk.root");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void emptyRimHome() {
        new File(System.getProperty("user.home")).mkdirs();
        for (File f : Tools.getRimHome().listFiles())
            f.delete();
        Tools.cskPassword = Tools.keystorePassword = null; // remembered by an earlier signing in this JVM
    }

    @After
    public void closeWindows() {
        for (Window w : Window.getWindows())
            w.dispose();
    }

    @Test
    public void detectPackageSignAndDeploy() throws Exception {
        File dir = tmp.getRoot(), token = new File(dir, "token.bar");
        TestApk.run(dir, ROOT + "/bin/blackberry-keytool", "-genkeypair", "-keystore", Tools.getKeystore().getPath(),
                "-storepass", "secret1", "-dname", "CN=Tester", "-alias", "author");
        Files.write(Tools.getTokenFile().toPath(), "token".getBytes());
        List<String> deviceLog = new CopyOnWriteArrayList<String>();
        Process device = DeployIT.startDevice(deviceLog, "127.0.0.8", "-password", "secret", "-pin", "6666ABCD");
        try {
            TestApk.run(dir, ROOT + "/bin/blackberry-debugtokenrequest", "-storepass", "secret1", "-cskpass", "secret1",
                    "-devicepin", "6666ABCD", token.getPath());
            TestApk.run(dir, ROOT + "/bin/blackberry-deploy", "-installdebugtoken", token.getPath(), "127.0.0.8", "-password", "secret");
            File apk = TestApk.build(dir, "One", "com.example.one", "");
            System.setProperty("net_rim_tools_devices", "127.0.0.8");
            Apk2Bar.main(new String[] {"-gui", apk.getPath()});
            final AbstractButton packageButton = find(AbstractButton.class, "Package");
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // away from the screen centre, where blackberry-deploy's password prompt shows
            SwingUtilities.getWindowAncestor(packageButton).setLocation(screen.width / 2 + 10, screen.height / 2 + 10);

            click("Advanced Settings...");
            click("Detect...");
            JPasswordField password = find(JPasswordField.class, null);
            final Window dialog = SwingUtilities.getWindowAncestor(password);
            final JComboBox<?> devices = find(new Component[] {dialog}, JComboBox.class, null);
            waitFor(() -> devices.getItemCount() == 1);
            password.setText("secret");
            find(new Component[] {dialog}, AbstractButton.class, "Device Info").doClick();
            final JTextArea tokenOutput = find(new Component[] {dialog}, JTextArea.class, null);
            waitFor(() -> tokenOutput.getText().contains("debug token is valid"));
            SwingUtilities.invokeLater(find(new Component[] {dialog}, AbstractButton.class, "Close")::doClick);
            waitFor(() -> !dialog.isShowing());

            click("Sign");
            click("Deploy");
            click("Package");
            find(JPasswordField.class, null).setText("secret1"); // "Enter CSK password:"
            click("OK");
            final JTextArea output = find(JTextArea.class, null);
            waitFor(() -> output.getText().contains("Starting blackberry-deploy"));
            Robot robot = new Robot(); // blackberry-deploy -gui asks for the device password in its own window
            for (int i = 0; i < 15 && !output.getText().contains("result::"); i++) {
                Thread.sleep(2000);
                robot.mouseMove(screen.width / 2, screen.height / 2);
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                robot.delay(300);
                for (char c : "secret\n".toCharArray()) {
                    robot.keyPress(KeyEvent.getExtendedKeyCodeForChar(c));
                    robot.keyRelease(KeyEvent.getExtendedKeyCodeForChar(c));
                }
            }
            waitFor(() -> packageButton.isEnabled());
            String text = output.getText();
            assertTrue(text, text.contains("[One.bar]:BAR successfully generated") && text.contains("result::success"));
            assertTrue(deviceLog.toString(), deviceLog.contains("installapp com.example.one"));
            SigningIT.assertSigned(new File(dir, "One.bar"));
            Settings settings = new Settings();
            assertEquals(apk.getAbsolutePath(), settings.get("apk"));
            assertEquals("Tester", settings.get("author"));
            assertEquals("true", settings.get("sign"));
        } finally {
            device.destroy();
            device.waitFor();
        }
    }
}
