/*
 * Stand-in for the device deploy library's Deploy (com.alrarix.bbt.deploy), the main class of BarDeploy.jar and
 * blackberry-deploy. It opens the device's secure target with the device password (through the device connection
 * library, handing over a fresh SSH key), then runs, as devuser over SSH, `cat /pps/services/deviceproperties`
 * or one of the device's commands installapp, uninstallapp, installdebugtoken with the BAR on standard input.
 * It prints the device's key::value lines, then result::success or result::failure <reason>.
 */
package com.alrarix.bbt.deploy;

import com.alrarix.tools.bbt.qconndoor.IConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import net.rim.tools.Tools;

public class Deploy {

	public interface ProgressCallBack {
		void printMessage(String message);
	}

	private PrintStream out = System.out;
	private ProgressCallBack progressCallback;

	public void setOut(PrintStream out) {
		this.out = out;
	}

	public void setProgressCallback(ProgressCallBack progressCallback) {
		this.progressCallback = progressCallback;
	}

	/**
	 * @return 0 when the device did what was asked
	 * @throws Exception when the device cannot be reached or refuses the password (after printing result::failure)
	 */
	public int run(String[] args) throws Exception {
		String command = null, device = null, password = null, bar = null;
		boolean gui = false;
		for(int i = 0; i < args.length; i++) {
			if(args[i].equals("-listdeviceinfo") || args[i].equals("-installapp") || args[i].equals("-uninstallapp")) {
				command = args[i].substring(1);
			} else if(args[i].equals("-installdebugtoken") && i + 1 < args.length) {
				command = "installdebugtoken";
				bar = args[++i];
			} else if(args[i].equals("-password") && i + 1 < args.length) {
				password = args[++i];
			} else if(args[i].equals("-device") && i + 1 < args.length) {
				device = args[++i];
			} else if(args[i].equals("-package") && i + 1 < args.length) {
				bar = args[++i];
			} else if(args[i].equals("-gui")) {
				gui = true;
			} else if(!args[i].startsWith("-")) {
				if(args[i].toLowerCase().endsWith(".bar")) {
					bar = args[i];
				} else {
					device = args[i];
				}
			} // -launchapp, -noSync: nothing to do on the stand-in device
		}
		if(command == null && bar != null) {
			command = "installapp";
		}
		if(command == null || device == null || (bar == null && !command.equals("listdeviceinfo"))) {
			out.println("usage: blackberry-deploy -listdeviceinfo [-password <pw>] <device-ip>");
			out.println("       blackberry-deploy -installapp|-uninstallapp [-launchapp] [-password <pw>] <device-ip> <bar>");
			out.println("       blackberry-deploy -installapp|-uninstallapp -device <device-ip> -password <pw> -package <bar>");
			out.println("       blackberry-deploy -installdebugtoken <bar> <device-ip> [-password <pw>]");
			out.println("       blackberry-deploy -gui <device-ip> <bar> [-noSync]   (asks for the device password)");
			return 1;
		}
		if(gui && password == null) {
			password = Tools.promptForPassword(null, "Enter the password of " + device + ":", null);
			if(password == null) {
				return 1;
			}
		}
		ISecureTargetConnection connection = null;
		Session session = null;
		try {
			JSch jsch = new JSch();
			KeyPair key = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048);
			ByteArrayOutputStream publicKey = new ByteArrayOutputStream(), privateKey = new ByteArrayOutputStream();
			key.writePublicKey(publicKey, "deploy");
			key.writePrivateKey(privateKey);
			jsch.addIdentity("deploy", privateKey.toByteArray(), publicKey.toByteArray(), null);
			connection = IConnectionRegistry.INSTANCE.createConnectionToTarget(ISettingsManager.INSTANCE.addTargetSetting(
					device, 4455, 2, password == null ? "" : password, false), publicKey.toByteArray(), false, null);

			session = jsch.getSession("devuser", device, 22);
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect();
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command.equals("listdeviceinfo") ? "cat /pps/services/deviceproperties" : command);
			channel.setInputStream(bar == null ? null : new FileInputStream(bar));
			ByteArrayOutputStream errors = new ByteArrayOutputStream();
			channel.setErrStream(errors);
			BufferedReader in = new BufferedReader(new InputStreamReader(channel.getInputStream(), "UTF-8"));
			channel.connect();
			for(String line; (line = in.readLine()) != null;) {
				print(line);
			}
			while(!channel.isClosed()) {
				Thread.sleep(10);
			}
			int status = channel.getExitStatus();
			print(status == 0 ? "result::success" : "result::failure " + errors.toString("UTF-8").trim());
			return status;
		} catch (Exception e) {
			print("result::failure " + e.getMessage());
			throw e;
		} finally {
			if(session != null) {
				session.disconnect();
			}
			if(connection != null) {
				connection.close();
			}
		}
	}

	private void print(String line) {
		out.println(line);
		if(progressCallback != null) {
			progressCallback.printMessage(line);
		}
	}

	public static void main(String[] args) {
		int status;
		try {
			status = new Deploy().run(args);
		} catch (Exception e) {
			status = 1;
		}
		System.exit(status);
	}
}
