/*
 * Swing panel where the user picks a device by IP address and password, then either reads the
 * device's debug token details over SSH ("Device Info") or requests a new token with the SDK tool
 * and installs it ("Deploy Debug Token"). The constructor fills the device list from the saved
 * "device" setting and from background detection. The editor's document listener enables the
 * buttons only while the typed text contains an address. Each action calls update(false), runs on
 * its own thread, reports through println, and ends with update(true) on the event thread. Both
 * actions share the static author fields and the cached Tools passwords, and both save their
 * results to Settings.
 */
package net.rim.tools.signing;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.KeyPairRSA;
import com.jcraft.jsch.Session;
import com.alrarix.bbt.deploy.Deploy;
import com.alrarix.bbt.deploy.Device;
import com.alrarix.bbt.deploy.DeviceDetector;
import com.alrarix.tools.bbt.qconndoor.IConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.xml.bind.DatatypeConverter;

import net.rim.tools.Settings;
import net.rim.tools.Tools;

public final class DebugTokenPanel extends JPanel implements DeviceDetector.DetectorListener, DocumentListener {

	private static final Pattern 
		IP_ADDRESS = Pattern.compile( "([0-9]{1,3}(\\.[0-9]{1,3}){3,3})" );
	/**
	 * Static, so every panel shares them. The install flow fills them from the new token's
	 * manifest and the info flow from the device's manifest, and both save them under "author" and
	 * "authorId".
	 */
	public static String 
		author = null, authorId = null;		

	private javax.swing.JButton cancelButton, infoButton, installButton;
	private javax.swing.JComboBox deviceCombo;
	private javax.swing.JLabel deviceLabel, errorLabel;
	private javax.swing.JProgressBar jProgressBar;
	private javax.swing.JScrollPane scrollPane;
	private javax.swing.JLabel passwordLabel;
	private javax.swing.JPasswordField passwordField;
	private javax.swing.JTextArea textArea;
	/**
	 * Passed to every Tools dialog this panel opens, so prompts get the caller's window icons.
	 */
	private final List<? extends Image> titleIcons;

	/**
	 * A non-null device is added as-is and skips detection. A null cskPass or keystorePass keeps
	 * whatever password Tools already holds.
	 */
	public DebugTokenPanel( final String device,  final String password, final String keystorePass, final String cskPass, final List<? extends Image> titleIcons ) {	
		this.titleIcons = titleIcons;
		if ( cskPass != null )
			Tools.cskPassword = cskPass;
		if ( keystorePass != null )
			Tools.keystorePassword = keystorePass;

		initComponents();

		((JTextComponent)deviceCombo.getEditor().getEditorComponent()).getDocument().addDocumentListener( this );
		if ( password != null ) passwordField.setText( password );
		jProgressBar.setVisible( false );	

		// Validates the empty editor once, so both action buttons start disabled and the error
		// message shows before anything is typed.
		changedUpdate( null );
		if ( device == null ) {
			// Wait cursor covers only the saved-device probe; the posted runnable below restores
			// it.
			setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
			new Thread( new Runnable() {
				public void run() {
					DeviceDetector.debug = Tools.debug;
					// The device is saved as a name or as raw text, so extractIP pulls out an
					// address when one is present; otherwise the whole string goes to
					// detectDevice.
					String dev = new Settings().get( "device" );
					final Device d = dev != null ? DeviceDetector.getInstance().detectDevice( extractIP( dev ) ) : null;
					// Runs on the event thread because this code is on a worker thread and the
					// combo is a Swing component.
					SwingUtilities.invokeLater( new Runnable() {
						public void run() {
							setCursor( Cursor.getDefaultCursor() );
							if ( d != null ) deviceCombo.addItem( d );
						}
					} );
					// Continues on the same worker after the saved-device probe; each device found
					// comes back through detected().
					DeviceDetector.getInstance().detectDevices( DebugTokenPanel.this );
				}
			} ).start();
		} else {
			deviceCombo.addItem( device );
		}
	}

	public void insertUpdate(DocumentEvent e) { changedUpdate( e ); }

