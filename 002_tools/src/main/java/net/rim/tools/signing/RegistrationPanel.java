package net.rim.tools.signing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.naming.ldap.Rdn;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.rim.tools.Tools;

/**
 * Signing registration: installs the signing token as bbidtoken.csk and creates the author keystore author.p12
 * in the RIM home folder with the SDK's key tool.
 */
public class RegistrationPanel extends JPanel {

	private JTextField tokenField = new JTextField( 30 ), authorField = new JTextField( 30 );
	private JPasswordField passwordField = new JPasswordField( 30 ), confirmField = new JPasswordField( 30 );
	private JTextArea messageLabel = new JTextArea( 1, 30 );
	private char[] keystorePassword = new char[ 0 ];

	public RegistrationPanel() {
		setLayout( new GridBagLayout() );
		JButton browseButton = new JButton( "Browse..." ), registerButton = new JButton( "Register" ),
			cancelButton = new JButton( "Cancel" );
		addRow( 0, "Signing token (.csk):", tokenField, browseButton );
		addRow( 1, "Author name:", authorField, null );
		addRow( 2, "Keystore password:", passwordField, null );
		addRow( 3, "Confirm password:", confirmField, null );
		// the message wraps within the form's width: the window grows taller (pack) instead of squeezing the fields
		messageLabel.setEditable( false );
		messageLabel.setLineWrap( true );
		messageLabel.setWrapStyleWord( true );
		messageLabel.setOpaque( false );
		messageLabel.setFont( UIManager.getFont( "Label.font" ) );
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 4; c.gridwidth = 3; c.anchor = GridBagConstraints.WEST; c.insets = new Insets( 4, 4, 4, 4 );
		c.fill = GridBagConstraints.HORIZONTAL;
		add( messageLabel, c );
		JPanel buttons = new JPanel();
		buttons.add( registerButton );
		buttons.add( cancelButton );
		c.gridy = 5; c.anchor = GridBagConstraints.EAST; c.fill = GridBagConstraints.NONE;
		add( buttons, c );

		browseButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				JFileChooser fc = new JFileChooser();
				if ( fc.showOpenDialog( RegistrationPanel.this ) == JFileChooser.APPROVE_OPTION )
					tokenField.setText( fc.getSelectedFile().getAbsolutePath() );
			}
		} );
		registerButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				if ( register() ) close();
				else SwingUtilities.getWindowAncestor( RegistrationPanel.this ).pack();
			}
		} );
		cancelButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				close();
			}
		} );
	}

	private void addRow( int row, String label, JTextField field, JButton button ) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row; c.insets = new Insets( 4, 4, 4, 4 ); c.anchor = GridBagConstraints.WEST;
		JLabel l = new JLabel( label );
		l.setLabelFor( field );
		add( l, c );
		c.fill = GridBagConstraints.HORIZONTAL;
		add( field, c );
		if ( button != null ) add( button, c );
	}

	private boolean register() {
		File token = new File( tokenField.getText().trim() );
		char[] password = passwordField.getPassword();
		if ( !token.isFile() ) {
			messageLabel.setText( "Signing token file not found: " + token );
		} else if ( authorField.getText().trim().length() == 0 ) {
			messageLabel.setText( "Author name is empty." );
		} else if ( password.length == 0 || !Arrays.equals( password, confirmField.getPassword() ) ) {
			messageLabel.setText( "Keystore passwords are empty or do not match." );
		} else {
			try {
				// the new keystore is made beside the old one, which stays with the old token until the key tool succeeds
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				File keystore = new File( Tools.getKeystore().getPath() + ".new" );
				keystore.delete();
				if ( Tools.syncExec( output, Tools.getSdkBinaryLocation( "blackberry-keytool" ), "-genkeypair",
					"-keystore", keystore.getAbsolutePath(), "-storepass", new String( password ), "-dname",
					"CN=" + Rdn.escapeValue( authorField.getText().trim() ), "-alias", "author" ) == 0 ) {
					copy( token, Tools.getTokenFile() );
					copy( keystore, Tools.getKeystore() );
					keystore.delete();
					keystorePassword = password;
					return true;
				}
				messageLabel.setText( "Registration failed: " + output.toString().trim() );
			} catch ( Exception ex ) {
				messageLabel.setText( "Registration failed: " + ex.getMessage() );
			}
		}
		return false;
	}

	private static void copy( File from, File to ) throws Exception {
		InputStream in = new FileInputStream( from );
		try {
			OutputStream out = new FileOutputStream( to );
			try {
				byte[] buf = new byte[ 4096 ];
				int len;
				while ( (len = in.read( buf )) > 0 ) out.write( buf, 0, len );
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private void close() {
		Window window = SwingUtilities.getWindowAncestor( this );
		window.dispatchEvent( new WindowEvent( window, WindowEvent.WINDOW_CLOSING ) );
	}

	public char[] getKeystorePassword() {
		return keystorePassword;
	}
}
