package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

/**
 * The decrypted blob of an encryption challenge (the session key) and its signature.
 */
public class RTASDecryptResponse extends RTASIncomingFrame {

	private final byte[] decryptedBlob;
	private final byte[] signature;

	public RTASDecryptResponse(byte[] data, char version, char code, byte[] decryptedBlob, byte[] signature) {
		super(data, version, code);
		this.decryptedBlob = decryptedBlob;
		this.signature = signature;
	}

	public byte[] getDecryptedBlob() {
		return decryptedBlob;
	}

	public byte[] getSignature() {
		return signature;
	}
}
