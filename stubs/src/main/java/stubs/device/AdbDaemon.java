/*
 * Stand-in for the adb daemon of a BlackBerry 10 device's Android runtime (TCP 5555). It speaks the adb transport
 * protocol (24-byte little-endian headers): CNXN with maxdata 4096 and no features, so clients push with sync: and
 * install with shell:pm; OPEN sync: with STAT, SEND/DATA/DONE (the pushed files are kept while it runs; /data/local/tmp
 * is a folder) and QUIT; OPEN shell:<command> for exit and rm. Apps are installed through the device's SSH
 * (installapp), not through adb.
 */
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AdbDaemon extends TcpService {

	static final int PORT = 5555;
	private static final int VERSION = 0x01000000, MAXDATA = 4096;
	/** the folder adb pushes to */
	private static final String TMP = "/data/local/tmp";
	private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;

	/** path to content of the files pushed with sync: */
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	/** a sync: stream: the requests not read yet, and the file being sent */
	private static class Sync {
		final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		String path;
		ByteArrayOutputStream file;
		boolean quit;
	}

	AdbDaemon(DeviceStandIn device) throws IOException {
		super(device, PORT, "adbd", true);
		start();
	}

	void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			Map<Integer, Sync> syncs = new HashMap<Integer, Sync>();
			int nextId = 1;
			byte[] header = new byte[24];
			while(true) {
				in.readFully(header);
				ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt();
				byte[] data = new byte[h.getInt()];
				in.readFully(data);
				switch(command) {
				case CNXN:
					send(out, CNXN, VERSION, MAXDATA, "device::ro.product.name=blackberry;ro.product.model=BlackBerry_10;ro.product.device=blackberry;\0".getBytes("US-ASCII"));
					break;
				case OPEN: // arg0 = the client's stream id; the service name ends with a NUL
					String service = new String(data, "UTF-8").replace("\0", "");
					int id = nextId++;
					if(service.equals("sync:")) {
						syncs.put(id, new Sync());
						send(out, OKAY, id, arg0, new byte[0]);
					} else if(service.startsWith("shell:")) {
						send(out, OKAY, id, arg0, new byte[0]);
						byte[] output = shell(service.substring(6)).getBytes("UTF-8");
						if(output.length > 0) {
							send(out, WRTE, id, arg0, output);
						}
						send(out, CLSE, id, arg0, new byte[0]);
					} else {
						send(out, CLSE, 0, arg0, new byte[0]);
					}
					break;
				case WRTE: // arg0 = the client's id, arg1 = ours
					send(out, OKAY, arg1, arg0, new byte[0]);
					Sync sync = syncs.get(arg1);
					if(sync != null) {
						byte[] replies = sync(sync, data);
						if(replies.length > 0) {
							send(out, WRTE, arg1, arg0, replies);
						}
						if(sync.quit) {
							syncs.remove(arg1);
							send(out, CLSE, arg1, arg0, new byte[0]);
						}
					}
					break;
				case CLSE:
					if(syncs.remove(arg1) != null) {
						send(out, CLSE, arg1, arg0, new byte[0]);
					}
					break;
				default: // OKAY: the client got our WRTE
				}
			}
		} catch (EOFException e) {
			// the client went away
		} catch (Exception e) {
			System.err.println("adbd: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException ignore) {
				// already closed
			}
		}
	}

	/**
	 * @return the replies to the whole sync requests received so far (id, u32 length, data)
	 */
	private byte[] sync(Sync sync, byte[] data) throws IOException {
		sync.pending.write(data);
		ByteBuffer requests = ByteBuffer.wrap(sync.pending.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer replies = ByteBuffer.allocate(MAXDATA).order(ByteOrder.LITTLE_ENDIAN);
		while(requests.remaining() >= 8) {
			String id = new String(requests.array(), requests.position(), 4, "US-ASCII");
			int length = requests.getInt(requests.position() + 4);
			if(!id.equals("DONE") && requests.remaining() < 8 + length) {
				break;
			}
			requests.position(requests.position() + 8);
			byte[] payload = new byte[id.equals("DONE") ? 0 : length]; // DONE carries the file time
			requests.get(payload);
			String text = new String(payload, "UTF-8");
			if(id.equals("STAT")) {
				byte[] file = files.get(text);
				int mode = file != null ? 0100644 : text.replaceAll("/+$", "").equals(TMP) ? 040771 : 0;
				replies.put("STAT".getBytes("US-ASCII")).putInt(mode).putInt(file == null ? 0 : file.length).putInt(0);
			} else if(id.equals("SEND")) { // path,mode
				sync.path = text.substring(0, text.lastIndexOf(','));
				sync.file = new ByteArrayOutputStream();
			} else if(id.equals("DATA") && sync.file != null) {
				sync.file.write(payload);
			} else if(id.equals("DONE") && sync.file != null) {
				files.put(sync.path, sync.file.toByteArray());
				System.out.println("adb push " + sync.path + " (" + sync.file.size() + " bytes)");
				sync.file = null;
				replies.put("OKAY".getBytes("US-ASCII")).putInt(0);
			} else if(id.equals("QUIT")) {
				sync.quit = true;
			} else {
				byte[] message = ("unsupported sync request " + id).getBytes("UTF-8");
				replies.put("FAIL".getBytes("US-ASCII")).putInt(message.length).put(message);
			}
		}
		sync.pending.reset();
		sync.pending.write(requests.array(), requests.position(), requests.remaining());
		return Arrays.copyOf(replies.array(), replies.position());
	}

	/**
	 * @return the output of a shell command line (its words may be quoted in ''): exit, rm [-f] <path>...
	 */
	private String shell(String command) {
		String[] words = command.replace("'", "").trim().split(" +");
		if(words[0].equals("rm")) {
			for(String word : words) {
				files.remove(word);
			}
		} else if(!words[0].equals("exit") && words[0].length() > 0) {
			return "/system/bin/sh: " + words[0] + ": not found\n";
		}
		return "";
	}

	private static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
		int check = 0;
		for(byte b : data) {
			check += b & 0xFF;
		}
		ByteBuffer packet = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		packet.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(check).putInt(~command).put(data);
		out.write(packet.array());
		out.flush();
	}
}
