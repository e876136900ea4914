package com.alrarix.tools.bbt.qconndoor.internal.settings;

import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;

/**
 * Default implementation of {@link IRTASSetting}.
 *
 */
public class RTASSetting implements IRTASSetting {

    private String hostname;
    private int port;
    private final LoginMethod loginMethod;
    private final AuthMethod authMethod;

    /**
     * Constructs a new RTAS setting with the specified information and uses the default login and
     * authorization methods.
     *
     * @param hostname The hostname (or IP address) of the RTAS process this setting will connect
     *      to.
     * @param port The port that the RTAS process listens on.
     */
    public RTASSetting(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
        loginMethod = LoginMethod.promptForCredentials;
        authMethod = AuthMethod.NTLM;
    }

    @Override
    public void setLoginMethod(LoginMethod method) {
        if (method != LoginMethod.promptForCredentials) {
            throw new UnsupportedOperationException("Only prompt for credentials is supported"); //$NON-NLS-1$
        }
    }

    @Override
    public LoginMethod getLoginMethod() {
        return loginMethod;
    }

    @Override
    public void setAuthMethod(AuthMethod method) {
        if (method != AuthMethod.NTLM) {
            throw new UnsupportedOperationException("Only NTLM is supported"); //$NON-NLS-1$
        }
    }

    @Override
    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    @Override
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public int getPort() {
        return port;
    }
}
