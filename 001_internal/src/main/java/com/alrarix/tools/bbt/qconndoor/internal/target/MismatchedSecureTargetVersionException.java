package com.alrarix.tools.bbt.qconndoor.internal.target;

/**
 * The target does not speak the protocol version that was asked for.
 */
public class MismatchedSecureTargetVersionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int expectedVersion;

	public MismatchedSecureTargetVersionException(int expectedVersion) {
		super("The target expects protocol version " + expectedVersion);
		this.expectedVersion = expectedVersion;
	}

	public int getExpectedVersion() {
		return expectedVersion;
	}
}
