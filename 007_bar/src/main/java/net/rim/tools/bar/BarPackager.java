/*
 * Turns a command-line style argument array into one of three actions: writing a manifest
 * template, validating a manifest or a whole META-INF folder, or building a BAR archive. The
 * command line, createBAR, verifyManifest and generateManifest all build such an array and pass it
 * to execute, so they share one parser and one set of error messages. For archives, execute reads
 * -metafolder first, then folder and compression options, then the BAR name and the input files,
 * and collects BarEntry objects as it goes. createBarArchive then validates MANIFEST.MF and each
 * MANIFEST_xx.BBR file and passes them, with the entries, to BarArchive. The useCompression and
 * signed fields are set while parsing and read later by validation and archive writing.
 */
package net.rim.tools.bar;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates BAR files from a META-INF folder and a set of input files.
 */
public class BarPackager {
    /**
     * @param args
     *            Command line arguments.
     */
    public static void main(String[] args) {
        // mainImpl ends in System.exit, so this never returns to its caller; code that embeds the
        // packager should call createBAR, which throws instead of exiting.
        mainImpl(args);
    }

    /**
     * Returns the packager version.
     */
    public static String getVersion() {
        // The version is loaded on first use. If loading fails, VERSION stays null, so every later
        // call tries again and may still return null.
        if (VERSION == null) {
            loadVersion();
        }
        return VERSION;
    }

    /**
     * Creates a BAR file according to the supplied arguments.
     * 
     * @param metaInfoFolder
     *            required. The path containing the MANIFEST.MF file and all
     *            MANIFEST_*.BBR files.
     * @param folders
     *            <code>Hashtable</code> folder argument to folder-path. Entries
     *            with a null value are skipped.
     * @param useCompression
     *            Enable compression feature.
     * @param barFile
     *            required. The name of the BAR file you want to create.
     * @param inputFile
     *            The files to be included in the BAR archive.
     * @throws ManifestException
     * @throws Exception
     */
    public static void createBAR(String metaInfoFolder, 
            Hashtable<String, String> folders, boolean useCompression, String barFile,
            String... inputFile)
            throws ManifestException, Exception {
        // Passing null for the four typed folders means no -javafolder, -datafolder, -nativefolder
        // or -airfolder option is generated, so only the folders table adds named entries.
        createBAR(metaInfoFolder, folders, null, null, null, null, useCompression, barFile, inputFile);
    }

    /**
     * Creates a BAR file according to the supplied arguments.
     * 
     * @param metaInfoFolder
     *            required. The path containing the MANIFEST.MF file and all
     *            MANIFEST_*.BBR files.
     * @param folders
     *            <code>Hashtable</code> folder argument to folder-path. Entries
     *            with a null value are skipped.
     * @param javaFolder
     *            optional. The path whose files are added under the "java"
     *            entry of the BAR archive.
     * @param dataFolder
     *            optional. The path whose files are added under the "data"
     *            entry of the BAR archive.
     * @param nativefolder
     *            optional. The path whose files are added under the "native"
     *            entry of the BAR archive.
     * @param airFolder
     *            optional. The path whose files are added under the "air"
     *            entry of the BAR archive.
     * @param useCompression
     *            Enable compression feature.
     * @param barFile
     *            required. The name of the BAR file you want to create.
     * @param inputFile
     *            The files to be included in the BAR archive.
     * @throws ManifestException
     * @throws Exception
     */
    public static void createBAR(String metaInfoFolder, 
            Hashtable<String, String> folders,
            String javaFolder, String dataFolder, String nativefolder,
            String airFolder,
            boolean useCompression, String barFile,
            String... inputFile)
            throws ManifestException, Exception {
        // The arguments are turned into a command-line array and parsed by execute, so they get
        // the same checks as the command line, but failures arrive as exceptions rather than exit
        // codes.
        createBarImpl(metaInfoFolder, folders, javaFolder, dataFolder,
                nativefolder, airFolder, useCompression, barFile, inputFile);
    }

    /**
     * Shared by getVersion and printHelp. A null value means either that nothing has been loaded
     * yet or that loading failed.
     */
    private static String VERSION = null;

