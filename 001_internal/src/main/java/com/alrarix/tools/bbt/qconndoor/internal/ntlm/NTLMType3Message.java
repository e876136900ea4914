package com.alrarix.tools.bbt.qconndoor.internal.ntlm;

import org.bouncycastle.crypto.digests.MD4Digest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The NTLM Type 3 (authenticate) message, carrying the NTLM response to the server's challenge in both
 * the LM and the NTLM response fields: no LM hash of the password is sent.
 */
public class NTLMType3Message {
	/**
	 * Signature, message type, six security buffers and the flags.
	 */
	private static final int SIZE = INTLMConstants.NTLMSSP_SIGNATURE_SIZE + INTLMConstants.MESSAGE_TYPE_SIZE + 6 * 8 + 4;

	private static final int FLAGS = INTLMConstants.UNICODE | INTLMConstants.NEGOTIATE_NTLM | INTLMConstants.NEGOTIATE_ALWAYS_SIGN;

	private final byte[] lmResponse;
	private final byte[] ntResponse;
	private final byte[] user;
	private final byte[] workstation;

	public NTLMType3Message(String user, String password, String workstation, byte[] serverChallenge) throws Exception {
		this.user = user.getBytes(INTLMConstants.UNICODE_CHARSET_NAME);
		this.workstation = workstation.getBytes(INTLMConstants.UNICODE_CHARSET_NAME);

		byte[] unicodePassword = password.getBytes(INTLMConstants.UNICODE_CHARSET_NAME);
		MD4Digest md4 = new MD4Digest();
		md4.update(unicodePassword, 0, unicodePassword.length);
		byte[] ntHash = new byte[16];
		md4.doFinal(ntHash, 0);
		ntResponse = response(ntHash, serverChallenge);
		lmResponse = ntResponse;
	}

	/**
	 * The 24-byte response: the challenge DES-encrypted with each 7 bytes of the zero-padded 21-byte hash.
	 */
	private static byte[] response(byte[] hash, byte[] challenge) throws Exception {
		byte[] keys = new byte[21];
		System.arraycopy(hash, 0, keys, 0, 16);
		byte[] result = new byte[24];
		for(int i = 0; i < 3; i++) {
			System.arraycopy(des(keys, 7 * i, challenge), 0, result, 8 * i, 8);
		}
		return result;
	}

	/**
	 * Encrypts 8 bytes with the DES key made from 7 bytes of key material at offset (the parity bits are left 0).
	 */
	private static byte[] des(byte[] material, int offset, byte[] data) throws Exception {
		byte[] key = new byte[8];
		key[0] = material[offset];
		for(int i = 1; i < 7; i++) {
			key[i] = (byte) ((material[offset + i - 1] << (8 - i)) | ((material[offset + i] & 0xFF) >>> i));
		}
		key[7] = (byte) (material[offset + 6] << 1);
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		return cipher.doFinal(data);
	}

	public byte[] getPayload() {
		ByteBuffer buffer = ByteBuffer.allocate(SIZE + user.length + workstation.length + lmResponse.length + ntResponse.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		int userOffset = SIZE;
		int workstationOffset = userOffset + user.length;
		int lmOffset = workstationOffset + workstation.length;
		int ntOffset = lmOffset + lmResponse.length;

		buffer.put(INTLMConstants.NTLMSSP_SIGNATURE);
		buffer.putInt(INTLMConstants.TYPE3_MESSAGE);
		putSecurityBuffer(buffer, lmResponse.length, lmOffset);
		putSecurityBuffer(buffer, ntResponse.length, ntOffset);
		putSecurityBuffer(buffer, 0, userOffset);		// domain: none
		putSecurityBuffer(buffer, user.length, userOffset);
		putSecurityBuffer(buffer, workstation.length, workstationOffset);
		putSecurityBuffer(buffer, 0, buffer.capacity());	// session key: none
		buffer.putInt(FLAGS);
		buffer.put(user);
		buffer.put(workstation);
		buffer.put(lmResponse);
		buffer.put(ntResponse);
		return buffer.array();
	}

	private static void putSecurityBuffer(ByteBuffer buffer, int length, int offset) {
		buffer.putShort((short) length);
		buffer.putShort((short) length);
		buffer.putInt(offset);
	}
}
