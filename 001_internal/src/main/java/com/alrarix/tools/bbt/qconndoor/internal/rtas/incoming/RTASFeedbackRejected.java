package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

public class RTASFeedbackRejected extends RTASFeedback {

	private final String reason;

	public RTASFeedbackRejected(byte[] data, char version, char code, char feedbackCode, char feedbackLen, String reason) {
		super(data, version, code, feedbackCode, feedbackLen);
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}
}
