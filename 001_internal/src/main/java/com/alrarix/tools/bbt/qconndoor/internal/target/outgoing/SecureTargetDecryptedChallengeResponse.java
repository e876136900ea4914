package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.nio.ByteBuffer;

public class SecureTargetDecryptedChallengeResponse extends SecureTargetEncryptedOutgoingFrame {

	byte[] decryptedBlob;
	byte[] signature;
	
	public SecureTargetDecryptedChallengeResponse(ISecureTargetSetting settings, byte[] decryptedBlob, byte[] signature, byte[] sessionKey) {
		super((char) settings.getVersion(), '\u0005', sessionKey);
		this.decryptedBlob = decryptedBlob;
		this.signature = signature;
	}

	@Override
	public byte[] getPlaintextPayload() {
		
		ByteBuffer buffer = ByteBuffer.allocate(6 + decryptedBlob.length + signature.length);
		buffer.putShort((short) (4 + decryptedBlob.length + signature.length));
		buffer.putShort((short) decryptedBlob.length);
		buffer.putShort((short) signature.length);
		buffer.put(decryptedBlob);
		buffer.put(signature);
		return buffer.array();
	}
}
