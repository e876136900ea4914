package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecureTargetAuthenticate extends SecureTargetEncryptedOutgoingFrame {

	String hashedPassword;
	private static final int ALGORITHM_SHA1_V1 = 0;
	private static final int ALGORITHM_SHA1_V2 = 1;
	/**
	 * These codes come from the target's challenge. Only 0 takes the single SHA-1 path.
	 */
	private static final int ALGORITHM_SHA512_V2 = 2;
	
	public SecureTargetAuthenticate(ISecureTargetSetting settings, long algorithm, long iterations, byte[] salt,
			byte[] challenge, byte[] sessionKey) {
		super((char) settings.getVersion(), (char) 0x0A, sessionKey);
		try {
			// If the digest is unavailable, hashedPassword stays null.
			this.hashedPassword = hashAndEncode(settings.getDevicePassword(), (int) algorithm, salt, (int) iterations, challenge);
		} catch (NoSuchAlgorithmException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Unable to discover hashing algorithm: " + e.getLocalizedMessage());
		}
	}

	@Override
	public byte[] getPlaintextPayload() {
		byte[] hashedPassword = this.hashedPassword.getBytes();
		// The payload is a two-byte big-endian length followed by ASCII hex. SHA-1 gives 40
		// characters, so 42 bytes. SHA-512 gives 128 characters, so 130 bytes.
		ByteBuffer buf = ByteBuffer.allocate(2 + hashedPassword.length);
		buf.putShort((short) hashedPassword.length);
		buf.put(hashedPassword);
		
		return buf.array();
	}
	
	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private static final String hexEncode(byte[] buffer) {
		StringBuffer sb = new StringBuffer();
		for (byte entry : buffer) {
			// Masking before the shift keeps the index of a negative byte within 0..15. For
			// example, 0xAB encodes as "AB".
			sb.append(HEX_CHARS[(0xf0 & entry) >>> 4]);
			sb.append(HEX_CHARS[0xf & entry]);
		}
		return sb.toString();
	}
	
	// Iterated hash: each round digests little-endian round counter + salt + previous digest.
	private static byte[] HashPasswordV2(int hashAlgo, byte[] salt, int iterationCount, byte[] password) throws NoSuchAlgorithmException {
		int count = 0;
		byte[] hashedData = password;
		// The do-while always runs at least one round, even when iterationCount is 0 or negative.
		do {
			ByteBuffer buf = ByteBuffer.allocate(4 + salt.length + hashedData.length);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.putInt(count);
			buf.put(salt);
			buf.put(hashedData);
			
			if (hashAlgo == ALGORITHM_SHA1_V2) {
				hashedData = sha1(buf.array());
			} else if (hashAlgo == ALGORITHM_SHA512_V2) {
				hashedData = sha512(buf.array());
			}
		} while (++count < iterationCount);

		return hashedData;
	}

	private static byte[] sha1(byte[] plaintext) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(plaintext);
		return md.digest();
	}
	
	private static byte[] sha512(byte[] plaintext) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-512");
		md.update(plaintext);
		return md.digest();
	}
	
	public static String hashAndEncode(String password, int hashalg, byte[] salt, int icount, byte[] challenge) throws NoSuchAlgorithmException {
		byte[] hash;

		if (hashalg == ALGORITHM_SHA1_V1) {
			hash = sha1(password.getBytes());
		} else {
			hash = HashPasswordV2(hashalg, salt, icount, password.getBytes());
		}

		// With an empty challenge the password hash is returned directly. Otherwise the challenge
		// precedes the hash, and V2 repeats the full iterated hash over both.
		if (challenge.length > 0) {
			ByteBuffer buf = ByteBuffer.allocate(hash.length + challenge.length);
			buf.put(challenge);
			buf.put(hash);

				if (hashalg == ALGORITHM_SHA1_V1) {
					hash = sha1(buf.array());
				} else {
					hash = HashPasswordV2(hashalg, salt, icount, buf.array());
				}
		}

		return hexEncode(hash);
	}

}
