/*
 * Static helpers shared by the tools: they detect the host OS, set up Swing and icons, show modal
 * dialogs for signing setup and password entry, find the SDK install and per-user settings
 * directory, and run external commands. Dialog methods always run their Swing work on the event
 * dispatch thread and block the caller until it finishes; configureSigning stores a non-empty
 * password in the shared static keystorePassword. getSdkRoot caches its answer in a static field,
 * and the call that first finds it also deletes other platforms' files and sets execute bits in
 * the install. getSdkBinaryLocation depends on getSdkRoot, and the keystore and CSK file getters
 * depend on getRimHome, which may create directories.
 */
package net.rim.tools;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.rim.tools.signing.RegistrationPanel;

public class Tools {

    /**
     * Computed once at class load by case-insensitive substring tests on os.name, so the three
     * flags are separate checks; getSdkRoot tests them in the order Windows, Linux, Mac.
     */
    public static final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
    public static final boolean isLinux = System.getProperty("os.name").toLowerCase().contains("linux");
    public static final boolean isMac = System.getProperty("os.name").toLowerCase().contains("mac");
    /**
     * Boolean.valueOf returns false for null or anything but "true" (any case), so debug output is
     * off unless this environment variable is set to true.
     */
    public static final boolean debug = Boolean.valueOf(System.getenv("net_rim_tools_debug"));

    /**
     * Set only by configureSigning when the registration panel returns a non-empty password; stays
     * null until then, and an empty entry keeps the earlier value.
     */
    public static String keystorePassword = null;
    public static String cskPassword = null;

