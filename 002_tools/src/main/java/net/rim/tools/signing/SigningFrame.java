/*
 * Provides a window for choosing a .bar file, running the external signer on it and showing the
 * signer's output in a log area. The constructor seeds the static password fields in Tools and
 * fills in the file field. Document events then revalidate the path on the event thread, and Sign
 * is enabled only for an existing file ending in .bar. Pressing Sign disables the controls and
 * starts run() on a new thread. run() saves the path, resolves both passwords, launches the signer
 * process, streams its output into the log and finally re-enables the controls on the event
 * thread. Passwords carry over between runs in the static Tools fields, but they are cleared when
 * the output mentions a password.
 */
package net.rim.tools.signing;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.rim.tools.Settings;
import net.rim.tools.Tools;

final public class SigningFrame extends JFrame implements DocumentListener, Runnable {

    /**
     * Creates new form SigningFrame
     */
    public SigningFrame(String bar, String storepass, String cskpass) {
        super("BlackBerry Signer");
        // Kept in static fields so that run() and later runs reuse them; either may be null, in
        // which case run() falls back to the other password or prompts for it.
        Tools.keystorePassword = storepass;
        Tools.cskPassword = cskpass;
        initComponents();
        if (bar == null)
            bar = new Settings().get("bar");
        if (bar != null)
            barField.setText(bar);
        // Pressing Enter anywhere in the frame triggers Sign.
        getRootPane().setDefaultButton(signButton);
        barField.getDocument().addDocumentListener(this);
        // Validates the initial text once, because setText above ran before the listener was
        // attached.
        changedUpdate(null);
        // Hidden while idle; update(false) shows it for the duration of a signing run.
        progressBar.setVisible(false);
    }

    @Override
    public void insertUpdate(DocumentEvent de) {
        // Inserts and removes are handled like attribute changes: every edit revalidates the whole
        // path.
        changedUpdate(de);
    }

    @Override
    public void removeUpdate(DocumentEvent de) {
        changedUpdate(de);
    }

