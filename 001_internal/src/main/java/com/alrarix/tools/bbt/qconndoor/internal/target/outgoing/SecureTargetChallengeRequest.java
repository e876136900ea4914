package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.nio.ByteBuffer;

/**
 * Request handshake using a public RSA key.
 */
public class SecureTargetChallengeRequest extends SecureTargetOutgoingFrame {
	
	private static final int PUBLIC_RSA_KEY_SIZE_LENGTH = 2;
	byte[] publicRSAKey;

	public SecureTargetChallengeRequest(ISecureTargetSetting settings, byte[] publicRSAKey) {
		super((char) settings.getVersion(), '\u0003');
		this.publicRSAKey = (publicRSAKey == null) ? new byte[0] : publicRSAKey;
	}

	@Override
	public byte[] getPayload() {
		ByteBuffer buf = ByteBuffer.allocate(PUBLIC_RSA_KEY_SIZE_LENGTH + publicRSAKey.length);
		buf.putShort((short) publicRSAKey.length);
		buf.put(publicRSAKey);
		return buf.array();
	}
}
