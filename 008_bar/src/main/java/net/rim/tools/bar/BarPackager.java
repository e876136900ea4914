/*
 * Command-line entry that either writes a manifest template, checks a manifest file, or builds a
 * BAR archive. For building, main reads the arguments in a fixed order: the META-INF folder first,
 * then once-only folder options and -nocompression, then the .bar name, then loose input files.
 * Each of these becomes BarEntry objects with an archive prefix. createBarArchive then loads and
 * validates MANIFEST.MF and checks each MANIFEST_<locale>.BBR file against the manifest's entry
 * point names. It then gives the manifest, resources and entries to BarArchive. The exit code is
 * -1 unless the chosen operation returned 0.
 */
package net.rim.tools.bar;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Main class for bar file packager.
 */
public class BarPackager {

    /** Name of the MF file. */
    private final static String MANIFEST_FILE = "MANIFEST.MF";
    /** META-INF folder. */
    private final static String META_INF = "META-INF";
    /** Whether entries are compressed */
    boolean _compression = true;
    /** manifest property file regex */
    private static String MANIFEST_PROPERTY_FILE_REGEX = 
        "(MANIFEST\\_)(" + 
        BarManifestConstants.getLocalesChoiceRegex().toUpperCase(Locale.ENGLISH) + 
        ")(\\.BBR)";

    /**
     * Only the -nocompression option calls this. createBarArchive copies the flag, which defaults
     * to true, onto the BarArchive.
     */
    private void setCompression(boolean compression) {
        _compression = compression;
    }