    @Override
    public void changedUpdate(DocumentEvent de) {
        // Deferred to the event thread, so the check reads the text after the edit is applied; the
        // event argument is never read, which lets the constructor pass null.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final String bar = barField.getText();
                // Example: "/tmp/app.bar" passes only if that regular file exists; "app.BAR" fails
                // because the suffix test is case-sensitive, and a directory named "x.bar" fails
                // isFile().
                final boolean valid = bar.endsWith(".bar") && new File(bar).isFile();
                // The error label is shown exactly when the Sign button is disabled.
                errorLabel.setVisible(!valid);
                signButton.setEnabled(valid);
            }
        });
    }

    @Override
    public void run() {
        // Runs on the thread started by signButtonActionPerformed after update(false); the finally
        // block re-enables the controls on every exit, including the early returns when
        // configuration or a password prompt is declined.
        try {
            final File barFile = new File(barField.getText());
            Settings settings = new Settings();
            // Saves the absolute path before signing, so the next launch without a path reopens
            // it.
            settings.set("bar", barFile.getAbsolutePath());
            settings.synchronize();
            final StringBuilder sb = new StringBuilder();
            // Clears the log left by any previous run.
            jTextArea.setText(sb.toString());

            // Offers configuration when the keystore file is missing, or when both the CSK file
            // and the token file are missing, since && binds tighter than ||; declining ends the
            // run.
            if (!Tools.getKeystore().isFile() || !Tools.getSignerCSKFile().isFile() && !Tools.getTokenFile().isFile())
                if (!Tools.configureSigning(this, "BlackBerry Signing configuration is missing, do you want to configure it now?"))
                    return;

            final String app = Tools.getSdkBinaryLocation("blackberry-signer");
            String cskPwd = Tools.cskPassword;
            String keystorePwd = Tools.keystorePassword;

            // A null cached password means none was given or a previous run's output mentioned a
            // password; a null prompt result, as on cancel, aborts the run.
            if (cskPwd == null)
                cskPwd = Tools.promptForPassword(this, "Enter CSK password:");
            if (cskPwd == null)
                return;
            
            // The keystore password defaults to the CSK password and is prompted for only when
            // Tools.testKeystore rejects it; for example, a launch with only -cskpass secret tries
            // secret for the keystore first.
            if (keystorePwd == null)
                keystorePwd = cskPwd;
            if (!Tools.testKeystore(keystorePwd))
                keystorePwd = Tools.promptForPassword(this, "Enter keystore password:");
            if (keystorePwd == null)
                return;

            try {
                sb.append('[').append(barFile.getName()).append("]:Signing started\n");
                jTextArea.setText(sb.toString());
                // Passes both passwords, the absolute BAR path and two fixed trailing arguments to
                // the signer executable located by Tools.getSdkBinaryLocation.
                final ProcessBuilder pb = new ProcessBuilder(app,
                        "-storepass", keystorePwd,
                        "-cskpass", cskPwd,
                        barFile.getAbsolutePath(),
                        "RDK",
                        "AUTHOR");
                // Merges stderr into stdout, so one stream carries all messages into the log and
                // only one pipe needs draining.
                pb.redirectErrorStream(true);
                final Process p = pb.start();
                final InputStream in = p.getInputStream();
                try {
                    byte buffer[] = new byte[1000];
                    // Reads up to 1000 bytes at a time until read returns -1 at end of stream,
                    // appending each chunk and redisplaying the whole log so far.
                    for (int count; (count = in.read(buffer)) >= 0;) {
                        sb.append(new String(buffer, 0, count ));
                        jTextArea.setText(sb.toString());
                    }
                } finally {
                    in.close();
                    // The signer is given no input, so its stdin is closed together with the
                    // output stream.
                    p.getOutputStream().close();
                }
                // If "password" occurs anywhere in the accumulated log, both cached passwords are
                // cleared so the next run prompts again; otherwise the passwords just used are
                // cached.
                final boolean pwdError = sb.toString().contains("password");
                Tools.keystorePassword = pwdError ? null : keystorePwd;
                Tools.cskPassword = pwdError ? null : cskPwd;
                // waitFor runs only after the output has reached end of stream; a non-zero exit
                // code offers the configuration dialog.
                if (p.waitFor() != 0)
                    Tools.configureSigning(this, "Signing failed, do you want to run Signing Configuration now?");
            } catch (Exception e) {
                // Start or read failures, such as a signer executable that cannot be launched, are
                // written to the log instead of propagating.
                sb.append("Error: ").append(e).append('\n');
                jTextArea.setText(sb.toString());
            }
        } finally {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    update(true);
                }
            });
        }
    }

    private void update(boolean state) {
        // true restores the idle state with all inputs enabled; false disables them and shows the
        // indeterminate progress bar.
        barField.setEnabled(state);
        browseButton.setEnabled(state);
        signButton.setEnabled(state);
        configureButton.setEnabled(state);
        progressBar.setVisible(!state);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        barLabel = new javax.swing.JLabel();
        barField = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();
        configureButton = new javax.swing.JButton();
        signButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        errorLabel = new javax.swing.JLabel();
        jScrollPane = new javax.swing.JScrollPane();
        jTextArea = new javax.swing.JTextArea();
        progressBar = new javax.swing.JProgressBar();

        // Closing the window ends the whole application; closeButton reaches this same path.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        getContentPane().setLayout(new java.awt.GridBagLayout());

        barLabel.setText("BAR File:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 0);
        getContentPane().add(barLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        getContentPane().add(barField, gridBagConstraints);

        browseButton.setText("...");
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
        getContentPane().add(browseButton, gridBagConstraints);

        configureButton.setText("Configure Signing");
        configureButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                configureButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_TRAILING;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        getContentPane().add(configureButton, gridBagConstraints);

        signButton.setText("Sign");
        signButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                signButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_TRAILING;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        getContentPane().add(signButton, gridBagConstraints);

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_TRAILING;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        getContentPane().add(closeButton, gridBagConstraints);

        // Three points smaller than the default label font, in red, placed under the field and
        // shown when the path check fails.
        errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getSize()-3f));
        errorLabel.setForeground(java.awt.Color.red);
        errorLabel.setText("file not found");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 0);
        getContentPane().add(errorLabel, gridBagConstraints);

        jTextArea.setColumns(20);
        jTextArea.setEditable(false);
        jTextArea.setRows(5);
        jScrollPane.setViewportView(jTextArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(12, 6, 6, 6);
        getContentPane().add(jScrollPane, gridBagConstraints);
        
        progressBar.setIndeterminate(true);
        progressBar.setMaximumSize(new java.awt.Dimension(32767, 21));
        progressBar.setMinimumSize(new java.awt.Dimension(10, 21));
        progressBar.setPreferredSize(new java.awt.Dimension(146, 21));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // Negative internal padding makes the bar shorter than its preferred height.
        gridBagConstraints.ipady = -9;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 6, 6, 6);
        getContentPane().add(progressBar, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void signButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_signButtonActionPerformed
        // Controls are disabled on the event thread before the worker starts, so a second click
        // cannot start a parallel run.
        update(false);
        new Thread(this).start();
    }//GEN-LAST:event_signButtonActionPerformed

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        // Sends a closing event rather than disposing directly, so the EXIT_ON_CLOSE operation set
        // in initComponents applies.
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }//GEN-LAST:event_closeButtonActionPerformed

    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browseButtonActionPerformed
        // Starts the chooser from the current field text; an approved choice is written back as an
        // absolute path, which fires the document listener and revalidates it.
        final JFileChooser jfch = new JFileChooser(barField.getText());
        jfch.setFileFilter(new FileNameExtensionFilter("BAR Files", "bar"));
        if (jfch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            barField.setText(jfch.getSelectedFile().getAbsolutePath());
    }//GEN-LAST:event_browseButtonActionPerformed

    private void configureButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_configureButtonActionPerformed
        // Opens configuration with no prompt message, unlike the calls in run().
        Tools.configureSigning(this, null);
    }//GEN-LAST:event_configureButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextField barField;
    private javax.swing.JLabel barLabel;
    private javax.swing.JButton browseButton;
    private javax.swing.JButton closeButton;
    private javax.swing.JButton configureButton;
    private javax.swing.JLabel errorLabel;
    private javax.swing.JScrollPane jScrollPane;
    private javax.swing.JTextArea jTextArea;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JButton signButton;
    // End of variables declaration//GEN-END:variables
}
