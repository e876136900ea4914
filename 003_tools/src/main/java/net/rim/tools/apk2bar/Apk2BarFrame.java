/*
 * Provides a Swing front end that collects an APK path, a target folder and optional packaging
 * inputs, validates them as they are typed, and then packages the APK into a BAR on a background
 * thread. The constructor merges its arguments with saved Settings, fills the fields, and runs a
 * first validation pass. Package greys out the inputs, reads every field on the event thread, and
 * hands the values to a worker thread that calls Apk2Bar.packageBar, then optionally signs and
 * deploys by running SDK command-line tools. Output reaches the text area only through print and
 * println, which queue the text onto the event thread, and the worker's finally block always
 * queues update(true) to restore the controls. The two static pieces of shared state are the
 * cached passwords in Tools and the device field here.
 */
package net.rim.tools.apk2bar;

import java.awt.GridBagConstraints;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.rim.tools.JEscapeDialog;
import net.rim.tools.Settings;
import net.rim.tools.Tools;
import net.rim.tools.signing.DebugTokenPanel;

public final class Apk2BarFrame extends JFrame implements DocumentListener {

	/**
	 * Fallback device argument for deploy, used only when the Settings store has no "device" key;
	 * the constructor overwrites it from Settings when that key exists, and every frame shares it
	 * because it is static.
	 */
	private static String device = " ";

	/**
	 * The APK path seen by the previous validation pass, which changedUpdate uses to decide
	 * whether the target folder still follows the APK's folder or was chosen by the user.
	 */
	private String oldApk = "";

	/**
	 * Arguments take precedence over saved Settings, and a null argument means "use the saved
	 * value if any". The launchableActivity value goes straight into the 0-to-100 spinner.
	 */
	public Apk2BarFrame(String apk, String target, boolean devMode, String author, String authorId, String minOs,
			int launchableActivity) {
		super("BlackBerry APK Packager");

		// This changes the shared UIManager defaults, so every option pane the process shows
		// afterwards lays out its buttons to the right, not just this frame's dialogs.
		UIManager.getDefaults().put("OptionPane.buttonOrientation", SwingConstants.RIGHT);

		// Window icons are set only on non-Mac platforms; the signing and token dialogs below
		// follow the same rule by passing null icons on Mac.
		if (!Tools.isMac) {
			setIconImages(Tools.getBBIcons("apk2bar"));
		}

		// All widgets must exist before the code below reads or sets them, so initComponents has
		// to run first.
		initComponents();

		// The advanced section starts collapsed and matches the toggle button, which is unselected
		// by default; advancedButtonActionPerformed keeps the two in step afterwards.
		advancedPanel.setVisible(false);

		Settings settings = new Settings();

		// The saved target is restored only when neither an APK nor a target was passed, so an APK
		// given on its own gets its target from the APK's folder through changedUpdate instead.
		if (apk == null && target == null) {
			target = settings.get("target");
		}

		if (apk == null) {
			apk = settings.get("apk");
		}

		// In development mode the saved sign flag is ignored, because the devMode block below
		// clears signing anyway.
		if (settings.containsKey("sign") && !devMode) {
			signCheckBox.setSelected(Boolean.parseBoolean(settings.get("sign")));
		}

		// Saved author values fill in only for null arguments; an empty string argument counts as
		// given and replaces the saved value.
		if (settings.containsKey("author") && (author == null)) {
			author = settings.get("author");
		}

		if (settings.containsKey("authorId") && (authorId == null)) {
			authorId = settings.get("authorId");
		}

		// When the key exists this overwrites the static device for every frame, not just this
		// one.
		if (settings.containsKey("device")) {
			device = settings.get("device");
		}

		progressBar.setVisible(false);

		if (apk != null) {
			apkField.setText(apk);
		}

		if (target != null) {
			targetField.setText(target);
		}

		// Development mode and signing are kept mutually exclusive here, matching the two checkbox
		// handlers.
		if (devMode) {
			devCheckBox.setSelected(true);
			signCheckBox.setSelected(false);
		}

		if (author != null) {
			authorField.setText(author);
		}

		if (authorId != null) {
			authorIdField.setText(authorId);
		}

		if (minOs != null) {
			// The combo box is editable, so a minOs that is not in the supported list still
			// appears as typed.
			versionComboBox.setSelectedItem(minOs);
		}

		activitySpinner.setValue(launchableActivity);

		// Pressing Enter anywhere in the frame triggers Package, which only has an effect while
		// changedUpdate has the button enabled.
		getRootPane().setDefaultButton(packageButton);

		// The listeners are attached after the fields were filled, so those setText calls raise no
		// events; the target field has no listener, because its value only follows from the APK
		// path.
		apkField.getDocument().addDocumentListener(this);
		iconField.getDocument().addDocumentListener(this);
		manifestField.getDocument().addDocumentListener(this);
		cfgField.getDocument().addDocumentListener(this);

		// Runs one validation pass on the values filled in above; the event argument is never
		// read, so null is accepted.
		changedUpdate(null);
	}

