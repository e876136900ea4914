package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * Password challenge sent by the target device, carrying the hashing
 * algorithm, iteration count, salt and challenge bytes.
 * 
 * This challenge must be answered accurately to access the device.
 */
public class SecureTargetAuthenticateChallengeResponse extends SecureTargetIncomingFrame {
	/**
	 * Values are stored as received. SecureTargetAuthenticate narrows algorithm and iterations to
	 * int, and it skips the challenge round when the challenge is empty.
	 */
	long algorithm;
	long iterations;
	byte[] salt;
	byte[] challenge;
	
	public SecureTargetAuthenticateChallengeResponse(byte[] data, char version, char code, long algorithm, long iterations, byte[] salt, byte[] challenge) {
		super(data, version, code);
		this.algorithm = algorithm;
		this.iterations = iterations;
		this.salt = salt;
		this.challenge = challenge;
	}
	
	public long getAlgorithm() {
		return algorithm;
	}
	public long getIterations() {
		return iterations;
	}
	public byte[] getSalt() {
		return salt;
	}
	public byte[] getChallenge() {
		return challenge;
	}
	
	
	
}