    /**
     * BarPackager main methods, add entries to Bar file 
     * as well as generate Bar manifest file and verify it. 
     *
     * @param args,..., all input arguments.
     */
    public static void main(String[] args) {

        // Starts at -1 and becomes 0 only when the selected operation returns 0, so early exits,
        // help output and caught exceptions all exit with -1.
        int exitCode = -1;
        if (args.length < 1) {
            printHelp();
            System.exit(exitCode);
        }

        String barFileToCreate = null;
        String metaFolder      = null;
        List<BarEntry> bEntries = null;
        boolean wrongInput = false;

        int numArgs = args.length;
        BarPackager packager = new BarPackager();
        // The file name is optional and defaults to MANIFEST.MF in the working directory;
        // System.exit stops main here, so later branches are not reached.
        if (args[0].equalsIgnoreCase("-generatemanifest")) {
            String manifestToCreate  = ((numArgs > 1) ? args[1] : MANIFEST_FILE);
            exitCode = packager.generateEmptyBarManifest(manifestToCreate);
            System.exit(exitCode);
        } 

        // A file argument is required; without one, help is printed and the exit code stays -1.
        if (args[0].equalsIgnoreCase("-verifymanifest")) {
            if (numArgs > 1) {
                exitCode = packager.verifyBarManifest(args[1]);
            } else {
                printHelp();
            }
            System.exit(exitCode);
        }

        try {
            // Building requires -metafolder as the first argument with a folder after it; anything
            // else sets wrongInput and ends with help.
            if (args[0].equalsIgnoreCase("-metafolder")) {
                if (numArgs > 1) {
                    metaFolder = args[1];
                    checkFileExistence(metaFolder, true);
                    bEntries = new ArrayList<BarEntry>();
                    // Non-manifest files of the META-INF folder are collected before any further
                    // option is parsed.
                    bEntries.addAll(processMetaInf(metaFolder));
                    int i = 2;

                    boolean javaFolderFound = false;
                    boolean nativeFolderFound = false;
                    boolean dataFolderFound = false;
                    boolean airFolderFound = false;
                    boolean nocompressionFound = false;
                    // Reads options until the first argument without a leading dash, which is the
                    // .bar name. A repeated option, a folder option with no value, or an unknown
                    // dash option stops the loop with wrongInput. E.g. for -metafolder m
                    // -javafolder j -nocompression app.bar x.txt, i goes 2, 4, 5; app.bar at 5
                    // leaves i at 6 for x.txt.
                    while (i < numArgs) {
                        if (args[i].equals("-javafolder")) {
                            if (javaFolderFound || i + 1 >= numArgs) {
                                wrongInput = true;
                                break;
                            }
                            checkFileExistence(args[i+1], true);
                            // ++i both moves to the folder value and passes it; the following i++
                            // moves past it, so each folder option uses two arguments.
                            bEntries.addAll(getBarEntryForFile("java", args[++i], true));
                            i++;
                            javaFolderFound = true;
                        } else if (args[i].equals("-nativefolder")) {
                            if (nativeFolderFound || i + 1 >= numArgs) {
                                wrongInput = true;
                                break;
                            }
                            checkFileExistence(args[i+1], true);
                            bEntries.addAll(getBarEntryForFile("native", args[++i], true));
                            i++;
                            nativeFolderFound = true;
                        } else if (args[i].equals("-datafolder")) {
                            if (dataFolderFound || i + 1 >= numArgs) {
                                wrongInput = true;
                                break;
                            }
                            checkFileExistence(args[i+1], true);
                            bEntries.addAll(getBarEntryForFile("data", args[++i], true));
                            i++;
                            dataFolderFound = true;
                        } else if (args[i].equals("-airfolder")) {
                            if (airFolderFound || i + 1 >= numArgs) {
                                wrongInput = true;
                                break;
                            }
                            checkFileExistence(args[i+1], true);
                            bEntries.addAll(getBarEntryForFile("air", args[++i], true));
                            i++;
                            airFolderFound = true;
                        } else if (args[i].equals("-nocompression")) {
                            if (nocompressionFound) {
                                wrongInput = true;
                                break;
                            }
                            i++;
                            packager.setCompression(false);
                            nocompressionFound = true;
                        } else if (!args[i].startsWith("-")) {
                            // checkBarFileName may throw IllegalArgumentException, which skips
                            // archive creation and prints only its message.
                            barFileToCreate = args[i];
                            checkBarFileName(barFileToCreate);
                            i++;
                            break;
                        } else {
                            wrongInput = true;
                            break;
                        }
                    } // end while
                    if (!wrongInput) {
                        // Arguments after the .bar name are loose inputs with an empty prefix. A
                        // name ending in META-INF, in any letter case, is skipped with a warning,
                        // so META-INF content comes only from the -metafolder folder.
                        while(i < numArgs) {
                            if (args[i].toUpperCase().endsWith(META_INF.toUpperCase())) {
                                System.err.println(
                                    "Warning: " + args[i] + " cannot be added as input file(s). " + 
                                    "Processing will continue.");
                            } else {
                                checkFileExistence(args[i], false);
                                bEntries.addAll(getBarEntryForFile("", args[i], false));
                            }
                            i++;
                        }
                    }

                    // The loop sets wrongInput only before reaching a .bar name, so this branch
                    // also handles those cases with help and exit code -1.
                    if (barFileToCreate == null) {
                        printHelp();
                        System.exit(exitCode);
                    }

                    if (!wrongInput) {
                        exitCode = packager.createBarArchive(barFileToCreate, metaFolder, bEntries);
                    }
                } else {
                    wrongInput = true;
                }
            } else {
                wrongInput = true;
            }
        } catch (IllegalArgumentException e) {
            System.err.println("\n" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (wrongInput) {
            printHelp();
        }

        System.exit(exitCode);
    }


    /**
     * Requires a lower-case .bar suffix, then checks only the part after the last platform
     * separator. That part may hold only letters, digits and dots, and must not contain '..'. E.g.
     * out/app.bar passes where / is the separator, while my-app.bar (hyphen) and a..bar fail.
     */
    private static void checkBarFileName(final String barFileToCreate) {
        String errStr = "Invalid bar filename: " + barFileToCreate;
        if (!barFileToCreate.endsWith(".bar")) {
            errStr += " must end with .bar";
            throw new IllegalArgumentException(errStr);
        }

        int nameStart = barFileToCreate.lastIndexOf(System.getProperty("file.separator"));
        // With no separator, the whole string is the name; otherwise the name starts one character
        // after the separator.
        if (nameStart == -1) {
            nameStart = 0;
        } else if (nameStart < barFileToCreate.length() - 1) {
            nameStart++;
        }

        Pattern valid = Pattern.compile("[A-Za-z0-9\\.]+");
        String entryName = barFileToCreate.substring(nameStart);
        if (!valid.matcher(entryName).matches() || entryName.contains("..")) {
            throw new IllegalArgumentException(errStr);
        }
    }


    /**
     * A missing path throws. With isFolder true, an existing plain file also throws; with isFolder
     * false, files and directories are both accepted.
     */
    private static void checkFileExistence(String filePath, boolean isFolder) {
        File f = new File(filePath);
        if (f.exists()) {
           if (isFolder && !f.isDirectory()) {
            throw new IllegalArgumentException("Invalid directory " + filePath + ".");
           }
        } else {
           throw new IllegalArgumentException("Invalid file " + filePath + ".");
        }
    }

    /**
     * Turns one argument into BarEntry objects under the given prefix. A wildcard name expands to
     * the matching regular files directly inside its parent directory, by absolute path and
     * without entering subdirectories. Any other path is added as one entry by canonical path.
     * Folder arguments are checked again here to be existing non-files.
     */
    private static List<BarEntry> getBarEntryForFile(String prefix, String barEntryFile, boolean isFolder) {
        if (isFolder) {
            File f = new File(barEntryFile);
            if (!f.exists() || f.isFile()) {
                throw new IllegalArgumentException("Invalid folder " + barEntryFile + ".");
            }
        }

        List<BarEntry> bEntries = new ArrayList<BarEntry>();
        if (prefix != null && barEntryFile != null) {
            File f = new File(barEntryFile);
                
            // Only the last path component may hold * or ?; the parent, or . when there is none,
            // must be literal and must exist.
            if (barEntryFile.contains("*") || barEntryFile.contains("?")) {
                String path = f.getParent();
                String pattern = f.getName();

                if (path == null) {
                    path = ".";
                }
                
                if (path.contains("*") || path.contains("?")) {
                    throw new IllegalArgumentException("Invalid path " + barEntryFile + ".");
                }
                File dir = new File(path);
                if (!dir.exists()) {
                    throw new IllegalArgumentException("Invalid path " + barEntryFile + ".");
                }

                File[] children = dir.listFiles();
                
                // Quotes the name literally, then reopens the quote around each wildcard: *.txt
                // becomes \Q\E(.)*\Q.txt\E. So * matches any run of characters, ? matches exactly
                // one, and dots stay literal.
                pattern = Pattern.quote(pattern).replace("?", "\\E(.){1}\\Q").replace("*", "\\E(.)*\\Q");
                for (File file : children) {
                    if (file.isFile()) {
                        if (file.getName().matches(pattern)) {
                            bEntries.add(new BarEntry(prefix, file.getAbsolutePath()));
                        }
                    }
                }
            } else {
                if (!f.exists()) {
                    throw new IllegalArgumentException(barEntryFile + " does not exist.");
                }

                try {
                    // The canonical path resolves . and .. segments; an IOException from it is
                    // reported as the file not existing.
                    bEntries.add(new BarEntry(prefix, f.getCanonicalPath()));
                } catch (IOException e) {
                   throw new IllegalArgumentException(barEntryFile + " does not exist.");
                }
           }
        }
        return bEntries;
    }

    /**
     * Adds every child of the META-INF folder under the META-INF prefix, except MANIFEST.MF and
     * MANIFEST_<locale>.BBR, compared in upper case. Those are left out because createBarArchive
     * loads them and passes them to BarArchive separately.
     */
    private static List<BarEntry> processMetaInf(String metaFolder) {
        List<BarEntry> files = new ArrayList<BarEntry>();
        File directory = new File(metaFolder);

        File[] children = directory.listFiles();
        // The locale alternation in MANIFEST_PROPERTY_FILE_REGEX is upper-cased with
        // Locale.ENGLISH, like the file names. For example, manifest_en_US.bbr becomes
        // MANIFEST_EN_US.BBR and matches the (EN_US) alternative; a locale code not installed in
        // the JVM does not match.
        Pattern p = Pattern.compile(MANIFEST_PROPERTY_FILE_REGEX);
        for (File file : children) {
            String fName = file.getName().toUpperCase(Locale.ENGLISH);
            Matcher m = p.matcher(fName);
            if (!fName.equals(MANIFEST_FILE) && !m.matches()) {
                files.add(new BarEntry(META_INF, file));
            }
        }
        return files;
    }

    /**
     * Print command line help.
     */
    public static void printHelp() {

        System.out.println("-----");
        System.out.println("blackberry-packager is a tool to create bar file.");
        System.out.println("Usage:");
        System.out.println("  blackberry-packager -generatemanifest [<manifest-file>]");
        System.out.println("  blackberry-packager -verifymanifest <manifest-file>");
        System.out.println(
            "  blackberry-packager -metafolder <META-INF folder> "+
            "[-javafolder <java-folder>] [-datafolder <data-folder>] "+
            "[-nativefolder <native-folder>] [-airfolder <air-folder>] "+
            "[-nocompression] <barfile.bar> (<inputfile>)*");
        System.out.println(" Where:");
        System.out.println("   -generatemanifest [<manifest-file>] - generate an empty BAR manifest file; " +
            "if <manifest-file> is omitted, MENIFEST.MF under current directory will be created." );
        System.out.println("   -verifymanifest <manifest-file>     - verify a BAR manifest file." );
        System.out.println("   -metafolder <folder>                - MENIFEST.MF and manifest localization " +
            "files (*.BBR) under the <folder> will be added to the bar archive under sub-entry \"/META-INF\".");
        System.out.println("   -javafolder <folder>                - all files under the <folder> will "+
            "be added to the bar archive under sub-entry \"/java\".");
        System.out.println("   -datafolder <folder>                - all files under the <folder> will "+
            "be added to the bar archive under sub-entry \"/data\".");
        System.out.println("   -nativefolder <folder>              - all files under the <folder> will "+
            "be added to the bar archive under sub-entry \"/native\".");
        System.out.println("   -airfolder <folder>                 - all files under the <folder> will "+
            "be added to the bar archive under subentry \"/air\".");
        System.out.println("   -nocompression                      - entries in bar archive are not compressed.");
        System.out.println("   <inputfile>                         - file will be added to bar archive " + 
            "under \"/\" entry; if any file is a directory then it is processed recursively.");
    }

    /**
     * Generate empty bar manifest to a specified manifest file.
     *
     * @param manifestFile - manifest file to write
     * @return 0 successful, -1 error
     */
    public int generateEmptyBarManifest(final String manifestFile) {
        // The writer truncates an existing file, and close runs in finally even if writing fails.
        // Any failure, including a bad path, is reported as an invalid name and returns -1.
        try {
            FileWriter fw = new FileWriter(manifestFile, false);
            try {
                fw.write(BarManifest.getManifestTamplate());
            } finally {
                fw.close();
            }
            return 0;
        } catch(Exception e) {
            System.err.println("\nInvalid manifest file name: " + manifestFile + ".");
            return -1;
        }
    }

    /**
     * Verify bar manifest file.
     *
     * @param manifestFile - manifest file to verify
     * @return 0 successful, -1 error
     */
    public int verifyBarManifest(final String manifestFile) {
        try {
            // Read errors arrive as IOException and are reported as file not found; schema
            // violations arrive as ManifestException, whose message is appended.
            BarManifest bManifest = BarManifest.getManifest(manifestFile);
            bManifest.validate();
            System.out.println("The bar manifest file is valid.");
            return 0;
        } catch (ManifestException e) {
            System.err.println("\nInvalid manifest file " + manifestFile + "." + e.getMessage());
            return -1;
        } catch (IOException e) {
            System.err.println("\n" + manifestFile + " not found.");
            return -1;
        }
    }

    /**
     * Create Bar archive by specified input parameters and report errors.
     *
     * @param barFileName - Bar file name to create
     * @param metaFolder - Folder with bar MF file and related resources to MF file
     * @param bEntries - bar entries to add to bar archive
     * @return 0 successful, -1 error 
     */
    public int createBarArchive(final String barFileName, 
                                final String metaFolder,
                                final List<BarEntry> bEntries) {

        try {
            // The manifest is read and validated first, so an invalid manifest stops the build
            // before any localization file is read.
            BarManifest bManifest = 
                BarManifest.getManifest(metaFolder + File.separator + MANIFEST_FILE);
            bManifest.validate();

            File[] files = (new File(metaFolder)).listFiles();
            Pattern pattern =  Pattern.compile(MANIFEST_PROPERTY_FILE_REGEX);
            List<BarResources> list = new ArrayList<BarResources>();

            // Only files whose upper-cased name matches MANIFEST_<locale>.BBR are loaded, using
            // their original-case name. Each is validated against the manifest's entry point
            // names, and the first failure ends the build.
            for(File file : files) {
                String fName = file.getName().toUpperCase(Locale.ENGLISH);
                Matcher m = pattern.matcher(fName);
                if (!fName.equals(MANIFEST_FILE) && m.matches()) {
                    BarResources res = BarResources.getResources(metaFolder + File.separator + file.getName());
                    res.validate(bManifest.getEntryPointNameValues());
                    list.add(res);
                }
            }

            BarArchive bArchive = new BarArchive(barFileName, bManifest, list); 
            // Compression is set before any entry is added and before createBarFile writes the
            // archive.
            bArchive.setCompression(_compression);
            for(BarEntry bEntry : bEntries) {
                bArchive.addEntry(bEntry);
            }
            bArchive.createBarFile();
            return 0;
        } catch (ManifestException e) {
            System.err.println("\nInvalid file: " + e.getMessage());
            return -1;
        } catch (IOException e) {
            System.err.println("\nError creating Bar file, " + e.getMessage());
            return -1;
        }
    }
}
