/*
 * Command-line tool that takes a bar file or a directory of bar files and, for each one, reads the
 * archive's META-INF/MANIFEST.MF and writes a sibling ".MF" text file in which the last number of
 * each Package-Version and Application-Version line is raised. main resolves the path through
 * getAbsoluteFile, stores an optional "+n" step in the shared static _verInc, then calls kickVer
 * once per bar file, so _verInc must be set before kickVer runs. The bar archives are only read.
 */
package net.rim.tools.apk2bar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/****************************************************************************************************************
 * Increments the Package-Version and Application-Version entries found in the manifest of bar files.
 ***************************************************************************************************************/
public class Verkick {

    // Static constants
    static final String _helpUsage = "kickver <bar-dir>|<bar-file> [+n]";
    /**
     * Amount added to the last version number; it is 1 unless main parses a "+n" argument, so "+3"
     * makes it 3.
     */
    static int _verInc = 1;

    public static void main(String[] args) {
        if (args.length == 0 || args[0].startsWith("-h")) {
            System.out.println(_helpUsage);
            System.exit(-1);
        }

        if (args.length > 1) {
            String arg = args[1];
            if (arg.charAt(0) == '+') {
                _verInc = Integer.parseInt(arg.substring(1));
            }
        }

        File barfiles[] = null;
        File bardir = getAbsoluteFile(args[0]);
        //process if file or dir
        if (bardir.isFile() && bardir.getName().toLowerCase().endsWith(".bar")) {
            barfiles = new File[]{bardir};
        } else if (bardir.isDirectory()) {
            // Matches the extension case-insensitively, so both "app.bar" and "APP.BAR" are
            // processed.
            barfiles = bardir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".bar");
                }
            });
        } else {
            System.out.println("Cannot read the bar input dir:" + bardir + '\n');
            System.out.println(_helpUsage);
            System.exit(-1);
        }

        System.out.println(bardir + ": kickver#: " + barfiles.length);

        // Each bar is handled on its own, so an IOException for one file is printed and the loop
        // goes on to the next.
        for (File barfile : barfiles) {
            try {
                kickVer(barfile);
            } catch (IOException e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Writes a copy of the bar's META-INF/MANIFEST.MF next to the bar file (same name, ".MF" extension)
     * with the last component of the version entries incremented.
     *
     * @param barfile the bar file to read the manifest from
     * @throws IOException
     */
    public static void kickVer(File barfile) throws IOException {
        BufferedReader br = null;
        PrintWriter bw = null;
        ZipFile barZip = null;
        try {
            barZip = new ZipFile(barfile);
            ZipEntry mfst = barZip.getEntry("META-INF/MANIFEST.MF");
            if (mfst == null) {
                throw new IOException("No META-INF/MANIFEST.MF in " + barfile);
            }
            br = new BufferedReader(new InputStreamReader(barZip.getInputStream(mfst)));

            String jarpath = barfile.getCanonicalPath();
            // Replaces the last extension of the canonical path, so /x/app.bar yields /x/app.MF;
            // FileWriter overwrites any existing file there.
            File mfile = new File(jarpath.substring(0, jarpath.lastIndexOf('.')) + ".MF");
            bw = new PrintWriter(new FileWriter(mfile));
            String line;
            while ((line = br.readLine()) != null) {
                // group 1: key and leading version parts, group 2: last version number, group 3: trailing blanks
                Pattern p = Pattern.compile("^((?:Package-Version:|Application-Version:)[\\s]*(?:[0-9]+\\.)*)([0-9]+)([\\s]*)$");
                Matcher m = p.matcher(line);
                StringBuffer sb = new StringBuffer(line.length() + 1);
                if (m.find()) {
                    String version = m.group(2);
                    int vernum = Integer.parseInt(version);
                    sb.append(m.group(1));
                    vernum += _verInc;
                    sb.append(vernum);
                    sb.append(m.group(3));
                    bw.println(sb);
                } else {
                    bw.println(line);
                }
            }
        } finally {
            // Each resource is null-checked because an earlier step may throw before it is opened;
            // closing the writer flushes the output file.
            if (br != null) {
                br.close();
            }
            if (bw != null) {
                bw.close();
            }
            if (barZip != null) {
                barZip.close();
            }
        }
    }

    /**
     * Absolute and empty paths are returned as given. A relative path that starts with the
     * separator is first tried in its JVM absolute form and, if that does not exist, resolved
     * against user.dir. Any other relative path is tried against user.dir first and falls back to
     * its absolute form.
     */
    public static File getAbsoluteFile(String path) {
        File f = new File(path);
        if (!f.isAbsolute() && path.length() > 0) {
            boolean isabs = path.charAt(0) == File.separatorChar;
            File fa = getAbsoluteFile(f, isabs);
            if (fa.exists()) {
                f = fa;
            } else {
                f = getAbsoluteFile(f, !isabs);
            }
        }
        return f;
    }

    /**
     * A true flag uses File.getAbsolutePath, and a false flag places the path under the user.dir
     * system property.
     */
    public static File getAbsoluteFile(File f, boolean isabs) {
        return isabs ? new File(f.getAbsolutePath()) :
                new File(System.getProperty("user.dir"), f.getPath());
    }
}
