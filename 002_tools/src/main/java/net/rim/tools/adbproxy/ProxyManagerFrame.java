package net.rim.tools.adbproxy;

import com.alrarix.bbt.deploy.Device;
import com.alrarix.bbt.deploy.DeviceDetector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.rim.tools.Tools;

/**
 * The ADB Proxy Manager: one ADBProxy a device, started for the devices sent to the single-instance port (on the
 * loopback address) and on Start, stopped on Stop.
 */
public class ProxyManagerFrame extends JFrame implements Runnable, ADBProxy.StatusChangeListener, DeviceDetector.DetectorListener {
    private final String ip;
    private final String password;
    private final DefaultListModel proxies = new DefaultListModel();
    private final JList list = new JList(proxies);
    private final JLabel logLabel = new JLabel();
    private final JButton button = new JButton("Start"); //$NON-NLS-1$
    private DatagramSocket serviceSocket;

    public ProxyManagerFrame(String ip, String password) {
        super("BlackBerry ADB Proxy Manager"); //$NON-NLS-1$
        this.ip = ip;
        this.password = password;
        try {
            serviceSocket = new DatagramSocket(ADBProxy.SEVICE_SOCKET, InetAddress.getLoopbackAddress()); // this machine's invocations only
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList l, Object value, int index, boolean selected, boolean focus) {
                ADBProxy proxy = (ADBProxy) value;
                super.getListCellRendererComponent(l, proxy.device + ": " + proxy.status, index, selected, focus); //$NON-NLS-1$
                setToolTipText(proxy.device.tooltip);
                return this;
            }
        });
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                update();
            }
        });
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ADBProxy proxy = (ADBProxy) list.getSelectedValue();
                if (proxy.running) {
                    proxy.connected = false;
                    proxy.stop();
                    return;
                }
                if (!proxy.device.sim) { // asked at each Start: the last password may have been refused
                    proxy.password = Tools.promptForPassword(ProxyManagerFrame.this, "Enter device password for " + proxy.device.name + ":", //$NON-NLS-1$ //$NON-NLS-2$
                                    getIconImages());
                }
                if (proxy.password != null) {
                    start(proxy);
                }
            }
        });
        JPanel south = new JPanel(new BorderLayout());
        south.add(logLabel, BorderLayout.CENTER);
        south.add(button, BorderLayout.EAST);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
        update();
        setIconImages(Tools.getBBIcons("adbproxy")); //$NON-NLS-1$
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(600, 300);
        setLocationRelativeTo(null);
        setVisible(true);

        if (serviceSocket != null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] b = new byte[1024];
                    while (!serviceSocket.isClosed()) {
                        try {
                            DatagramPacket packet = new DatagramPacket(b, b.length);
                            serviceSocket.receive(packet);
                            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b, 0, packet.getLength()));
                            add(in.readUTF(), in.readUTF());
                        } catch (IOException e) {
                            if (Tools.debug) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }
        add(ip, password);
    }

    @Override
    public void dispose() {
        if (serviceSocket != null) {
            serviceSocket.close();
        }
        super.dispose();
    }

    private void update() {
        ADBProxy proxy = (ADBProxy) list.getSelectedValue();
        button.setEnabled(proxy != null);
        button.setText(proxy != null && proxy.running ? "Stop" : "Start"); //$NON-NLS-1$ //$NON-NLS-2$
        logLabel.setText(proxy == null ? "" : proxy.getLogHistory()); //$NON-NLS-1$
    }

    @Override
    public void statusChanged(ADBProxy proxy) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                list.repaint();
                update();
            }
        });
    }

    /**
     * Detects the device at ip and proxies it with that password, or lists the detected devices if ip is empty.
     */
    private void add(final String ip, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceDetector.debug = Tools.debug;
                if (ip == null || ip.length() == 0) {
                    DeviceDetector.getInstance().detectDevices(ProxyManagerFrame.this);
                    return;
                }
                final Device d = DeviceDetector.getInstance().detectDevice(ip);
                if (d == null) {
                    System.out.println("Device cannot be found at address: " + ip); //$NON-NLS-1$
                    return;
                }
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ADBProxy proxy = proxyFor(d);
                        if (!proxy.running) {
                            proxy.password = password;
                            start(proxy);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean detected(final Device d) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                proxyFor(d);
            }
        });
        return true;
    }

    private ADBProxy proxyFor(Device d) {
        for (int i = 0; i < proxies.size(); i++) {
            ADBProxy proxy = (ADBProxy) proxies.get(i);
            if (proxy.device.ip.equals(d.ip)) {
                return proxy;
            }
        }
        ADBProxy proxy = new ADBProxy(d);
        proxy.listener = this;
        proxies.addElement(proxy);
        if (list.getSelectedIndex() < 0) {
            list.setSelectedIndex(0);
        }
        return proxy;
    }

    private void start(final ADBProxy proxy) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                proxy.run();
                while (proxy.connected) {
                    proxy.run();
                }
            }
        }).start();
    }
}