    private static final String DEFAULT_MANIFEST_FILE_NAME = "MANIFEST.MF";
    private static final String META_INF = "META-INF";

    /**
     * Cleared only when execute sees -nocompression, and read once, when createBarArchive
     * configures the archive.
     */
    private boolean useCompression = true;
    /**
     * Passed to every manifest validate call. Only the -verifymanifest path can set it, so archive
     * creation always validates with false.
     */
    private boolean signed = false;

    /**
     * The character class is upper-cased before the pattern is built, so names must be MANIFEST_
     * plus two capital letters, an optional underscore and two more capitals, then .BBR. For
     * example, MANIFEST_FR.BBR and MANIFEST_FR_CA.BBR match, but MANIFEST_FRA.BBR does not.
     * Callers upper-case file names with Locale.ENGLISH first, so manifest_fr.bbr matches too.
     */
    private static String MANIFEST_PROPERTY_FILE_REGEX = "(MANIFEST\\_)("
            + "[a-z]{2}(\\_[A-Z]{2})?".toUpperCase(Locale.ENGLISH)
            + ")(\\.BBR)";

    /**
     * Selects how checkFileExistence tests a path: the path must exist, it must be an existing
     * directory, or it may be a pattern whose parent folder exists.
     */
    enum FileType {
        FILE, DIRECTORY, WILDCARD_PATH
    };

