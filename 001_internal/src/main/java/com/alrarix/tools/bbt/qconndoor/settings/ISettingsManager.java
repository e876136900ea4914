package com.alrarix.tools.bbt.qconndoor.settings;

import com.alrarix.tools.bbt.qconndoor.IRTASCredentials;
import com.alrarix.tools.bbt.qconndoor.internal.settings.SettingsManager;

import java.util.Collection;

public interface ISettingsManager {

	ISettingsManager INSTANCE = new SettingsManager();

	void loadSettings();

	void saveSettings();

	Collection<IRTASSetting> getRTASSettings();

	Collection<ISecureTargetSetting> getTargetSettings();

	IRTASSetting addRTASSetting(String hostname, int port);

	void removeRTASSetting(IRTASSetting setting);

	ISecureTargetSetting addTargetSetting(String hostname, int port, int version, String devicePassword, boolean authenticateAsRoot);

	void removeTargetSetting(ISecureTargetSetting setting);

	void decreaseServerPriority(IRTASSetting setting);

	void increaseServerPriority(IRTASSetting setting);

	int getServerPriority(IRTASSetting setting);

	ISettingsManager getWorkingCopy();

	void update(ISettingsManager workingCopy);

	void saveCredentials(IRTASSetting setting, IRTASCredentials credentials);

	IRTASCredentials getSavedCredentials(IRTASSetting setting);
}
