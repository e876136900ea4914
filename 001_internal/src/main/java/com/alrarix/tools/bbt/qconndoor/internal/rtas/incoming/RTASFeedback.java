package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

public abstract class RTASFeedback extends RTASIncomingFrame {

	private final char feedbackCode;
	private final char feedbackLen;

	public RTASFeedback(byte[] data, char version, char code, char feedbackCode, char feedbackLen) {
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
