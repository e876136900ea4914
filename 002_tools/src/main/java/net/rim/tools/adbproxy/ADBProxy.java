/*
 * Bridges the local ADB tool to a networked device. It connects to the device's secure target
 * service, checks its debug token over SSH, then opens a local port that ADB is told to connect to
 * and relays ADB traffic to device port 5555. main parses the arguments and either forwards them
 * over a loopback UDP datagram to an instance already holding the service port, or builds an
 * ADBProxy and calls run repeatedly. run starts a keep-alive thread and an accept thread; each
 * accepted ADB client gets a RequestFilterPump for requests and a StreamPump for responses. The
 * filter captures APKs pushed over the sync stream, packages them into .bar files and installs
 * them through Deploy, sending shell:exit to the device in place of each shell:pm command.
 */
package net.rim.tools.adbproxy;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.KeyPairRSA;
import com.jcraft.jsch.Session;
import com.alrarix.bbt.deploy.Deploy;
import com.alrarix.bbt.deploy.Device;
import com.alrarix.bbt.deploy.DeviceDetector;
import com.alrarix.tools.bbt.qconndoor.IConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import net.rim.tools.Tools;
import net.rim.tools.apk2bar.Apk2Bar;
import net.rim.tools.apk2bar.Logger;

/**
 * One instance serves one device; run blocks until the local ADB port closes, and stop may be
 * called from the keep-alive thread, the accept thread or outside to tear down every shared socket
 * at once.
 */
public class ADBProxy implements Runnable {
    /**
     * Loopback UDP port used both as a single-instance lock and as the channel for forwarding
     * requests to the running manager.
     */
    static final int SEVICE_SOCKET = 39486;
    private static final Pattern IP = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
    /**
     * Replacement OPEN payload, zero-terminated, sent to the device instead of a package-manager
     * shell command.
     */
    private static final byte[] shellExitData = new byte[] {'s', 'h', 'e', 'l', 'l', ':', 'e', 'x', 'i', 't', 0};
    /**
     * Bytes copied over header offsets 12 to 19, the length and checksum fields, so the forwarded
     * header describes the substituted payload rather than the original command.
     */
    private static final byte[] shellExitHeaderPart = new byte[] {0x0B, 0x00, 0x00, 0x00, 0x0C, 0x04, 0x00, 0x00};
    /**
     * Set by -gui; when true, log lines are prefixed with the device IP so output from several
     * proxies can be told apart.
     */
    static boolean guiMode = false;
    final Device device;

