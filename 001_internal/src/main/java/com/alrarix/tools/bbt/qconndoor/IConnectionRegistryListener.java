package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

public interface IConnectionRegistryListener {

	void connectionCreated(ISecureTargetSetting setting, ISecureTargetConnection connection);

	void connectionClosed(ISecureTargetSetting setting);
}