	/**
	 * Builds the widget tree. The content pane uses GridBag rows 0 to 10 (APK, its error line,
	 * target, advanced toggle, advanced panel, action row, output, progress bar); rows with
	 * nothing in them collapse. The advanced panel has a grid of its own with rows 0 to 11.
	 */
	private void initComponents() {

		// A one-pixel empty border that is combined inside each input's own border below, adding a
		// little padding without replacing the look-and-feel border.
		final Border border = BorderFactory.createEmptyBorder(1, 1, 1, 1);

		buttonGroup = new javax.swing.ButtonGroup();
		apkLabel = new javax.swing.JLabel();
		apkField = new javax.swing.JTextField();
		browseApkButton = new javax.swing.JButton();
		apkErrorLabel = new javax.swing.JLabel();
		targetLabel = new javax.swing.JLabel();
		targetField = new javax.swing.JTextField();
		targetButton = new javax.swing.JButton();
		advancedButton = new javax.swing.JToggleButton();
		advancedPanel = new javax.swing.JPanel();
		versionLabel = new javax.swing.JLabel();
		versionComboBox = new javax.swing.JComboBox<>();
		iconLabel = new javax.swing.JLabel();
		iconField = new javax.swing.JTextField();
		iconButton = new javax.swing.JButton();
		iconErrorLabel = new javax.swing.JLabel();
		manifestLabel = new javax.swing.JLabel();
		manifestField = new javax.swing.JTextField();
		manifestButton = new javax.swing.JButton();
		manifestErrorLabel = new javax.swing.JLabel();
		addCheckBox = new javax.swing.JCheckBox();
		cfgLabel = new javax.swing.JLabel();
		cfgField = new javax.swing.JTextField();
		cfgButton = new javax.swing.JButton();
		cfgErrorLabel = new javax.swing.JLabel();
		activityLabel = new javax.swing.JLabel();
		activitySpinner = new javax.swing.JSpinner();
		devCheckBox = new javax.swing.JCheckBox();
		authorLabel = new javax.swing.JLabel();
		authorField = new javax.swing.JTextField();
		authorIdLabel = new javax.swing.JLabel();
		authorIdField = new javax.swing.JTextField();
		debugTokenButton = new javax.swing.JButton();
		signCheckBox = new javax.swing.JCheckBox();
		deployCheckBox = new javax.swing.JCheckBox();
		packageButton = new javax.swing.JButton();
		closeButton = new javax.swing.JButton();
		jScrollPane = new javax.swing.JScrollPane();
		jTextArea = new javax.swing.JTextArea();
		progressBar = new javax.swing.JProgressBar();

		// Closing the window ends the whole process; closeButton goes through this same path by
		// raising a closing event.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setPreferredSize(new java.awt.Dimension(550, 700));
		getContentPane().setLayout(new java.awt.GridBagLayout());

		apkLabel.setLabelFor(apkField);
		apkLabel.setText("APK File:");
		// apkLabel and apkField leave gridx and gridy at RELATIVE, so they fall into row 0 one
		// after the other, ahead of the browse button's explicit column 4.
		GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(12, 6, 0, 0);
		getContentPane().add(apkLabel, gridBagConstraints);

		apkField.setToolTipText("Source APK file for packaging");
		apkField.setBorder(BorderFactory.createCompoundBorder(apkField.getBorder(), border));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(12, 6, 0, 0);
		getContentPane().add(apkField, gridBagConstraints);

		browseApkButton.setText("Browse...");
		browseApkButton.setToolTipText("Browse for APK file");
		browseApkButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				browseApkButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(12, 6, 0, 6);
		getContentPane().add(browseApkButton, gridBagConstraints);

		// Each error label uses a font two points smaller, drawn in red, and holds a single space
		// rather than empty text, so its row keeps its height and the layout does not jump when a
		// message appears.
		apkErrorLabel.setFont(apkErrorLabel.getFont().deriveFont(apkErrorLabel.getFont().getSize() - 2f));
		apkErrorLabel.setForeground(java.awt.Color.red);
		apkErrorLabel.setText(" ");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 0);
		getContentPane().add(apkErrorLabel, gridBagConstraints);

