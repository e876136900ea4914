package net.rim.tools.signing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.rim.tools.Tools;

/**
 * The signing jobs as a user runs them: bin/blackberry-signer (command line and -gui), the signing registration,
 * bin/batchbar-signer and the 006 batch signer. The tools started here share the tests' user.home (target/home,
 * see the failsafe configuration), whose RIM home is emptied before each test.
 */
public class SigningIT {

    static final File ROOT = new File(System.getProperty("sdk.root", "."));
    static final String[] SIGNATURES = { "META-INF/RDK.SF", "META-INF/RDK.EC", "META-INF/AUTHOR.SF", "META-INF/AUTHOR.EC" };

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
    public void signerCommandLine() throws Exception {
        String usage = run(ROOT + "/bin/blackberry-signer");
        assertTrue(usage, usage.matches("(?s).*-url <signing-server-url>[^\n]*\n +-gui .*"));
        configure();
        File bar = bar(tmp.getRoot(), "app.bar");
        String out = run(ROOT + "/bin/blackberry-signer", "-storepass", "wrong1", "-cskpass", "secret1", bar.getPath(), "RDK", "AUTHOR");
        assertTrue(out, out.matches("(?s).*Error: [^\n]*password.*") && !out.endsWith("exit=0"));
        assertFalse(entries(bar).contains(SIGNATURES[0]));
        out = run(ROOT + "/bin/blackberry-signer", "-storepass", "secret1", "-cskpass", "secret1", bar.getPath(), "RDK", "AUTHOR");
        assertTrue(out, out.endsWith("exit=0") && !out.toLowerCase().contains("error"));
        assertSigned(bar);
    }

