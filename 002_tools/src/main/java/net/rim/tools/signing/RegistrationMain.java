/*
 * Starts a standalone window holding a RegistrationPanel. Tools.initUI runs first, then the frame
 * is built and shown on the event thread; closing it exits the JVM.
 */
package net.rim.tools.signing;

import java.awt.EventQueue;

import javax.swing.JFrame;

import net.rim.tools.Tools;

public class RegistrationMain {

	public static void main( String[] args ) throws Exception {
		Tools.initUI( "BlackBerry Signing Registration", "signing" );
		EventQueue.invokeLater( new Runnable() {
			public void run() {
				JFrame f = new JFrame( "BlackBerry Signing Registration" );
				f.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
				f.add( new RegistrationPanel() );
				f.pack();
				f.setVisible( true );
			}
		} );
	}

}
