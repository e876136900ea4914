package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * Default confirmation failure, which gives an error code and string explaining what
 * went wrong.
 */
public class SecureTargetFeedbackRejected extends SecureTargetFeedback {

	public String reason;
	
	/**
	 * The reason text starts right after the two-byte length field at offset 8.
	 */
	public static final int PAYLOAD_OFFSET = 10;

	public SecureTargetFeedbackRejected(byte[] data, char version, char code,
			char feedbackCode, char feedbackLen, String reason) {
		super(data, version, code, feedbackCode, feedbackLen);
		this.reason = reason;		
	}

	public String getReason() {
		return reason;
	}
	
}
