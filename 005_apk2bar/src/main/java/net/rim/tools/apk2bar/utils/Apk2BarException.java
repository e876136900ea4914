package net.rim.tools.apk2bar.utils;

/**
 * Apk2Bar Exception 
 *
 */
public class Apk2BarException extends Exception {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across rebuilds.
	 */
	private static final long serialVersionUID = 8096868492754667254L;

	/**
	 * Constructor of Apk2BarException with the detailed message
	 * @param message Detail message of Apk2BarException
	 */
	public Apk2BarException(String message) {
		super(message);
	}

}
