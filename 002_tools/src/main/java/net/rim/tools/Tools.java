/*
 * Static helpers for OS detection, Swing dialogs for signing setup and password entry, per-user
 * file locations, SDK launcher paths, and running an external process to completion. Each dialog
 * method builds its UI inside a task. The task runs directly when the caller is already on the
 * Swing event thread, and otherwise through invokeAndWait, so callers on any thread block until
 * the user answers. Non-empty passwords entered in the signing dialog are stored in the static
 * keystorePassword and cskPassword fields.
 */
package net.rim.tools;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateParsingException;
import java.util.Arrays;

import javax.swing.JDialog;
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
  public static final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
  public static final boolean isLinux = System.getProperty("os.name").toLowerCase().contains("linux");
  public static final boolean isMac = System.getProperty("os.name").toLowerCase().contains("mac");
  /**
   * Boolean.valueOf is true only for "true" in any letter case, so an unset variable means false.
   * When true, caught dialog exceptions are printed, and syncExec echoes its arguments and the
   * child's output.
   */
  public static final boolean debug = Boolean.valueOf(System.getenv("net_rim_tools_debug"));
  public static String keystorePassword = null;
  public static String cskPassword = null;

  public static boolean configureSigning(final Component c, final String questionText) {
    // One-element array so the anonymous task can hand back its result; invokeAndWait has finished
    // before the value is read.
    final boolean[] confirmed = new boolean[] {false};
    try {
      Runnable task = new Runnable() {
        @Override
        public void run() {
          // A null question skips the confirmation and opens the dialog directly; answering No
          // leaves confirmed false.
          if (questionText == null || JOptionPane.showConfirmDialog(c, questionText, "Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(c), "BlackBerry Signing Configuration", Dialog.ModalityType.APPLICATION_MODAL);
            RegistrationPanel registrationPanel = new RegistrationPanel();
            dialog.add(registrationPanel);
            dialog.pack();
            // The dialog is application-modal, so setVisible blocks until it is closed, and only
            // then are the panel's passwords read.
            dialog.setVisible(true);
            char[] password = registrationPanel.getCSKPassword();
            // An empty entry leaves the previously stored static password unchanged rather than
            // clearing it.
            if (password.length > 0)
              cskPassword = new String(password);
            password = registrationPanel.getKeystorePassword();
            if (password.length > 0)
              keystorePassword = new String(password);
            confirmed[0] = true;
          }
        }
      };
      if (SwingUtilities.isEventDispatchThread()) {
        task.run();
      } else {
        SwingUtilities.invokeAndWait(task); // must execute in EDT
      }
    } catch (Exception ex) {
      if (debug) {
        ex.printStackTrace();
      }
    }
    return confirmed[0];
  }

  public static void initUI(String appName) {
    // setup UI
    System.setProperty("java.awt.headless", "false");
    System.setProperty("java.net.preferIPv4Stack", "true");
    if (isMac) {
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", appName);
    }
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static String getSdkBinaryLocation(String name) {
    String app = Tools.class.getProtectionDomain().getCodeSource().getLocation().getPath();

    // On Windows the code source path looks like "/C:/..."; dropping the leading slash puts the
    // drive letter first.
    if (isWindows && app.charAt(0) == '/') {
      app = app.substring(1);
    }

    if (app.charAt(app.length() - 1) == '/') {
      app = app.substring(0, app.length() - 1);
    }

    // Example for the jar case: "/opt/sdk/lib/AndroidTools.jar" minus its last 20 characters
    // ("lib/AndroidTools.jar") leaves "/opt/sdk/", and "bin/" is appended.
    if (app.endsWith("/sdk/build/classes")) {
      // Development environment, use the executable from the sdk/bin directory
      app = app.substring(0, app.length() - 7) + "sdk/bin/";
    } else if (app.endsWith("/lib/AndroidTools.jar")) {
      // Run from a jar in <SDK>/lib, use the executable from <SDK>/bin
      app = app.substring(0, app.length() - 20) + "bin/";
    } else {
      // From any other location only the bare name is returned, with ".bat" added on Windows.
      app = "";
    }

    app = app + name;
    if (Tools.isWindows)
      app = app + ".bat";
    // The code source path is URL-encoded; only escaped spaces are turned back, and other escapes
    // stay as they are.
    app = app.replace("%20", " ");
    return app;
  }

  public static String promptForPassword(final Component c, final String message) {
    final String[] password = new String[] {null};
    try {
      Runnable task = new Runnable() {
        @Override
        public void run() {
          final JPasswordField pf = new JPasswordField();
          JLabel label = new JLabel(message + "  ");
          label.setLabelFor(pf);
          JPanel panel = new JPanel();
          panel.setLayout(new GridLayout(2, 1));
          panel.add(label);
          panel.add(pf);
          // Requesting focus once the panel is placed in the dialog gives the password field the
          // keyboard focus when the prompt appears.
          panel.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorRemoved(AncestorEvent ae) {
            }

            @Override
            public void ancestorMoved(AncestorEvent ae) {
            }

            @Override
            public void ancestorAdded(AncestorEvent ae) {
              pf.requestFocusInWindow();
            }
          });
          if (JOptionPane.showConfirmDialog(c, panel, "Password Prompt", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // Cancel, closing the dialog or a failed task all return null; OK with nothing typed
            // returns an empty string.
            password[0] = new String(pf.getPassword());
          }
        }
      };
      if (SwingUtilities.isEventDispatchThread()) {
        task.run();
      } else {
        SwingUtilities.invokeAndWait(task); // must execute in EDT
      }
    } catch (Exception ex) {
      if (debug) {
        ex.printStackTrace();
      }
    }
    return password[0];
  }

  public static File getKeystore() {
    return new File(Tools.getRimHome(), "author.p12");
  }

  public static boolean testKeystore(String password) {
    File keystore = getKeystore();
    // A missing keystore fails the test. A wrong password makes load throw, and the general catch
    // turns that into false.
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
      } catch (CertificateParsingException ex) {
        // the password was accepted, only the certificate could not be parsed
        return true;
      } catch (Exception ex) {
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

  public static File getRimHome() {
    String os = System.getProperty("os.name");
    String fs = System.getProperty("file.separator");
    String home = System.getProperty("user.home");
    String rim = "Research In Motion";
    File dir;
    if (os.startsWith("Mac OS X")) {
      dir = new File(home, "Library");
      // Library is created first because mkdir makes only the last path component.
      if (!dir.exists()) {
        dir.mkdir();
      }
      dir = new File(dir, rim);
    } else if (os.startsWith("Windows")) {
      if (os.contains("Windows XP") || os.contains(" 2000") || os.contains(" 2003")) {
        dir = new File(home, "Local Settings" + fs + "Application Data" + fs + rim);
      } else {
        dir = new File(home, "AppData" + fs + "Local" + fs + rim);
      }
    } else {
      dir = new File(home, ".rim");
    }
    // mkdir creates a single level, so it fails when a parent such as AppData\Local is missing.
    // The second check then falls back to a folder directly in home.
    if (!dir.exists()) {
      dir.mkdir();
    }
    if (!dir.exists()) {
      // Fall back to a directory directly in the user's home
      dir = new File(home, rim);
      dir.mkdir();
    }

    return dir;
  }

  public static int syncExec(OutputStream out, String... args) throws IOException, InterruptedException {
    if (Tools.debug)
      System.out.println(Arrays.toString(args));
    ProcessBuilder pb = new ProcessBuilder(args);
    // Merging stderr into stdout lets one read loop drain everything, so the child cannot stall on
    // a full error pipe.
    pb.redirectErrorStream(true);
    Process p = pb.start();
    InputStream in = p.getInputStream();
    try {
      int value;
      // Copies one byte at a time until end of stream, which comes when the child closes its
      // output.
      while ((value = in.read()) >= 0) {
        if (Tools.debug)
          System.out.write(value);
        if (out != null) {
          out.write(value);
        }
      }
    } catch (IOException e) {
      // On a read or write failure the child is killed before the exception is rethrown, so it
      // does not keep running.
      p.destroy();
      throw e;
    } finally {
      in.close();
      p.getOutputStream().close();
    }
    // Returns the child's exit code; waitFor is reached only after the child's output has been
    // read to the end.
    return p.waitFor();
  }
}
