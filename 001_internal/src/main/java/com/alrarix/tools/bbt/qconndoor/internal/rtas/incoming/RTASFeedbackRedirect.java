package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

public class RTASFeedbackRedirect extends RTASFeedback {

	private final String hostname;
	private final int port;

	public RTASFeedbackRedirect(byte[] data, char version, char code, char feedbackCode, char feedbackLen, String hostname, int port) {
		super(data, version, code, feedbackCode, feedbackLen);
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}
}
