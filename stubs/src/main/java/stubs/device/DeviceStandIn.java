/*
 * Stand-in for a BlackBerry 10 device (or simulator) on an address of this machine's loopback range.
 * It serves the device's secure target service on port 4455, the handshake that lets the tools in and
 * hands the device an SSH key. The keys it is given are kept in getAuthorizedKeys() for the device's SSH.
 */
package stubs.device;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceStandIn {

	final InetAddress address;
	/** null for a simulator, which asks for no password */
	final String password;
	/** the secure target protocol version the device speaks */
	final int version;
	private final Set<String> authorizedKeys = new CopyOnWriteArraySet<String>();
	private SecureTargetService secureTarget;

	public DeviceStandIn(String address, String password, int version) throws IOException {
		this.address = InetAddress.getByName(address);
		if(!this.address.isLoopbackAddress()) {
			throw new IllegalArgumentException(address + " is not a loopback address");
		}
		this.password = password;
		this.version = version;
	}

	/**
	 * @return the SSH public key lines ("ssh-rsa AAAA... comment") sent over secure target: the keys of devuser
	 */
	public Set<String> getAuthorizedKeys() {
		return authorizedKeys;
	}

	public void start() throws IOException {
		secureTarget = new SecureTargetService(this);
	}

	public void stop() throws IOException, InterruptedException {
		secureTarget.close();
	}

	public static void main(String[] args) throws IOException {
		String address = null, password = null;
		int version = 2;
		for(int i = 0; i < args.length; i++) {
			if("-password".equals(args[i]) && i + 1 < args.length) {
				password = args[++i];
			} else if("-version".equals(args[i]) && i + 1 < args.length) {
				version = Integer.parseInt(args[++i]);
			} else if(address == null && !args[i].startsWith("-")) {
				address = args[i];
			} else {
				address = null;
				break;
			}
		}
		if(address == null) {
			System.err.println("usage: DeviceStandIn <loopback address, e.g. 127.0.0.2> [-password <device password>] [-version <n>]");
			System.err.println("  without -password the device is a simulator; -version is the secure target protocol version (2)");
			System.exit(1);
		}
		new DeviceStandIn(address, password, version).start();
		System.out.println((password == null ? "simulator" : "device") + " on " + address + ": secure target on port "
				+ SecureTargetService.PORT + ", protocol version " + version);
	}
}
