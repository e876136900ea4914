package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

import com.alrarix.tools.bbt.qconndoor.internal.ntlm.NTLMType2Message;

/**
 * The RTAS server's NTLM challenge.
 */
public class RTASAuthorizationResponse extends RTASIncomingFrame {

	private final NTLMType2Message message;

	public RTASAuthorizationResponse(byte[] data, char version, char code, NTLMType2Message message) {
		super(data, version, code);
		this.message = message;
	}

	public NTLMType2Message getMessage() {
		return message;
	}
}
