package com.alrarix.tools.bbt.qconndoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.target.MismatchedSecureTargetVersionException;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import stubs.device.DeviceStandIn;

/**
 * Connects to the device stand-in the way DebugTokenPanel and ADBProxy do.
 */
public class SecureTargetConnectionTest {

	private static final String DEVICE = System.getProperty("test.device.address", "127.0.0.3");
	private static final byte[] SSH_KEY = "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAABAQC7 tester@host\n".getBytes();

	private DeviceStandIn device;

	private void startDevice(String password, int version) throws Exception {
		DeviceStandIn starting = new DeviceStandIn(DEVICE, password, version);
		starting.start();
		device = starting;
	}

	@After
	public void stopDevice() throws Exception {
		if(device != null) {
			device.stop();
		}
	}

	private ISecureTargetConnection connect(ISecureTargetSetting setting) throws Exception {
		return IConnectionRegistry.INSTANCE.createConnectionToTarget(setting, SSH_KEY, false, null);
	}

	@Test
	public void connectsAuthenticatesSendsTheKeyKeepsAliveAndCloses() throws Exception {
		startDevice("secret", 2);
		ISecureTargetConnection connection = connect(ISettingsManager.INSTANCE.addTargetSetting(DEVICE, 4455, 2, "secret", false));
		assertTrue(connection.isConnected());
		assertEquals(Collections.singleton(new String(SSH_KEY).trim()), device.getAuthorizedKeys());
		assertEquals(HRESULT.OK, connection.keepAlive());
		connection.close();
		assertFalse(connection.isConnected());
		connection.close();
	}

	@Test
	public void aWrongPasswordFailsWithTheDevicesReason() throws Exception {
		startDevice("secret", 2);
		try {
			connect(ISettingsManager.INSTANCE.addTargetSetting(DEVICE, 4455, 2, "wrong", false));
			fail();
		} catch (SecureTargetConnectionException e) {
			assertEquals("Incorrect device password", e.getMessage());
		}
		assertTrue(device.getAuthorizedKeys().isEmpty());
	}

	@Test
	public void aVersionMismatchReconnectsWithTheVersionTheDeviceExpects() throws Exception {
		startDevice(null, 1); // a simulator: no password
		ISecureTargetSetting setting = ISettingsManager.INSTANCE.addTargetSetting(DEVICE, 4455, 2, null, false);
		ISecureTargetConnection connection = connect(setting);
		assertEquals(1, setting.getVersion());
		assertEquals(HRESULT.OK, connection.keepAlive());
		connection.close();
	}

	@Test
	public void aNewerDeviceVersionIsRefused() throws Exception {
		startDevice(null, 3);
		try {
			connect(ISettingsManager.INSTANCE.addTargetSetting(DEVICE, 4455, 2, null, false));
			fail();
		} catch (MismatchedSecureTargetVersionException e) {
			assertEquals(3, e.getExpectedVersion());
		}
	}
}