    @Test
    public void signerWindow() throws Exception {
        final File bar = bar(tmp.getRoot(), "app.bar");
        SigningMain.main(new String[] { "-gui", "-storepass", "secret1" });
        final AbstractButton sign = find(AbstractButton.class, "Sign");
        waitFor(() -> !sign.isEnabled());
        click("Browse...");
        final JFileChooser chooser = find(JFileChooser.class, null);
        SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(bar); chooser.approveSelection(); });
        waitFor(sign::isEnabled);
        click("Sign");
        click("Yes"); // "BlackBerry Signing configuration is missing. Do you want to configure it now?"
        register("Tester", "secret1");
        final JTextArea output = find(JTextArea.class, null);
        waitFor(() -> sign.isEnabled() && output.getText().contains("signed with AUTHOR"));
        assertSigned(bar);
        click("Configure Signing...");
        click("Cancel");
        waitFor(() -> find(Window.getWindows(), AbstractButton.class, "Register") == null);
        final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(sign);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); // instead of EXIT_ON_CLOSE, to keep the test running
        click("Close");
        waitFor(() -> !frame.isDisplayable());
    }

    @Test
    public void signerWindowShowsASignerThatCannotStart() throws Exception {
        configure();
        Field sdkRoot = Tools.class.getDeclaredField("sdkRoot");
        sdkRoot.setAccessible(true);
        Object root = sdkRoot.get(null);
        sdkRoot.set(null, tmp.newFolder("sdk")); // an SDK folder without bin/blackberry-signer
        try {
            SigningMain.main(new String[] { "-gui", bar(tmp.getRoot(), "app.bar").getPath(), "-storepass", "secret1", "-cskpass", "secret1" });
            final AbstractButton sign = find(AbstractButton.class, "Sign");
            final JTextArea output = find(JTextArea.class, null);
            waitFor(sign::isEnabled);
            click("Sign");
            waitFor(() -> sign.isEnabled() && output.getText().contains("Error: java.io.IOException: Cannot run program"));
        } finally {
            sdkRoot.set(null, root);
        }
    }

    @Test
    public void registration() throws Exception {
        RegistrationMain.main(new String[0]);
        final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(find(RegistrationPanel.class, null));
        assertEquals("BlackBerry Signing Registration", frame.getTitle());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        register("Tester", "secret1");
        waitFor(() -> !frame.isDisplayable());
        assertTrue(Tools.testKeystore("secret1"));
        assertFalse(Tools.testKeystore("wrong1"));
        assertEquals("token", new String(Files.readAllBytes(Tools.getTokenFile().toPath())));
    }

    @Test
    public void refusedRegistrationKeepsTheConfigurationAndTheForm() throws Exception {
        configure();
        Files.write(Tools.getTokenFile().toPath(), "old token".getBytes());
        byte[] keystore = Files.readAllBytes(Tools.getKeystore().toPath());
        RegistrationMain.main(new String[0]);
        final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(find(RegistrationPanel.class, null));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        final List<JTextField> fields = register("Doe, John", "12345"); // the key tool wants 6 characters at least
        SwingUtilities.invokeAndWait(() -> { // after the click
            for (Component c : fields.get(0).getParent().getComponents())
                assertTrue(c.toString(), c.getWidth() >= c.getPreferredSize().width && new Rectangle(c.getParent().getSize()).contains(c.getBounds()));
        });
        assertArrayEquals(keystore, Files.readAllBytes(Tools.getKeystore().toPath()));
        assertEquals("old token", new String(Files.readAllBytes(Tools.getTokenFile().toPath())));
        assertTrue(find(JTextArea.class, null).getText().contains("at least 6 characters"));
        register("Doe, John", "secret2"); // a comma in the name is part of the CN
        waitFor(() -> !frame.isDisplayable());
        KeyStore ks = KeyStore.getInstance(Tools.getKeystore(), "secret2".toCharArray());
        assertEquals("CN=Doe\\, John", ((X509Certificate) ks.getCertificate("author")).getSubjectX500Principal().getName());
        assertEquals("token", new String(Files.readAllBytes(Tools.getTokenFile().toPath())));
    }

    @Test
    public void batchBarSigner() throws Exception {
        assertTrue(run(ROOT + "/bin/batchbar-signer", "-v").contains("Batch Bar Signer version"));
        configure();
        File src = tmp.newFolder("bars");
        bar(src, "a.bar");
        bar(src, "b.bar");
        assertBatch(src, run(ROOT + "/bin/batchbar-signer", src.getPath(), new File(rim, "author.p12").getPath(), "secret1",
                "-t", tmp.getRoot() + "/signed"));
        String out = run(ROOT + "/bin/batchbar-signer", src.getPath(), new File(rim, "author.p12").getPath(), "wrong1", "-t", tmp.getRoot() + "/failed");
        assertTrue(out, out.contains("Failed#: 2") && out.endsWith("exit=254"));
    }

    @Test
    public void batchBarSignerFailures() throws Exception {
        configure();
        String p12 = new File(rim, "author.p12").getPath();
        File src = tmp.newFolder("bars");
        bar(src, "a.bar");
        // nowhere to sign into: a source that is no .bar file, an option that is not -t
        for (String out : new String[] { run(ROOT + "/bin/batchbar-signer", bar(tmp.getRoot(), "a.zip").getPath(), p12, "secret1"),
                run(ROOT + "/bin/batchbar-signer", src.getPath(), p12, "secret1", "-target", "out") })
            assertTrue(out, out.contains("Usage:") && out.endsWith("exit=255"));
        // an installation without bin/blackberry-signer: the signer cannot be started
        File lib = new File(tmp.getRoot(), "sdk/lib");
        lib.mkdirs();
        Files.copy(new File(ROOT, "lib/AndroidTools.jar").toPath(), new File(lib, "AndroidTools.jar").toPath());
        String out = run("java", "-cp", lib + "/*", "net.rim.tools.batchsigner.BatchBarSigner", src.getPath(), p12, "secret1", "-t", tmp.getRoot() + "/signed");
        assertTrue(out, out.endsWith("exit=255"));
    }

    @Test
    public void batchSigner006() throws Exception {
        assertTrue(run("java", "-cp", ROOT + "/lib/*", "net.rim.tools.apk2bar.signer.core.BatchBarSigner", "-v").contains("Batch Bar Signer version"));
        configure();
        File src = tmp.newFolder("bars");
        bar(src, "a.bar");
        bar(src, "b.bar");
        assertBatch(src, run("java", "-cp", ROOT + "/lib/*", "net.rim.tools.apk2bar.signer.core.BatchBarSigner", src.getPath(),
                new File(rim, "author.p12").getPath(), "secret1", "-t", tmp.getRoot() + "/signed"));
    }

    @Test
    public void batchSigner006InstalledInAFolderWithASpaceAndGivenAFileThatIsNoBar() throws Exception {
        configure();
        File src = tmp.newFolder("bars");
        bar(src, "a.bar");
        bar(src, "b.bar");
        File lib = tmp.newFolder("Android tools");
        for (String jar : new String[] { "AndroidTools.jar", "BarSigner.jar" })
            Files.copy(new File(ROOT, "lib/" + jar).toPath(), new File(lib, jar).toPath());
        assertBatch(src, run("java", "-cp", lib + "/*", "net.rim.tools.apk2bar.signer.core.BatchBarSigner", src.getPath(),
                new File(rim, "author.p12").getPath(), "secret1", "-t", tmp.getRoot() + "/signed"));
        String out = run("java", "-cp", ROOT + "/lib/*", "net.rim.tools.apk2bar.signer.core.BatchBarSigner",
                bar(src, "app.zip").getPath(), new File(rim, "author.p12").getPath(), "secret1");
        assertTrue(out, out.contains("not a .bar file") && out.endsWith("exit=255"));
    }

    void assertBatch(File src, String out) throws Exception {
        assertTrue(out, out.contains("[a.bar] Signed") && out.contains("[b.bar] Signed") && out.endsWith("exit=0"));
        File signed = new File(tmp.getRoot(), "signed");
        assertSigned(new File(signed, "a.bar"));
        assertSigned(new File(signed, "b.bar"));
        File[] logs = new File(signed, "log").listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("Total number of successfully signed bars = 2"));
        assertEquals("1.0.0.7", new String(Files.readAllBytes(new File(src, "a.lsv").toPath())));
    }

    /** The author keystore and signing token of a registration, made with the SDK key tool. */
    void configure() throws Exception {
        String out = run(ROOT + "/bin/blackberry-keytool", "-genkeypair", "-keystore", new File(rim, "author.p12").getPath(),
                "-storepass", "secret1", "-dname", "CN=Tester", "-alias", "author");
        assertTrue(out, out.endsWith("exit=0"));
        Files.write(Tools.getTokenFile().toPath(), "token".getBytes());
    }

    /** Fills and submits the registration panel that is showing; returns its fields. */
    List<JTextField> register(String author, String password) throws Exception {
        final File token = new File(tmp.getRoot(), "token.csk");
        Files.write(token.toPath(), "token".getBytes());
        final List<JTextField> fields = new ArrayList<JTextField>();
        for (Component c : find(RegistrationPanel.class, null).getComponents())
            if (c instanceof JTextField)
                fields.add((JTextField) c);
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText(token.getPath());
            fields.get(1).setText(author);
            fields.get(2).setText(password);
            fields.get(3).setText(password);
        });
        click("Register");
        return fields;
    }

    static File bar(File dir, String name) throws Exception {
        File bar = new File(dir, name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bar));
        zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        zip.write(("Archive-Manifest-Version: 1.1\nArchive-Created-By: test\nPackage-Name: com.example.app\n"
                + "Package-Version: 1.0.0.7\nPackage-Type: application\n").getBytes());
        zip.putNextEntry(new ZipEntry("android/classes.dex"));
        zip.write("dex".getBytes());
        zip.close();
        return bar;
    }

    static List<String> entries(File bar) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipFile zip = new ZipFile(bar);
        for (ZipEntry e : Collections.list(zip.entries()))
            names.add(e.getName());
        zip.close();
        return names;
    }

    public static void assertSigned(File bar) throws Exception {
        List<String> names = entries(bar);
        for (String s : SIGNATURES)
            assertTrue(bar + ": " + names, names.contains(s));
    }

    /** Runs a command in the temporary folder; returns its output followed by "exit=" and its exit code. */
    String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return out + "exit=" + p.waitFor();
    }

    public static void click(String text) throws Exception {
        final AbstractButton b = find(AbstractButton.class, text);
        SwingUtilities.invokeLater(b::doClick);
    }

    public static <T> T find(Class<T> type, String text) throws Exception {
        for (int i = 0; i < 300; i++) {
            T t = find(Window.getWindows(), type, text);
            if (t != null)
                return t;
            Thread.sleep(100);
        }
        throw new AssertionError(type.getSimpleName() + " " + text + " not shown");
    }

    public static <T> T find(Component[] components, Class<T> type, String text) {
        for (Component c : components) {
            if (!c.isShowing())
                continue;
            if (type.isInstance(c) && (text == null || c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())))
                return type.cast(c);
            if (c instanceof Container) {
                T t = find(((Container) c).getComponents(), type, text);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++)
            Thread.sleep(100);
        assertTrue(condition.call());
    }
}
