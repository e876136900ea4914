package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.ConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.internal.target.MismatchedSecureTargetVersionException;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.logging.ILogListener;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.util.Collection;

public interface IConnectionRegistry {

	IConnectionRegistry INSTANCE = new ConnectionRegistry();

	Collection<ISecureTargetConnection> getTargetConnections();

	/**
	 * @param logListener also told of the log while connecting; may be null
	 */
	ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting setting, byte[] sshKey, boolean autoManage, ILogListener logListener) throws MismatchedSecureTargetVersionException, SecureTargetConnectionException;

	void closeTargetConnection(ISecureTargetSetting setting);
}
