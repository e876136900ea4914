// Stand-in for the BlackBerry SDK's debug token requester, which has the signing server issue a debug token for
// device PINs. This one issues it locally: a debug-token BAR whose author is the keystore certificate's subject,
// valid for 30 days, signed as the BarSigner stand-in signs (RDK and author). It needs the signing configuration.
package net.rim.device.codesigning.debugtoken;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.ldap.Rdn;
import javax.xml.bind.DatatypeConverter;

import net.rim.device.codesigning.barsigner.BarSigner;

public class DebugTokenRequest {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Usage: blackberry-debugtokenrequest [options] -devicepin <PIN> <debug-token-file>");
            System.out.println("   -storepass <password>          - keystore password");
            System.out.println("   -cskpass <password>            - signing key password");
            System.out.println("   -keystore <file>               - author keystore (default: <RIM home>/author.p12)");
            System.out.println("   -devicepin <PIN>               - PIN (hex) of the device the token is for");
            System.out.println("   -proxyhost <host> -proxyport <port> -proxyusername <user>");
            System.out.println("   -proxypassword <password>      - not used: this stand-in issues the token locally");
            System.out.flush();
            return;
        }
        File keystore = new File(BarSigner.rimHome(), "author.p12");
        String storepass = null;
        String pin = null;
        String bar = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-keystore") && i + 1 < args.length)
                keystore = new File(args[++i]);
            else if (args[i].equals("-storepass") && i + 1 < args.length)
                storepass = args[++i];
            else if (args[i].equals("-devicepin") && i + 1 < args.length)
                pin = args[++i];
            else if (args[i].startsWith("-") && i + 1 < args.length)
                i++; // -cskpass and the proxy options
            else
                bar = args[i];
        }
        try {
            if (pin == null || bar == null)
                throw new Exception("a device PIN (-devicepin) and the debug token file are required");
            if (!keystore.isFile() || !new File(BarSigner.rimHome(), "barsigner.csk").isFile() && !new File(BarSigner.rimHome(), "bbidtoken.csk").isFile())
                throw new Exception("signing is not configured: the keystore " + keystore + " and a signing token (bbidtoken.csk or barsigner.csk) in " + BarSigner.rimHome() + " are needed");
            if (storepass == null)
                throw new Exception("no keystore password given (-storepass)");
            KeyStore ks = BarSigner.load(keystore, storepass.toCharArray());
            X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
            String author = (String) Rdn.unescapeValue(cert.getSubjectX500Principal().getName().replaceFirst("^(.*,)?CN=((\\\\.|[^\\\\,])*).*$", "$2"));
            String authorId = id(cert.getPublicKey().getEncoded());
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar expiry = (Calendar) now.clone();
            expiry.add(Calendar.DAY_OF_MONTH, 30);
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bar));
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Archive-Manifest-Version: 1.2\nArchive-Created-By: DebugTokenRequest stand-in\n\n"
                    + "Package-Author: " + author + "\nPackage-Author-Id: " + authorId + "\nPackage-Name: debug.token\n"
                    + "Package-Id: " + id((authorId + pin).getBytes("UTF-8")) + "\nPackage-Version: 0.0.0.1\n"
                    + "Package-Version-Id: " + id(DatatypeConverter.printDateTime(now).getBytes("UTF-8")) + "\nPackage-Type: debug-token\nPackage-Issue-Date: " + DatatypeConverter.printDateTime(now) + "\n\n"
                    + "Debug-Token-Expiry-Date: " + DatatypeConverter.printDateTime(expiry) + "\nDebug-Token-Device-Id: " + pin.toUpperCase() + "\n").getBytes("UTF-8"));
            zip.close();
            BarSigner.sign(new File(bar), ks, storepass.toCharArray(), "RDK");
            BarSigner.sign(new File(bar), ks, storepass.toCharArray(), "AUTHOR");
            System.out.println("Debug token for PIN " + pin.toUpperCase() + " written to " + bar + ", expires " + DatatypeConverter.printDateTime(expiry));
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            System.out.flush();
            System.exit(1);
        }
    }

    /** A 27-character id, as BAR manifests have them: the SHA-1 digest of the bytes, base64url without padding. */
    static String id(byte[] bytes) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes));
    }
}
