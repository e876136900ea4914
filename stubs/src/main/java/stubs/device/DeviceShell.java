/*
 * Stand-in for a BlackBerry 10 device's SSH service (port 22): user devuser, logging in with a key handed over by
 * secure target. It runs the commands the tools send, separated by ';': `cat <file>` of the device's properties
 * (/pps/services/deviceproperties) and of the installed debug token's manifest
 * (/accounts/devuser/sys/debug_token/META-INF/MANIFEST.MF), and installapp, uninstallapp and installdebugtoken,
 * each reading a BAR from standard input. Failures go to standard error with a non-zero exit status.
 */
package stubs.device;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;

class DeviceShell {

	static final int PORT = 22;
	static final String PROPERTIES = "/pps/services/deviceproperties";
	static final String DEBUG_TOKEN = "/accounts/devuser/sys/debug_token/META-INF/MANIFEST.MF";

	private final DeviceStandIn device;
	private final SshServer server = SshServer.setUpDefaultServer();

	DeviceShell(final DeviceStandIn device) throws IOException {
		this.device = device;
		server.setHost(device.address.getHostAddress());
		server.setPort(PORT);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPublickeyAuthenticator(new PublickeyAuthenticator() {
			public boolean authenticate(String username, PublicKey key, ServerSession session) {
				String entry = PublicKeyEntry.toString(key) + " ";
				for(String authorized : device.getAuthorizedKeys()) {
					if((authorized + " ").startsWith(entry)) {
						return username.equals("devuser");
					}
				}
				return false;
			}
		});
		server.setCommandFactory(new CommandFactory() {
			public Command createCommand(ChannelSession channel, String command) {
				return new DeviceCommand(command);
			}
		});
		server.start();
	}

	void close() throws IOException {
		server.stop(true);
	}

	private int execute(String command, InputStream in, PrintStream out, PrintStream err) throws IOException {
		int status = 0;
		for(String part : command.split(";")) {
			String[] words = part.trim().split(" +");
			if(words[0].equals("cat") && words.length == 2) {
				String file = words[1].equals(PROPERTIES) ? device.properties() : words[1].equals(DEBUG_TOKEN) ? device.debugToken : null;
				if(file == null) {
					err.println("cat: " + words[1] + ": No such file or directory");
					status = 1;
				} else {
					out.print(file);
					status = 0;
				}
			} else if(Arrays.asList("installapp", "uninstallapp", "installdebugtoken").contains(words[0])) {
				status = install(words[0], in, out, err);
			} else {
				err.println("sh: " + words[0] + ": not found");
				status = 127;
			}
		}
		return status;
	}

	private int install(String command, InputStream in, PrintStream out, PrintStream err) throws IOException {
		String text = null;
		ZipInputStream bar = new ZipInputStream(in);
		for(ZipEntry entry; (entry = bar.getNextEntry()) != null;) {
			if(entry.getName().equals("META-INF/MANIFEST.MF")) {
				text = new String(bar.readAllBytes(), "UTF-8");
			}
		}
		in.transferTo(OutputStream.nullOutputStream());
		Properties manifest = new Properties();
		if(text != null) {
			manifest.load(new ByteArrayInputStream(text.getBytes("UTF-8")));
		}
		String name = manifest.getProperty("Package-Name");
		if(name == null) {
			err.println("not a BAR file: no META-INF/MANIFEST.MF with a Package-Name");
			return 1;
		}
		out.println("package-name::" + name);
		if(command.equals("installapp")) {
			device.installedApps.put(name, text);
		} else if(command.equals("uninstallapp")) {
			name += device.installedApps.remove(name) == null ? " (was not installed)" : "";
		} else if(!"debug-token".equals(manifest.getProperty("Package-Type"))) {
			err.println(name + " is not a debug token");
			return 1;
		} else if(!Arrays.asList(manifest.getProperty("Debug-Token-Device-Id", "").split(",")).contains(device.pin)) {
			err.println("the debug token is not for this device (PIN " + device.pin + ")");
			return 1;
		} else {
			device.debugToken = text;
		}
		System.out.println(command + " " + name);
		return 0;
	}

	private class DeviceCommand implements Command, Runnable {

		private final String command;
		private InputStream in;
		private OutputStream out, err;
		private ExitCallback exit;

		DeviceCommand(String command) {
			this.command = command;
		}

		public void setInputStream(InputStream in) {
			this.in = in;
		}

		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		public void setErrorStream(OutputStream err) {
			this.err = err;
		}

		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}

		public void start(ChannelSession channel, Environment env) {
			new Thread(this, "device shell").start();
		}

		public void destroy(ChannelSession channel) {
			// the command ends by itself
		}

		public void run() {
			int status;
			try {
				PrintStream stdout = new PrintStream(out, true, "UTF-8"), stderr = new PrintStream(err, true, "UTF-8");
				status = execute(command, in, stdout, stderr);
				stdout.flush();
				stderr.flush();
			} catch (IOException e) {
				status = 1;
			}
			exit.onExit(status);
		}
	}
}
