package com.alrarix.tools.bbt.qconndoor.settings;

public interface IRTASSetting {

	enum LoginMethod { promptForCredentials }

	enum AuthMethod { NTLM, KERBEROS }

	void setLoginMethod(LoginMethod method);

	LoginMethod getLoginMethod();

	void setAuthMethod(AuthMethod method);

	AuthMethod getAuthMethod();

	void setHostname(String hostname);

	String getHostname();

	void setPort(int port);

	int getPort();
}
