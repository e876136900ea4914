package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.logging.ILog;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class SecureTargetEncryptedOutgoingFrame extends SecureTargetOutgoingFrame {

	private static SecureRandom PRNG;
	static {
		try {
			PRNG = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Unable to initialize SecureRandom");
		}

	}
	/**
	 * getData and getPacketLength both call getPayload. The cache makes them share one IV and one
	 * ciphertext instead of encrypting twice.
	 */
	private byte[] cachedPayload = null;
	byte[] sessionKey;
	public static final int ENCRYPTED_HEADER_SIZE = 20;

	public SecureTargetEncryptedOutgoingFrame(char version, char code,
			byte[] sessionKey) {
		super(version, code);
		this.sessionKey = sessionKey;
	}

	@Override
	public byte[] getPayload() {

		if (cachedPayload != null) {
			return cachedPayload;
		}
		if (sessionKey == null) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "No session key available to encrypt frame.");
			return null;
		}
		byte[] unencryptedPayload = getPlaintextPayload();
		// Each frame gets a fresh random 16-byte IV.
		byte[] iv = new byte[16];
		PRNG.nextBytes(iv);

		byte[] encryptedPayload = encrypt(unencryptedPayload, iv);

		// The 20-byte header is two length shorts plus the IV. For example, 10 plaintext bytes pad
		// to 16 ciphertext bytes, giving 36 bytes in all.
		ByteBuffer buf = ByteBuffer.allocate(ENCRYPTED_HEADER_SIZE + encryptedPayload.length);
		buf.putShort((short) encryptedPayload.length);
		buf.putShort((short) unencryptedPayload.length);
		buf.put(iv);
		buf.put(encryptedPayload);

		// TODO: make sure bytes fit nicely into unsigned short mapped ints
		cachedPayload = buf.array();

		return cachedPayload;

	}
	
	public abstract byte[] getPlaintextPayload();
	
	  private byte[] encrypt(byte[] payload, byte[] iv) {
		    IvParameterSpec ips = new IvParameterSpec(iv);
		    SecretKeySpec skeySpec = new SecretKeySpec(sessionKey, "AES");

		    Cipher cipher;
		    try {
		      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		      cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ips);

		      return cipher.doFinal(getPlaintextPayload());
		    } catch (Exception e) {
		    	ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Error encrypting packet: " + e.getLocalizedMessage());
		    }
		    return null;
		  }

}
