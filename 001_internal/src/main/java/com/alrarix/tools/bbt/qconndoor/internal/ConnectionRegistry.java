package com.alrarix.tools.bbt.qconndoor.internal;

import com.alrarix.tools.bbt.qconndoor.IConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.IConnectionRegistryListener;
import com.alrarix.tools.bbt.qconndoor.IRTASConnection;
import com.alrarix.tools.bbt.qconndoor.IRTASCredentials;
import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.IRTASCredentialsProviderRegistry;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.LocalRTASConnection;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.RTASSocketConnection;
import com.alrarix.tools.bbt.qconndoor.internal.target.MismatchedSecureTargetVersionException;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetSocketConnection;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel;
import com.alrarix.tools.bbt.qconndoor.logging.ILogListener;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConnectionRegistry implements IConnectionRegistry {

	/**
	 * A map between an ISecureTargetSetting and an ISecureTargetConnection that is
	 * connected to the target described by the key's setting.
	 */
	Map<ISecureTargetSetting, ISecureTargetConnection> activeTargetConnections = new HashMap<ISecureTargetSetting, ISecureTargetConnection>();
	Set<IConnectionRegistryListener> listeners = new HashSet<IConnectionRegistryListener>();

	@Override
	public Collection<ISecureTargetConnection> getTargetConnections() {
		return activeTargetConnections.values();
	}

	public ISecureTargetConnection getActiveConnectionForTarget(ISecureTargetSetting setting) {
		return activeTargetConnections.get(setting);
	}

	/**
	 * Create a new connection to the specified secure target
	 * @param sshKey a user's ssh key
	 * @param logListener also told of the log; may be null
	 * @throws MismatchedSecureTargetVersionException
	 */
	@Override
	public ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting setting, byte[] sshKey, boolean autoManage, ILogListener logListener) throws MismatchedSecureTargetVersionException, SecureTargetConnectionException {
		final String[] error = {null};

		ILogListener listener = new ILogListener() {
			public void log(LoggingLevel level, String msg) {
				if(level == LoggingLevel.ERROR) {
					error[0] = msg;
				}
			}

		};

		ILog.INSTANCE.addLoggingListener(listener);
		if(logListener != null) {
			ILog.INSTANCE.addLoggingListener(logListener);
		}

		ISecureTargetConnection targetConnection = new SecureTargetSocketConnection(setting, autoManage);
		IRTASConnection rtasConnection = null;
		try {
			rtasConnection = getRTASConnection();
			if(rtasConnection == null) {
				throw new SecureTargetConnectionException(error[0] != null ? error[0] : "An unknown error occurred");
			}

			ILog.INSTANCE.log(LoggingLevel.INFO, "Connecting to target " + setting.getHostname() + ":" + setting.getPort());
			try {
				if(HRESULT.OK != targetConnection.connect()) {
					throw new SecureTargetConnectionException(error[0] != null ? error[0] : "An unknown error occurred");
				}
			} catch(MismatchedSecureTargetVersionException e) {
				ILog.INSTANCE.log(LoggingLevel.DEBUG, "TargetConnection: Target is using version " + e.getExpectedVersion());

			//  Try again with the version supplied in the exception.
				if(isVersionSupported(e.getExpectedVersion())) {
					ILog.INSTANCE.log(LoggingLevel.DEBUG, "TargetConnection: Connecting to target using protocol version " + e.getExpectedVersion());
					setting.setVersion(e.getExpectedVersion());

					if(HRESULT.OK != targetConnection.connect()) {
						throw new SecureTargetConnectionException(error[0] != null ? error[0] : "An unknown error occurred");
					}
				} else {
					ILog.INSTANCE.log(LoggingLevel.ERROR, "This version of the tool does not support the target you are connecting to.");
					throw e;
				}
			}

			ILog.INSTANCE.log(LoggingLevel.INFO, "Authenticating with target " + setting.getHostname() + ":" + setting.getPort());
			if(HRESULT.OK != targetConnection.authenticate(rtasConnection, sshKey)) {
				throw new SecureTargetConnectionException(error[0] != null ? error[0] : "An unknown error occurred");
			}

			activeTargetConnections.put(setting, targetConnection);

			notifyConnectionCreated(setting, targetConnection);

			return targetConnection;
		} finally {
			if(rtasConnection != null) {
				rtasConnection.close();
			}
			ILog.INSTANCE.removeLoggingListener(listener);
			ILog.INSTANCE.removeLoggingListener(logListener);
		}
	}

	private boolean isVersionSupported(int version) {
		return version <= 2;
	}
	
	@Override
	public void closeTargetConnection(ISecureTargetSetting setting) {
		ISecureTargetConnection secureTargetConnection = activeTargetConnections.get(setting);
		if(secureTargetConnection != null) {
			secureTargetConnection.close();
			activeTargetConnections.remove(setting);

			notifyConnectionClosed(setting);
		}
	}

	public void addConnectionRegistryListener(IConnectionRegistryListener listener) {
		listeners.add(listener);
	}
	
	public void removeConnectionRegistryListener(IConnectionRegistryListener listener) {
		listeners.remove(listener);
	}

	private void notifyConnectionCreated(ISecureTargetSetting setting, ISecureTargetConnection connection) {
		for(IConnectionRegistryListener listener : listeners) {
			listener.connectionCreated(setting, connection);
		}
	}

	private void notifyConnectionClosed(ISecureTargetSetting setting) {
		for(IConnectionRegistryListener listener : listeners) {
			listener.connectionClosed(setting);
		}
	}

	private IRTASConnection getRTASConnection() {
		Collection<IRTASSetting> settings = ISettingsManager.INSTANCE.getRTASSettings();
		
		if(settings.isEmpty()) {
			return new LocalRTASConnection();
		}

		IRTASConnection rtasConnection = null;
		
		for(IRTASSetting setting : settings) {
			rtasConnection = new RTASSocketConnection(setting);
			
			ILog.INSTANCE.log(LoggingLevel.INFO, "Connecting to RTAS server " + setting.getHostname() + ":" + setting.getPort());
			if(HRESULT.OK != rtasConnection.connect()) {
				rtasConnection.close();
				rtasConnection = null;
				continue;
			}
			
			ILog.INSTANCE.log(LoggingLevel.INFO, "Authenticating with RTAS server " + setting.getHostname() + ":" + setting.getPort());
			IRTASCredentials credentials = null;
			HRESULT result = HRESULT.FAIL;
			int retries = 0;
			do {
				credentials = IRTASCredentialsProviderRegistry.INSTANCE.getCredentials(setting, retries);
				if(credentials != null) {
					result = rtasConnection.authenticate(credentials);
					retries ++;
				}
			} while(credentials != null && result == HRESULT.BAD_LOGIN);
			
			if(HRESULT.OK == result) {
				return rtasConnection;
			} else {
				rtasConnection.close();
				rtasConnection = null;
			}
		}
		
		return rtasConnection;
	}
	
	public void closeAllConnections() {
		for (ISecureTargetConnection activeConnection : activeTargetConnections.values()) {
			try {
				activeConnection.close();
			} catch (Exception ignore) {
				// Failures while closing are ignored.
			}
		}
	}
}