	public void removeUpdate(DocumentEvent e) { changedUpdate( e ); }

	public void changedUpdate(DocumentEvent e) {
		try {
			Document doc = ((JTextComponent)deviceCombo.getEditor().getEditorComponent()).getDocument();
			// find() rather than matches(), so surrounding text such as a device name is allowed
			// as long as it contains an address.
			boolean found = IP_ADDRESS.matcher( doc.getText( 0, doc.getLength() ) ).find();
			installButton.setEnabled( found );
			infoButton.setEnabled( found );
			errorLabel.setText( found ? " " : "No valid IP address specified" );
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The root pane only exists once the panel is in a displayable hierarchy, so Enter is
		// bound to Device Info here rather than in the constructor.
		getRootPane().setDefaultButton( infoButton );
	}

	private static String extractIP( String text ) {
		Matcher matcher = IP_ADDRESS.matcher( text );
		return matcher.find() ? matcher.group() : text;
	}
        
  	/**
  	 * Grid rows: 0 device, 1 error label, 2 password, 3 the three buttons, 4 output area, 5
  	 * progress bar; the output area takes all extra space.
  	 */
  	private void initComponents() {//GEN-BEGIN:initComponents

    deviceLabel = new javax.swing.JLabel();
    deviceCombo = new javax.swing.JComboBox();
    passwordLabel = new javax.swing.JLabel();
    passwordField = new javax.swing.JPasswordField();
    infoButton = new javax.swing.JButton();
    installButton = new javax.swing.JButton();
    cancelButton = new javax.swing.JButton();
    scrollPane = new javax.swing.JScrollPane();
    textArea = new javax.swing.JTextArea();
    jProgressBar = new javax.swing.JProgressBar();
    errorLabel = new javax.swing.JLabel();

    setLayout(new java.awt.GridBagLayout());

    deviceLabel.setText("Device:");
    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
    gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
    add(deviceLabel, gridBagConstraints);

    deviceCombo.setEditable(true);
    deviceCombo.setModel(new javax.swing.DefaultComboBoxModel());
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
    add(deviceCombo, gridBagConstraints);

    passwordLabel.setText("Password:");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
    gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
    add(passwordLabel, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
    gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
    add(passwordField, gridBagConstraints);

    infoButton.setText("Device Info");
    infoButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        infoButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_TRAILING;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(12, 0, 0, 0);
    add(infoButton, gridBagConstraints);

    installButton.setText("Deploy Debug Token");
    installButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        installButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_TRAILING;
    gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 0);
    add(installButton, gridBagConstraints);

    cancelButton.setText("Close");
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_TRAILING;
    gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 0);
    add(cancelButton, gridBagConstraints);

    textArea.setColumns(20);
    textArea.setEditable(false);
    textArea.setRows(5);
    scrollPane.setViewportView(textArea);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 381;
    gridBagConstraints.ipady = 137;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(12, 6, 6, 6);
    add(scrollPane, gridBagConstraints);

    jProgressBar.setIndeterminate(true);
    jProgressBar.setMaximumSize(new java.awt.Dimension(32767, 21));
    jProgressBar.setMinimumSize(new java.awt.Dimension(10, 21));
    jProgressBar.setPreferredSize(new java.awt.Dimension(500, 21));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 458;
    gridBagConstraints.ipady = -9;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 6, 6, 6);
    add(jProgressBar, gridBagConstraints);