    /**
     * The resource name has no leading slash, so it is looked up next to this class's package. If
     * it is missing, the stream is null and load fails into the catch block.
     */
    private static void loadVersion() {
        InputStream is = null;
        try {
            is = BarPackager.class.getResourceAsStream("application.properties");
            Properties prop = new Properties();
            prop.load(is);

            VERSION = prop.getProperty("packager.application.version"); //$NON-NLS-1$
        } catch (Exception e) {
            // The failure is only logged. VERSION keeps its previous null value, and callers go on
            // with it.
            MessageLogger.LogErr("Failed to read from application.properties file.");
        } finally {
            // Closing in finally frees the stream even when load throws. Errors from close are
            // ignored, so they cannot hide the outcome.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
                is = null;
            }
        }
    }

    /**
     * Enables the ZIP archive compression. The setting is enabled by default.
     * 
     * @param useCompression
     *            The flag that enables or disables the BAR compression.
     */
    private void setCompression(boolean useCompression) {
        this.useCompression = useCompression;
    }

    /**
     * Exit status: 0 on success, -1 for the help screen or any general exception, and the negated
     * error code when a ManifestException is thrown.
     */
    private static void mainImpl(String[] args) {
        int ret = 0;
        /* strip surrounding single or double quotes from the arguments */
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            int arglen = arg.length();
            // A quote is stripped only when both ends carry the same kind of quote and the
            // argument is longer than two characters. For example, 'a.bar' becomes a.bar, while ''
            // and "a.bar' stay unchanged. The array is changed in place.
            if (arglen > 2
                    && (((arg.charAt(0) == '\'') && (arg.charAt(arglen - 1) == '\'')) || ((arg.charAt(0) == '"') && (arg.charAt(arglen - 1) == '"')))) {
                args[i] = arg.substring(1, arglen - 1);
            }
        }

        try {
            // With no arguments at all, the usage text is printed and the process exits with -1.
            if (args.length < 1) {
                printHelp();
                ret = -1;
            } else {
                execute(args);
            }
        } catch (ManifestException e) {
            // Only the error code and file name stored at index 0 of the exception are used; for
            // example, code 5 gives exit status -5.
            ret = -e.getErrorCode(0);
            String filename = e.getFileName(0);
            // When a file name is attached, the error is logged against that file. Otherwise only
            // the message is printed.
            if (filename != null) {
                MessageLogger.LogErr(new File(filename), e);
            } else {
                MessageLogger.LogErr(e.getMessage());
            }
        } catch (Exception e) {
            ret = -1;
            MessageLogger.LogErr(e.getMessage());
        }
        // Runs on every path, including success, which exits with 0.
        System.exit(ret);
    }

    static void verifyManifest(String manifestLocation, boolean signed) 
            throws ManifestException, Exception {
        // Builds "-verifymanifest [location] [-signed]". With a null location and signed false,
        // execute only prints the usage text.
        ArrayList<String> args = new ArrayList<String>();
        args.add("-verifymanifest");
        if (manifestLocation != null) {
            args.add(manifestLocation);
        }
        if (signed) {
            args.add("-signed");
        }
        execute(args.toArray(new String[args.size()]));
    }

    /**
     * The arguments are added in the order execute requires: -metafolder and its path first, then
     * the folder options and -nocompression, then the BAR name, then the input files. The BAR name
     * must be the first token that does not start with a dash.
     */
    private static void createBarImpl(String metaInfoFolder, 
            Hashtable<String, String> folders,
            String javaFolder, String dataFolder, String nativefolder,
            String airFolder,
            boolean useCompression, String barFile,
            String... inputFile)
            throws ManifestException, Exception {
        ArrayList<String> args = new ArrayList<String>();
        args.add("-metafolder");
        // If this is null and nothing else is added, execute sees only "-metafolder" and throws
        // the missing-manifest error.
        if (metaInfoFolder != null) {
            args.add(metaInfoFolder);
        }
        if (folders != null) {
            // Each key becomes an option token exactly as given, so it must be one execute
            // accepts. For example, the key "-folder=res" with value "assets" adds the files in
            // assets under the entry "res". Hashtable key order is not specified, so the order of
            // these pairs can vary.
            Enumeration<String> e = folders.keys();
            while (e.hasMoreElements()) {
                String folderType = e.nextElement();
                String folderName = folders.get(folderType);
                if (folderName != null) {
                    args.add(folderType);
                    args.add(folderName);
                }
            }
        }
        if (javaFolder != null) {
            args.add("-javafolder");
            args.add(javaFolder);
        }
        if (dataFolder != null) {
            args.add("-datafolder");
            args.add(dataFolder);
        }
        if (nativefolder != null) {
            args.add("-nativefolder");
            args.add(nativefolder);
        }
        if (airFolder != null) {
            args.add("-airfolder");
            args.add(airFolder);
        }
        if (!useCompression) {
            args.add("-nocompression");
        }
        if (barFile != null) {
            args.add(barFile);
        }
        // Null input names are skipped without warning. A null array adds nothing.
        if (inputFile != null) {
            for (String file : inputFile) {
                if (file != null) {
                    args.add(file);
                }
            }
        }

        execute(args.toArray(new String[args.size()]));
    }

    /**
     * args[0] is read without a length check; mainImpl and the list builders always supply at
     * least one element. The first token picks the mode.
     */
    private static void execute(String[] args) 
            throws ManifestException, Exception {
        int argCount = args.length;
        BarPackager packager = new BarPackager();

        if (args[0].equalsIgnoreCase("-generatemanifest")) {
            // With no name given, the template is written as MANIFEST.MF in the working directory.
            String filename = argCount > 1 ? args[1] : DEFAULT_MANIFEST_FILE_NAME;
            if (!isValidFileName(filename)) {
                throw new IllegalArgumentException(MessageFormat.format(
                        LocaleResource.getString(LocaleResource.ID.INVALID_FILE_NAME), filename));
            }
            // FileWriter is opened without append, so an existing file of that name is replaced.
            packager.generateEmptyBarManifest(filename);
            return;
        }

        if (args[0].equalsIgnoreCase("-verifymanifest")) {
            if (argCount > 1) {
                File toVerify = new File(args[1]);
                // "-signed" is recognised only as the third token, compared without regard to
                // case.
                if (argCount > 2 && args[2].equalsIgnoreCase("-signed")) { // $COVERAGE-IGNORE$
                	packager.setSigned(true);
                }
                // For a directory, its MANIFEST.MF and every matching resource file are checked.
                // For any other path, the path is checked as a single manifest.
                if (toVerify.isDirectory()) {
                    packager.verifyBarManifests(toVerify.toString());
                } else {
                    packager.verifyBarManifest(toVerify.toString());
                }
            } else {
                // A missing path prints the usage text and returns normally, without an error.
                printHelp();
            }
            return;
        }

        // Parse arguments
        int index = 0;
        String barFile = null;
        String manifestDir = null;

        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        // Building an archive requires -metafolder as the first token, compared without regard to
        // case. Any other first token is reported as an invalid argument.
        if (args[index].equalsIgnoreCase("-metafolder")) {
            if (argCount > ++index) {
                manifestDir = args[index];
                // Checks that the folder exists and collects its extra files; the manifest files
                // themselves are read later by createBarArchive.
                List<BarEntry> metaList = processMetaInf(manifestDir);
                entries.addAll(metaList);
                index++;

                // These flags allow each typed folder option and -nocompression at most once.
                // "-folder=" may repeat with different names.
                boolean dataFolderFound = false;
                boolean nativeFolderFound = false;
                boolean javaFolderFound = false;
                boolean airFolderFound = false;
                boolean compressOptionFound = false;

                final String FOLDER = "-folder";
                // endpoint is 7 + 1 = 8, the first position after "=". "-folder=res" yields "res",
                // while "-folder=" is exactly 8 characters long, so it yields null and is
                // rejected.
                int endpoint = FOLDER.length() + 1;
                while (index < argCount) {
                    if (args[index].startsWith(FOLDER + "=")) {
                        String foldername = null;
                        if (args[index].length() > endpoint) {
                            foldername = args[index].substring(endpoint);
                        }
                        if (foldername == null) {
                            throw new IllegalArgumentException(MessageFormat.format(
                                    LocaleResource.getString(LocaleResource.ID.INVALID_ARGUMENT), args[index]));
                        }
                        // The META-INF entry name is kept for the files that processMetaInf
                        // collects, so a user folder cannot also use it.
                        if (foldername.equalsIgnoreCase(META_INF)) {
                            throw new IllegalArgumentException(
                                    LocaleResource.getString(LocaleResource.ID.INVALID_FOLDER_ARG_META_INF));
                        }

                        // An option with no path after it is rejected before any entries are
                        // built.
                        if (index + 1 >= argCount) {
                            throw new IllegalArgumentException(MessageFormat.format(
                                    LocaleResource.getString(LocaleResource.ID.INVALID_ARGUMENT), args[index]));
                        }
                        checkFileExistence(args[index + 1], FileType.WILDCARD_PATH);

                        // args[++index] moves onto the path, and the index++ below then steps past
                        // it, so each folder option uses two tokens.
                        List<BarEntry> folderList = getBarEntryForFile(foldername, args[++index], false);
                        entries.addAll(folderList);

                        index++;
                    } else if (args[index].equals("-javafolder")) {
                        if (javaFolderFound) {
                            throw new IllegalArgumentException(MessageFormat.format(
                                    LocaleResource.getString(LocaleResource.ID.DUPLICATE_ARGUMENT), args[index]));
                        }

                        if (index + 1 >= argCount) {
                            throw new IllegalArgumentException(MessageFormat.format(
                                    LocaleResource.getString(LocaleResource.ID.INVALID_ARGUMENT), args[index]));
                        }
                        checkFileExistence(args[index + 1], FileType.WILDCARD_PATH);

                        List<BarEntry> folderList = getBarEntryForFile("java", args[++index], false);
                        entries.addAll(folderList);

                        index++;
                        javaFolderFound = true;
                    } else if (args[index].equals("-nativefolder")) {
                        if (nativeFolderFound) {
                            throw new IllegalArgumentException(MessageFormat.format(
                                    LocaleResource.getString(LocaleResource.ID.DUPLICATE_ARGUMENT), args[index]));
                        }

                        if (index + 1 >= argCount) {
                            throw new IllegalArgumentException(MessageFormat.format(
                                    LocaleResource.getString(LocaleResource.ID.INVALID_ARGUMENT), args[index]));
                        }
                        checkFileExistence(args[index + 1], FileType.WILDCARD_PATH);

                        List<BarEntry> folderList = getBarEntryForFile("native", args[++index], false);
                        entries.addAll(folderList);

                        index++;
                        nativeFolderFound = true;
                    } else if (args[index].equals("-datafolder")) {
                        if (dataFolderFound) {
                            throw new IllegalArgumentException(MessageFormat.format(
                                    LocaleResource.getString(LocaleResource.ID.DUPLICATE_ARGUMENT), args[index]));
                        }

                        if (index + 1 >= argCount) {
                            throw new IllegalArgumentException(MessageFormat.format(
                                    LocaleResource.getString(LocaleResource.ID.INVALID_ARGUMENT), args[index]));
                        }
                        checkFileExistence(args[index + 1], FileType.WILDCARD_PATH);

                        List<BarEntry> folderList = getBarEntryForFile("data", args[++index], false);
                        entries.addAll(folderList);

                        index++;
                        dataFolderFound = true;
                    } else if (args[index].equals("-airfolder")) {
                        if (airFolderFound) {
                            throw new IllegalArgumentException(MessageFormat.format(
                                    LocaleResource.getString(LocaleResource.ID.DUPLICATE_ARGUMENT), args[index]));
                        }

                        if (index + 1 >= argCount) {
                            throw new IllegalArgumentException(MessageFormat.format(
                                    LocaleResource.getString(LocaleResource.ID.INVALID_ARGUMENT), args[index]));
                        }
                        checkFileExistence(args[index + 1], FileType.WILDCARD_PATH);

                        List<BarEntry> folderList = getBarEntryForFile("air", args[++index], false);
                        entries.addAll(folderList);

                        index++;
                        airFolderFound = true;
                    } else if (args[index].equals("-nocompression")) {
                        if (compressOptionFound) {
                            throw new IllegalArgumentException(MessageFormat.format(
                                    LocaleResource.getString(LocaleResource.ID.DUPLICATE_ARGUMENT), args[index]));
                        }
                        // -nocompression takes no value and uses one token.
                        index++;
                        packager.setCompression(false);
                        compressOptionFound = true;
                    } else if (args[index].startsWith("-")) {
                        throw new IllegalArgumentException(MessageFormat.format(
                                LocaleResource.getString(LocaleResource.ID.INVALID_ARGUMENT), args[index]));
                    } else {
                        // The first token without a dash is taken as the BAR name. Every token
                        // after it is read as an input file, even one that looks like an option.
                        barFile = args[index];
                        checkBarFileName(barFile);
                        index++;

                        while (index < argCount) {
                            // An input path ending in META-INF, in any case, is skipped with a
                            // warning, because META-INF content comes only from the metafolder.
                            if (args[index].toUpperCase().endsWith(META_INF.toUpperCase())) {
                                MessageLogger.LogWrn(LocaleResource.ID.IGNORING_INPUT_FILE, args[index]);
                            } else {
                                // FILE requires the path to exist, so a wildcard pattern given as
                                // an input file is rejected unless a file with that literal name
                                // exists.
                                checkFileExistence(args[index], FileType.FILE);

                                // An empty parent entry places the input at the root of the
                                // archive.
                                List<BarEntry> list = getBarEntryForFile("", args[index], false);
                                entries.addAll(list);
                            }
                            index++;
                        }
                    }
                } // end while
            } else {
                throw new IllegalArgumentException(LocaleResource.getString(LocaleResource.ID.MISSING_MANIFEST_FILE));
            }
        } else {
            throw new IllegalArgumentException(MessageFormat.format(
                    LocaleResource.getString(LocaleResource.ID.INVALID_ARGUMENT), args[index]));
        }

        // Reached when the options run out before any BAR name is found.
        if (barFile == null) {
            throw new IllegalArgumentException(LocaleResource.getString(LocaleResource.ID.MISSING_BAR_FILE_NAME));
        }

        // Every entry has been collected, and every path checked, before the manifest is read or
        // validated.
        packager.createBarArchive(barFile, manifestDir, entries);
    }

    private static void checkBarFileName(String filename) {
        // The extension check is case-sensitive, so "app.BAR" is rejected.
        if (!filename.endsWith(".bar")) {
            throw new IllegalArgumentException(MessageFormat.format(
                    LocaleResource.getString(LocaleResource.ID.INVALID_BAR_EXTENSION), filename));
        }

        if (!isValidFileName(filename)) {
            throw new IllegalArgumentException(MessageFormat.format(
                    LocaleResource.getString(LocaleResource.ID.INVALID_FILE_NAME), filename));
        }
    }

    /**
     * Checks the filename used in the packaging is valid by trying to create a new
     * file using the <b>filename</b>.
     * 
     * @param filename
     *            name to be used for packaging
     * @return true if the filename is valid, false otherwise
     */
    private static synchronized boolean isValidFileName(String filename) {
        // Tests a name by really creating and then deleting an empty file. The method is
        // synchronized on the class, so two probes in this class never run at the same time.
        File f = new File(filename);
        // Any existing path counts as valid without further checks, even a directory.
        if (f.exists()) {
            return true;
        }
        // Only the last path component is checked for a colon.
        if (f.getName().contains(":")) {
            return false;
        }
        boolean isValid = false;
        try {
            // Returns false both when the file appears at the same moment and when creation
            // throws, for example because the parent folder does not exist.
            isValid = f.createNewFile();
            if (isValid) {
                f.delete();
            }
            return isValid;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Error messages name only the last component of the path, not the full path.
     */
    private static void checkFileExistence(String filename, FileType filetype) {
        File file = new File(filename);
        switch (filetype) {
        case FILE:
            if (!file.exists()) {
                throw new IllegalArgumentException(MessageFormat.format(
                        LocaleResource.getString(LocaleResource.ID.INVALID_FILE), file.getName()));
            }
            break;
        case DIRECTORY:
            if (!file.exists() || !file.isDirectory()) {
                throw new IllegalArgumentException(MessageFormat.format(
                        LocaleResource.getString(LocaleResource.ID.INVALID_DIRECTORY), file.getName()));
            }
            break;
        case WILDCARD_PATH:
            // When the path does not exist, only its parent must be an existing directory. A bare
            // name such as "*.so" has no parent and passes here; getBarEntryForFile then resolves
            // it against ".".
            if (!file.exists()) {
                String parent = file.getParent();
                if (parent != null) {
                    file = new File(parent);
                    if (!file.exists() || !file.isDirectory()) {
                        throw new IllegalArgumentException(MessageFormat.format(
                                LocaleResource.getString(LocaleResource.ID.INVALID_DIRECTORY), file.getName()));
                    }
                }
            }
            break;
        default:
            // Any other file types is not supported
            break;
        }
    }

    /**
     * Returns an empty list when parentEntry or path is null. With folderOnly set, the path must
     * first be an existing directory.
     */
    private static List<BarEntry> getBarEntryForFile(String parentEntry, String path, boolean folderOnly) {
        if (folderOnly) {
            File pathFile = new File(path);
            if (!pathFile.exists() || pathFile.isFile()) {
                throw new IllegalArgumentException(MessageFormat.format(
                        LocaleResource.getString(LocaleResource.ID.INVALID_DIRECTORY), pathFile.getName()));
            }
        }

        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        if ((parentEntry == null) || (path == null)) {
            return entries;
        }

        File pathFile = new File(path);
        // Wildcards are allowed only in the last component. The parent part must be a literal,
        // existing path.
        if (path.contains("*") || path.contains("?")) {

            String parent = pathFile.getParent();
            String name = pathFile.getName();

            if (parent == null) {
                parent = ".";
            }

            if (parent.contains("*") || parent.contains("?")) {
                throw new IllegalArgumentException(MessageFormat.format(
                        LocaleResource.getString(LocaleResource.ID.INVALID_PATH_NAME), path));
            }

            File parentFile = new File(parent);
            if (!parentFile.exists()) {
                throw new IllegalArgumentException(MessageFormat.format(
                        LocaleResource.getString(LocaleResource.ID.INVALID_PATH_NAME), path));
            }

            // Pattern.quote wraps the name in \Q...\E, and each ? or * closes and reopens that
            // quoting around a regex wildcard. For example, "lib*.so" becomes \Qlib\E(.)*\Q.so\E,
            // which matches "libfoo.so" but not "lib.sox", and the dot stays literal.
            String fileRegex = Pattern.quote(name).replace("?", "\\E(.){1}\\Q").replace("*", "\\E(.)*\\Q");
            // The pattern is applied at every level below the parent, so "*.png" also picks up
            // matching files in subfolders.
            processEntries(parentEntry, parentFile, fileRegex, entries);

        } else {

            if (!pathFile.exists()) {
                throw new IllegalArgumentException(MessageFormat.format(
                        LocaleResource.getString(LocaleResource.ID.INVALID_PATH_NAME), pathFile.getName()));
            }

            try {
                // A literal path gives a single entry holding its canonical path, whether the path
                // is a file or a directory.
                entries.add(new BarEntry(parentEntry, pathFile.getCanonicalPath()));
            } catch (IOException e) {
                throw new IllegalArgumentException(MessageFormat.format(
                        LocaleResource.getString(LocaleResource.ID.INVALID_PATH_NAME), pathFile.getName()));
            }
        }

        return entries;
    }

    private static void processEntries(String parentEntry, File parentFile, String fileRegex,
            ArrayList<BarEntry> entries) {

        // Walks the tree depth-first. Directory names are never matched against the regex, and
        // every subfolder is searched. A file found in data/img is filed under the entry
        // "data/img".
        File[] files = parentFile.listFiles();
        for (File f : files) {
            if (f.isFile()) {
                String filename = f.getName();
                if (filename.matches(fileRegex)) {
                    entries.add(new BarEntry(parentEntry, f.getAbsolutePath()));
                }
            } else {
                processEntries(parentEntry + "/" + f.getName(), f, fileRegex, entries);
            }
        }
    }

    /*
     * Collects the additional files in the META-INF folder as BAR entries.
     */
    private static List<BarEntry> processMetaInf(String metainfDir) {
        List<BarEntry> list = new ArrayList<BarEntry>();

        File mf = new File(metainfDir);
        // The path must be an existing directory; otherwise the invalid-directory error is thrown
        // with the folder's name.
        if (!mf.exists() || mf.isFile()) {
            throw new IllegalArgumentException(MessageFormat.format(
                    LocaleResource.getString(LocaleResource.ID.INVALID_DIRECTORY), mf.getName()));
        }

        File[] files = mf.listFiles();
        BarEntry entry;
        Pattern p = Pattern.compile(MANIFEST_PROPERTY_FILE_REGEX);

        for (File f : files) {
            String name = f.getName().toUpperCase(Locale.ENGLISH);

            Matcher m = p.matcher(name);
            // MANIFEST.MF and the resource files are left out because createBarArchive reads and
            // validates them itself. Matching uses English upper-casing, so "manifest.mf" is
            // skipped too.
            if (name.equals(DEFAULT_MANIFEST_FILE_NAME) || m.matches()) {
                // skip the manifest and its resource files; they are handled separately.
            } else {
                entry = new BarEntry(META_INF, f);
                list.add(entry);
            }
        }

        return list;
    }

    private static void printHelp() {
        // If loading fails, VERSION is null and MessageFormat prints "null" in the usage text.
        if (VERSION == null) {
            loadVersion();
        }
        String usageMessage = MessageFormat.format(LocaleResource.getString(LocaleResource.ID.COMMAND_LINE_USAGE),
                VERSION);
        System.out.println(usageMessage);
    }

    /**
     * Creates an empty .bar manifest file template
     * 
     * @param filename
     *            The file name
     * @throws Exception
     */
    private void generateEmptyBarManifest(String filename) throws Exception {
        // Overwrites any existing file. The writer is closed in finally, even when the write
        // fails.
        FileWriter w = new FileWriter(filename, false);
        try {
            w.write(BarManifest.getManifestTamplate());
        } finally {
            w.close();
        }
    }

    static void generateManifest(String manifestFile) 
            throws ManifestException, Exception {
        // A null name falls back to MANIFEST.MF in execute.
        ArrayList<String> args = new ArrayList<String>();
        args.add("-generatemanifest");
        if (manifestFile != null) {
            args.add(manifestFile);
        }
        execute(args.toArray(new String[args.size()]));
    }

    private void verifyBarManifest(String manifestFile) 
            throws Exception {
        try {
            // Tags a ManifestException with the path as given, so mainImpl logs the error against
            // that file.
            BarManifest manifest = new BarManifest(manifestFile);
            manifest.validate(signed);
        } catch (ManifestException e) {
            e.setFileName(manifestFile);
            throw e;
        }
    }

    private void verifyBarManifests(String metainfDir) 
            throws Exception {
        File currentfile = null;
        File mf = new File(metainfDir);
        // The listing is taken before validation starts. MANIFEST.MF is validated first because
        // each resource file is checked against its entry-point names.
        File[] files = mf.listFiles();
        Pattern p = Pattern.compile(MANIFEST_PROPERTY_FILE_REGEX);
        try {
            currentfile = new File(metainfDir + File.separator + DEFAULT_MANIFEST_FILE_NAME);
            BarManifest manifest = new BarManifest(currentfile.getPath());
            manifest.validate(signed);
            for (File f : files) {
                // currentfile follows the file being processed, so the catch block names the right
                // file, using its name without the folder.
                currentfile = f;
                String name = f.getName().toUpperCase(Locale.ENGLISH);

                Matcher m = p.matcher(name);
                if (name.equals(DEFAULT_MANIFEST_FILE_NAME) || !m.matches()) {
                    // only the manifest resource files are validated here
                    continue;
                }
                // Only files that match the resource-file pattern reach this point; every other
                // file is skipped.
                BarResources resource = BarResources.getResources(manifest, metainfDir + File.separator + f.getName());
                resource.validate(manifest.getEntryPointNameValues());
            }
        } catch (ManifestException e) {
            e.setFileName(currentfile.getName());
            throw e;
        }
    }

    private void createBarArchive(String barFile, String metainfDir, List<BarEntry> entries) 
            throws Exception {
        File currentfile = null;
        File mf = new File(metainfDir);
        // Repeats the checks of verifyBarManifests, but also keeps each resource object for the
        // archive. signed is always false on this path.
        File[] files = mf.listFiles();
        Pattern p = Pattern.compile(MANIFEST_PROPERTY_FILE_REGEX);
        ArrayList<BarResources> resources = new ArrayList<BarResources>();
        BarManifest manifest;

        try {
            // Set before the manifest is parsed, so a manifest error is reported against
            // MANIFEST.MF.
            currentfile = new File(metainfDir + File.separator + DEFAULT_MANIFEST_FILE_NAME);
            manifest = new BarManifest(currentfile.getPath());
            manifest.validate(signed);

            for (File f : files) {
                currentfile = f;
                String name = f.getName().toUpperCase(Locale.ENGLISH);

                Matcher m = p.matcher(name);
                if (name.equals(DEFAULT_MANIFEST_FILE_NAME) || !m.matches()) {
                    // only the manifest resource files are collected here
                    continue;
                }
                BarResources resource = BarResources.getResources(manifest, metainfDir + File.separator + f.getName());
                resource.validate(manifest.getEntryPointNameValues());
                resources.add(resource);
            }
        } catch (ManifestException e) {
            e.setFileName(currentfile.getName());
            throw e;
        }

        try {
            // Any ManifestException has already been thrown above, so the archive is opened only
            // after the manifest and all resource files pass.
            BarArchive bar = new BarArchive(barFile, manifest, resources);
            // Set before any entry is added or the file is written.
            bar.setCompression(this.useCompression);

            for (BarEntry entry : entries) {
                bar.addEntry(entry);
            }
            // Writes the archive only after every entry has been added.
            bar.createBarFile();
        } catch (IOException e) {
            // Only IOException is wrapped, with a localized message giving the BAR name and the
            // original message. Other exceptions pass through unchanged.
            IOException ioe = new IOException(MessageFormat.format(
                    LocaleResource.getString(LocaleResource.ID.UNABLE_TO_CREATE_BAR), new File(barFile).getName(),
                    e.getMessage()));
            // Copying the original stack trace keeps the real failure location in the wrapped
            // exception.
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }
    }

    private void setSigned(boolean signed) {
        // Called only from the -verifymanifest branch of execute, before validation runs.
        this.signed=signed;
    }
}
