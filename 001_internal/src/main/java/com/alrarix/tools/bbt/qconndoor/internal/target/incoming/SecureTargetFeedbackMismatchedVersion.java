package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

import com.alrarix.tools.bbt.qconndoor.logging.ILog;

/**
 * Rejection which occurs when the version being requested is not
 * appropriate for the target; the reason text ends with the version to use.
 */
public class SecureTargetFeedbackMismatchedVersion extends SecureTargetFeedbackRejected {
	/**
	 * Stays -1 when the reason is null or empty, or when its last word is not an integer.
	 */
	private int version = -1;

	public SecureTargetFeedbackMismatchedVersion(byte[] data, char version, char code, char feedbackCode, char feedbackLen, String reason) {
		super(data, version, code, feedbackCode, feedbackLen, reason);
		interpretVersion(reason);
	}

	private void interpretVersion(String reason) {
		if(null == reason || reason.length() == 0) return;
		
		// Trimming first keeps a trailing space from leaving an empty last token. For example,
		// "use version 3 " gives 3.
		String[] split = reason.trim().split(" ");
		try {
			version = Integer.parseInt(split[split.length - 1]);
		} catch(NumberFormatException ignore) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Couldn't parse expected version string from: " + reason);
		}
	}

	public int getExpectedVersion() {
		return version;
	}
	
	
}