		targetLabel.setLabelFor(targetField);
		targetLabel.setText("Target Folder:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		getContentPane().add(targetLabel, gridBagConstraints);

		targetField.setToolTipText("Target folder where the BAR should be created");
		targetField.setBorder(BorderFactory.createCompoundBorder(targetField.getBorder(), border));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		getContentPane().add(targetField, gridBagConstraints);

		targetButton.setText("Browse...");
		targetButton.setToolTipText("Browse for target folder");
		targetButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				targetButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
		getContentPane().add(targetButton, gridBagConstraints);

		advancedButton.setText("Advanced Settings...");
		advancedButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				advancedButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(12, 6, 0, 6);
		getContentPane().add(advancedButton, gridBagConstraints);

		advancedPanel.setBorder(BorderFactory.createEtchedBorder());
		advancedPanel.setLayout(new java.awt.GridBagLayout());

		versionLabel.setText("Minimum OS Version:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(versionLabel, gridBagConstraints);

		// Builds the combo model with one extra leading slot: with two supported versions the
		// array has length 3, and index 0 holds the empty entry that means "no minimum", which the
		// worker turns into null.
		final int numVersions = Apk2Bar.SUPPORTED_OS_VERSIONS.size();
		final String[] model = new String[numVersions + 1];
		model[0] = "";
		for (int i = 0; i < numVersions; i++) {
			model[i + 1] = Apk2Bar.SUPPORTED_OS_VERSIONS.get(i);
		}
		versionComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(model));
		versionComboBox.setToolTipText("Minimal required target OS version");
		// Editable, so the user may type a version outside the supported list; the worker trims
		// whatever string is selected or typed.
		versionComboBox.setEditable(true);
		versionComboBox.setBorder(BorderFactory.createCompoundBorder(versionComboBox.getBorder(), border));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(versionComboBox, gridBagConstraints);

		iconLabel.setLabelFor(iconField);
		iconLabel.setText("Custom Icon:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(iconLabel, gridBagConstraints);

		iconField.setToolTipText("Custom icon file for the application");
		iconField.setBorder(BorderFactory.createCompoundBorder(iconField.getBorder(), border));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(iconField, gridBagConstraints);

		iconButton.setText("Browse...");
		iconButton.setToolTipText("Browse for custom icon");
		iconButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				iconButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
		advancedPanel.add(iconButton, gridBagConstraints);

		iconErrorLabel.setFont(iconErrorLabel.getFont().deriveFont(iconErrorLabel.getFont().getSize() - 2f));
		iconErrorLabel.setForeground(java.awt.Color.red);
		iconErrorLabel.setText(" ");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 0);
		advancedPanel.add(iconErrorLabel, gridBagConstraints);

		manifestLabel.setLabelFor(manifestField);
		manifestLabel.setText("Custom Manifest:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(manifestLabel, gridBagConstraints);

		manifestField.setToolTipText("Custom BAR Manifest file");
		manifestField.setBorder(BorderFactory.createCompoundBorder(manifestField.getBorder(), border));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(manifestField, gridBagConstraints);

		manifestButton.setText("Browse...");
		manifestButton.setToolTipText("Browse for custom manifest");
		manifestButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				manifestButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(manifestButton, gridBagConstraints);

		manifestErrorLabel.setFont(manifestErrorLabel.getFont()
				.deriveFont(manifestErrorLabel.getFont().getSize() - 2f));
		manifestErrorLabel.setForeground(java.awt.Color.red);
		manifestErrorLabel.setText(" ");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 0);
		advancedPanel.add(manifestErrorLabel, gridBagConstraints);

		addCheckBox.setText("Add Custom Manifest Values (merge)");
		addCheckBox.setToolTipText("Add custom attributes from custom manifest file");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 6);
		advancedPanel.add(addCheckBox, gridBagConstraints);

		cfgLabel.setLabelFor(cfgField);
		cfgLabel.setText("Android Configuration File:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(cfgLabel, gridBagConstraints);

		cfgField.setToolTipText("Android Configuration File provides Push configuration or may override Android Navigation Bar");
		cfgField.setBorder(BorderFactory.createCompoundBorder(cfgField.getBorder(), border));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(cfgField, gridBagConstraints);

		cfgButton.setText("Browse...");
		cfgButton.setToolTipText("Browse for configuration file");
		cfgButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cfgButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(cfgButton, gridBagConstraints);

		cfgErrorLabel.setFont(cfgErrorLabel.getFont().deriveFont(cfgErrorLabel.getFont().getSize() - 2f));
		cfgErrorLabel.setForeground(java.awt.Color.red);
		cfgErrorLabel.setText(" ");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 0);
		advancedPanel.add(cfgErrorLabel, gridBagConstraints);

