package com.alrarix.tools.bbt.qconndoor.internal.settings;

import com.alrarix.tools.bbt.qconndoor.IConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.IRTASCredentials;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SettingsManager implements ISettingsManager {

    private final List<IRTASSetting> rtasSettings = new ArrayList<IRTASSetting>();
    private final List<ISecureTargetSetting> targetSettings = new ArrayList<ISecureTargetSetting>();

    private static final String RTAS_HOSTNAME_PREFERENCE_PREFIX = "rtasHostname_"; //$NON-NLS-1$
    private static final String RTAS_PORT_PREFERENCE_PREFIX = "rtasPort_"; //$NON-NLS-1$

    public SettingsManager() {
    }

    private SettingsManager(final List<IRTASSetting> rtasSettings, final List<ISecureTargetSetting> targetSettings) {
        this();
        this.rtasSettings.addAll(rtasSettings);
        this.targetSettings.addAll(targetSettings);
    }

    @Override
    public void loadSettings() {
    }

    @Override
    public void saveSettings() {
    }

    @Override
    public Collection<IRTASSetting> getRTASSettings() {
        return Collections.unmodifiableList(rtasSettings);
    }

    @Override
    public Collection<ISecureTargetSetting> getTargetSettings() {
        return Collections.unmodifiableList(targetSettings);
    }

    @Override
    public IRTASSetting addRTASSetting(String hostname, int port) {
        RTASSetting result = new RTASSetting(hostname, port);
        rtasSettings.add(result);
        return result;
    }

    @Override
    public void removeRTASSetting(IRTASSetting setting) {
        rtasSettings.remove(setting);
    }

    @Override
    public ISecureTargetSetting addTargetSetting(String hostname, int port, int version, String devicePassword, boolean authenticateAsRoot) {
        TargetSetting result = new TargetSetting(hostname, port, version, devicePassword, authenticateAsRoot);
        targetSettings.add(result);
        return result;
    }

    @Override
    public void removeTargetSetting(ISecureTargetSetting setting) {
        IConnectionRegistry.INSTANCE.closeTargetConnection(setting);
        targetSettings.remove(setting);
    }

    /**
     * Lower the priroty of the server (e.g. remove it and add it closer to the end of the list).
     *
     * @param setting The setting to lower the priority of.
     */
    @Override
    public void decreaseServerPriority(IRTASSetting setting) {
        int index = rtasSettings.indexOf(setting);
        if (index != -1 && index < rtasSettings.size() - 1) {
            rtasSettings.remove(index);
            rtasSettings.add(index + 1, setting);
        }
    }

    /**
     * Raise the priority of the server (e.g. remove it and add it closer to the beginning of the
     * list).
     *
     * @param setting The setting to increase the priority of.
     */
    @Override
    public void increaseServerPriority(IRTASSetting setting) {
        int index = rtasSettings.indexOf(setting);
        if (index > 0) {
            rtasSettings.remove(index);
            rtasSettings.add(index - 1, setting);
        }
    }

    /**
     * Get the priority of the setting (e.g. what it is in the list). This offset starts at 1.
     *
     * @param setting
     *            The setting to get the priority of (0 is returned if the setting is not part of
     *            the settings list).
     * @return The priority of the setting (where a lower value is a higher priority).
     */
    @Override
    public int getServerPriority(IRTASSetting setting) {
        return rtasSettings.indexOf(setting) + 1;
    }

    /**
     * Get an {@link ISettingsManager} implementation that can be used as a working copy for a UI.
     */
    @Override
    public ISettingsManager getWorkingCopy() {
        return new SettingsManager(rtasSettings, targetSettings);
    }

    /**
     * Update this settings manager from the changed in the working copy. Note, that saveSettings()
     * still needs to be called before the settings are persisted.
     *
     * @param workingCopy
     */
    @Override
    public void update(ISettingsManager workingCopy) {
        rtasSettings.clear();
        targetSettings.clear();
        rtasSettings.addAll(workingCopy.getRTASSettings());
        targetSettings.addAll(workingCopy.getTargetSettings());
    }

    /**
     * Does nothing; credentials are not saved.
     *
     * @param setting
     * @param rtasCredentials
     */
    @Override
    public void saveCredentials(IRTASSetting setting, IRTASCredentials rtasCredentials) {
    }

    /**
     * @return Always null, as no credentials are saved.
     */
    @Override
    public IRTASCredentials getSavedCredentials(IRTASSetting setting) {
        // We don't persist anything by default
        return null;
    }
}