    public static void main(String[] args) {
        System.setProperty("java.net.preferIPv4Stack", "true");
        String deviceIp = null;
        boolean detect = false;
        String password = ""; //$NON-NLS-1$
        System.out.println("blackberry-adbproxy version 2.0"); //$NON-NLS-1$
        System.out.println("Copyright (C) 2010-2013 BlackBerry Limited"); //$NON-NLS-1$
        if (args.length == 0) {
            printHelp();
            return;
        }
        // Arguments may come in any order; the last address wins, a trailing -password with no
        // value leaves the empty default, and blank arguments are skipped.
        Iterator<String> argit = Arrays.asList(args).iterator();
        while (argit.hasNext()) {
            String arg = argit.next();
            if ("-password".equals(arg)) { //$NON-NLS-1$
                if (argit.hasNext()) {
                    password = argit.next();
                }
            } else if (IP.matcher(arg).matches()) {
                deviceIp = arg;
            } else if ("-gui".equalsIgnoreCase(arg)) { //$NON-NLS-1$
                guiMode = true;
            } else if ("-detect".equalsIgnoreCase(arg)) { //$NON-NLS-1$
                detect = true;
            } else if (arg.trim().length() > 0) {
                System.out.println("Invalid argument: " + arg); //$NON-NLS-1$
                printHelp();
                return;
            }
        }
        try {
            // Binding succeeds only if no other instance holds the port; the socket is closed at
            // once because only the bind test matters here.
            new DatagramSocket(SEVICE_SOCKET, InetAddress.getLoopbackAddress()).close();
        } catch (SocketException e) {
            // Another instance is running, so the address and password are handed to it and this
            // process exits; if sending fails, the stack trace is printed and startup continues as
            // a normal instance.
            try {
                System.out.println("ADB Proxy Manager is already running on this machine"); //$NON-NLS-1$
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bout);
                // Written as two UTF strings, address first and then password, with an empty
                // string standing for no address.
                oos.writeUTF(deviceIp == null ? "" : deviceIp); //$NON-NLS-1$
                oos.writeUTF(password);
                oos.close();
                byte[] data = bout.toByteArray();
                new DatagramSocket().send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), SEVICE_SOCKET));
                System.out.println("Request forwarded..."); //$NON-NLS-1$
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (guiMode) {
            Tools.initUI("BlackBerry ADB Proxy Manager", "adbproxy"); //$NON-NLS-1$ //$NON-NLS-2$
            EventQueue.invokeLater(new ProxyManagerFrame(deviceIp, password));
        } else {
            // Interactive mode needs a console for reading the selection and password, so it stops
            // when none is attached.
            if (detect) {
                Console console = System.console();
                if (console == null) {
                    System.out.println("System console input is not available."); //$NON-NLS-1$
                    return;
                }
                System.out.println("Please wait, detecting devices..."); //$NON-NLS-1$
                DeviceDetector.debug = Tools.debug;
                // An address given on the command line is probed first, before the general scan.
                if (deviceIp != null) {
                    DeviceDetector.getInstance().detectDevice(deviceIp);
                }
                List<Device> devices = DeviceDetector.getInstance().detectDevices(null);
                if (devices.size() > 0) {
                    System.out.println("Detected devices:"); //$NON-NLS-1$
                    int i = 1;
                    for (Device d : devices) {
                        System.out.println(i++ + ": " + d); //$NON-NLS-1$
                    }
                    try {
                        // Selection is 1-based; a non-number or an out-of-range value leaves
                        // deviceIp as it was, possibly still the command-line address.
                        i = Integer.parseInt(console.readLine("Please select the device [1-%1$d]: ", devices.size())); //$NON-NLS-1$
                        if (i > 0 && i <= devices.size()) {
                            Device d = devices.get(i - 1);
                            deviceIp = d.ip;
                            // Simulators take an empty password, so only real devices prompt for
                            // one.
                            password = d.sim ? "" : console.readLine("Enter device password for " + d.name + ": "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        }
                    } catch (NumberFormatException e) {
                        /* ignore */
                    }
                }
            }
            if (deviceIp == null) {
                System.out.println("No devices selected, please specify device IP address."); //$NON-NLS-1$
                printHelp();
                return;
            }
            DeviceDetector.debug = Tools.debug;
            // Detection runs again even after an interactive choice; a null result means nothing
            // answered at that address.
            Device d = DeviceDetector.getInstance().detectDevice(deviceIp);
            if (d == null) {
                System.out.println("Device cannot be found at address: " + deviceIp); //$NON-NLS-1$
                printHelp();
                return;
            }
            ADBProxy proxy = new ADBProxy(d);
            proxy.password = password;
            proxy.run();
            // run resets connected to false at its start, and only the request filter sets it true
            // once an ADB header arrives, so the proxy restarts only after a session that actually
            // carried ADB traffic.
            while (proxy.connected) {
                proxy.run();
            }
        }
    }

    private static void printHelp() {
        System.out.println();
        System.out.println("BlackBerry ADB Proxy is a tool exposing BlackBerry devices and simulators as local Android devices available for ADB connection."); //$NON-NLS-1$
        System.out.println();
        System.out.println("Usage:"); //$NON-NLS-1$
        System.out.println("   blackberry-adbproxy [<device IP address>] [-detect] [-gui] [-password <device password>]"); //$NON-NLS-1$
        System.out.println();
        System.out.println("Where:"); //$NON-NLS-1$
        System.out.println("   [<device IP address>]         - device IP address (optional if -detect or -gui is used)"); //$NON-NLS-1$
        System.out.println("   [-detect]                     - runs in interactive terminal mode with device detection"); //$NON-NLS-1$
        System.out.println("   [-gui]                        - starts BlackBerry ADB Proxy Manager GUI, the Manager GUI runs as a single instance and each subsequent invocation of blackberry-adbproxy is forwarded to the Manager GUI"); //$NON-NLS-1$
        System.out.println("   [-password <device password>] - device password"); //$NON-NLS-1$
    }

    /**
     * Shared between run, the accept thread and stop; closing it is what ends the accept loop and
     * lets run return.
     */
    private ServerSocket adbServerSocket;
    /**
     * The current ADB client and device sockets, replaced on each accepted connection and closed
     * by stop.
     */
    private Socket inSocket;
    private Socket outSocket;
    private ISecureTargetConnection bbConnection;
    /**
     * Filled from the device's debug token manifest during run and passed to the APK packager as
     * the package author.
     */
    private String author;
    private String authorId;
    /**
     * Bounded recent log kept for the GUI; synchronized because the pump threads, the keep-alive
     * thread and the GUI all touch it.
     */
    private List<String> logHistory = Collections.synchronizedList(new LinkedList<String>());

    ADBProxy(Device device) {
        this.device = device;
        this.authorId = null;
        // Simulators need no password; for real devices it stays null until set by the caller.
        this.password = device.sim ? "" : null; //$NON-NLS-1$
    }

    private void log(String s) {
        System.out.println(guiMode ? "[" + device.ip + "]: " + s : s); //$NON-NLS-1$ //$NON-NLS-2$
        logHistory.add(s);
        // Keeps the last 10 entries, or 60 in debug mode; adding the 11th line in normal mode
        // drops the oldest.
        if (logHistory.size() > (Tools.debug ? 60 : 10)) {
            logHistory.remove(0);
        }
    }

    private void log(Exception e) {
        if (Tools.debug) {
            e.printStackTrace();
        } else {
            log(e.toString());
        }
    }

    /**
     * Debug lines are always prefixed with the device IP and share the same bounded history as
     * regular log lines.
     */
    private void debug(String s) {
        if (Tools.debug) {
            System.out.println("[" + device.ip + "]: " + s); //$NON-NLS-1$ //$NON-NLS-2$
            logHistory.add(s);
            if (logHistory.size() > (Tools.debug ? 60 : 10)) {
                logHistory.remove(0);
            }
        }
    }

    /**
     * Builds HTML for a tooltip or label: the status first, then one history line per <br>.
     */
    String getLogHistory() {
        StringBuilder sb = new StringBuilder("<html>");
        sb.append(status);
        // Iterating a synchronized list needs the list's own lock held by hand, or a concurrent
        // add could break the loop.
        synchronized (logHistory) {
            for (String s : logHistory) {
                sb.append("<br>").append(s); //$NON-NLS-1$
            }
        }
        sb.append("</html>"); //$NON-NLS-1$
        return sb.toString();
    }

    private void setRunningStatus(String message) {
        setStatus("Running at port #" + adbServerSocket.getLocalPort() + " : " + message);
    }
    
    void setStatus(String status) {
        // A null status is stored as an empty string, and every change, even to the same text,
        // notifies the listener.
        this.status = status == null ? "" : status;
        if (listener != null) {
            listener.statusChanged(this);
        }
    }

    /**
     * Each close sits in its own try, because any field may still be null when run failed early,
     * and one failure must not skip the rest.
     */
    void stop() {
        try {
            bbConnection.close();
        } catch (Exception e) {
            /* ignore */
        }
        try {
            adbServerSocket.close();
        } catch (Exception e) {
            /* ignore */
        }
        try {
            inSocket.close();
        } catch (Exception e) {
            /* ignore */
        }
        try {
            outSocket.close();
        } catch (Exception e) {
            /* ignore */
        }
        try {
            // After closing, asks the local ADB server to connect to this port again and keeps the
            // port in the shared reconnect set.
            adbConnect(adbServerSocket.getLocalPort());
        } catch (Exception e) {
            /* ignore */
        }
    }
    
    /**
     * Returns true only when both files load as an RSA pair of at least 4096 bits; a missing file,
     * an unreadable file or a smaller key all give false.
     */
    private boolean testRSAKeyPair(JSch jsch, File priv, File pub) {
        try {
            return ((KeyPairRSA) KeyPairRSA.load(jsch, priv.getAbsolutePath(), pub.getAbsolutePath())).getKeySize() >= 4096;
        } catch (Exception e) {
            if (Tools.debug) {
                e.printStackTrace();
            }
        }
        return false;
    }

    boolean connected = false;
    StatusChangeListener listener = null;
    String status = ""; //$NON-NLS-1$
    String password = null;
    boolean running = false;

    /**
     * Notified on every setStatus call, from whichever thread changed the status.
     */
    interface StatusChangeListener {
        void statusChanged(ADBProxy proxy);
    }

    public void run() {
        // The running flag makes a second concurrent call return at once instead of opening a
        // second device session.
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
        }
        try {
            // Cleared so the restart loop in main stops unless this session sees ADB traffic.
            connected = false;
            Thread bbConnectThread = null;
            File privateKeyFile;
            File publicKeyFile;
            File keyFolder = new File(System.getProperty("user.home"), ".ssh"); //$NON-NLS-1$ //$NON-NLS-2$
            privateKeyFile = new File(keyFolder, "id_rsa"); //$NON-NLS-1$
            publicKeyFile = new File(keyFolder, "id_rsa.pub"); //$NON-NLS-1$

            JSch jsch = new JSch();

            // Generation into id_rsa happens only when neither id_rsa file exists; if either
            // exists but the pair fails the size test, the id_rsa_4096 pair is tried and generated
            // only when it also fails.
            boolean generateKeys = !privateKeyFile.isFile() && !publicKeyFile.isFile();
            
            if (!generateKeys && !testRSAKeyPair(jsch, privateKeyFile, publicKeyFile)) {
                privateKeyFile = new File(keyFolder, "id_rsa_4096"); //$NON-NLS-1$
                publicKeyFile = new File(keyFolder, "id_rsa_4096.pub"); //$NON-NLS-1$
                generateKeys = !testRSAKeyPair(jsch, privateKeyFile, publicKeyFile);
                debug("using .ssh/bb_id_rsa and .ssh/bb_id_rsa.pub keys");
            } else {
                debug("using .ssh/id_rsa and .ssh/id_rsa.pub keys");
            }

            if (generateKeys) {
                log("generating RSA key pair");
                if (!keyFolder.exists()) {
                    keyFolder.mkdirs();
                }
                KeyPair keyPair = KeyPair.genKeyPair(jsch, KeyPair.RSA, 4096);
    
                FileOutputStream out = new FileOutputStream(publicKeyFile);
                keyPair.writePublicKey(out, ""); //$NON-NLS-1$
                out.close();
                // The public key becomes readable by everyone but writable only by the owner.
                publicKeyFile.setReadable(true, false);
                publicKeyFile.setWritable(false, false);
                publicKeyFile.setWritable(true);
                publicKeyFile.setExecutable(false, false);
    
                out = new FileOutputStream(privateKeyFile);
                keyPair.writePrivateKey(out);
                out.close();
                // Clearing read access for all and then granting it to the owner leaves the
                // private key readable and writable by the owner only.
                privateKeyFile.setReadable(false, false);
                privateKeyFile.setReadable(true);
                privateKeyFile.setWritable(false, false);
                privateKeyFile.setWritable(true);
            }

            // The whole public key file is read and handed to the device connection, which lets
            // the later SSH login with the matching private key succeed.
            byte[] sshKey = new byte[(int) publicKeyFile.length()];
            DataInputStream sshKeyStream = new DataInputStream(new FileInputStream(publicKeyFile));
            sshKeyStream.readFully(sshKey);
            sshKeyStream.close();

            log("connecting to the device"); //$NON-NLS-1$
            setStatus("Connecting..."); //$NON-NLS-1$
            bbConnection = IConnectionRegistry.INSTANCE.createConnectionToTarget(ISettingsManager.INSTANCE.addTargetSetting(
                            device.ip, 4455, 2, password, false), sshKey, false, null);
            // Polls the device connection once per second; when it drops or keepAlive throws, stop
            // closes the ADB server socket, which ends the accept loop and so returns from run.
            bbConnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (bbConnection.isConnected()) {
                            bbConnection.keepAlive();
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        log(e);
                    }
                    debug("keep alive thread finished");
                    stop();
                }
            });
            // Daemon so a lingering keep-alive loop cannot keep the JVM alive.
            bbConnectThread.setDaemon(true);
            bbConnectThread.start();

            // Simulators skip the SSH check and the debug-token requirement.
            if (!device.sim) {

                jsch.addIdentity(privateKeyFile.getAbsolutePath());
                Session session = jsch.getSession("devuser", device.ip, 22); //$NON-NLS-1$
                session.setPassword(""); //$NON-NLS-1$
    
                Properties config = new Properties();
                // Host key checking is turned off, so the login does not depend on a known_hosts
                // entry for the device.
                config.put("StrictHostKeyChecking", "no"); //$NON-NLS-1$ //$NON-NLS-2$
                session.setConfig(config);
    
                log("getting device info"); //$NON-NLS-1$
                setStatus("Getting device info..."); //$NON-NLS-1$
                {
                    // Makes up to 10 attempts one second apart: the countdown check happens before
                    // each attempt, success sets tries to 0 to leave the loop, and the failure of
                    // the tenth attempt is rethrown.
                    int tries = 10;
                    while (tries-- > 0) {
                        try {
                            session.connect();
                            tries = 0;
                        } catch (JSchException e) {
                            if (tries > 0) {
                                log(e.getLocalizedMessage() + " - re-trying to connect");
                                Thread.sleep(1000);
                            } else {
                                throw e;
                            }
                        }
                    }
                }
                // Reads device properties and the debug token manifest in one remote command;
                // their lines are parsed by prefix below.
                Channel channel = session.openChannel("exec"); //$NON-NLS-1$
    
                ((ChannelExec) channel).setCommand("cat /pps/services/deviceproperties;cat /accounts/devuser/sys/debug_token/META-INF/MANIFEST.MF"); //$NON-NLS-1$
    
                channel.setInputStream(null);
                if (Tools.debug) {
                    ((ChannelExec) channel).setErrStream(System.out, true);
                }
    
                BufferedReader in = new BufferedReader(new InputStreamReader(channel.getInputStream()));
    
                channel.connect();
                String s;
                boolean expiredDT = false;
                StringBuilder tooltip = new StringBuilder();
                tooltip.append("<html>").append("Host Name: ").append(device.hostname).append("<br>IP Address: ").append(device.ip); //$NON-NLS-1$
                // Each substring offset equals its prefix length, such as 16 for "Package-Author:
                // " and 11 for "scmbundle::".
                while ((s = in.readLine()) != null) {
                    if (Tools.debug) {
                        tooltip.append("<br>").append(s); //$NON-NLS-1$
                    }
                    debug(s);
                    if (s.startsWith("Package-Author: ")) { //$NON-NLS-1$
                        author = s.substring(16).trim();
                    } else if (s.startsWith("Package-Author-Id: ")) { //$NON-NLS-1$
                        authorId = s.substring(19).trim();
                    } else if (s.startsWith("Debug-Token-Expiry-Date: ")) { //$NON-NLS-1$
                        try {
                            // The expiry is parsed as an XML Schema dateTime; a parse failure
                            // leaves expiredDT false, so the token is treated as valid.
                            expiredDT = DatatypeConverter
                                    .parseDateTime(s.substring(25).trim()).before(Calendar.getInstance());
                        } catch (Exception e) {
                            /* ignore */
                        }
                    } else if (s.startsWith("scmbundle::")) {
                        device.version = s.substring(11);
                        if (!Tools.debug) {
                            tooltip = tooltip.append("<br>OS Version:").append(device.version);
                        }
                    } else if (!Tools.debug && s.startsWith("modelfullname::")) {
                        tooltip = tooltip.append("<br>").append(s.substring(15));
                    }
                }
                tooltip.append("</html>");
                device.tooltip = tooltip.toString();
                in.close();
                channel.disconnect();
                session.disconnect();

                // Both manifest fields are needed to package APKs for this device, so the session
                // ends here without opening an ADB port.
                if (author == null || authorId == null) {
                    log("device does not contain a debug token"); //$NON-NLS-1$
                    setStatus("Missing Debug Token"); //$NON-NLS-1$
                    return;
                }
                if (expiredDT) {
                    log("debug token is expired"); //$NON-NLS-1$
                    setStatus("Expired Debug Token"); //$NON-NLS-1$
                    return;
                }
            }

            // Port 0 lets the system choose a free port; that port is what ADB is told to connect
            // to.
            adbServerSocket = new ServerSocket(0);
            log("created ADB socket at port: " + adbServerSocket.getLocalPort()); //$NON-NLS-1$
            Thread adbServerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setRunningStatus(""); //$NON-NLS-1$
                        // Serves one ADB client at a time: the next accept happens only after both
                        // pump threads of the current client have finished.
                        while (!adbServerSocket.isClosed()) {
                            inSocket = adbServerSocket.accept();
                            debug("connection accepted from: " + inSocket); //$NON-NLS-1$
                            try {
                                outSocket = new Socket(device.ip, 5555);
                                debug("connected to: " + outSocket); //$NON-NLS-1$
                                try {
                                    Thread requestFilterThread = new Thread(new RequestFilterPump(inSocket.getInputStream(),
                                                    outSocket.getOutputStream()));
                                    Thread responsePumpThread = new Thread(new StreamPump(outSocket.getInputStream(), inSocket
                                                    .getOutputStream()));
                                    requestFilterThread.start();
                                    responsePumpThread.start();

                                    // Waiting for both directions matters because either pump
                                    // closes its own streams on end-of-stream, and the sockets are
                                    // closed only after both have stopped.
                                    requestFilterThread.join();
                                    responsePumpThread.join();
                                } catch (InterruptedException e) {
                                    log(e);
                                } finally {
                                    outSocket.close();
                                }
                            } finally {
                                inSocket.close();
                            }
                        }
                    } catch (IOException e) {
                        log(e);
                        setStatus(e.getLocalizedMessage());
                    } finally {
                        try {
                            adbServerSocket.close();
                        } catch (IOException e) {
                            /* ignore */
                        }
                    }
                }
            });
            adbServerThread.start();

            // Asking ADB to connect makes it open a client connection to the accept thread just
            // started; run then blocks until the server socket is closed.
            adbConnect(adbServerSocket.getLocalPort());
            adbServerThread.join();
            if (bbConnection != null) {
                bbConnection.close();
            }
            if (bbConnectThread != null) {
                bbConnectThread.join();
            }
            setStatus("Finished"); //$NON-NLS-1$
        } catch (Exception e) {
            setStatus(e.getLocalizedMessage());
            if (Tools.debug) {
                e.printStackTrace();
            } else {
                System.out.println(e.getMessage());
            }
        } finally {
            stop();
            synchronized (this) {
                running = false;
            }
            setStatus(status);
        }
    }

    private static void sendAdbCommand(String command) {
        // Prefixes the command with its length as four hex digits: for
        // "host:connect:localhost:5000" (27 characters), 0x10000|27 is "1001b", and dropping the
        // first digit gives "001b".
        command = Integer.toHexString(0x10000 | command.length()).substring(1) + command;
        // The ADB server port comes from a Java system property of that name, defaulting to 5037.
        int adbPort = Integer.getInteger("ANDROID_ADB_SERVER_PORT", 5037); //$NON-NLS-1$
        if (Tools.debug) {
            System.out.println("Sending command: \"" + command + "\" to ADB @ port #" + adbPort); //$NON-NLS-1$
        }
        try {
            Socket s = new Socket("localhost", adbPort); //$NON-NLS-1$
            try {
                OutputStream out = s.getOutputStream();
                out.write(command.getBytes());
                int i;
                {
                    InputStream in = s.getInputStream();
                    // Reads until the server closes the connection; the reply is echoed only in
                    // debug mode.
                    while ((i = in.read()) >= 0) {
                        if (Tools.debug) {
                            System.out.write(i);
                        }
                    }
                }
            } finally {
                s.close();
                if (Tools.debug) {
                    System.out.println("\nADB service socket closed." ); //$NON-NLS-1$
                }
            }
        } catch (IOException e) {
            if (Tools.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Local proxy ports that the background thread keeps asking ADB to connect to; shared by every
     * proxy instance.
     */
    private static final Set<Integer> adbProxyPorts = new HashSet<Integer>();

    private static void adbConnect(int port) {
        sendAdbCommand("host:connect:localhost:" + port); //$NON-NLS-1$
        synchronized (adbProxyPorts) {
            adbProxyPorts.add(port);
            // The reconnect thread starts only when the set holds one port after this add; it then
            // re-sends connect requests for all ports every five seconds and exits once the set is
            // empty.
            if (adbProxyPorts.size() == 1) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (true) {
                                synchronized (adbProxyPorts) {
                                    if (adbProxyPorts.isEmpty()) {
                                        break;
                                    }
                                    for (int port : adbProxyPorts) {
                                        sendAdbCommand("host:connect:localhost:" + port); //$NON-NLS-1$
                                    }
                                }
                                Thread.sleep(5000);
                            }
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                    }
                });
                t.setDaemon(true);
                t.start();
            }
        }
    }

    /**
     * Copies one direction of a socket pair until end of stream, flushing each chunk so ADB
     * traffic is not held back.
     */
    private static class StreamPump implements Runnable {
        private final InputStream in;
        private final OutputStream out;

        public StreamPump(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public void run() {
            try {
                byte[] b = new byte[8000];
                int i;
                while ((i = in.read(b)) >= 0) {
                    out.write(b, 0, i);
                    out.flush();
                }
            } catch (IOException e) {
                if (Tools.debug) {
                    e.printStackTrace();
                }
            } finally {
                // Closing both ends on exit also ends the pump running the opposite direction over
                // the same sockets.
                try {
                    in.close();
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    out.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    // reads a little-endian 32-bit unsigned value
    private static long readUnsignedInt(byte[] b, int offset) {
        return (long) (b[offset] & 0xff) | (long) (b[offset + 1] & 0xff) << 8 | (long) (b[offset + 2] & 0xff) << 16
                | (long) (b[offset + 3] & 0xff) << 24;
    }

    /**
     * Copies until end of stream; only the file stream is closed here, and the input stays open
     * for the caller.
     */
    private static void copy(InputStream in, File f) throws IOException {
        byte[] b = new byte[4000];
        FileOutputStream out = new FileOutputStream(f);
        int i;
        try {
            while ((i = in.read(b)) >= 0) {
                out.write(b, 0, i);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Parses each ADB request as a 24-byte header of six little-endian 32-bit fields followed by
     * its payload, may rewrite it, and always forwards it to the device.
     */
    private class RequestFilterPump implements Runnable {
        private final DataInputStream in;
        private final OutputStream out;

        RequestFilterPump(InputStream in, OutputStream out) {
            this.in = new DataInputStream(in);
            this.out = out;
        }

        @Override
        public void run() {
            debug("request filter pump started");
            try {
                byte[] header = new byte[24];
                // Local stream id of the last OPEN sync: stream; WRTE messages on that id carry
                // the pushed file.
                long sync = -1;
                File file = null;
                File barFile = null;
                OutputStream fos = null;
                // Bytes still left in the current file data chunk, used to find where the next
                // chunk header starts in later packets.
                long counter = 0;
                byte[] data = new byte[8000];

                while (true) {
                    in.readFully(header);
                    // Any complete header marks this session as used, which makes main restart the
                    // proxy after it ends.
                    connected = true;

                    // Header fields in order: command name, arg0 (local stream id), arg1, payload
                    // length, checksum and magic.
                    String command = new String(header, 0, 4);
                    long arg0 = readUnsignedInt(header, 4);
                    long arg1 = readUnsignedInt(header, 8);
                    long data_length = readUnsignedInt(header, 12);
                    long data_crc32 = readUnsignedInt(header, 16);
                    long magic = readUnsignedInt(header, 20);

                    in.readFully(data, 0, (int) data_length);
                    debug(command + ' ' + Long.toHexString(arg0) + ' ' + Long.toHexString(arg1) + ' ' + data_length + ' '
                                    + Long.toHexString(data_crc32));
                    // Only the first 80 bytes are decoded, which is enough for every prefix test
                    // below and keeps log lines short.
                    String ds = data_length > 80 ? new String(data, 0, 80) + "..." : new String(data, 0, (int) data_length); //$NON-NLS-1$
                    if (!command.equals("WRTE")) { //$NON-NLS-1$
                        debug(ds);
                    }

                    byte[] data_out = data;

                    if (command.equals("OPEN")) { //$NON-NLS-1$
                        // package manager commands are replaced by a harmless shell:exit; installs go through Deploy
                        if (ds.startsWith("shell:pm ")) { //$NON-NLS-1$
                            debug("sending shell:exit instead"); //$NON-NLS-1$
                            data_out = shellExitData;
                            data_length = shellExitData.length;
                            for (int i = 0; i < shellExitHeaderPart.length; i++) {
                                header[i + 12] = shellExitHeaderPart[i];
                            }
                            // An install also deploys the .bar built from the last pushed APK, if
                            // packaging succeeded; other pm commands only receive the shell:exit
                            // substitute.
                            if (ds.startsWith("shell:pm install ") && barFile != null) { //$NON-NLS-1$
                                try {
                                    log("deploying: " + barFile.getAbsolutePath()); //$NON-NLS-1$
                                    Deploy deploy = new Deploy();
                                    deploy.setProgressCallback(new Deploy.ProgressCallBack() {
                                        
                                        @Override
                                        public void printMessage(String string) {
                                            setRunningStatus(string);
                                        }
                                    });
                                    ArrayList<String> args = new ArrayList<String>();
                                    args.add("-installapp"); //$NON-NLS-1$
                                    // The -launchapp option is added only for device OS versions
                                    // starting with "2.".
                                    if (device.version.startsWith("2.")) { //$NON-NLS-1$
                                        args.add("-launchapp"); //$NON-NLS-1$
                                    }
                                    if (password.length() > 0) {
                                        args.add("-password"); //$NON-NLS-1$
                                        args.add(password);
                                    }
                                    args.add(device.ip);
                                    args.add(barFile.getAbsolutePath());
                                    deploy.run(args.toArray(new String[args.size()]));
                                } catch (Exception e) {
                                    log(e);
                                } finally {
                                    // barFile is cleared either way, so each packaged APK is
                                    // deployed at most once.
                                    if (!Tools.debug) {
                                        barFile.delete();
                                    }
                                    barFile = null;
                                }
                            }
                        } else if (ds.startsWith("sync:")) { //$NON-NLS-1$
                            sync = arg0;
                            file = null;
                        }
                    } else if (command.equals("WRTE") && sync == arg0) { //$NON-NLS-1$
                        if (file == null && ds.startsWith("SEND")) { //$NON-NLS-1$
                            debug(ds);
                            // The SEND payload holds an 8-byte header with the path length at
                            // offset 4; for a 26-byte path the chunk length is read at 38 and file
                            // bytes start at 42.
                            long send_header_length = readUnsignedInt(data_out, 4);
                            file = File.createTempFile("adbbridge", ".apk"); //$NON-NLS-1$ //$NON-NLS-2$
                            if (!Tools.debug) {
                                file.deleteOnExit();
                            }
                            // A previous capture left unfinished is closed before a new temp file
                            // replaces it.
                            if (fos != null) {
                                try {
                                fos.close();
                                } catch (IOException e) {
                                    /* ignore */
                                }
                            }
                            fos = new FileOutputStream(file);
                            counter = 0;
                            // When the first chunk header fits in this packet, counter starts at
                            // that chunk's length minus the bytes already written.
                            if (send_header_length + 16 <= data_length) {
                                counter = readUnsignedInt(data_out, (int) send_header_length + 12);
                                fos.write(data_out, (int) send_header_length + 16, (int) data_length - (int) send_header_length
                                                - 16);
                                counter -= (data_length - send_header_length - 16);
                            }
                        } else if (file != null) {
                            // The current chunk ends inside this packet at offset counter: its
                            // tail is written, the next 8-byte chunk header there supplies the new
                            // length, and the rest is file data.
                            if (counter < data_length) {
                                int offset = (int) counter;
                                fos.write(data_out, 0, offset);
                                counter = readUnsignedInt(data_out, offset + 4);
                                fos.write(data_out, offset + 8, (int) data_length - offset - 8);
                                counter -= (data_length - offset - 8);
                            } else {
                                fos.write(data_out, 0, (int) data_length);
                                counter -= data_length;
                            }
                        }
                    } else if (command.equals("OKAY") && sync == arg0 && file != null && fos != null) { //$NON-NLS-1$
                        fos.close();
                        fos = null;

                        log("packaging APK"); //$NON-NLS-1$
                        debug(file.getAbsolutePath());
                        try {
                            // Packaging uses the author and author id read from the device's debug
                            // token.
                            Apk2Bar.packageBar(file, null, null, null, null, false, true, 6, 0, 0, null, author, authorId, null,
                                            null, false, new Logger(file, null, null) {
                                @Override
                                public void logError(String message, Exception e) {
                                    super.logError(message, e);
                                    ADBProxy.this.setRunningStatus(message);
                                };
                            });
                            // The .bar name is the temp name with "apk" replaced: "adbbridge1.apk"
                            // becomes "adbbridge1.bar".
                            barFile = new File(file.getParentFile(), file.getName().substring(0, file.getName().length() - 3)
                                            + "bar"); //$NON-NLS-1$
                            if (barFile.isFile()) {
                                if (!Tools.debug) {
                                    barFile.deleteOnExit();
                                }
                                log("APK successfully packaged"); //$NON-NLS-1$
                                debug(barFile.getAbsolutePath());
                                ADBProxy.this.setRunningStatus("successfully packaged");
                            } else {
                                barFile = null;
                            }
                        } catch (Exception e) {
                            if (Tools.debug) {
                                e.printStackTrace();
                            }
                        }

                        if (!Tools.debug) {
                            file.delete();
                        }
                        file = null;
                    }
                    // The header and payload are forwarded after any substitution, so the device
                    // sees shell:exit in place of a pm command.
                    out.write(header);
                    out.write(data_out, 0, (int) data_length);
                    out.flush();
                }
            } catch (IOException e) {
                log(e);
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    out.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }
}
