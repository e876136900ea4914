// Stand-in for the BlackBerry SDK's BAR signer (BarSigner.jar), which has the RDK signature made by the signing
// server. This one signs locally: the RDK and the author signature are both made with the keystore's key (see sign).
// RDK signing needs the signing token that the registration installs (bbidtoken.csk or barsigner.csk).
package net.rim.device.codesigning.barsigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class BarSigner {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Usage: blackberry-signer [options] <bar-file> [RDK] [author]");
            System.out.println("   -keystore <file>             - author keystore (default: <RIM home>/author.p12)");
            System.out.println("   -storepass <password>        - keystore password");
            System.out.println("   -cskpass <password>          - signing key password");
            System.out.println("   -signedbar <file>            - sign a copy of the BAR written to <file>");
            System.out.println("   -url <signing-server-url>    - not used: this stand-in signs locally");
            System.out.println("Signer ids: RDK (signing key), author (author keystore)");
            System.out.flush();
            return;
        }
        File keystore = new File(rimHome(), "author.p12");
        String storepass = null;
        String signedbar = null;
        String bar = null;
        List<String> signers = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-keystore") && i + 1 < args.length)
                keystore = new File(args[++i]);
            else if (args[i].equals("-storepass") && i + 1 < args.length)
                storepass = args[++i];
            else if ((args[i].equals("-cskpass") || args[i].equals("-url")) && i + 1 < args.length)
                i++;
            else if (args[i].equals("-signedbar") && i + 1 < args.length)
                signedbar = args[++i];
            else if (bar == null)
                bar = args[i];
            else
                signers.add(args[i].toUpperCase());
        }
        try {
            if (bar == null || !new File(bar).isFile())
                throw new Exception("BAR file not found: " + bar);
            if (!keystore.isFile())
                throw new Exception("signing is not configured: keystore " + keystore + " not found");
            if (signers.contains("RDK") && !new File(rimHome(), "barsigner.csk").isFile() && !new File(rimHome(), "bbidtoken.csk").isFile())
                throw new Exception("signing is not configured: no signing token (bbidtoken.csk or barsigner.csk) in " + rimHome());
            if (storepass == null)
                throw new Exception("no keystore password given (-storepass)");
            KeyStore ks = load(keystore, storepass.toCharArray());
            if (signedbar != null) {
                Files.copy(new File(bar).toPath(), new File(signedbar).toPath(), StandardCopyOption.REPLACE_EXISTING);
                bar = signedbar;
            }
            for (String signer : signers) {
                if (!signer.equals("RDK") && !signer.equals("AUTHOR"))
                    throw new Exception("unknown signer id: " + signer);
                sign(new File(bar), ks, storepass.toCharArray(), signer);
                System.out.println("[" + new File(bar).getName() + "] signed with " + signer);
            }
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            System.out.flush();
            System.exit(1);
        }
    }

    /** Opens the PKCS12 keystore; a wrong password fails with "keystore password was incorrect". */
    public static KeyStore load(File keystore, char[] storepass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        try {
            ks.load(in, storepass);
        } finally {
            in.close();
        }
        return ks;
    }

    /**
     * Signs the BAR in place with the first key of the keystore, under the signer name (e.g. RDK, AUTHOR): writes
     * META-INF/NAME.SF, which lists the SHA-512 digests of MANIFEST.MF and of every asset and holds the signer's
     * certificate, and META-INF/NAME.EC (or .RSA, after the key), the signature of NAME.SF.
     */
    public static void sign(File bar, KeyStore ks, char[] storepass, String signerName) throws Exception {
        String alias = ks.aliases().nextElement();
        PrivateKey key = (PrivateKey) ks.getKey(alias, storepass);
        Base64.Encoder b64 = Base64.getEncoder();
        StringBuilder sf = new StringBuilder("Signature-Version: 1.0\nCreated-By: BarSigner stand-in\nSigner-Certificate: ")
                .append(b64.encodeToString(ks.getCertificate(alias).getEncoded())).append('\n');
        String prefix = "META-INF/" + signerName + ".";
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        ZipFile zip = new ZipFile(bar);
        try {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory() || e.getName().startsWith(prefix))
                    continue;
                InputStream in = zip.getInputStream(e);
                entries.put(e.getName(), in.readAllBytes());
                in.close();
                String digest = b64.encodeToString(MessageDigest.getInstance("SHA-512").digest(entries.get(e.getName())));
                if (e.getName().equals("META-INF/MANIFEST.MF"))
                    sf.append("Archive-Manifest-SHA-512-Digest: ").append(digest).append("\n\n");
                else if (!e.getName().startsWith("META-INF/"))
                    sf.append("Archive-Asset-Name: ").append(e.getName()).append("\nArchive-Asset-SHA-512-Digest: ")
                            .append(digest).append("\n\n");
            }
        } finally {
            zip.close();
        }
        if (!entries.containsKey("META-INF/MANIFEST.MF"))
            throw new Exception(bar + " has no META-INF/MANIFEST.MF");
        byte[] sfBytes = sf.toString().getBytes("UTF-8");
        Signature signature = Signature.getInstance("SHA512with" + (key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm()));
        signature.initSign(key);
        signature.update(sfBytes);
        entries.put(prefix + "SF", sfBytes);
        entries.put(prefix + key.getAlgorithm(), signature.sign());
        File signed = new File(bar.getPath() + ".signing");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(signed));
        try {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        } finally {
            out.close();
        }
        Files.move(signed.toPath(), bar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The RIM home folder, as net.rim.tools.Tools.getRimHome finds it. */
    public static File rimHome() {
        String os = System.getProperty("os.name");
        String home = System.getProperty("user.home");
        return new File(home, os.startsWith("Mac OS X") ? "Library/Research In Motion"
                : os.startsWith("Windows") ? "AppData/Local/Research In Motion" : ".rim");
    }
}
