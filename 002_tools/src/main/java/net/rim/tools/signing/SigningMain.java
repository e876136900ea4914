/*
 * Parses the command line and then either opens the signing window or hands the arguments
 * unchanged to the signer's own main method. Arguments are scanned once. Any argument ending in
 * .bar becomes the path, and the last one wins. -storepass and -cskpass each take the following
 * argument, -gui selects the window, and every other argument is ignored here.
 */
package net.rim.tools.signing;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;

import net.rim.tools.Tools;

public class SigningMain {
/**
 * @param args the command line arguments
 */
public static void main(String[] args) throws Exception {
    Iterator<String> it = Arrays.asList(args).iterator();
    String bar = null;
    String storepass = null;
    String cskpass = null;
    boolean gui = false;
    while (it.hasNext()) {
        final String s = it.next();
        if (s.endsWith(".bar"))
            bar = s;
        else if (s.equalsIgnoreCase("-storepass") && it.hasNext())
            storepass = it.next();
        else if (s.equalsIgnoreCase("-cskpass") && it.hasNext())
            cskpass = it.next();
        else if (s.equalsIgnoreCase("-gui"))
            gui = true;
    }
    if (gui) {
        Tools.initUI("BlackBerry Signer", "signing");
        final String fbar = bar;
        final String fstorepass = storepass;
        // Without -cskpass, the CSK password defaults to the store password.
        final String fcskpass = cskpass == null ? storepass : cskpass;
        // The frame is created and shown on the event thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new SigningFrame(fbar, fstorepass, fcskpass).setVisible(true);
            }
        });
    } else {
        // With no arguments, System.out is replaced by a line buffer; after any line containing
        // the -url usage entry, it adds a line describing -gui.
        if (args.length == 0) {
            final PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                StringBuilder sb = new StringBuilder();
                public void write(int b) throws IOException {
                    // Each CR or LF flushes the buffered text before writing the break, so the
                    // check sees whole lines; in a CRLF pair, the second byte flushes an empty
                    // buffer and prints nothing extra.
                    if (b == '\n' || b == '\r') {
                        flush();
                        out.write(b);
                    } else
                        sb.append((char)b);
                }
                @Override
                public void flush() throws IOException {
                    if (sb.length() != 0) {
                        final String s = sb.toString();
                        out.print(s);
                        if (s.contains("-url <signing-server-url>")) {
                            out.println();
                            out.print("   -gui                         - starts graphical user interface");
                        }
                        sb = new StringBuilder();
                    }
                    out.flush();
                }
                @Override
                public void close() throws IOException {
                    flush();
                    out.close();
                }
            }));
        }
        // Looked up by name at runtime and invoked with the original args, so the options parsed
        // above still reach the signer as given.
        Class.forName("net.rim.device.codesigning.barsigner.BarSigner").getMethod("main", String[].class).invoke(null, new Object[] {args});
    }
}
}
