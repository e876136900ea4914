package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * Success feedback that carries just the code and length from its parent.
 */
public class SecureTargetFeedbackOK extends SecureTargetFeedback {

	public SecureTargetFeedbackOK(byte[] data, char version, char code,
			char feedbackCode, char feedbackLen) {
		super(data, version, code, feedbackCode, feedbackLen);
	}

}