		activityLabel.setText("Launchable Activity Index:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(activityLabel, gridBagConstraints);

		// Initial value 0, bounds 0 to 100, step 1; the worker casts the value to Integer and
		// passes it on unchanged.
		activitySpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, 100, 1));
		activitySpinner
				.setToolTipText("Pick launchable-activity n | n=0, 1, 2,.. | 0 (default) = all, 1 = 1st, .., 100 = last");
		activitySpinner.setBorder(BorderFactory.createCompoundBorder(activitySpinner.getBorder(), border));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(activitySpinner, gridBagConstraints);

		devCheckBox.setText("Development Mode");
		devCheckBox
				.setToolTipText("Set Application-Development-Mode: true with specified Package-Author and Package-Author-Id attributes");
		devCheckBox.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				devCheckBoxActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(12, 0, 0, 6);
		advancedPanel.add(devCheckBox, gridBagConstraints);

		authorLabel.setLabelFor(authorField);
		authorLabel.setText("Author:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(authorLabel, gridBagConstraints);

		authorField.setToolTipText("Package-Author name for the bar file");
		authorField.setBorder(BorderFactory.createCompoundBorder(authorField.getBorder(), border));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		advancedPanel.add(authorField, gridBagConstraints);

		authorIdLabel.setLabelFor(authorIdField);
		authorIdLabel.setText("Author ID:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 0);
		advancedPanel.add(authorIdLabel, gridBagConstraints);

		authorIdField.setToolTipText("Package-Author-Id for the bar file");
		authorIdField.setBorder(BorderFactory.createCompoundBorder(authorIdField.getBorder(), border));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 0);
		advancedPanel.add(authorIdField, gridBagConstraints);

		debugTokenButton.setText("Detect...");
		debugTokenButton.setToolTipText("Detect Author and Author ID from a device");
		debugTokenButton.setMinimumSize(new java.awt.Dimension(40, 29));
		debugTokenButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				debugTokenButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
		advancedPanel.add(debugTokenButton, gridBagConstraints);

		// The whole advanced panel fills content-pane row 6 across every column, so hiding it with
		// setVisible collapses that row.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
		getContentPane().add(advancedPanel, gridBagConstraints);

		signCheckBox.setText("Sign");
		signCheckBox.setToolTipText("Sign BAR after packaging");
		signCheckBox.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				signCheckBoxActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
		// Row 7 carries Sign in column 0, and both Deploy and Package in column 1 (Deploy anchored
		// leading, Package trailing with the extra width), followed by Close in column 2.
		getContentPane().add(signCheckBox, gridBagConstraints);

		deployCheckBox.setText("Deploy");
		deployCheckBox.setToolTipText("Deploy BAR after packaging");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 0);
		getContentPane().add(deployCheckBox, gridBagConstraints);

		packageButton.setText("Package");
		packageButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				packageButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_TRAILING;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 0, 0, 0);
		getContentPane().add(packageButton, gridBagConstraints);

		closeButton.setText("Close");
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				closeButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
		getContentPane().add(closeButton, gridBagConstraints);

		// The output area is read-only and takes all the vertical growth, through weighty, so
		// resizing the frame enlarges the log.
		jTextArea.setColumns(20);
		jTextArea.setEditable(false);
		jTextArea.setRows(5);
		jTextArea.setFont(jTextArea.getFont().deriveFont(jTextArea.getFont().getSize() - 2f));
		jScrollPane.setViewportView(jTextArea);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(12, 6, 6, 6);
		getContentPane().add(jScrollPane, gridBagConstraints);

		// The bar stays indeterminate and only its visibility changes, through update; the
		// negative ipady lowers its height below the default.
		progressBar.setIndeterminate(true);
		progressBar.setMaximumSize(new java.awt.Dimension(32767, 21));
		progressBar.setMinimumSize(new java.awt.Dimension(10, 21));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = -9;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 6, 6, 6);
		getContentPane().add(progressBar, gridBagConstraints);

		// pack sizes the frame from the preferred size set above and the components' sizes, before
		// the constructor hides the advanced panel.
		pack();
	}

	/**
	 * The chooser opens at whatever the field holds; an accepted file replaces the field text, and
	 * that fires the document listener, which revalidates.
	 */
	private void browseApkButtonActionPerformed(java.awt.event.ActionEvent evt) {
		final JFileChooser jfch = new JFileChooser(apkField.getText());
		jfch.setFileFilter(new FileNameExtensionFilter("APK Files", "apk"));
		if (jfch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			apkField.setText(jfch.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Selecting Sign clears Development Mode; unselecting it changes nothing, so both boxes can be
	 * off.
	 */
	private void signCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
		if (signCheckBox.isSelected()) {
			devCheckBox.setSelected(false);
		}
	}

	/**
	 * Mirror of the sign handler: selecting Development Mode clears Sign.
	 */
	private void devCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
		if (devCheckBox.isSelected()) {
			signCheckBox.setSelected(false);
		}
	}

	/**
	 * Every widget value is copied into final locals on the event thread before the worker starts,
	 * so later edits cannot change a run in progress; the exceptions are addCheckBox, devCheckBox
	 * and activitySpinner, which the worker reads itself while they are disabled.
	 */
	private void packageButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Disables the inputs and shows the progress bar at once; the matching update(true) is
		// queued from the worker's finally block, whichever way the run ends.
		update(false);

		// Author, author ID and target are trimmed, while the icon, manifest and config paths are
		// passed as typed.
		final String author = authorField.getText().trim();
		final String authorId = authorIdField.getText().trim();
		final String customIcon = iconField.getText();
		final String customManifest = manifestField.getText();
		final String cfg = cfgField.getText();
		final String td = targetField.getText().trim();
		final String mOs = (String) versionComboBox.getSelectedItem();
		final boolean sign = signCheckBox.isSelected();
		final File apkFile = new File(apkField.getText());
		final boolean deploy = deployCheckBox.isSelected();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					jTextArea.setText("");

					// A blank target means the BAR goes next to the APK; for "/work/app.apk" that
					// is "/work".
					final File targetDir = (td.length() == 0) ? apkFile.getParentFile() : new File(td);

					// The inner anonymous Logger routes packager messages to the text area; its
					// logError prints "ERROR: " plus the message and does not print the exception.
					final Logger logger = new Logger(apkFile, targetDir, new Logger() {
						@Override
						protected void writeToLog(String message) {
							println(message);
						}

						@Override
						public void logError(String message, Exception e) {
							println("ERROR: " + message);
						}
					});

					// The blank first combo entry, or a whitespace-only typed value, becomes null,
					// so no minimum version is passed to the packager.
					String minOs = mOs;
					if (minOs != null) {
						minOs = minOs.trim();
						if (minOs.length() == 0) {
							minOs = null;
						}
					}
					// Empty optional paths and empty author values become null. The other
					// arguments are passed as fixed values, and the dev flag and activity index
					// are read from the widgets at this point.
					Apk2Bar.packageBar(apkFile, (cfg.length() == 0) ? null : new File(cfg),
							(customManifest.length() == 0) ? null : new File(customManifest),
							(customIcon.length() == 0) ? null : new File(customIcon), null, addCheckBox.isSelected(),
							devCheckBox.isSelected(), 6, 0,
							(Integer) activitySpinner.getValue(), minOs, (author.length() == 0) ? null : author,
							(authorId.length() == 0) ? null : authorId, null, targetDir, false, logger);

					// The logger is closed before its status is read below.
					logger.close();

					// The expected BAR name drops the last three characters of the APK name and
					// appends "bar": "app.apk" has length 7, substring(0, 4) gives "app.", and the
					// result is "app.bar". changedUpdate guarantees a case-insensitive ".apk"
					// ending, so "App.APK" gives "App.bar".
					final File barFile = new File(targetDir, apkFile.getName().substring(0,
							apkFile.getName().length() - 3) + "bar");

					// Success needs both a logger status below 6 and the BAR file actually
					// present; either failing leads to the error branch at the end.
					if ((logger.getStatus() < 6) && barFile.isFile()) {
						println('[' + barFile.getName() + "]:BAR successfully generated\n");

						// Settings are saved only after a successful build, so a failed run leaves
						// the previous APK, target, sign and author values in place for the next
						// start.
						Settings settings = new Settings();
						settings.set("apk", apkFile.getAbsolutePath());
						settings.set("target", targetDir.getAbsolutePath());
						settings.set("sign", String.valueOf(sign));
						settings.set("author", author);
						settings.set("authorId", authorId);
						settings.synchronize();

						boolean signingSucceded = true;

						// Signing first checks for a keystore plus either the signer key file or
						// the token file; if that is missing and the user declines configuration,
						// the method returns, which skips deploy, while the finally block still
						// restores the controls.
						if (sign) {
							if (!Tools.getKeystore().isFile()
									|| (!Tools.getSignerCSKFile().isFile() && !Tools.getTokenFile().isFile())) {
								if (!Tools
										.configureSigning(
												Apk2BarFrame.this,
												"BlackBerry Signing configuration is missing. Do you want to configure it now?",
												!Tools.isMac ? Tools.getBBIcons("apk2bar") : null)) {
									println('[' + barFile.getName() + "]:Signing skipped, BAR remains unsigned\n");
									return;
								}
							}

							final String app = Tools.getSdkBinaryLocation("blackberry-signer");

							// Cached passwords from an earlier successful signing in this process
							// are reused, so the user is prompted only when the cache is empty.
							String cskPwd = Tools.cskPassword;
							String keystorePwd = Tools.keystorePassword;

							final java.util.List<? extends Image> titleIcons = !Tools.isMac ? Tools.getBBIcons("apk2bar")
									: null;
							// prompt for password
							if (cskPwd == null) {
								cskPwd = Tools.promptForPassword(Apk2BarFrame.this, "Enter CSK password:", titleIcons);
							}
							// A cancelled or empty prompt yields null here, which ends the run
							// without signing or deploying.
							if (cskPwd == null) {
								return;
							}
							// With no cached keystore password the CSK password is tried first,
							// and the user is asked for a separate one only if testKeystore
							// rejects it.
							if (keystorePwd == null) {
								keystorePwd = cskPwd;
							}

							if (!Tools.testKeystore(keystorePwd)) {
								keystorePwd = Tools.promptForPassword(Apk2BarFrame.this, "Enter keystore password:",
										titleIcons);
							}

							// If the keystore prompt was cancelled, no signer is run and
							// signingSucceded stays true, so deploy can still run on the unsigned
							// BAR.
							if (keystorePwd != null) {
								try {
									println('[' + barFile.getName() + "]:Signing started\n");
									final ProcessBuilder pb = new ProcessBuilder(app, "-storepass", keystorePwd,
											"-cskpass", cskPwd, barFile.getAbsolutePath(), "RDK", "AUTHOR");
									// Merging stderr into stdout lets one read loop drain all of
									// the signer's output, so the process cannot stall on an
									// unread error pipe.
									pb.redirectErrorStream(true);
									final Process process = pb.start();
									final InputStream in = process.getInputStream();
									try {
										// Raw chunks of up to 1000 bytes are decoded with the
										// platform charset and appended with print rather than
										// println, since a chunk can end mid-line.
										int count;
										byte[] buffer = new byte[1000];
										while ((count = in.read(buffer)) >= 0) {
											print(new String(buffer, 0, count));
										}
									} finally {
										in.close();
										process.getOutputStream().close();
									}
									// Only exit code 0 caches the passwords; any other code clears
									// both caches, so the next attempt prompts again.
									if (process.waitFor() == 0) {
										// remember the passwords for the next signing
										Tools.keystorePassword = keystorePwd;
										Tools.cskPassword = cskPwd;
									} else {
										Tools.keystorePassword = null;
										Tools.cskPassword = null;
										signingSucceded = false;
										Tools.configureSigning(Apk2BarFrame.this,
												"Signing failed. Do you want to run Signing Configuration now?",
												titleIcons);
									}

								} catch (Exception e) {
									// Failure to start the signer, or an interruption, also blocks
									// deploy, but unlike a non-zero exit it leaves the cached
									// passwords as they were.
									signingSucceded = false;
									println(e.toString());
									e.printStackTrace();
								}
							}
						}

						// Deploy runs only when the BAR was built, and signing either was not
						// requested or did not fail.
						if (signingSucceded && deploy) {
							try {
								println("Starting blackberry-deploy -gui " + barFile.getAbsolutePath() + " -noSync");
								final String app = Tools.getSdkBinaryLocation("blackberry-deploy");
								// The device argument is read from the settings object created
								// above, falling back to the static device when the key is absent.
								final ProcessBuilder pb = new ProcessBuilder(app, "-gui",
										settings.containsKey("device") ? settings.get("device") : device,
										barFile.getAbsolutePath(), "-noSync");
								pb.redirectErrorStream(true);
								final Process process = pb.start();
								// Output is read line by line until end of stream, and only then
								// does waitFor run; its exit code is not checked.
								final BufferedReader in = new BufferedReader(new InputStreamReader(
										process.getInputStream()));
								String line;
								while ((line = in.readLine()) != null) {
									println(line);
								}
								in.close();
								process.waitFor();
							} catch (Exception e) {
								println(e.toString());
							}
						}

					} else {
						// Reached when the status is 6 or more or when no BAR file exists at the
						// expected path; settings, signing and deploy are all skipped.
						logger.logError("BAR has not been generated");
					}
				} finally {
					// Controls are re-enabled on the event thread, even after an early return or
					// an exception, so the frame never stays locked.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							update(true);
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Sending WINDOW_CLOSING runs the same path as the title-bar close button, including
	 * EXIT_ON_CLOSE.
	 */
	private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
		dispatchEvent(new java.awt.event.WindowEvent(this, java.awt.event.WindowEvent.WINDOW_CLOSING));
	}

	private void targetButtonActionPerformed(java.awt.event.ActionEvent evt) {
		final JFileChooser jfch = new JFileChooser(targetField.getText());
		// Only folders can be picked; an empty field text opens the chooser at its default
		// directory.
		jfch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (jfch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			targetField.setText(jfch.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * The toggle's selected state drives the panel's visibility, so the two always match after a
	 * click.
	 */
	private void advancedButtonActionPerformed(java.awt.event.ActionEvent evt) {
		advancedPanel.setVisible(advancedButton.isSelected());
	}

	/**
	 * With an empty icon field, the chooser opens at a guessed location: for "/work/app.apk" it
	 * tries "/work/app.png", and if that file does not exist it opens "/work" instead.
	 */
	private void iconButtonActionPerformed(java.awt.event.ActionEvent evt) {
		String icon = iconField.getText().trim();
		if (icon.length() == 0) {
			icon = apkField.getText();
			if (icon.endsWith(".apk")) {
				icon = icon.substring(0, icon.length() - 3) + "png";
			}
			File file = new File(icon);
			// When the APK text has no parent folder, getParent gives null and the chooser falls
			// back to its default directory.
			if (!file.isFile()) {
				icon = file.getParent();
			}
		}
		final JFileChooser jfch = new JFileChooser(icon);
		jfch.setFileFilter(new FileNameExtensionFilter("Icon Files", "png"));
		if (jfch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			iconField.setText(jfch.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * With an empty field, the guess for "/work/app.apk" is "/work/app.mf", then "/work/app.MF",
	 * and then the folder "/work" if neither exists.
	 */
	private void manifestButtonActionPerformed(java.awt.event.ActionEvent evt) {
		String manifest = manifestField.getText().trim();
		if (manifest.length() == 0) {
			manifest = apkField.getText();
			if (manifest.endsWith(".apk")) {
				try {
					File f = new File(manifest.substring(0, manifest.length() - 3) + "mf");
					if (!f.isFile()) {
						f = new File(manifest.substring(0, manifest.length() - 3) + "MF");
					}
					// If getCanonicalPath throws, the exception is ignored and the chooser opens
					// at the APK path itself.
					manifest = (f.isFile()) ? f.getCanonicalPath() : f.getParent();
				} catch (IOException e) {
				}
			}
		}
		final JFileChooser jfch = new JFileChooser(manifest);
		// The filter accepts both lower- and upper-case manifest extensions, matching the two
		// names tried above.
		jfch.setFileFilter(new FileNameExtensionFilter("Manifest Files", "mf", "MF"));
		if (jfch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			manifestField.setText(jfch.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * The dialog is modal, so setVisible blocks until it closes; the author values are then read
	 * from DebugTokenPanel's static fields, not from the panel instance.
	 */
	private void debugTokenButtonActionPerformed(java.awt.event.ActionEvent evt) {
		final JEscapeDialog dialog = new JEscapeDialog(this, "BlackBerry Debug Token Request", true);
		final DebugTokenPanel tokenPanel = new DebugTokenPanel(null, null, null, null, !Tools.isMac ? Tools
				.getBBIcons("apk2bar") : null);
		dialog.add(tokenPanel);
		dialog.pack();
		dialog.setVisible(true);

		// Each field is overwritten only by a non-null value, so closing the dialog without
		// detection leaves the typed values alone.
		if (DebugTokenPanel.author != null) {
			authorField.setText(DebugTokenPanel.author);
		}

		if (DebugTokenPanel.authorId != null) {
			authorIdField.setText(DebugTokenPanel.authorId);
		}
	}

	/**
	 * The same guessing as for the manifest, with one candidate only: "/work/app.apk" tries
	 * "/work/app.cfg", otherwise "/work".
	 */
	private void cfgButtonActionPerformed(java.awt.event.ActionEvent evt) {
		String cfg = cfgField.getText().trim();
		if (cfg.length() == 0) {
			cfg = apkField.getText();
			if (cfg.endsWith(".apk")) {
				try {
					File f = new File(cfg.substring(0, cfg.length() - 3) + "cfg");
					cfg = (f.isFile()) ? f.getCanonicalPath() : f.getParent();
				} catch (IOException e) {
				}
			}
		}
		final JFileChooser jfch = new JFileChooser(cfg);
		jfch.setFileFilter(new FileNameExtensionFilter("Android Configuration Files", "cfg"));
		if (jfch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			cfgField.setText(jfch.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Insert, remove and attribute changes all run the same full validation, since every pass
	 * rechecks all four paths regardless of which field changed.
	 */
	@Override
	public void insertUpdate(DocumentEvent event) {
		changedUpdate(event);
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		changedUpdate(event);
	}

	/**
	 * The checks run later on the event queue instead of inside the notification. Every pass
	 * recomputes all four results from scratch, so a repeated or null event does no harm.
	 */
	@Override
	public void changedUpdate(final DocumentEvent event) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// check the apk path
				String apk = apkField.getText();
				// The APK is required: an empty field fails because "" does not end with ".apk".
				// The suffix test ignores case, and the path must name an existing regular file,
				// not a folder.
				boolean bApk = apk.toLowerCase().endsWith(".apk") && new File(apk).isFile();

				// check custom icon path
				String icon = iconField.getText().trim();
				// Icon, manifest and config are optional: blank after trimming passes, otherwise
				// the suffix must match (ignoring case) and the file must exist.
				boolean bIcon = (icon.length() == 0)
						|| (icon.toLowerCase().endsWith(".png") && new File(icon).isFile());

				// check the manifest path
				String manifest = manifestField.getText().trim();
				// && binds tighter than ||, so this reads as blank OR (".mf" suffix AND existing
				// file), the same shape as the icon and config checks.
				boolean bManifest = (manifest.length() == 0) || manifest.toLowerCase().endsWith(".mf")
						&& new File(manifest).isFile();

				// check cfg path
				String cfg = cfgField.getText().trim();
				boolean bCfg = (cfg.length() == 0) || (cfg.toLowerCase().endsWith(".cfg") && new File(cfg).isFile());

				// update label's text
				apkErrorLabel.setText(bApk ? " " : "Invalid APK file");
				// Each label goes back to a single space when valid, so it keeps its row height.
				iconErrorLabel.setText(bIcon ? " " : "Invalid Icon file");
				manifestErrorLabel.setText(bManifest ? " " : "Invalid Manifest file");
				cfgErrorLabel.setText(bCfg ? " " : "Invalid Android Configuration file");

				// enable the package button
				packageButton.setEnabled(bApk && bIcon && bManifest && bCfg);

				// set the default target if empty or contained in the old apk path
				String oldTarget = targetField.getText();
				// The target follows the APK while it is blank or a prefix of the previous APK
				// path: with oldApk "/work/app.apk" and target "/work", picking "/other/b.apk"
				// moves the target to "/other", whereas a target of "/out" is kept. oldApk is
				// updated on every pass, even for an invalid APK.
				if (bApk) {
					if ((oldTarget.trim().length() == 0) || oldApk.startsWith(oldTarget)) {
						targetField.setText((new File(apk)).getParent());
					}
				}

				// remember the apk path to update target path automatically
				// when apk path changed
				oldApk = apk;
			}
		});
	}

	/**
	 * Appends on the event thread by rebuilding the whole text, then moves the caret to the end so
	 * the scroll pane follows the newest output.
	 */
	private void print(final String message) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				jTextArea.setText(jTextArea.getText() + message);
				jTextArea.setCaretPosition(jTextArea.getDocument().getLength());
			}
		});
	}

	/**
	 * Adds one newline; messages that already end in "\n" therefore leave a blank line after them.
	 */
	private void println(String message) {
		print(message + '\n');
	}

	/**
	 * Toggles every input and the Package button together and shows the bar only while the inputs
	 * are disabled; Close is not in the list, so it stays usable during a run.
	 */
	private void update(final boolean state) {
		apkField.setEnabled(state);
		browseApkButton.setEnabled(state);
		targetField.setEnabled(state);
		targetButton.setEnabled(state);
		signCheckBox.setEnabled(state);
		deployCheckBox.setEnabled(state);
		devCheckBox.setEnabled(state);
		packageButton.setEnabled(state);
		advancedButton.setEnabled(state);
		versionComboBox.setEnabled(state);
		authorField.setEnabled(state);
		authorIdField.setEnabled(state);
		addCheckBox.setEnabled(state);
		iconField.setEnabled(state);
		iconButton.setEnabled(state);
		manifestField.setEnabled(state);
		manifestButton.setEnabled(state);
		cfgField.setEnabled(state);
		cfgButton.setEnabled(state);
		activitySpinner.setEnabled(state);
		debugTokenButton.setEnabled(state);
		// The bar is the inverse of the enabled state: visible while the work runs, hidden once
		// update(true) restores the controls.
		progressBar.setVisible(!state);
	}

	// Variables declaration
	private javax.swing.JCheckBox addCheckBox;
	/**
	 * Widget fields are created only in initComponents; any use before it runs would hit null.
	 */
	private javax.swing.JLabel activityLabel;
	private javax.swing.JSpinner activitySpinner;
	private javax.swing.JLabel cfgErrorLabel;
	private javax.swing.JButton cfgButton;
	private javax.swing.JLabel cfgLabel;
	private javax.swing.JTextField cfgField;
	/**
	 * Receives all packager, signer and deploy output through print, and is cleared at the start
	 * of each run.
	 */
	private javax.swing.JTextArea jTextArea;
	private javax.swing.JScrollPane jScrollPane;
	private javax.swing.JButton manifestButton;
	private javax.swing.JLabel manifestErrorLabel;
	private javax.swing.JTextField manifestField;
	private javax.swing.JLabel manifestLabel;
	private javax.swing.JButton iconButton;
	private javax.swing.JLabel iconErrorLabel;
	private javax.swing.JButton debugTokenButton;
	private javax.swing.JLabel iconLabel;
	private javax.swing.JTextField iconField;
	private javax.swing.JCheckBox devCheckBox;
	private javax.swing.JLabel authorIdLabel;
	private javax.swing.JTextField authorIdField;
	private javax.swing.JLabel authorLabel;
	private javax.swing.JTextField authorField;
	private javax.swing.JLabel versionLabel;
	private javax.swing.JButton targetButton;
	private javax.swing.JLabel targetLabel;
	/**
	 * Filled from Settings, from the constructor argument, or automatically from the APK's folder
	 * by changedUpdate; a blank value makes the worker use the APK's folder.
	 */
	private javax.swing.JTextField targetField;
	private javax.swing.JCheckBox deployCheckBox;
	private javax.swing.JCheckBox signCheckBox;
	/**
	 * Holds plain strings, with the empty first entry meaning no minimum version.
	 */
	private javax.swing.JComboBox<String> versionComboBox;
	private javax.swing.JButton browseApkButton;
	private javax.swing.JLabel apkErrorLabel;
	private javax.swing.JLabel apkLabel;
	/**
	 * The only required input: its validity alone can disable Package, and its path decides the
	 * default target and the starting folders of the icon, manifest and config choosers.
	 */
	private javax.swing.JTextField apkField;
	private javax.swing.JToggleButton advancedButton;
	/**
	 * Shown or hidden only through the advanced toggle; the values in it are still read by Package
	 * while it is hidden.
	 */
	private javax.swing.JPanel advancedPanel;
	private javax.swing.JProgressBar progressBar;
	private javax.swing.ButtonGroup buttonGroup;
	private javax.swing.JButton closeButton;
	private javax.swing.JButton packageButton;
	// End of variables declaration
}