    // Error text is red and three points smaller than the default label font.
    errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getSize()-3f));
    errorLabel.setForeground(Color.red);
    errorLabel.setText(" ");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 0);
    add(errorLabel, gridBagConstraints);

  }//GEN-END:initComponents

	private void installButtonActionPerformed( ActionEvent evt ) {//GEN-FIRST:event_installButtonActionPerformed
		// Disables both action buttons before the thread starts, so a second run cannot begin
		// until the finally block below re-enables them.
		update( false );
		textArea.setText( "" );
		// The password and selection are read on the event thread and captured as finals for the
		// worker.
		final String password = new String( passwordField.getPassword() ).trim();
		final Object selected = deviceCombo.getSelectedItem();
		new Thread( new Runnable() {
			public void run() {
				try {
					Deploy deploy = new Deploy();
					// A one-element array lets the anonymous callback hand the PIN back, since
					// captured locals must be final.
					final String pin[] = new String[] { null };

					// Outside debug mode, Deploy's own output goes to a stream that discards every
					// byte.
					if ( !Tools.debug ) deploy.setOut( new PrintStream( new OutputStream() {
						public void write( int b ) throws IOException {
						}
					} ) );

					deploy.setProgressCallback( new Deploy.ProgressCallBack() {
						public void printMessage( String string ) {
							// The prefix "devicepin::0x" is 13 characters long, so a message
							// "devicepin::0xABC" stores "ABC".
							if ( string.startsWith( "devicepin::0x" ) ) {
								pin[ 0 ] = string.substring( 13 );
							}
							if ( Tools.debug ) println( string );
						}
					} );

					// A detected Device supplies its ip directly; typed text is reduced with
					// extractIP.
					String ip = selected instanceof Device ? 
						((Device)selected).ip : extractIP( selected.toString() );

					println( "Getting device PIN" );
					// This device-info query is run only so the callback can capture the PIN.
					// pin[0] stays null if no such message arrives.
					deploy.run( new String[] { "-listdeviceinfo", "-password", password, ip } );
					println( "Device PIN: " + pin[ 0 ] );

					// Signing config...using CSK
					if ( !Tools.getKeystore().isFile() || 
						(!Tools.getSignerCSKFile().isFile() && !Tools.getTokenFile().isFile()) ) {
						// Configuration is needed when the keystore is missing, or when both the
						// CSK file and the token file are missing. If the user declines, the run
						// ends and the finally block restores the controls.
						if ( !Tools.configureSigning( DebugTokenPanel.this, 
							"BlackBerry Signing configuration is missing, do you want to configure it now?", titleIcons ) ) {
							println( "Canceled" );
							return;
						}
					}

					String app = Tools.getSdkBinaryLocation( "blackberry-debugtokenrequest" );
					// Cached values come from the constructor or from an earlier successful
					// request.
					String cskPwd = Tools.cskPassword, keystorePwd = Tools.keystorePassword;
					if ( cskPwd == null ) {
						// A null result means the prompt was canceled, which ends the run.
						cskPwd = Tools.promptForPassword( 
							SwingUtilities.getWindowAncestor( DebugTokenPanel.this ), "Enter CSK password:", titleIcons );
					}
					if ( cskPwd == null ) {
						return;
					}
					// The keystore password defaults to the CSK password and is prompted for only
					// if testKeystore rejects it.
					if ( keystorePwd == null )
						keystorePwd = cskPwd;
					if ( !Tools.testKeystore( keystorePwd ) ) {
						keystorePwd = Tools.promptForPassword( 
							SwingUtilities.getWindowAncestor( DebugTokenPanel.this ), "Enter keystore password:", titleIcons );
					}
					if ( keystorePwd == null ) {
						return;
					}

					// createTempFile only reserves a unique name. The file is deleted so the tool
					// creates it, and its existence afterwards counts toward success.
					File tokenFile = File.createTempFile( "debugToken", ".bar" );
					tokenFile.delete();

					println( "Requesting Debug Token" );
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					// Success needs both exit code 0 and the token file on disk. The tool's output
					// is kept in memory and shown only on failure.
					if ( Tools.syncExec( output, app, "-storepass", keystorePwd, 
						"-cskpass", cskPwd, "-devicepin", pin[ 0 ], tokenFile.getAbsolutePath() ) == 0 && 
						tokenFile.exists() ) {
						
						// store passwords
						Tools.keystorePassword = keystorePwd;
						// Passwords are cached only after a successful request, so later runs skip
						// the prompts.
						Tools.cskPassword = cskPwd;
						
						// cleanup when we're done
						tokenFile.deleteOnExit();

						// Properties accepts ':' as a separator, so "Package-Author: X" loads as
						// key and value. A missing entry or any read error is swallowed, leaving
						// the author fields unchanged.
						if ( tokenFile.isFile() ) {
							ZipFile tokenZip = null;
							try {
								// extract author from debug token
								tokenZip = new ZipFile( tokenFile );
								Properties props = new Properties();
								props.load( tokenZip.getInputStream( tokenZip.getEntry( "META-INF/MANIFEST.MF" ) ) );
								DebugTokenPanel.author = props.getProperty( "Package-Author" );
								DebugTokenPanel.authorId = props.getProperty( "Package-Author-Id" );
							} catch (Exception e) {
							} finally {
								// Closed in finally; an IOException from close reaches the outer
								// catch.
								if ( tokenZip != null ) tokenZip.close();
							}
						}

						println( "Deploying Debug Token" );
						// A fresh Deploy whose callback echoes every message, unlike the first
						// run, which only looked for the PIN.
						deploy = new Deploy();
						deploy.setProgressCallback( new Deploy.ProgressCallBack() {
							public void printMessage( String string ) {
								println( string );
							}
						} );
						deploy.run( new String[] { "-installdebugtoken", tokenFile.getAbsolutePath(), ip, "-password", password } );
					} else {
						println( output.toString() );
						Tools.configureSigning( DebugTokenPanel.this, 
							"Debug Token generation failed, do you want to run Signing Configuration now?", titleIcons );
					}

					// Settings are written on both the success and failure paths. The device is
					// stored by name or raw text, which the constructor later passes through
					// extractIP.
					Settings set = new Settings();
					set.set( "author", DebugTokenPanel.author );
					set.set( "authorId", DebugTokenPanel.authorId );
					set.set( "device", selected instanceof Device ? ((Device)selected).name : selected.toString() );
					set.synchronize();
				} catch ( Exception e ) {
					// Any failure, including a failed prompt or tool start, shows only its message
					// unless debug is on.
					println( e.getMessage() );
					if ( Tools.debug ) {
						e.printStackTrace();
					}
				} finally {
					// Also runs after the early returns for canceled prompts, so the controls
					// always come back.
					SwingUtilities.invokeLater( new Runnable() {
						public void run() {
							update( true );
						}
					} );
				}
			}
		} ).start();
	}

	private void cancelButtonActionPerformed( ActionEvent evt ) {
		// Sends WINDOW_CLOSING to the enclosing window, so it goes through the same close handling
		// as the title-bar button.
		Window window = SwingUtilities.getWindowAncestor( this );
		window.dispatchEvent( new WindowEvent( window, WindowEvent.WINDOW_CLOSING ) );
	} 

	/**
	 * True only when both files load as an RSA key pair of at least 4096 bits. A missing file, a
	 * load error or a non-RSA key (a failed cast) all give false.
	 */
	private boolean testRSAKeyPair( JSch jsch, File priv, File pub ) {
		try {
			KeyPairRSA
				kp = (KeyPairRSA) KeyPairRSA.load( jsch, priv.getAbsolutePath(), pub.getAbsolutePath() );
			return kp.getKeySize() >= 4096;
		} catch (Exception e) {
			return false;
		}
	}

	private void infoButtonActionPerformed( ActionEvent evt ) {//GEN-FIRST:event_infoButtonActionPerformed
		final Object selected = deviceCombo.getSelectedItem();
		// With nothing selected, no thread starts and the controls are left untouched.
		if ( selected == null ) return;
		update( false );
		textArea.setText( "" );
		final String password = new String( passwordField.getPassword() ).trim();
		new Thread( new Runnable() {
			public void run() {
				try {
					DeviceDetector.debug = Tools.debug;
					Device device = selected instanceof Device ? (Device)selected
						: DeviceDetector.getInstance().detectDevice( extractIP( selected.toString() ) );
					if ( device != null && !device.sim )
					{
						File
							keyFolder = new File( System.getProperty( "user.home" ), ".ssh" ),
							privateKeyFile = new File( keyFolder, "id_rsa" ),
							publicKeyFile = new File( keyFolder, "id_rsa.pub" );
						
						JSch jsch = new JSch();
						boolean
							generateKeys = !privateKeyFile.isFile() && !publicKeyFile.isFile();
						if ( !generateKeys && !testRSAKeyPair( jsch, privateKeyFile, publicKeyFile ) ) { 
							// existing key is unusable, fall back to a dedicated 4096 bit key pair
							privateKeyFile = new File( keyFolder, "id_rsa_4096" );
							publicKeyFile = new File( keyFolder, "id_rsa_4096.pub" );
							generateKeys = !testRSAKeyPair( jsch, privateKeyFile, publicKeyFile );
							println( "using .ssh/id_rsa_4096 and .ssh/id_rsa_4096.pub keys" );
						} else {
							println( "using .ssh/id_rsa and .ssh/id_rsa.pub keys" );
						}

						if ( generateKeys ) {
							println( "generating RSA key pair" );
							// Creates ~/.ssh when absent so the key files can be written.
							if ( !keyFolder.exists() ) keyFolder.mkdirs();
							
							KeyPair
								keyPair = KeyPair.genKeyPair( jsch, KeyPair.RSA, 4096 );

							FileOutputStream out = new FileOutputStream( publicKeyFile );
							keyPair.writePublicKey( out, "" );
							out.close();
							// Public key: readable by all, writable by the owner only, and not
							// executable.
							publicKeyFile.setReadable( true, false );
							publicKeyFile.setWritable( false, false ); // clears 'write' for everyone
							publicKeyFile.setWritable( true ); // sets 'write' for owner
							publicKeyFile.setExecutable( false, false );

							out = new FileOutputStream( privateKeyFile );
							keyPair.writePrivateKey( out );
							out.close();
							// Permission bits are cleared for everyone first and then granted to
							// the owner, leaving the private key readable and writable only by its
							// owner.
							privateKeyFile.setReadable( false, false );
							privateKeyFile.setReadable( true ); // owner only
							privateKeyFile.setWritable( false, false );
							privateKeyFile.setWritable( true ); // owner only
						}

						byte[]
							sshKey = new byte[ (int)publicKeyFile.length() ];
						DataInputStream
							sshKeyStream = new DataInputStream( new FileInputStream( publicKeyFile ) );
						sshKeyStream.readFully( sshKey );
						sshKeyStream.close();

						println( "connecting to the device" );
						// Connects to the device address on port 4455 using the entered password;
						// this connection is opened before the SSH session below.
						final ISecureTargetConnection bbConnection = 
							IConnectionRegistry.INSTANCE.createConnectionToTarget( ISettingsManager.INSTANCE.addTargetSetting( 
								device.ip, 4455, 2, password, false ), sshKey, false, null );

						try {
							// keep the device connection alive while the ssh session is in use
							Thread bbConnectThread = new Thread( new Runnable() {
								public void run() {
									try {
										while( bbConnection.isConnected() ) {
											bbConnection.keepAlive(); 
											Thread.sleep(1000);
										}
									} catch ( Exception e ) {
										println( e.toString() );
									}
									bbConnection.close();
								} 
							} );
							bbConnectThread.setDaemon( true );
							bbConnectThread.start();

							// SSH authenticates as devuser on port 22 with the private key chosen
							// above.
							jsch.addIdentity( privateKeyFile.getAbsolutePath() );
							Session session = jsch.getSession( "devuser", device.ip, 22 );
							session.setPassword( "" ); // no password is required because we are keying in
							Properties config = new Properties();
							// Host key checking is off, so connecting to a device missing from
							// known_hosts does not fail.
							config.put( "StrictHostKeyChecking", "no" ); // no local host key registry
							session.setConfig( config );
							
							println( "getting device info" );
							// Up to ten attempts, one second apart. After the tenth failure tries
							// is 0 and the exception is rethrown; a success sets tries to 0, which
							// ends the loop.
							int tries = 10;
							while( tries-- > 0 ) {
								try {
									session.connect();
									tries = 0;
								} catch ( JSchException ex ) {
									if ( tries > 0 ) {
										println( ex.getLocalizedMessage() + " - re-trying to connect" );
										Thread.sleep( 1000 );
									} else
										throw ex;
								}
							}
							// One exec runs both cat commands, so the device properties and the
							// token manifest arrive as a single stream.
							Channel channel = session.openChannel( "exec" );
							((ChannelExec)channel).setCommand( "cat /pps/services/deviceproperties;"
								+ "cat /accounts/devuser/sys/debug_token/META-INF/MANIFEST.MF" );
							// The remote command gets no standard input.
							channel.setInputStream( null );
							if ( Tools.debug )
								((ChannelExec)channel).setErrStream( System.out, true );
							BufferedReader in = new BufferedReader( 
								new InputStreamReader( channel.getInputStream() ) );
							channel.connect();

							boolean expiredDT = false;
							// Cleared first, so a device without a token manifest reports none
							// instead of showing stale values.
							author = null;
							authorId = null;
							
							String line;
							while( (line = in.readLine()) != null ) { 
								println( line );
								// Prefix lengths are 16, 19 and 25. "Package-Author-Id: " does not
								// match the first test, because "-" follows "Author" where that
								// test expects ":".
								if ( line.startsWith( "Package-Author: " ) ) 
									author = line.substring( 16 ).trim();
								else if ( line.startsWith( "Package-Author-Id: " ) ) 
									authorId = line.substring( 19 ).trim();
								else if ( line.startsWith( "Debug-Token-Expiry-Date: " ) ) try { 
									// The expiry is parsed as an XML Schema dateTime and counts as
									// expired if it is before now. A parse failure leaves
									// expiredDT false.
									expiredDT = DatatypeConverter.parseDateTime( line.substring( 25 ).trim() ).before( Calendar.getInstance() );
								} catch ( Exception ex ) {
									// ignore an unparseable expiry date
								}
							}
							in.close();
							channel.disconnect();
							session.disconnect();

							// Saved even when no token was found, which stores null author values.
							Settings set = new Settings();
							set.set( "author", author );
							set.set( "authorId", authorId );
							set.set( "device", device.name );
							set.synchronize();

							// A token counts as present only when both author fields were found;
							// the expiry then decides between valid and expired.
							if ( author != null && authorId != null ) {
								if ( expiredDT )
									println( "debug token is expired" );
								else
									println( "debug token is valid" );
							} else
								println( "device does not contain a debug token" );
							
						} finally {
							// Closes the device connection whether or not the SSH steps succeeded.
							bbConnection.close();
						}
					}
				} catch ( Exception e ) {
					println( e.getMessage() );
					// Unlike the install flow, the stack trace is printed whether or not debug is
					// on.
					e.printStackTrace();
				} finally {
					SwingUtilities.invokeLater( new Runnable() {
						public void run() {
							update( true );
						}
					} );
				}
			}
		} ).start();
	}

	// DeviceDetector interface
	
	public boolean detected( final Device device ) {
		// Simulators are never listed. The add is posted to the event thread because the detector
		// calls this method from its own thread.
		if ( !device.sim ) {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					deviceCombo.addItem( device );
				}
			} );
		}
		return true;
	}
		
	/**
	 * update(true) re-runs the address check rather than simply enabling the buttons, so they
	 * follow the current text. The progress bar shows only while busy.
	 */
	private void update( boolean state ) {
		deviceCombo.setEnabled( state );
		passwordField.setEnabled( state );
		if ( state )
			changedUpdate( null );
		else {
			installButton.setEnabled( false );
			infoButton.setEnabled( false );
		}
		jProgressBar.setVisible( !state );
	}

	/**
	 * Callable from worker threads because the append is posted to the event thread. Lines appear
	 * in call order, and the caret moves to the end so the newest line stays visible.
	 */
	private void println( final String text ) {
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				textArea.setText( textArea.getText() + text + '\n' );
				textArea.setCaretPosition( textArea.getDocument().getLength() );
			}
		} );
	}
  
}
