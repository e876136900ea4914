/*
 * Provides a window that signs a BAR file by running the SDK's blackberry-signer program and
 * showing its output. A document listener rechecks the path field on every edit and enables Sign
 * only for an existing file ending in .bar. Sign disables the inputs and runs this object's run
 * method on a new thread. That method saves the path to Settings, makes sure signing is
 * configured, gathers the passwords, streams the child process output into the log area and
 * finally re-enables the controls on the event thread. Passwords live in the static
 * Tools.keystorePassword and Tools.cskPassword fields, which the constructor seeds and each run
 * updates.
 */
package net.rim.tools.signing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.rim.tools.Settings;
import net.rim.tools.Tools;

/**
 * GUI frame for signing BAR.
 */
public final class SigningFrame extends JFrame implements DocumentListener, Runnable {

    private JTextField barField;
    private JLabel barLabel;
    private JButton browseButton;
    private JButton closeButton;
    private JButton configureButton;
    private JLabel errorLabel;
    private JScrollPane jScrollPane;
    private JTextArea jTextArea;
    private JProgressBar progressBar;
    private JButton signButton;

    /**
     * Creates new signing GUI frame.
     * @param bar bar file path (or null when it will be loaded from local config)
     * @param storepass keystore password
     * @param cskpass signature key password
     */
    public SigningFrame(String bar, String storepass, String cskpass) {
        super("BlackBerry Signer");
        if (!Tools.isMac) {
            setIconImages(Tools.getBBIcons("signing"));
        }
        // The constructor arguments overwrite the shared password fields even when null, so a
        // frame opened without passwords clears any cached ones.
        Tools.keystorePassword = storepass;
        Tools.cskPassword = cskpass;        
        initComponents();
        // With no path given, the path last saved by run() under the 'bar' setting is restored; if
        // that lookup returns null, the field stays empty.
        if (bar == null) {
            bar = new Settings().get("bar");
        }
        if (bar != null) {
            barField.setText(bar);
        }
        getRootPane().setDefaultButton(signButton);
        // The listener is added only after the initial text is set, so filling the field above
        // does not trigger it. The direct changedUpdate(null) call does the first check instead,
        // which works because the handler never reads its event.
        barField.getDocument().addDocumentListener(this);
        changedUpdate(null);
        progressBar.setVisible(false);
    }

    
    @Override
    public void insertUpdate(DocumentEvent de) {
        changedUpdate(de);
    }

    @Override
    public void removeUpdate(DocumentEvent de) {
        changedUpdate(de);
    }

