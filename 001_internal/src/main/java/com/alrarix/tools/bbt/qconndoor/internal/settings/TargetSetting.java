package com.alrarix.tools.bbt.qconndoor.internal.settings;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Default implementation of {@link ISecureTargetSetting}.
 */
public class TargetSetting implements ISecureTargetSetting {

    private final String hostname;
    private final int port;
    private int version;
    private final String devicePassword;

    /**
     * @param authenticateAsRoot not used: the target is always entered as its developer user
     */
    public TargetSetting(String hostname, int port, int version, String devicePassword, boolean authenticateAsRoot) {
        this.hostname = hostname;
        this.port = port;
        this.version = version;
        this.devicePassword = devicePassword;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String getDevicePassword() {
        return devicePassword;
    }
}
