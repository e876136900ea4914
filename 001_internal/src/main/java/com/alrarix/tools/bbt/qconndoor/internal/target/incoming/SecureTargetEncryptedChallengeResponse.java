package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * Holds the target's bytes unchanged. This frame does not decrypt them.
 */
public class SecureTargetEncryptedChallengeResponse extends SecureTargetIncomingFrame {

	
	byte[] challengeResponse;
	
	public SecureTargetEncryptedChallengeResponse(byte[] data,
			char version, char code, byte[] challengeResponse) {
		super(data, version, code);
		this.challengeResponse = challengeResponse;
	}

	public byte[] getEncryptedChallengeResponse() {
		return challengeResponse;	
	}

}
