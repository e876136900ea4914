package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * Adds nothing to SecureTargetFeedbackOK, so only its type tells the two apart.
 */
public class SecureTargetFeedbackNoPasswordRequired extends SecureTargetFeedbackOK {

	public SecureTargetFeedbackNoPasswordRequired(byte[] data, char version,
			char code, char feedbackCode, char feedbackLen) {
		
		super(data, version, code, feedbackCode, feedbackLen);
		
	}

}
