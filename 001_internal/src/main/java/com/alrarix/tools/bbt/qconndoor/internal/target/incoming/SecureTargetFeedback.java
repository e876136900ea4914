package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

public abstract class SecureTargetFeedback extends SecureTargetIncomingFrame {
	
	//TODO Should this be protected?
	public char feedbackCode;
	public char feedbackLen;
	public static final int CODE_OFFSET = 6;
	public static final int LEN_OFFSET = 8;
	public static final int SIZE = 4;
	
	public SecureTargetFeedback(byte[] data, char version, char code, char feedbackCode, char feedbackLen) {
		super(data, version, code);
		this.feedbackCode = feedbackCode;
		this.feedbackLen = feedbackLen;
	}

	public char getFeedbackCode() {
		return feedbackCode;
	}

	public char getFeedbackLen() {
		return feedbackLen;
	}
	
}
