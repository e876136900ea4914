/*
 * Reads the manifest from one BAR archive, or from each BAR in a directory, and writes a copy
 * beside the archive as a .MF file, raising the last number of any Package-Version or
 * Application-Version line. main resolves the input and can parse a "+n" increment into a shared
 * static field, then calls kickVer on each archive. kickVer reads that field, so the increment has
 * to be set before it runs. The archive itself is only read, never rewritten.
 */
package net.rim.tools.apk2bar.verifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.rim.tools.apk2bar.utils.CmdUtil;

@SuppressWarnings("unused")
public class Verkick {

        //$ kickver <bar-dir>|<bar-file> +n
    //kick bar version number by using increment: naive
    //
    final static String _helpUsage = "kickver <bar-dir>|<bar-file> [+n]";

    /**
     * Shared increment read by kickVer; it stays 1 unless the second argument starts with '+', so
     * "+3" turns 7 into 10.
     */
    static int _verInc = 1;
    
    public static void main(String[] args) {
        int barArg = 0;
        if (args.length == 0 || args[0].startsWith("-h")) {
            System.out.println(_helpUsage);
            System.exit(-1);
        }
        
        
        if (args.length > 1) {
            String arg = args[1];
            // Only a second argument starting with '+' changes the increment; other extra
            // arguments are ignored, and a non-numeric suffix makes parseInt throw.
            if (arg.charAt(0) == '+')
                _verInc = Integer.parseInt(arg.substring(1));
        }
        
        File[] barfiles = null;
        File bardir = CmdUtil.getAbsoluteFile(args[barArg]);
        // A path with the bar extension is treated as one archive; otherwise a directory is
        // scanned for files with that extension.
        if (CmdUtil.getFileExt(bardir).equalsIgnoreCase(CmdUtil.BAR_EXTENSION))
            barfiles = new File[] {bardir};
        else if (bardir.isDirectory()) {
            barfiles = bardir.listFiles( new CmdUtil.ExtFilenameFilter(new String[] {CmdUtil.BAR_EXTENSION}));
        } else {
            System.out.println("Cannot read the bar input dir:" + bardir + '\n');
            System.out.println(_helpUsage);
            System.exit(-1);
        }
        
        System.out.println(bardir + ": kickver#: " + barfiles.length);
        
        // An IOException on one archive is printed and the loop moves on, so one bad file does not
        // stop the rest of the batch.
        for (File barfile : barfiles) {
            try {
                kickVer(barfile);
            } catch (IOException e) {
                System.out.println(e);
            }
        }
    }
    
    /**
     * @param barfile
     * @throws IOException
     */
    public static void kickVer(File barfile) throws IOException {
        BufferedReader reader = null;
        PrintWriter writer = null;
        ZipFile barZip = null;
        
        try {
            barZip = new ZipFile(barfile);
            ZipEntry manifestEntry = barZip.getEntry(CmdUtil.MF_PATH);
            if (manifestEntry == null) {
                throw new IOException("No META-INF/MANIFEST.MF in " + barfile);
            }
            reader = new BufferedReader(new InputStreamReader(barZip.getInputStream(manifestEntry)));
            String jarpath = barfile.getCanonicalPath();
            // The output path replaces the archive's extension with the manifest extension, and
            // FileWriter overwrites any file already at that path.
            File mfile = new File(jarpath.substring(0, jarpath.lastIndexOf('.'))+CmdUtil.MF_EXTENSION);
            writer = new PrintWriter(new FileWriter(mfile));
            
            //copy the bar's MANIFEST to a .MF file next to the bar, bumping the last version component
            String line;
            while (( line = reader.readLine()) != null) {
                // Group 1 holds the key and any leading dotted numbers, group 2 the last number,
                // group 3 trailing whitespace; with increment 1, "Package-Version: 1.0.41" is
                // written as "Package-Version: 1.0.42".
                Pattern pattern = Pattern.compile("^((?:Package-Version:|Application-Version:)[\\s]*(?:[0-9]+\\.)*)([0-9]+)([\\s]*)$");
                Matcher matcher = pattern.matcher(line); 


                StringBuffer buffer = new StringBuffer(line.length() + 1); 
                if (matcher.find()) {
                    String version = matcher.group(2);
                    int vernum = Integer.parseInt(version);
                    buffer.append(matcher.group(1));
                    vernum += _verInc;
                    buffer.append(vernum);
                    buffer.append(matcher.group(3));
                    writer.println(buffer);
                } else {
                    writer.println(line);
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // Each resource is closed only if it was opened, so a failure partway through, such as
            // a missing manifest, still releases whatever was already acquired.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (writer != null)
                writer.close();
            if (barZip != null)
                barZip.close();
        }

    }
}