    /**
     * Returns true once the registration dialog has been shown and closed, whatever the user did
     * in it. It returns false if the user answers No or an exception occurs. A null questionText
     * skips the Yes/No confirmation and opens the dialog directly.
     */
    public static boolean configureSigning(final java.awt.Component c, final String questionText, final List<? extends Image> titleIcons) {
        // One-element array so the anonymous Runnable can hand its result back, since captured
        // locals cannot be reassigned.
        final boolean[] b = new boolean[] { false };

        try {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    if (questionText == null || JIconOptionPane.showConfirmDialog(c, questionText, "Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, titleIcons) == JOptionPane.YES_OPTION) {
                        JEscapeDialog d = new JEscapeDialog(SwingUtilities.getWindowAncestor(c), "BlackBerry Signing Configuration", Dialog.ModalityType.APPLICATION_MODAL);
                        if (!isMac) {
                            d.setIconImages(getBBIcons("signing"));
                        }
                        RegistrationPanel rf = new RegistrationPanel();
                        d.add(rf);
                        d.pack();
                        // The dialog is application-modal, so setVisible blocks until it closes
                        // and the password below is read after the user is done.
                        d.setVisible(true);
                        char[] p = rf.getKeystorePassword();
                        if (p.length > 0) {
                            keystorePassword = new String(p);
                        }
                        b[0] = true;
                    }
                }
            };
            // SwingUtilities.invokeAndWait throws an Error when called on the event dispatch
            // thread, so in that case the runnable is run directly instead.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (Exception ex) {
            // Exceptions, including interruption while waiting, are swallowed, and the method
            // returns whatever b[0] held at that point.
            if (debug) {
                ex.printStackTrace();
            }
        }
        return b[0];
    }

    /**
     * Sets process-wide properties and the system look and feel. These affect only AWT/Swing
     * objects created afterwards, so it is meant to run before any UI is built.
     */
    public static void initUI(String appName, String iconBase) {
        System.setProperty("java.awt.headless", "false");
        System.setProperty("java.net.preferIPv4Stack", "true");
        if (isMac) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name",
                    appName);
        }
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isMac) {
            try {
                // The Apple application class is reached by reflection, so nothing here links
                // against it. If the class or any method is missing, the empty catch leaves the
                // dock icon and About menu unchanged.
                Class app = Class.forName("com.apple.eawt.Application");
                Method getApp = app.getMethod("getApplication");
                Method setIcon = app.getMethod("setDockIconImage", Image.class);

                Object appInstance = getApp.invoke(null);
                // Loads icons/<iconBase>256.png relative to this class's package. A missing
                // resource makes the ImageIcon constructor fail, and the catch below absorbs it.
                setIcon.invoke(appInstance, new ImageIcon(Tools.class.
                        getResource("icons/" + iconBase + "256.png")).
                        getImage());

                Method disableAbout = app.getMethod("setEnabledAboutMenu",
                        boolean.class);
                disableAbout.invoke(appInstance, Boolean.FALSE);
            } catch (Exception e) {}
        }
    }

    /**
     * Halving from 256 tries sizes 256, 128, 64, 32 and 16, largest first. The first missing size
     * ends the search. For example, if <iconBase>64.png is absent, only the 256 and 128 images are
     * returned, even if 32 and 16 exist.
     */
    public static List<Image> getBBIcons(String iconBase) {
        List<Image> icons = new ArrayList<Image>();
        for (int i = 256; i >= 16; i >>= 1) {
            URL icon = Tools.class.getResource("icons/" + iconBase + i + ".png");
            if (icon == null) {
                return icons;
            }
            icons.add(new ImageIcon(icon).getImage());
        }
        return icons;
    }

    /**
     * Cache for getSdkRoot; it stays null while no location matches, so every later call retries
     * the lookup.
     */
    private static File sdkRoot = null;

    /**
     * Derives the SDK root from where this class was loaded, trying three layouts in turn. It
     * returns null if none match.
     */
    public static File getSdkRoot() {
        if (sdkRoot == null) {
            try {
                URL url = Tools.class.getResource("Tools.class");
                String path = url.getPath();
                int i;
                // Class loaded from a build tree. "/sdk/build/" is 11 characters, so
                // /w/sdk/build/classes/net/rim/tools/Tools.class gives i pointing at that segment
                // and a root of file:/w/sdk/build/sdk.
                if ("file".equalsIgnoreCase(url.getProtocol())
                        && (i = path.lastIndexOf("/sdk/build/")) >= 0) {
                    sdkRoot = new File(new URI("file:" + path.substring(0, i + 11) + "sdk"));
                } else if ("jar".equals(url.getProtocol()) && path.startsWith("file:")
                        && path.endsWith("/lib/AndroidTools.jar!/net/rim/tools/Tools.class")) {
                    // Class loaded from the jar. The checked suffix
                    // "/lib/AndroidTools.jar!/net/rim/tools/Tools.class" is 48 characters, so
                    // file:/opt/x/lib/AndroidTools.jar!/... becomes the URI file:/opt/x.
                    sdkRoot = new File(new URI(path.substring(0, path.length() - 48)));
                } else {
                    url = Tools.class.getProtectionDomain().getCodeSource().getLocation();
                    path = url.getPath();
                    if ("file".equalsIgnoreCase(url.getProtocol()) && path.endsWith("/lib/AndroidTools.jar")) {
                        // Strips the 21-character "/lib/AndroidTools.jar". The three-argument URI
                        // constructor quotes characters such as spaces that would make a
                        // single-string URI invalid.
                        sdkRoot = new File(new URI("file", path.substring(0, path.length() - 21), null));
                    }
                }
                // Runs only in the call that first fills the cache, so the install is pruned and
                // fixed up once per JVM.
                if (sdkRoot != null) {
                    if (isWindows) {
                        // On Windows, removes the shell scripts, the Linux launchers and icons,
                        // and the Mac bundles. Mac run.sh files go before MAC_FILES so their MacOS
                        // directories are empty when deleted.
                        delete(sdkRoot, EXECUTABLES);
                        delete(sdkRoot, LINUX_EXECUTABLES);
                        delete(sdkRoot, LINUX_ICONS);
                        delete(sdkRoot, MAC_EXECUTABLES);
                        delete(sdkRoot, MAC_FILES);
                    } else if (isLinux) {
                        delete(sdkRoot, WINDOWS_FILES);
                        delete(sdkRoot, MAC_EXECUTABLES);
                        delete(sdkRoot, MAC_FILES);
                        setExecutable(sdkRoot, EXECUTABLES);
                        setExecutable(sdkRoot, LINUX_EXECUTABLES);

                        // install Linux desktop icons
                        File userHome = new File(System.getProperty("user.home"));
                        for (String li : LINUX_ICONS) {
                            File icon = new File(sdkRoot, li);
                            File target_icon = new File(userHome, li);
                            if (icon.isFile() && !target_icon.exists()) {
                                // Creates just ~/.icons; mkdir makes one level, which is enough
                                // here because the home directory already exists.
                                target_icon.getParentFile().mkdir();
                                InputStream in = new FileInputStream(icon);
                                try {
                                    OutputStream out = new FileOutputStream(target_icon);
                                    try {
                                        byte[] buf = new byte[1024];
                                        int len;
                                        // read returns -1 at end of file, so the loop copies in
                                        // chunks of up to 1024 bytes until then.
                                        while ((len = in.read(buf)) > 0) {
                                            out.write(buf, 0, len);
                                        }
                                    } finally {
                                        out.close();
                                    }
                                } finally {
                                    in.close();
                                }
                            }
                        }
                    } else if (isMac) {
                        delete(sdkRoot, WINDOWS_FILES);
                        delete(sdkRoot, LINUX_EXECUTABLES);
                        delete(sdkRoot, LINUX_ICONS);

                        setExecutable(sdkRoot, EXECUTABLES);
                        setExecutable(sdkRoot, MAC_EXECUTABLES);
                    }
                }
            } catch (Exception e) {
                // If an exception occurs after sdkRoot was assigned, the remaining pruning is
                // skipped but the root is still cached and returned.
                e.printStackTrace();
            }
        }
        return sdkRoot;
    }

    /**
     * Extension-less shell launchers: deleted on Windows, marked executable on Linux and Mac.
     */
    private static final String EXECUTABLES[] = { "bin/batchbar-deploy", "bin/batchbar-signer", "bin/blackberry-adbproxy",
                                                  "bin/blackberry-apkpackager", "bin/blackberry-connect",
                                                  "bin/blackberry-debugtokenrequest", "bin/blackberry-deploy",
                                                  "bin/blackberry-keytool", "bin/blackberry-packager",
                                                  "bin/blackberry-signer" };
    private static final String MAC_EXECUTABLES[] = { "BlackBerry ADB Proxy Manager.app/Contents/MacOS/run.sh",
                                                      "BlackBerry APK Packager.app/Contents/MacOS/run.sh",
                                                      "BlackBerry Debug Token Request.app/Contents/MacOS/run.sh",
                                                      "BlackBerry Deploy.app/Contents/MacOS/run.sh",
                                                      "BlackBerry Signer.app/Contents/MacOS/run.sh" };
    private static final String LINUX_EXECUTABLES[] = { "BlackBerry_ADB_Proxy_Manager.desktop",
                                                        "BlackBerry_APK_Packager.desktop",
                                                        "BlackBerry_Debug_Token_Request.desktop",
                                                        "BlackBerry_Deploy.desktop",
                                                        "BlackBerry_Signer.desktop" };

    /**
     * Ordered so each file comes before its directory, because File.delete removes only empty
     * directories. For example, Contents/Resources/icon.icns precedes Contents/Resources, and the
     * bundle root comes last.
     */
    private static final String MAC_FILES[] = {

        "BlackBerry ADB Proxy Manager.app/Contents/MacOS",
        "BlackBerry ADB Proxy Manager.app/Contents/Resources/icon.icns",
        "BlackBerry ADB Proxy Manager.app/Contents/Resources",
        "BlackBerry ADB Proxy Manager.app/Contents/Info.plist",
        "BlackBerry ADB Proxy Manager.app/Contents",
        "BlackBerry ADB Proxy Manager.app",

        "BlackBerry APK Packager.app/Contents/MacOS",
        "BlackBerry APK Packager.app/Contents/Resources/icon.icns",
        "BlackBerry APK Packager.app/Contents/Resources",
        "BlackBerry APK Packager.app/Contents/Info.plist",
        "BlackBerry APK Packager.app/Contents",
        "BlackBerry APK Packager.app",

        "BlackBerry Debug Token Request.app/Contents/MacOS",
        "BlackBerry Debug Token Request.app/Contents/Resources/icon.icns",
        "BlackBerry Debug Token Request.app/Contents/Resources",
        "BlackBerry Debug Token Request.app/Contents/Info.plist",
        "BlackBerry Debug Token Request.app/Contents",
        "BlackBerry Debug Token Request.app",

        "BlackBerry Deploy.app/Contents/MacOS",
        "BlackBerry Deploy.app/Contents/Resources/icon.icns",
        "BlackBerry Deploy.app/Contents/Resources",
        "BlackBerry Deploy.app/Contents/Info.plist",
        "BlackBerry Deploy.app/Contents",
        "BlackBerry Deploy.app",

        "BlackBerry Signer.app/Contents/MacOS",
        "BlackBerry Signer.app/Contents/Resources/icon.icns",
        "BlackBerry Signer.app/Contents/Resources",
        "BlackBerry Signer.app/Contents/Info.plist",
        "BlackBerry Signer.app/Contents",
        "BlackBerry Signer.app"
    };

    /**
     * Batch scripts and executables that exist only for Windows; removed on Linux and Mac.
     */
    private static final String WINDOWS_FILES[] = { "bin/batchbar-deploy.bat", "bin/batchbar-signer.bat",
                                                    "bin/blackberry-adbproxy.bat", "bin/blackberry-apkpackager.bat",
                                                    "bin/blackberry-connect.bat", "bin/blackberry-debugtokenrequest.bat",
                                                    "bin/blackberry-deploy.bat", "bin/blackberry-keytool.bat",
                                                    "bin/blackberry-packager.bat", "bin/blackberry-signer.bat",
                                                    "BlackBerry ADB Proxy Manager.exe",
                                                    "BlackBerry APK Packager.exe",
                                                    "BlackBerry Debug Token Request.exe",
                                                    "BlackBerry Deploy.exe",
                                                    "BlackBerry Signer.exe" };

    /**
     * ".icons" is last so that, when deleting on Windows or Mac, the directory is empty by the
     * time it is reached.
     */
    private static final String LINUX_ICONS[] = { ".icons/BlackBerry_ADB_Proxy_Icon.png",
                                                  ".icons/BlackBerry_APK_Packager_Icon.png",
                                                  ".icons/BlackBerry_Debug_Token_Request_Icon.png",
                                                  ".icons/BlackBerry_Deploy_Icon.png",
                                                  ".icons/BlackBerry_Signer_Icon.png",
                                                  ".icons" };

    /**
     * Each entry is resolved against the cached sdkRoot. Absent entries are skipped, and a failed
     * delete is only reported on stderr.
     */
    private static void delete(File root, String[] files) {
        for (String s : files) {
            File f = new File(sdkRoot, s);
            if (f.exists() && !f.delete()) {
                System.err.println("Could not delete: " + f.getAbsolutePath());
            }
        }
    }

    /**
     * Leaves files alone if they are already executable. Otherwise it tries execute permission for
     * everyone first, then owner-only, stopping at the first success; directories and missing
     * paths are skipped.
     */
    private static void setExecutable(File root, String[] files) {
        for (String s : files) {
            File f = new File(sdkRoot, s);
            if (f.isFile() && !(f.canExecute() || f.setExecutable(true, false) || f.setExecutable(true, true))) {
                System.err.println("Could not set executable permission for: " + f.getAbsolutePath());
            }
        }
    }

    /**
     * Appends .bat on Windows. If no SDK root is found, it returns just the name so the process
     * launch searches PATH. A missing file is only reported, and the absolute path is still
     * returned.
     */
    public static String getSdkBinaryLocation(String name) {
        if (isWindows) {
            name += ".bat";
        }
        File f = getSdkRoot();
        if (f == null) {
            System.err.println("Could not find BlackBerry SDK root.");
            return name; // try from the path
        }
        f = new File(f, "bin" + File.separator + name);
        if (!f.isFile()) {
            System.err.println("Could not find: " + f.getAbsolutePath());
        }
        // The execute-bit check is skipped on Windows, where the .bat extension decides how the
        // script runs.
        if (!(isWindows || f.canExecute() || f.setExecutable(true, false) || f.setExecutable(true, true))) {
            System.err.println("Could not set executable permission for: " + f.getAbsolutePath());
        }
        if (debug) {
            System.out.println(f.getAbsolutePath());
        }
        return f.getAbsolutePath();
    }

    /**
     * Returns the entered text when OK is chosen, an empty string if OK is pressed with an empty
     * field, and null on cancel, close or any exception.
     */
    public static String promptForPassword(final java.awt.Component c, final String message, final List<? extends Image> titleIcons) {
        final String[] password = new String[1];

        try {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    final JPasswordField pf = new JPasswordField();
                    JLabel l = new JLabel(message + "  ");
                    l.setLabelFor(pf);
                    JPanel p = new JPanel();
                    // Two rows, one column: the label sits above the password field.
                    p.setLayout(new GridLayout(2, 1));
                    p.add(l);
                    p.add(pf);

                    // When the panel is placed into the option pane's dialog, focus moves to the
                    // password field so typing goes there rather than to a button.
                    p.addAncestorListener(new AncestorListener() {

                        @Override
                        public void ancestorAdded(AncestorEvent ae) {
                            pf.requestFocusInWindow();
                        }

                        @Override
                        public void ancestorRemoved(AncestorEvent ae) {
                        }

                        @Override
                        public void ancestorMoved(AncestorEvent ae) {
                        }
                    });

                    if (JIconOptionPane.showConfirmDialog(c, p, "Password Prompt", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, titleIcons) == JOptionPane.OK_OPTION) {
                        password[0] = new String(pf.getPassword());
                    }
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (Exception ex) {
            if (debug) {
                ex.printStackTrace();
            }
        }
        return password[0];
    }

    public static File getKeystore() {
        // Goes through getRimHome, so even computing this path may create the settings directory.
        return new File(getRimHome(), "author.p12");
    }

    /**
     * Returns true only if author.p12 exists and loads as PKCS#12 with this password. A wrong
     * password makes load throw and gives false, as does a null password, whose toCharArray throws
     * inside the try.
     */
    public static boolean testKeystore(String password) {
        File keystore = getKeystore();
        if (keystore.isFile()) {
            try {
                KeyStore ks = KeyStore.getInstance("pkcs12");
                FileInputStream in = new FileInputStream(keystore);
                try {
                    ks.load(in, password.toCharArray());
                } finally {
                    in.close();
                }
                return true;
            } catch (java.security.cert.CertificateParsingException ex) {
                // ignore as the password was correct
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static File getSignerCSKFile() {
        return new File(getRimHome(), "barsigner.csk");
    }

    public static File getTokenFile() {
        return new File(getRimHome(), "bbidtoken.csk");
    }

    /**
     * Picks a per-user directory by OS: ~/Library/Research In Motion on Mac OS X,
     * AppData\Local\Research In Motion on newer Windows, and ~/.rim elsewhere. It creates the last
     * level if needed.
     */
    public static File getRimHome() {
        String os = System.getProperty("os.name");
        String fs = System.getProperty("file.separator");
        String home = System.getProperty("user.home");
        String rim = "Research In Motion";
        File f;
        if (os.startsWith("Mac OS X")) {
            f = new File(home, "Library");
            if (!f.exists()) {
                // mkdir creates one level only, so Library is made first to let the next mkdir
                // succeed.
                f.mkdir();
            }
            f = new File(f, rim);
        }
        else if (os.startsWith("Windows")) {
            // Windows XP, 2000 and 2003 use "Local Settings", newer versions "AppData"
            if (!os.contains("Windows XP")
                && !os.contains(" 2000")
                && !os.contains(" 2003")
            ){
                f = new File(home, "AppData"+fs+"Local"+fs+rim);
            }
            else {
                f = new File(home, "Local Settings"+fs+"Application Data"+fs+rim);
            }
        }
        else {
            f = new File(home, ".rim");
        }
        if (!f.exists()) {
            f.mkdir();
        }
        if (!f.exists()) { // can't create, fall back to $HOME
            f = new File(home, rim);
            // If this mkdir also fails, the path is still returned, and later reads or writes
            // under it will fail.
            f.mkdir();
        }
        return f;
    }

    /**
     * Runs the command, waits for it and returns its exit code. Combined output is copied byte by
     * byte to out when non-null, and to System.out in debug mode. The caller keeps ownership of
     * out, which is not closed here.
     */
    public static int syncExec(OutputStream out, String ... args) throws IOException, InterruptedException {
        if (debug) {
            System.out.println(Arrays.toString(args));
        }
        ProcessBuilder pb = new ProcessBuilder(args);
        // Merging stderr into stdout means draining one stream is enough; a separate unread stderr
        // pipe could fill and stall the child.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        InputStream in = p.getInputStream();
        try {
            int i;
            while ((i = in.read()) >= 0) {
                if (debug) {
                    System.out.write(i);
                }

                if (out != null) {
                    out.write(i);
                }
            }
        } catch (IOException e) {
            // A read failure kills the child before rethrowing, so no orphan process is left
            // running.
            p.destroy();
            throw e;
        } finally {
            in.close();
            // The child's stdin is closed only after its output ends, so it is never sent any
            // input.
            p.getOutputStream().close();
        }
        // The output stream has already reached its end, so this normally returns promptly; an
        // interrupt while waiting propagates as InterruptedException.
        return p.waitFor();
    }

}
