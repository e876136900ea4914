package com.alrarix.tools.bbt.qconndoor.internal.target;

public class SecureTargetConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecureTargetConnectionException(String message) {
		super(message);
	}
}