    /**
     * All three document callbacks route here. The check is queued with invokeLater, so it runs on
     * the event thread after the current document change finishes and reads the field's final
     * text.
     */
    @Override
    public void changedUpdate(DocumentEvent de) {
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                String bar = barField.getText();
                // The suffix test is case-sensitive and the path must name a regular file: an
                // existing '/tmp/app.bar' passes, while 'app.BAR' or a directory named 'x.bar'
                // does not.
                boolean exists = bar.endsWith(".bar") && new File(bar).isFile();
                errorLabel.setVisible(!exists);
                signButton.setEnabled(exists);
            }
        });
    }

    /**
     * Runs on the worker thread started by signButtonActionPerformed, with the inputs already
     * disabled; every return path goes through the finally block, so the controls come back in all
     * cases.
     */
    @Override
    public void run() {
        try {
            File barFile = new File(barField.getText());
            Settings settings = new Settings();
            // The absolute path is stored and written out first, so it is remembered even if
            // configuration or password entry is cancelled below.
            settings.set("bar", barFile.getAbsolutePath());
            settings.synchronize();
            StringBuilder sb = new StringBuilder();
            // Clears the log left by any previous run.
            jTextArea.setText(sb.toString());
            List<? extends Image> titleIcons = !Tools.isMac ? Tools.getBBIcons("signing") : null;

            // && binds tighter than ||, so configuration is requested when the keystore is
            // missing, or when both the CSK file and the token file are missing. For example, a
            // keystore with only a token file passes, while a keystore with neither file asks. If
            // configureSigning returns false, the run ends.
            if ((!Tools.getKeystore().isFile() || !Tools.getSignerCSKFile().isFile() && !Tools.getTokenFile().isFile()) && 
                    !Tools.configureSigning(this, "BlackBerry Signing configuration is missing. Do you want to configure it now?", titleIcons)) {
                return;
            }
            
            String app = Tools.getSdkBinaryLocation("blackberry-signer");
            String cskPwd = Tools.cskPassword;
            String keystorePwd = Tools.keystorePassword;
            // A cached or command-line CSK password skips the prompt; a null prompt result ends
            // the run without signing.
            if (cskPwd == null) {
                cskPwd = Tools.promptForPassword(this, "Enter CSK password:", titleIcons);
            }
            if (cskPwd == null) {
                return;
            }
            // With no keystore password known, the CSK password is tried first, and the user is
            // asked only when testKeystore rejects it. A null answer skips signing but still
            // reaches the finally block.
            if (keystorePwd == null) {
                keystorePwd = cskPwd;
            }
            if (!Tools.testKeystore(keystorePwd)) {
                keystorePwd = Tools.promptForPassword(this, "Enter keystore password:", titleIcons);
            }
            if (keystorePwd != null) {
                try {
                    sb.append('[').append(barFile.getName()).append("]:Signing started\n");
                    jTextArea.setText(sb.toString());
                    ProcessBuilder pb = new ProcessBuilder(app, "-storepass", keystorePwd, "-cskpass", cskPwd, barFile.getAbsolutePath(), "RDK", "AUTHOR");
                    // Stderr is merged into stdout so that one read loop captures both streams in
                    // the order they were written.
                    pb.redirectErrorStream(true);
                    Process process = pb.start();
                    InputStream is = process.getInputStream();
                    try {
                        byte[] buffer = new byte[1000];
                        int count;
                        // Reads until end of stream, refreshing the log after each chunk of up to
                        // 1000 bytes so output appears as it arrives; the loop blocks this worker
                        // thread, not the event thread.
                        while ((count = is.read(buffer)) >= 0) {
                            sb.append(new String(buffer, 0, count));
                            jTextArea.setText(sb.toString());
                        }
                    } finally {
                        is.close();
                        // The child's stdin pipe is closed here too, inside finally, so it happens
                        // even if reading fails.
                        process.getOutputStream().close();
                    }
                    // Any output mentioning 'password' clears both cached passwords so the next
                    // run prompts again; otherwise the passwords just used are kept for later runs
                    // in this process.
                    boolean pwdError = sb.toString().contains("password");
                    Tools.keystorePassword = pwdError ? null : keystorePwd;
                    Tools.cskPassword = pwdError ? null : cskPwd;
                    // waitFor is reached only after the output stream has ended, and a non-zero
                    // exit code offers to open the signing configuration.
                    if (process.waitFor() != 0) {
                        Tools.configureSigning(this, "Signing failed. Do you want to run Signing Configuration now?", titleIcons);
                    }
                } catch (Exception ex) {
                    sb.append("Error: ").append(ex).append('\n');
                    jTextArea.setText(sb.toString());
                }
            }
        } finally {
            // Re-enabling is posted to the event thread because this method runs on the worker.
            SwingUtilities.invokeLater(new Runnable() {
                
                @Override
                public void run() {
                    update(true);
                }
            });
        }
    }

    /**
     * Passing false disables the path field and the Browse, Sign and Configure buttons and shows
     * the progress bar; passing true reverses this. Close is never touched, so it stays usable
     * during signing.
     */
    private void update(boolean state) {
        barField.setEnabled(state);
        browseButton.setEnabled(state);
        signButton.setEnabled(state);
        configureButton.setEnabled(state);
        progressBar.setVisible(!state);
    }

    /** This method is called from within the constructor to initialize the form. */
    private void initComponents() {

        // This changes a global UIManager default, so every option pane shown afterwards in the
        // application places its buttons to the right.
        UIManager.getDefaults().put("OptionPane.buttonOrientation", SwingConstants.RIGHT);

        barLabel = new JLabel();
        barField = new JTextField();
        browseButton = new JButton();
        configureButton = new JButton();
        signButton = new JButton();
        closeButton = new JButton();
        errorLabel = new JLabel();
        jScrollPane = new JScrollPane();
        jTextArea = new JTextArea();
        progressBar = new JProgressBar();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        getContentPane().setLayout(new GridBagLayout());

        barLabel.setText("BAR File:");
        
        barField.setBorder(BorderFactory.createCompoundBorder(barField.getBorder(), BorderFactory.createEmptyBorder(1, 1, 1, 1)));

        // Row 0 holds the label, the path field spanning three columns and Browse in column 4; the
        // label uses default relative placement, so it lands in the first cell.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.ABOVE_BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        getContentPane().add(barLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.ABOVE_BASELINE_LEADING;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        getContentPane().add(barField, gridBagConstraints);

        browseButton.setText("Browse...");
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.ABOVE_BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(12, 6, 0, 6);
        getContentPane().add(browseButton, gridBagConstraints);

        configureButton.setText("Configure Signing...");
        configureButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                configureButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.ABOVE_BASELINE_TRAILING;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        getContentPane().add(configureButton, gridBagConstraints);

        signButton.setText("Sign");
        signButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                signButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.ABOVE_BASELINE_TRAILING;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        getContentPane().add(signButton, gridBagConstraints);

        closeButton.setText("Close");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.ABOVE_BASELINE_TRAILING;
        gridBagConstraints.insets = new Insets(12, 6, 0, 6);
        getContentPane().add(closeButton, gridBagConstraints);

        // The error label uses a font two points smaller than the default and sits under the field
        // in row 1.
        errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getSize()-2f));
        errorLabel.setForeground(Color.red);
        errorLabel.setText("File not found");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 8, 0, 0);
        getContentPane().add(errorLabel, gridBagConstraints);

        jTextArea.setColumns(20);
        jTextArea.setEditable(false);
        jTextArea.setRows(5);
        jTextArea.setFont(jTextArea.getFont().deriveFont(jTextArea.getFont().getSize()-2f));
        jScrollPane.setViewportView(jTextArea);
        // Row 3 is the log area, which is the only component with a weighty, so it takes all spare
        // height as well as width.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 6, 6, 6);
        getContentPane().add(jScrollPane, gridBagConstraints);

        progressBar.setIndeterminate(true);
        progressBar.setMaximumSize(new Dimension(32767, 21));
        progressBar.setMinimumSize(new Dimension(10, 21));
        progressBar.setPreferredSize(new Dimension(146, 21));
        // Without gridx or gridy the bar follows the previous component, and since the log area
        // ends its row with REMAINDER, the bar starts a new row below it. The negative ipady trims
        // its height.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = -9;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 6, 6, 6);
        getContentPane().add(progressBar, gridBagConstraints);

        pack();
    }

    /**
     * Controls are disabled on the event thread before the worker starts, so a second click cannot
     * start a parallel run.
     */
    private void signButtonActionPerformed(ActionEvent evt) {
        update(false);
        new Thread(this).start();
    }

    private void closeButtonActionPerformed(ActionEvent evt) {
        // Sending WINDOW_CLOSING makes Close behave like the title-bar close button, so
        // EXIT_ON_CLOSE ends the application.
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    private void browseButtonActionPerformed(ActionEvent evt) {
        // The chooser opens at the current field text, and only an approved selection replaces
        // that text, after which the document listener revalidates it.
        JFileChooser jfch = new JFileChooser(barField.getText());
        jfch.setFileFilter(new FileNameExtensionFilter("BAR Files", "bar"));
        if (jfch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            barField.setText(jfch.getSelectedFile().getAbsolutePath());
        }
    }

    private void configureButtonActionPerformed(ActionEvent evt) {
        // Passes null as the message where run() passes a question, and the returned value is not
        // used.
        Tools.configureSigning(this, null, !Tools.isMac ? Tools.getBBIcons("signing") : null);
    }
}
