package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

public class RTASFeedbackOK extends RTASFeedback {

	public RTASFeedbackOK(byte[] data, char version, char code, char feedbackCode, char feedbackLen) {
		super(data, version, code, feedbackCode, feedbackLen);
	}
}
