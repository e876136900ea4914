/*
 * Converts Android APK files into BAR packages. main parses options and paths, pairs each APK with
 * optional configuration, manifest and icon files that share its lower-case base name, and then
 * calls packageBar once per APK with that APK's own Logger; with -gui it opens Apk2BarFrame
 * instead. packageBar pulls bundled assets and preferences out of the APK, verifies it through
 * Apk2BarVerifier, stages icons, the APK and the configuration in a temporary android folder,
 * writes META-INF/MANIFEST.MF through createBarManifestFile and hands both folders to BarPackager.
 * Logger status levels decide the outcome: status 6 counts as a failure, and a status at or above
 * the warning level skips packaging and makes the process exit with -1. CustomManifest supplies
 * user sections that override or extend the generated attributes, and Version turns Android
 * version names or codes into four-part package versions.
 */
package net.rim.tools.apk2bar;

import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import net.rim.tools.Tools;
import net.rim.tools.ZipStreamFile;
import net.rim.tools.bar.BarPackager;
import net.rim.tools.bar.ManifestException;

import org.apache.commons.codec.binary.Base64;

public final class Apk2Bar {

    /**
     * Logged as the banner at startup, and also used as the default value of the
     * Archive-Created-By attribute.
     */
    private final static String TOOL_NAME = "blackberry-apkpackager version 2.0.6";
    /**
     * Applied only when -etr or -etl truncation is chosen; Entry-Point-Name is still cut to 50
     * characters later in every case.
     */
    private final static int MAX_ENTRY_POINT_NAME = 25;
    /**
     * Default for -os. GUI mode compares against it to decide whether an explicit OS version is
     * handed to the frame.
     */
    private static final String MIN_OS_VERSION = "10.0";
    /**
     * The first element is the default minimal version.
     */
    public static final List<String> SUPPORTED_OS_VERSIONS = Arrays.asList(new String[]{MIN_OS_VERSION, "10.2",
            "10.2.1", "10.3", "10.3.1"});

    /**
     * Parsing goes on after bad arguments. Each problem is logged, and once all arguments are read
     * a logger status of 6 leads to the usage text and an exit.
     */
    public static void main(String args[]) {
        final Logger mainLogger = new Logger();

        mainLogger.log(TOOL_NAME);
        mainLogger.log("Copyright (C) 2010-2014 Example Vendor Ltd");

        boolean help = false, recursion = false, useCustomManifest = false, mergeManifests = false, useCustomIcon = false;
        boolean devMode = false;
        boolean dryRun = false;
        boolean gui = false;
        // Packaging of an APK is skipped when its logger status reaches warningLevel. The default
        // of 6 equals the failure status, so by default only failures stop a bar. -w and -w1 to
        // -w5 lower the threshold.
        int warningLevel = 6;
        // 0 keeps the whole Entry-Point-Name, 1 (-etr) keeps the first 25 characters and 2 (-etl)
        // keeps the last 25.
        int truncation = 0;
        // 0 writes every activity as an entry point, n writes only the nth, and 100 writes only
        // the last one.
        int launchableActivity = 0;
        int succeededCount = 0;
        int skippedCount = 0;
        int failedCount = 0;
        String minOS = MIN_OS_VERSION;
        String author = null;
        String author_id = null;
        String category = null;
        // Every map is keyed by toKey, the lower-case file name without its extension. Hello.apk,
        // hello.cfg, Hello.MF and hello.png therefore all share the key "hello" and end up paired.
        Map<String, File> apkFiles = new HashMap<String, File>();
        Map<String, File> cfgFiles = new HashMap<String, File>();
        Map<String, File> mfFiles = new HashMap<String, File>();
        Map<String, File> iconFiles = new HashMap<String, File>();
        // Used as a stack of directories that still need to be scanned.
        List<File> folders = new ArrayList<File>();
        File blackListFile = null;
        File targetDir = null;

        for (int i = 0; i < args.length; i++) {
            // Options that take a value read args[++i]. When that index runs past the end, the
            // ArrayIndexOutOfBoundsException lands in the catch below, which reports the last
            // argument as missing its value.
            try {
                final String arg = args[i];
                // Options are matched without regard to case through argL. arg keeps the original
                // case for file paths and for the -la suffix.
                final String argL = arg.toLowerCase();
                boolean hasNext = i < args.length - 1;
                if (argL.trim().length() == 0) {
                    continue;
                } else if (argL.equals("-h")) {
                    help = true;
                    continue;
                } else if (argL.equals("-v")) {
                    // Ends the run right after the banner has been logged, with no usage text and
                    // no System.exit call.
                    return;
                } else if (argL.equals("-r")) {
                    recursion = true;
                    continue;
                } else if (argL.equals("-os")) {
                    // The value is kept even when it fails the pattern. The error is only logged,
                    // and parsing goes on.
                    minOS = args[++i];
                    if (!Apk2BarVerifier.MIN_OS_PATTERN.matcher(minOS).matches()) {
                        mainLogger.logError("Invalid minimal target OS version number: " + minOS);
                    }
                    continue;
                } else if (argL.equals("-t")) {
                    // The folder is created while parsing, so an unusable target is reported
                    // before any APK is processed.
                    targetDir = new File(args[++i]);
                    if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
                        mainLogger.logError("Cannot create target directory: " + targetDir.getAbsolutePath());
                    }
                    continue;
                } else if (argL.equals("-rv")) {
                    // Accepted and ignored.
                    continue;
                } else if (argL.equals("-w")) {
                    warningLevel = 5;
                    continue;
                } else if (argL.equals("-w1")) {
                    warningLevel = 1;
                    continue;
                } else if (argL.equals("-w2")) {
                    warningLevel = 2;
                    continue;
                } else if (argL.equals("-w3")) {
                    warningLevel = 3;
                    continue;
                } else if (argL.equals("-w4")) {
                    warningLevel = 4;
                    continue;
                } else if (argL.equals("-w5")) {
                    warningLevel = 5;
                    continue;
                } else if (argL.equals("-a")) {
                    author = args[++i];
                    continue;
                } else if (argL.equals("-aid")) {
                    author_id = args[++i];
                    continue;
                } else if (argL.equals("-d")) {
                    // The debug-token argument is optional. The next argument is consumed only
                    // when it names an existing .bar file; otherwise i-- steps back, so the next
                    // pass parses that argument as usual. Development mode is turned on in either
                    // case.
                    if (hasNext) {
                        File dt = new File(args[++i]);
                        if (dt.getName().endsWith(".bar") && dt.isFile()) {
                            try {
                                ZipStreamFile dtf = new ZipStreamFile(dt);
                                Properties p = new Properties();
                                // Properties accepts "key: value" lines, so the token's manifest
                                // attributes can be read directly. They replace any -a or -aid
                                // given earlier, and they become null when the attributes are
                                // absent. A later -a or -aid still wins.
                                p.load(dtf.getInputStream("META-INF/MANIFEST.MF"));
                                author = p.getProperty("Package-Author");
                                author_id = p.getProperty("Package-Author-Id");
                                dtf.close();
                            } catch (Exception e) {
                                mainLogger.logError("Cannot extract debug token author: " + dt);
                            }
                        } else {
                            i--;
                        }
                    }
                    devMode = true;
                    continue;
                } else if (argL.equals("-m")) {
                    useCustomManifest = true;
                    continue;
                } else if (argL.equals("-ma")) {
                    // -ma implies -m and also turns on merging of custom attributes into the
                    // generated sections.
                    useCustomManifest = true;
                    mergeManifests = true;
                    continue;
                } else if (argL.equals("-etr")) {
                    truncation = 1;
                    continue;
                } else if (argL.equals("-etl")) {
                    truncation = 2;
                    continue;
                } else if (argL.equals("-etn")) {
                    truncation = 0;
                    continue;
                } else if (argL.equals("-ci")) {
                    useCustomIcon = true;
                    continue;
                } else if (argL.equals("-cg")) {
                    category = "core.games";
                    continue;
                } else if (argL.equals("-cm")) {
                    category = "core.media";
                    continue;
                } else if (argL.equals("-dry")) {
                    dryRun = true;
                    continue;
                } else if (argL.equals("-gui")) {
                    gui = true;
                    continue;
                } else if (argL.equals("-la")) {
                    // Handles "-la 2" with a separate value. This exact match has to come before
                    // the startsWith branch, because "-la" alone would leave an empty suffix to
                    // parse there.
                    String s = args[++i];
                    try {
                        launchableActivity = Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        mainLogger.logError("Invalid argument: -la " + s);
                    }
                    continue;
                } else if (argL.startsWith("-la")) {
                    try {
                        // substring(3) drops "-la", so -la100 yields 100, which selects the last
                        // activity.
                        launchableActivity = Integer.parseInt(arg.substring(3));
                    } catch (NumberFormatException e) {
                        mainLogger.logError("Invalid argument: " + arg);
                    }
                    continue;
                }
                // Anything that is not an option is treated as a path. Files are sorted into the
                // maps by extension, a single .xml becomes the blacklist, and directories are
                // queued for scanning.
                final File f = new File(arg);
                if (f.exists()) {
                    if (f.isFile()) {
                        if (argL.endsWith(".apk")) {
                            addFile(mainLogger, apkFiles, f);
                        } else if (argL.endsWith(".xml")) {
                            if (blackListFile != null) {
                                mainLogger.logError("Multiple blacklist files provided.");
                            } else {
                                blackListFile = f;
                            }
                        } else if (argL.endsWith(".cfg")) {
                            addFile(mainLogger, cfgFiles, f);
                        } else if (argL.endsWith(".mf")) {
                            addFile(mainLogger, mfFiles, f);
                        } else if (argL.endsWith(".png")) {
                            addFile(mainLogger, iconFiles, f);
                        } else {
                            mainLogger.logError("Unknown file argument: " + f.getAbsolutePath());
                        }
                    } else {
                        folders.add(f);
                    }
                } else {
                    mainLogger.logError("Invalid argument: " + arg);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                mainLogger.logError("Missing argument value: " + args[args.length - 1]);
            }
        }

        // && binds tighter than ||. Usage is therefore shown on -h, on status 6, or when no APK or
        // folder was given outside GUI mode.
        if (help || mainLogger.getStatus() == 6 || apkFiles.size() + folders.size() == 0 && !gui) {
            mainLogger.log("");
            mainLogger.log("BlackBerry APK Packager is a tool to verify & convert apk files to bar files.");
            mainLogger.log("");
            mainLogger.log("Usage :");
            mainLogger
                    .log("   blackberry-apkpackager <source files or folders> [<blacklist file>] [-t <bar folder>][-w[1-5]] [-a <author name>] [-aid <author ID>] [-d [<debug-token file>]] [-m] [-etr|-etl|-etn] [-ci] [-la<n>] [-r] [-os <version>]");
            mainLogger.log("");
            mainLogger.log("Where:");
            mainLogger
                    .log("   <source file(s) or folder(s)> - the relative or absolute path(s) of .apk, .cfg, .mf, and .png file(s) or folder(s) containing the file(s) for conversion, these files and folders are searched for APKs, Android configuration files, custom manifests, and custom icons");
            mainLogger
                    .log("   [<blacklist file>]            - optional path to a custom blacklist file; If specified along with the -w[<l>] option will force re-verification");
            mainLogger.log("   [-v]                          - prints tool version");
            mainLogger
                    .log("   [-t <bar folder>]             - optional target folder where the bar(s) and warning file(s) will be generated; Otherwise the apk source folder is used");
            mainLogger.log("   [-dry]                        - dry run of the packager without producing the bar(s)");
            mainLogger.log("   [-gui]                        - runs this tool in GUI mode");
            mainLogger
                    .log("   [-w[1-5]]                     - filter out bar generation for warnings of or above this level [1..5];-w with no level means -w5");
            mainLogger
                    .log("   [-a <author name>]            - Package-Author name for the bar files otherwise will use %USERNAME% or $USER");
            mainLogger.log("   [-aid <author ID>]            - Package-Author-Id for the bar files");
            mainLogger
                    .log("   [-d [<debug-token file>]]     - set  Application-Development-Mode: true with optional debug-token .bar file to be used for the Package-Author /Id attributes");
            mainLogger.log("   [-m]                          - use custom manifest file(s); e.g. Helloworld.apk to use Helloworld.MF");
            mainLogger
                    .log("   [-ma]                         - add custom attributes from custom manifest file(s); e.g. Helloworld.apk to include attributes from Helloworld.MF");
            mainLogger
                    .log("   [-ci]                         - use custom icon file(s) for each app 1st Entry-Point; e.g. Helloworld.apk to use Helloworld.png");
            mainLogger
                    .log("   [-etr |-etl | -etn]           - -etr truncates Entry-Point-Name to the first 25 characters, -etl truncates it to the last 25 characters, -etn means no extra truncation (default)");
            mainLogger
                    .log("   [-la<n>]                      - pick launchable-activity n | n=0, 1, 2,.. | 0 (default) = all, 1 = 1st, .., 100 = last");
            mainLogger
                    .log("   [-os <version>]               - optional specification of the minimal target OS version; e.g. 10.2, 10.2.1, 10.3, or 10.3.1");
            mainLogger.log("   [-r]                          - find .apk, .cfg, .mf, and .png files recursively in specified folders");
            // Exits with -1 only when the status has reached warningLevel, so a plain -h with no
            // errors exits with 0.
            System.exit(mainLogger.getStatus() >= warningLevel ? -1 : 0);
        }

        if (gui) {
            Tools.initUI("BlackBerry APK Packager", "apk2bar");

            // These values were reassigned during parsing, so final copies are needed for the
            // anonymous Runnable. invokeLater builds the frame on the Swing event thread.
            final String td = targetDir == null ? null : targetDir.getAbsolutePath();
            // An APK is preselected in the frame only when exactly one was given; otherwise null
            // is passed.
            final String apk = apkFiles.size() == 1 ? apkFiles.values().iterator().next().getAbsolutePath() : null;
            final boolean dev = devMode;
            final String auth = author, authId = author_id;
            final int laAct = launchableActivity;
            // null stands for the default minimal OS, so only a non-default -os value reaches the
            // frame.
            final String osVer = MIN_OS_VERSION.equals(minOS) ? null : minOS;
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    new Apk2BarFrame(apk, td, dev, auth, authId, osVer, laAct).setVisible(true);
                }
            });
            return;
        }

        // With exactly one APK and no folders, a single cfg, mf or png is attached to that APK
        // even when its name differs. When there are several and none matches the APK's key, an
        // error is logged instead.
        if (folders.isEmpty() && apkFiles.size() == 1) {
            String key = toKey(apkFiles.values().iterator().next());
            if (!cfgFiles.containsKey(key)) {
                if (cfgFiles.size() == 1) {
                    File cfg = cfgFiles.values().iterator().next();
                    if (cfg != null) {
                        cfgFiles.put(key, cfg);
                    }
                } else if (cfgFiles.size() > 1) {
                    mainLogger.logError("Too many cfg files and none of them is matching apk name.");
                }
            }
            // Manifest and icon pairing happens only when -m/-ma or -ci is set, in line with the
            // clearing done further down.
            if (useCustomManifest && !mfFiles.containsKey(key)) {
                if (mfFiles.size() == 1) {
                    File mf = mfFiles.values().iterator().next();
                    if (mf != null) {
                        mfFiles.put(key, mf);
                    }
                } else if (mfFiles.size() > 1) {
                    mainLogger.logError("Too many Manifest files and none of them is matching apk name.");
                }
            }
            if (useCustomIcon && !iconFiles.containsKey(key)) {
                if (iconFiles.size() == 1) {
                    File icon = iconFiles.values().iterator().next();
                    if (icon != null) {
                        iconFiles.put(key, icon);
                    }
                } else if (iconFiles.size() > 1) {
                    mainLogger.logError("Too many Icon files and none of them is matching apk name.");
                }
            }
        }

        // Files next to each APK that carry the same key and a known extension are picked up
        // automatically; for example, hello.cfg is found beside Hello.apk.
        for (File apk : apkFiles.values()) { // look for cfg mf and icons files
                                             // in same folders
            final String aName = toKey(apk);
            if (apk.isFile()) {
                for (File f : apk.getParentFile().listFiles()) {
                    if (f.isFile()) {
                        final String fName = f.getName().toLowerCase();
                        if (fName.equals(aName + ".cfg")) {
                            addFile(mainLogger, cfgFiles, f);
                        } else if (useCustomManifest && fName.equals(aName + ".mf")) {
                            addFile(mainLogger, mfFiles, f);
                        } else if (useCustomIcon && fName.equals(aName + ".png")) {
                            addFile(mainLogger, iconFiles, f);
                        }
                    }
                }
            }
        }

        // Auxiliary files are held back until the scan ends, so they can be matched against APKs
        // found in any scanned folder.
        ArrayList<File> auxiliaryFiles = new ArrayList<File>();
        // Directories are popped from the end of the list. Subdirectories are pushed back only
        // with -r, so without it only the top level of each given folder is scanned.
        while (folders.size() > 0) {
            for (File f : folders.remove(folders.size() - 1).listFiles()) {
                if (f.isFile()) {
                    final String fName = f.getName().toLowerCase();
                    if (fName.endsWith(".apk")) {
                        addFile(mainLogger, apkFiles, f);
                    } else if (fName.endsWith(".cfg") || fName.endsWith(".mf") || fName.endsWith(".png")) {
                        auxiliaryFiles.add(f);
                    }
                } else if (recursion) {
                    folders.add(f);
                }
            }
        }
        // A cfg, mf or png is kept only when some APK has the same key. mf and png additionally
        // need -m/-ma or -ci.
        for (File f : auxiliaryFiles) {
            if (apkFiles.containsKey(toKey(f))) {
                final String fName = f.getName().toLowerCase();
                if (fName.endsWith(".cfg")) {
                    addFile(mainLogger, cfgFiles, f);
                } else if (useCustomManifest && fName.endsWith(".mf")) {
                    addFile(mainLogger, mfFiles, f);
                } else if (useCustomIcon && fName.endsWith(".png")) {
                    addFile(mainLogger, iconFiles, f);
                }
            }
        }

        // Explicit .mf and .png arguments are added whatever the flags are, so here they are
        // dropped with a notice when the matching flag is missing.
        if (!useCustomManifest && !mfFiles.isEmpty()) {
            mainLogger.log("Command line option -m or -ma should be specified, otherwise custom manifest files are ignored.");
            mfFiles.clear();
        }

        if (!useCustomIcon && !iconFiles.isEmpty()) {
            mainLogger.log("Command line option -ci should be specified, otherwise custom icon files are ignored.");
            iconFiles.clear();
        }

        // bar generation
        try {
            // The blacklist is parsed once and shared by all APKs. If parsing fails, no APK is
            // packaged and only the summary follows.
            BlackList bl = new BlackList(blackListFile, minOS);

            for (File apkFile : apkFiles.values()) {
                try {
                    // Each APK gets its own Logger bound to the APK, the target folder and the
                    // main logger. Its final status decides how the result is counted.
                    Logger l = new Logger(apkFile, targetDir, mainLogger);
                    String fName = toKey(apkFile);
                    if (useCustomManifest && !mfFiles.containsKey(fName)) {
                        l.log("Custom manifest file not found", 1);
                    }
                    if (useCustomIcon && !iconFiles.containsKey(fName)) {
                        l.log("Custom icon not found", 1);
                    }
                    packageBar(apkFile, cfgFiles.get(fName), mfFiles.get(fName), iconFiles.get(fName), bl,
                            mergeManifests, devMode, warningLevel, truncation, launchableActivity, minOS, author,
                            author_id, category, targetDir, dryRun, l);
                    l.close();
                    // Status 6 is checked first, so with the default warningLevel of 6 the skipped
                    // branch never applies. With -w3, status 4 counts as skipped and status 2 as
                    // succeeded.
                    if (l.getStatus() == 6) {
                        failedCount++;
                    } else if (l.getStatus() >= warningLevel) {
                        skippedCount++;
                    } else {
                        succeededCount++;
                    }
                } catch (Exception e) {
                    // An exception from packageBar counts as a failure and does not stop the loop
                    // over the remaining APKs.
                    mainLogger.logError("Exception during packaging: " + e.getLocalizedMessage(), e);
                    failedCount++;
                }
            }
        } catch (Exception e) {
            mainLogger.logError("Exception during blacklist parsing: " + e.getLocalizedMessage(), e);
        }

        mainLogger
                .log("Summary: Total Apk files # " + apkFiles.size() + " succeeded: " + succeededCount + " skipped: "
                        + skippedCount + " failed: " + failedCount);

        mainLogger.close();
        // The exit code reflects the main logger's status after all APKs, compared against the
        // same warningLevel.
        System.exit(mainLogger.getStatus() >= warningLevel ? -1 : 0);
    }

    /**
     * Returns the lower-cased name without its last extension: "My.App.APK" becomes "my.app". With
     * no dot, or only a leading dot at index 0 such as ".cfg", the whole lowered name is the key.
     */
    private static String toKey(File f) {
        final String fName = f.getName().toLowerCase();
        final int i = fName.lastIndexOf('.');
        return i > 0 ? fName.substring(0, i) : fName;
    }

    /**
     * Canonicalization makes one file reached through different paths compare equal, so it is not
     * reported as a conflict; if canonicalization fails, the given file is used as is. When two
     * different files share a key, the later one replaces the earlier one and an error is logged.
     */
    private static void addFile(Logger logger, Map<String, File> map, File f) {
        try {
            f = f.getCanonicalFile();
        } catch (IOException e) {
            // ignore
        }
        File previous = map.put(toKey(f), f);
        if (previous != null && !previous.equals(f)) {
            logger.logError("Conflicting files: " + f.getAbsolutePath() + " and: " + previous.getAbsolutePath());
        }
    }

    /**
     * Packages the apkFile into a bar in the targetDir.
     */
    public static void packageBar(File apkFile, File cfgFile, File customManifestFile, File customIconFile,
            BlackList bl, boolean mergeManifests, boolean devMode, int warningLevel, int truncation,
            int launchableActivity, String minOS, String author, String author_id, String category, File targetDir,
            boolean dryRun, Logger logger) {

        // Without -t the bar is written next to the APK. The bar name is the APK name up to its
        // last dot plus ".bar", so Hello.apk becomes Hello.bar; the name must contain a dot, or
        // substring throws. An existing bar is deleted first, so a skipped or failed run leaves no
        // stale package.
        if (targetDir == null) {
            targetDir = apkFile.getParentFile();
        } else {
            targetDir.mkdirs();
        }

        File barFile = new File(targetDir, apkFile.getName().substring(0, apkFile.getName().lastIndexOf(".")) + ".bar");
        if (barFile.exists() && !barFile.delete()) {
            logger.logError("Failed to delete: " + barFile.getAbsolutePath());
        }

        // Any failure while reading the APK archive or its preferences is logged, and processing
        // goes on to verification.
        try {

            // get the manifest, icon and configuration from the APK resources

            Properties prefs = new Properties();
            // A single pass over the APK entries. Entries under assets/blackberry supply the
            // manifest, configuration or icon only when the caller passed none; the prefs entry is
            // read every time.
            ZipInputStream apkZ = new ZipInputStream(new FileInputStream(apkFile));
            boolean bundledManifest = false;
            try {
                ZipEntry ze;
                while ((ze = apkZ.getNextEntry()) != null) {
                    if (customManifestFile == null && "assets/blackberry/MANIFEST.MF".equals(ze.getName())) {
                        customManifestFile = File.createTempFile("MANIFEST", ".MF");
                        customManifestFile.deleteOnExit();
                        // close=false keeps the ZipInputStream open so the loop can move on to the
                        // next entry. The extracted copy is removed at JVM exit.
                        copy(apkZ, customManifestFile, false);
                        logger.verbose("Extracted: " + customManifestFile.getAbsolutePath());
                        bundledManifest = true;
                    } else if (cfgFile == null && "assets/blackberry/android.cfg".equals(ze.getName())) {
                        cfgFile = File.createTempFile("android", ".cfg");
                        cfgFile.deleteOnExit();
                        copy(apkZ, cfgFile, false);
                        logger.verbose("Extracted: " + cfgFile.getAbsolutePath());
                        logger.log("Using android configuration file bundled in the APK");
                    } else if (customIconFile == null && "assets/blackberry/icon.png".equals(ze.getName())) {
                        customIconFile = File.createTempFile("icon", ".png");
                        customIconFile.deleteOnExit();
                        copy(apkZ, customIconFile, false);
                        logger.verbose("Extracted: " + customIconFile.getAbsolutePath());
                        logger.log("Using custom icon bundled in the APK");
                    } else if ("assets/blackberry/apk2bar.prefs".equals(ze.getName())) {
                        // Properties.load leaves the stream open and stops at the end of the
                        // current entry, so iteration continues normally.
                        prefs.load(apkZ);
                        logger.log("Found apk2bar.prefs bundled in the APK");
                    }
                    apkZ.closeEntry();
                }
            } finally {
                apkZ.close();
            }

            // handle the preferences

            if (minOS == null) {
                // Preferences only fill gaps: minimal.os.version applies only when the caller
                // passed a null minOS, and a blank value leaves it null.
                minOS = prefs.getProperty("minimal.os.version", "").trim();
                if (minOS.length() == 0) {
                    minOS = null;
                } else {
                    logger.log("Using bundled preference minimal.os.version=" + minOS);
                    if (!Apk2BarVerifier.MIN_OS_PATTERN.matcher(minOS).matches()) {
                        logger.logError("Invalid minimal target OS version number: " + minOS);
                    }
                }
            }

            // application.category applies only when no category was given, for example through
            // -cg or -cm.
            if (category == null) {
                category = prefs.getProperty("application.category", "").trim();
                if (category.length() == 0) {
                    category = null;
                } else {
                    logger.log("Using bundled preference application.category=" + category);
                }
            }

            // A manifest bundled in the APK is kept only when the prefs set manifest.additions or
            // custom.manifest to true. manifest.additions also decides merging, replacing the
            // caller's mergeManifests. A manifest passed by the caller is never affected, because
            // bundledManifest then stays false.
            if (bundledManifest) {
                mergeManifests = Boolean.parseBoolean(prefs.getProperty("manifest.additions", "false"));
                boolean m = Boolean.parseBoolean(prefs.getProperty("custom.manifest", "false"));
                if (mergeManifests) {
                    logger.log("Using bundled preference manifest.additions=true");
                } else {
                    logger.log("Using bundled preference custom.manifest=" + m);
                }
                if (!mergeManifests && !m) {
                    customManifestFile = null;
                } else {
                    logger.log("Using custom manifest file bundled in the APK");
                }
            }

        } catch (Exception e) {
            logger.logError(e.toString(), e);
        }

        // A caller that passes no blacklist gets a default one built for minOS. If that fails, bl
        // stays null and the failure is only logged.
        if (bl == null) {
            try {
                bl = new BlackList(null, minOS);
            } catch (Exception e) {
                logger.logError("Could not create BlackList", e);
            }
        }

        // verify APK
        AndroidManifest am = Apk2BarVerifier.verify(apkFile, bl, logger);

        File tempDir = null;
        // Packaging runs only when verification returned a manifest and the status is not 6. A
        // status at or above warningLevel skips it with a message.
        if (logger.getStatus() != 6 && am != null) {
            if (logger.getStatus() >= warningLevel) {
                logger.log("Packaging skipped for compatibility warnings level >= " + warningLevel);
            } else {
                try {
                    // createTempFile reserves a unique name such as "Hello.bar12345resources".
                    // That file is then deleted and recreated as a directory.
                    // createBarManifestFile later uses this name to recover the application name.
                    tempDir = File.createTempFile(barFile.getName(), "resources");
                    tempDir.delete();
                    tempDir.mkdirs();
                    tempDir.deleteOnExit();
                    // Staging layout: tempDir/android holds every file put into the bar, and
                    // tempDir/META-INF receives the generated MANIFEST.MF.
                    File resourceTemp = new File(tempDir, "android");
                    resourceTemp.mkdirs();
                    resourceTemp.deleteOnExit();
                    File metaTemp = new File(tempDir, "META-INF");
                    metaTemp.mkdirs();
                    metaTemp.deleteOnExit();
                    String customIcon = null;
                    // A custom icon is copied and resized with custom=true, so an icon that is too
                    // small is logged as an error. If preparing it fails, customIcon stays null
                    // and the icons from the APK are used instead.
                    if (customIconFile != null && customIconFile.isFile()) {
                        try {
                            copy(new FileInputStream(customIconFile), new File(resourceTemp, customIconFile.getName()),
                                    true);
                            resize(new File(resourceTemp, customIconFile.getName()), logger, true);
                            customIcon = customIconFile.getName();
                            logger.log("Using custom icon: " + customIconFile.getAbsolutePath());
                        } catch (Exception e) {
                            logger.logError("Error while preparing custom icon: " + customIconFile.getAbsolutePath(), e);
                        }
                    }

                    // Each entry of am.icons maps a path under the android folder (the key) to an
                    // APK entry (the value). Null values are skipped, and so are APK entries the
                    // archive does not contain.
                    if (customIcon == null) {
                        ZipStreamFile apkZipFile = null;
                        try {
                            apkZipFile = new ZipStreamFile(apkFile);
                            for (Map.Entry<String, String> icon : am.icons.entrySet()) {
                                if (icon.getValue() != null) {
                                    File f = new File(resourceTemp, icon.getKey());
                                    // A key that resolves outside resourceTemp, such as one
                                    // containing "../", is rejected and logged, so icon copies
                                    // stay inside the staging folder.
                                    if (!isInside(resourceTemp, f)) {
                                        logger.logError("Invalid icon path: " + icon.getKey());
                                        continue;
                                    }
                                    InputStream in = apkZipFile.getInputStream(icon.getValue());
                                    if (in != null) {
                                        copy(in, f, true);
                                        resize(f, logger, false);
                                    }
                                }
                            }
                        } finally {
                            if (apkZipFile != null) {
                                apkZipFile.close();
                            }
                        }
                    }

                    // The APK itself is staged in the android folder next to its icons.
                    copy(new FileInputStream(apkFile), new File(resourceTemp, apkFile.getName()), true);

                    // The configuration is always staged under the fixed name android.cfg. Without
                    // one, a push feature or permission triggers a level-3 warning. The expected
                    // name drops three characters from "Hello.apk" and adds "cfg", giving
                    // "Hello.cfg".
                    if (cfgFile != null && cfgFile.isFile()) {
                        try {
                            logger.log("Attaching configuration file: " + cfgFile.getAbsolutePath());
                            copy(new FileInputStream(cfgFile), new File(resourceTemp, "android.cfg"), true);
                        } catch (IOException e) {
                            logger.logError("Exception when copying: " + cfgFile.getAbsolutePath(), e);
                        }
                    } else if (am.features.contains("com.google.android.c2dm")
                            || am.permissions.contains("com.google.android.c2dm.permission.RECEIVE")) {
                        logger.log("Missing PUSH configuration file: "
                                + apkFile.getName().substring(0, apkFile.getName().length() - 3) + "cfg ",
                                3);
                    }

                    // Without a usable custom manifest the generated sections are the only
                    // content, so merging is forced on. With a custom manifest and no merging,
                    // that file is written out unchanged.
                    if (customManifestFile != null && customManifestFile.isFile()) {
                        logger.log("Using custom manifest file: " + customManifestFile.getAbsolutePath());
                    } else {
                        mergeManifests = true;
                    }

                    // read last signed version from lsv (last signed version)
                    // file
                    Version lastVer = null;
                    // The .lsv path is the bar path up to its last dot plus "lsv", for example
                    // Hello.lsv beside Hello.bar. Only its first line is parsed as a Version,
                    // which is passed on so the package version can be raised above it.
                    String barpath = barFile.getAbsolutePath();
                    File lastSig = new File(barpath.substring(0, barpath.lastIndexOf('.') + 1) + "lsv");
                    if (lastSig.isFile()) {
                        logger.log("Usage of .lsv files to override application version has been depreceted.",
                                1);
                        BufferedReader br = null;
                        try {
                            br = new BufferedReader(new FileReader(lastSig));
                            lastVer = new Version(br.readLine());
                        } catch (IOException e) {
                            logger.logError("Cannot read last version file: " + lastSig.getAbsolutePath(), e);
                        } finally {
                            if (br != null) {
                                br.close();
                            }
                        }
                    }
                    // CREATE MANIFEST.MF
                    createBarManifestFile(am, mergeManifests, new File(metaTemp, "MANIFEST.MF"), resourceTemp, author,
                            author_id, devMode, truncation, category, lastVer, launchableActivity, customIcon,
                            customManifestFile, minOS, logger);

                    // PACKAGE BAR
                    if (!dryRun && logger.getStatus() < 6) {
                        // The bar is built only outside a dry run and only when the status is
                        // still below 6 after the manifest was written, since writing the manifest
                        // can log errors. BarPackager receives the META-INF folder and the android
                        // folder.
                        try {
                            BarPackager.createBAR(metaTemp.getAbsolutePath(), null, false, barFile.getAbsolutePath(),
                                    new String[] { resourceTemp.getAbsolutePath() });
                        } catch (ManifestException e) {
                            logger.logError("Manifest Exception during packaging: " + e.getMessage(), e);
                        } catch (Exception e) {
                            logger.logError("Exception during packaging: " + e.getMessage(), e);
                        }
                    }
                } catch (IOException e) {
                    logger.logError("Exception during packaging: " + e.getMessage() + ", " + apkFile.getAbsolutePath(),
                            e);
                } finally {
                    // The staging tree is removed in every case. The deleteOnExit marks remain as
                    // a second chance for anything left behind.
                    if (tempDir != null) {
                        deleteTree(tempDir);
                    }
                }
            }
        } else {
            // Reached when verification logged status 6 or returned no manifest.
            logger.log("Packaging failed for verification errors.");
        }
    }

    /**
     * Both paths are canonical, so ".." segments are resolved before comparing. The appended
     * separator stops a sibling such as "android2" from matching "android" as a plain string
     * prefix.
     */
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Children are deleted before their directory, because File.delete removes only empty
     * directories. Failed deletions are ignored.
     */
    private static void deleteTree(File f) {
        if (f.isDirectory()) {
            for (File ff : f.listFiles()) {
                deleteTree(ff);
            }
        }
        f.delete();
    }

    /**
     * Copies in to targetFile. If targetFile already exists it overwrites it. The targetFile is marked as
     * deleteOnExit.
     * 
     * @param in
     * @param targetFile
     * @param close
     *            flag controlling whether to close in at the end
     * @throws IOException
     */
    static void copy(InputStream in, File targetFile, final boolean close) throws IOException {
        // Uses a 65535-byte buffer and reads until read returns -1. Parent directories are created
        // first. The output is always closed and marked, while in is closed only on request, even
        // when copying fails.
        final byte b[] = new byte[0xFFFF];
        try {
            targetFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(targetFile);
            try {
                int i;
                while ((i = in.read(b)) >= 0) {
                    out.write(b, 0, i);
                }
            } finally {
                out.close();
                targetFile.deleteOnExit();
            }
        } finally {
            if (close) {
                in.close();
            }
        }
    }

    /**
     * An icon smaller than 72 in both dimensions is an error only when custom; icons from the APK
     * are kept as they are. An icon larger than 114 in either dimension is scaled so its longer
     * side becomes 114, keeping the aspect ratio with integer division: 200x100 becomes 114x57 and
     * 300x500 becomes 68x114. Sizes in between are left untouched.
     */
    private static void resize(File iconFile, final Logger logger, boolean custom) throws IOException {

        BufferedImage ciImg = ImageIO.read(iconFile);

        // ImageIO.read returns null when no reader recognizes the format, which is logged whether
        // or not the icon is custom.
        if (ciImg == null) {
            logger.logError("Error while reading icon: " + iconFile.getName());
        } else {
            int w = ciImg.getWidth(), h = ciImg.getHeight();

            if (w < 72 && h < 72) {
                if (custom) {
                    logger.logError("Custom icon file must be min 72x72 (best 114x114): " + iconFile.getName());
                }
            } else if (w > 114 || h > 114) {

                if (w > h) {
                    h = h * 114 / w;
                    w = 114;
                } else {
                    w = w * 114 / h;
                    h = 114;
                }

                logger.log("Resizing " + (custom ? "custom icon " : "icon ") + iconFile.getName() + " "
                        + ciImg.getWidth() + "x" + ciImg.getHeight() + " -> " + w + "x" + h);

                // The BufferedImage constructor rejects TYPE_CUSTOM, so such images are redrawn as
                // TYPE_INT_ARGB. All other images keep their type.
                BufferedImage resized = new BufferedImage(w, h, ciImg.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : ciImg.getType());
                Graphics2D g = resized.createGraphics();
                g.drawImage(ciImg, 0, 0, w, h, null);
                g.dispose();
                // Overwrites the icon in place, in the format named by its extension, such as
                // "png".
                ImageIO.write(resized, iconFile.getName().substring(iconFile.getName().lastIndexOf(".") + 1), iconFile);
            }
        }
    }

    /**
     * Keeps the first i characters and logs a level-2 warning. A null or short value is returned
     * unchanged.
     */
    private static String cut(Logger l, String value, int i) {
        if (value != null && value.length() > i) {
            l.log("Manifest value '" + value + "' has to be cut to " + i + " characters.", 2);
            return value.substring(0, i);
        }
        return value;
    }

    /**
     * With mergeManifests, emits the Archive, Package, Application and Entry-Point sections in
     * that order. Each is built from defaults overridden by the matching section at the front of
     * the custom manifest. Custom lines that were not consumed are then appended verbatim, and in
     * development mode a name and SHA-512 digest pair is added for every staged file. Without
     * merging, only the custom lines and the digests are written.
     */
    private static void createBarManifestFile(AndroidManifest androidManifest, boolean mergeManifests,
            File barManifestFile, File androidTmpResourcesFolder, String pkgAuthor, String pkgAuthor_Id,
            boolean devmode, int eptm, String categ, Version lastVer, int las, String custIcon,
            File customManifestFile, String minOS, Logger logger) throws IOException {

        // Written as UTF-8, matching the byte counts used when wrapping lines.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(barManifestFile), "UTF-8"));
        // A null or missing file leaves no custom lines, so every section falls back to its
        // defaults.
        CustomManifest customManifest = new CustomManifest(customManifestFile, logger);

        if (mergeManifests) {

            // Archive section
            CustomManifest.Section section = customManifest.nextSection("Archive-");
            // A section is taken from the custom manifest only while its first remaining lines
            // carry the section's prefix. Custom sections in a different order are therefore not
            // merged; they stay in the list and are appended unchanged at the end.
            out.write(section.get("Archive-Manifest-Version", "1.1"));
            out.write(section.get("Archive-Created-By", TOOL_NAME));
            // Writes the custom attributes of this section that no get call consumed.
            section.writeTheRest(out);
            out.write("\n");

            // Package Section
            section = customManifest.nextSection("Package-");

            // Author fallback order: -a or the debug token, then the USERNAME environment
            // variable, then USER.
            String user;
            if (pkgAuthor != null && !pkgAuthor.isEmpty()) {
                user = pkgAuthor;
            } else {
                user = System.getenv("USERNAME");
                if (user == null || user.isEmpty()) {
                    user = System.getenv("USER");
                }
            }

            out.write(section.get("Package-Author", cut(logger, user, 50)));

            String authorID = "";
            try {
                // Unless given explicitly, the author ID is a hash of the author name. A null user
                // makes formatID throw, which leaves an empty ID and logs an error.
                authorID = (pkgAuthor_Id != null && !pkgAuthor_Id.isEmpty()) ? pkgAuthor_Id : formatID(user);
            } catch (Exception e) {
                logger.logError("Author ID is empty.", e);
            }
            out.write(section.get("Package-Author-Id", authorID));
            out.write(section.get("Package-Name", cut(logger, androidManifest.packageName, 50)));
            // The description reuses the package name, cut to 255 characters instead of 50.
            out.write(section.get("Package-Description", cut(logger, androidManifest.packageName, 255)));
            String packageID = "";
            try {
                packageID = formatID(androidManifest.packageName);
            } catch (Exception e) {
                logger.logError("Package ID is empty.", e);
            }
            out.write(section.get("Package-Id", packageID));

            Version version = new Version(androidManifest.packageVersionName);
            if (version.isValid()) {
                logger.verbose("Package version set to: " + version.toString() + " based on android:versionName");
            } else {
                String versionCode = androidManifest.packageVersionCode;
                if (androidManifest.packageVersionCode == null || androidManifest.packageVersionCode.isEmpty()) {
                    version = new Version(0L);
                    logger.verbose("Package version set to default: " + version.toString());
                } else {
                    version = new Version(Integer.parseInt(versionCode));
                    if (version.isValid()) {
                        logger.verbose("Package version set to: " + version.toString()
                                + " based on android:versionCode: " + versionCode);
                    } else {
                        logger.logError("Invalid android:versionCode: " + versionCode);
                    }
                }
            }
            // set the Package-Version to be greater than the last signed
            if (lastVer != null && lastVer.isValid() && lastVer.compareTo(version) >= 0) {
                lastVer.increment();
                if (lastVer.isValid()) {
                    version = lastVer;
                    logger.verbose("Package version increased to: " + version.toString()
                            + " based on found .lsv (last signed version) file");
                }
            }
            out.write(section.get("Package-Version", version.toString()));
            String packageVersionID = "";
            try {
                // The same ID is reused for Application-Version-Id further down.
                packageVersionID = formatID(version.toString());
            } catch (Exception e) {
                logger.logError("Package version ID is empty.", e);
            }
            out.write(section.get("Package-Version-Id", packageVersionID));

            out.write(section.get("Package-Type", "application"));
            out.write(section.get("Package-Architecture", "armle-v7"));
            section.writeTheRest(out);
            out.write("\n");

            // Application Section
            section = customManifest.nextSection("Application-");
            // When the app has no label, the name comes from an activity chosen by las: 100 means
            // the last, 1 to size means that one, and anything else means the first.
            String appn = androidManifest.appLabel;
            List<AndroidManifest.AndroidActivity> entries = androidManifest.activities;
            if (appn == null || appn.isEmpty()) {
                if (entries.size() > 0) {
                    appn = entries.get(las == 100 ? entries.size() - 1 : (las > 0 && las <= entries.size() ? las - 1 : 0)).activityLabel;
                }
                if (appn == null || appn.isEmpty()) {
                    // Last resort: the temp folder name. In
                    // "/tmp/Hello.bar12345resources/META-INF/MANIFEST.MF", the text between the
                    // separator before ".bar" and ".bar" itself is "Hello".
                    String bn = barManifestFile.getPath();
                    int barIdx = bn.lastIndexOf(".bar"), idx;
                    if (barIdx > 0) {
                        idx = bn.substring(0, barIdx).lastIndexOf(File.separatorChar);
                        appn = bn.substring(idx + 1, barIdx);
                    }
                }
            }
            out.write(section.get("Application-Name", cut(logger, appn, 50)));
            out.write(section.get("Application-Description", cut(logger, appn, 255)));
            String applicationID = "";
            try {
                applicationID = formatID(appn);
            } catch (Exception e) {
                logger.logError("Application ID is empty.", e);
            }
            out.write(section.get("Application-Id", applicationID));
            out.write(section.get("Application-Version", version.toString()));
            out.write(section.get("Application-Version-Id", packageVersionID));
            if (categ != null && !categ.isEmpty()) {
                out.write(section.get("Application-Category", categ));
            }
            if (minOS != null) {
                int i = 0, j = 0;
                while ((i = minOS.indexOf('.', i) + 1) > 0) {
                    j++;
                }
                while (j++ < 3) {
                    minOS += ".0";
                }
                out.write(section.get("Application-Requires-System", "Tablet OS/" + minOS));
            }

            if (devmode) {
                out.write(section.get("Application-Development-Mode", "true"));
            }

            section.writeTheRest(out);
            out.write("\n");

            // Entry-Point Sections
            Set<String> userActions = new HashSet<String>();
            // access_shared and play_audio are always granted, and post_notification follows the
            // manifest flag. A permission equal to one of the listed names, ignoring case, adds
            // the mapped action. The set keeps each action once.
            userActions.add("access_shared");
            userActions.add("play_audio");
            if (androidManifest.post_notification) {
                userActions.add("post_notification");
            }
            for (String permission : androidManifest.permissions) {
                String action = "";
                if ("RECORD_AUDIO".equalsIgnoreCase(permission)) {
                    action = "record_audio";
                } else if ("CAMERA".equalsIgnoreCase(permission)) {
                    action = "use_camera";
                } else if ("INTERNET".equalsIgnoreCase(permission)) {
                    action = "access_internet";
                } else if ("MODIFY_AUDIO_SETTINGS".equalsIgnoreCase(permission)) {
                    action = "set_audio_volume";
                } else if ("ACCESS_COARSE_LOCATION".equalsIgnoreCase(permission)
                        || "ACCESS_FINE_LOCATION".equalsIgnoreCase(permission)
                        || "ACCESS_LOCATION_EXTRA_COMMANDS".equalsIgnoreCase(permission)
                        || "ACCESS_MOCK_LOCATION".equalsIgnoreCase(permission)
                        || "CONTROL_LOCATION_UPDATES".equalsIgnoreCase(permission)) {
                    action = "read_geolocation";
                } else if ("READ_CONTACTS".equalsIgnoreCase(permission)
                        || "WRITE_CONTACTS".equalsIgnoreCase(permission)) {
                    action = "access_pimdomain_contacts";
                }
                if (!action.isEmpty() && !userActions.contains(action)) {
                    userActions.add(action);
                }
            }
            // custom user actions should come as attributes to custom manifest

            int entryNumber = 0, entryCount = entries.size();
            // An error is logged only when a specific activity is requested, there are no
            // activities, and the custom manifest's next line does not start an Entry-Point
            // section.
            if (entryCount == 0 && las > 0
                    && (customManifest.lines.size() == 0 || !customManifest.lines.getFirst().startsWith("Entry-Point-"))) {
                logger.logError("No Entry-Point; There must be at least one launchable activity!");
            }
            // Collects the names of all activities, selected or not, so duplicate suffixes come
            // out the same whatever -la picks.
            List<String> entryPNames = new ArrayList<String>();
            for (AndroidManifest.AndroidActivity activity : entries) {
                entryNumber++;
                // Name fallback order: activity label, application label, the activity class name
                // after its last dot, then the package name after its last dot.
                String entryPointName = activity.activityLabel;
                if (entryPointName == null || entryPointName.isEmpty()) {
                    entryPointName = androidManifest.appLabel;
                }
                if ((entryPointName == null || entryPointName.isEmpty()) && (activity.activityName != null)) {
                    entryPointName = activity.activityName.substring(activity.activityName.lastIndexOf(".") + 1);
                }
                if ((entryPointName == null || entryPointName.isEmpty()) && (androidManifest.packageName != null)) {
                    // fall back to a name made up from the package name
                    entryPointName = androidManifest.packageName.substring(androidManifest.packageName.lastIndexOf(".") + 1);
                }
                // A 30-character name keeps its first 25 characters when eptm is 1 and drops its
                // first 5 when eptm is 2.
                if (entryPointName.length() > MAX_ENTRY_POINT_NAME && eptm > 0) {
                    entryPointName = (eptm == 1) ? entryPointName.substring(0, MAX_ENTRY_POINT_NAME)
                            : entryPointName.substring(entryPointName.length() - MAX_ENTRY_POINT_NAME);
                }
                // Duplicates get " 1", " 2" and so on appended to the base name, so a third "Main"
                // becomes "Main 2". len stays fixed, so suffixes replace each other instead of
                // piling up.
                if (entryPNames.contains(entryPointName)) {
                    int idx = 0, len = entryPointName.length();
                    do {
                        idx++;
                        entryPointName = entryPointName.substring(0, len) + " " + idx;
                    } while (entryPNames.contains(entryPointName));
                }
                entryPNames.add(entryPointName);
                // las 0 writes every entry, las n writes only the nth, and las 100 writes only the
                // last.
                if (las == 0 || las == entryNumber || las == 100 && entryNumber == entryCount) {
                    section = customManifest.nextSection("Entry-Point");
                    // Commas are stripped after the duplicate check, so they play no part in
                    // numbering.
                    entryPointName = entryPointName.replace(",", "");
                    out.write(section.get("Entry-Point-Name", cut(logger, entryPointName, 50)));

                    String icon;
                    // The custom icon goes to the first entry when all entries are written, or to
                    // the single chosen one. Other entries use the activity icon, falling back to
                    // the app default. The "android/" prefix matches the staging folder.
                    if ((las == 0 && entryNumber == 1 || las > 0) && custIcon != null) {
                        icon = custIcon;
                    } else {
                        icon = activity.icon;
                        if (icon == null) {
                            icon = androidManifest.defaultIcon;
                        }
                    }
                    if (icon != null) {
                        out.write(section.get("Entry-Point-Icon", "android/" + icon));
                    }
                    out.write(section.get("Entry-Point-Type", "Qnx/Android"));
                    String entryPoint = String.format("android://%1$s?activity-name=%2$s", androidManifest.packageName,
                            activity.activityName);
                    out.write(section.get("Entry-Point", entryPoint));

                    if (userActions.size() > 0) {
                        // The set overload merges the computed actions with any comma-separated
                        // list from the custom section.
                        out.write(section.get("Entry-Point-User-Actions", userActions));
                    }

                    // The push RECEIVE permission adds the consumer push system action, which is
                    // merged with custom values in the same way.
                    if (androidManifest.permissions.contains("com.google.android.c2dm.permission.RECEIVE")) {
                        // GCM
                        out.write(section.get("Entry-Point-System-Actions",
                                Collections.singleton("_sys_use_consumer_push")));

                    }

                    section.writeTheRest(out);
                    out.write("\n");
                    // A specific selection produces exactly one entry point, so the loop stops
                    // here.
                    if (las > 0) {
                        break;
                    }
                }
            }
            // entryNumber ends equal to the activity count when the loop runs out. A requested
            // number beyond that count is logged as an error; las 100 is exempt because it means
            // the last.
            if (las > entryNumber && las != 100) {
                logger.logError("Launchable-activity specified exceeds available number!");
            }
        }

        // transfer the rest of the custom manifest
        for (String line : customManifest.lines) {
            // Without merging this is the entire custom manifest. With merging it holds only the
            // lines no section consumed.
            out.write(line + "\n");
        }

        if (devmode) {
            // Paths are made relative to the staging root, so asset names start with "android/",
            // matching the layout of the bar.
            URI resURI = androidTmpResourcesFolder.getParentFile().toURI();
            ArrayList<File> queue = new ArrayList<File>();
            queue.add(androidTmpResourcesFolder);
            // Walks the android folder with the list used as a stack, writing one entry for each
            // regular file.
            while (!queue.isEmpty()) {
                File f = queue.remove(queue.size() - 1);
                if (f.isFile()) {
                    out.write("Archive-Asset-Name: " + resURI.relativize(f.toURI()).getPath() + "\n");
                    // Written in place of a digest when reading the file or hashing it fails.
                    String res = "illegal";
                    try {
                        FileInputStream st = new FileInputStream(f);
                        try {
                            MessageDigest md = MessageDigest.getInstance("SHA-512");
                            byte[] buff = new byte[0x4000];
                            int count;
                            while ((count = st.read(buff)) > 0) {
                                md.update(buff, 0, count);
                            }
                            byte[] sha512hash = md.digest();
                            // The 64-byte SHA-512 digest is encoded as URL-safe Base64, and any
                            // trailing '=' is removed.
                            res = Base64.encodeBase64URLSafeString(sha512hash).replaceAll("=*$", "");
                        } finally {
                            st.close();
                        }
                    } catch (Exception e) {
                        logger.logError("Exception during calculation of SHA digest from: " + f.getAbsoluteFile(), e);
                    }
                    out.write("Archive-Asset-SHA-512-Digest: " + res + "\n\n");
                } else if (f.isDirectory()) {
                    queue.addAll(Arrays.asList(f.listFiles()));
                }
            }
        }

        out.close();
    }

    /**
     * The 16-byte MD5 digest of the UTF-8 bytes follows the header and a length byte, so the
     * 20-byte buffer is filled completely; URL-safe Base64 then gives 27 characters. A null val
     * throws NullPointerException, which every caller catches and logs.
     */
    private static String formatID(String val) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(val.getBytes("UTF-8"));
        byte[] result = md.digest();
        byte[] headBytes = Base64.decodeBase64("test");
        byte[] result20 = new byte[20];

        /*
         * header decoded from "test" (3 bytes), size of digest (1 byte), then the md5 digest
         */
        System.arraycopy(headBytes, 0, result20, 0, headBytes.length);
        result20[headBytes.length] = (byte) result.length;

        System.arraycopy(result, 0, result20, headBytes.length + 1, result.length);

        return Base64.encodeBase64URLSafeString(result20).replaceAll("=", "");

    }

    private static class CustomManifest {
        /**
         * Unwrapped custom lines. nextSection removes them from the front, and whatever remains is
         * written verbatim at the end.
         */
        LinkedList<String> lines = new LinkedList<String>();

        /**
         * Constructs a CustomManifest by reading f (if present) while unwraping lines and packing the sections.
         * 
         * @param f
         * @param logger
         * @throws IOException
         */
        CustomManifest(File f, Logger logger) throws IOException {
            if (f != null && f.isFile()) {
                logger.log("Using custom manifest additions from file: " + f.getAbsolutePath());
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                try {
                    String s;
                    while ((s = in.readLine()) != null) {
                        // A line starting with a space continues the previous one without that
                        // space: "Entry-Point-User-Actions: a," followed by " b" becomes
                        // "Entry-Point-User-Actions: a,b". A continuation on the very first line
                        // is kept as is.
                        if (s.startsWith(" ") && lines.size() > 0) {
                            s = lines.removeLast() + s.substring(1);
                        }
                        lines.add(s);
                    }
                } finally {
                    in.close();
                }
                // Trailing blank lines are trimmed and a single empty line is appended, so
                // verbatim output ends with a blank separator.
                while (lines.size() > 0 && lines.getLast().length() == 0) {
                    lines.removeLast();
                }
                if (lines.size() > 0) {
                    lines.add("");
                }
            }
        }

        private static class Section {
            /**
             * Attribute name to value. HashMap gives writeTheRest no fixed order.
             */
            final Map<String, String> values = new HashMap<String, String>();

            /**
             * Removing the value keeps writeTheRest from writing it a second time. A custom value
             * beats the default. A null default with no custom value is written as the text
             * "null".
             */
            String get(String name, String defaultValue) {
                String value = values.remove(name);
                return wrapLineByRawBytes(name + ": " + (value == null ? defaultValue : value)) + "\n";
            }

            /**
             * The defaults are copied before merging, so the caller's set is not changed. Blank
             * items are dropped: defaults {play_audio} plus custom "use_camera, ,run_native" give
             * three actions, in HashSet order.
             */
            String get(String name, Set<String> mergeValues) {
                String value = values.remove(name);
                if (value != null) {
                    mergeValues = new HashSet<String>(mergeValues);
                    for (String v : value.split(",")) {
                        v = v.trim();
                        if (v.length() > 0) {
                            mergeValues.add(v);
                        }
                    }
                }
                StringBuilder sb = new StringBuilder();
                for (String s : mergeValues) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(s);
                }
                return wrapLineByRawBytes(name + ": " + sb.toString()) + '\n';
            }

            /**
             * Writes whatever custom attributes of the section were not consumed by get, each
             * wrapped the same way.
             */
            void writeTheRest(BufferedWriter out) throws IOException {
                for (Map.Entry<String, String> me : values.entrySet()) {
                    out.write(wrapLineByRawBytes(me.getKey() + ": " + me.getValue()) + "\n");
                }
            }

            /**
             * Inserts a "\n " continuation every time a chunk reaches at least 284 UTF-8 bytes,
             * that is (72-1)*4. 600 ASCII characters give chunks of 284, 284 and 32 with two
             * breaks. A character or surrogate pair adds at most 4 bytes, so a chunk stays below
             * 288 bytes and fits the 300-byte buffer.
             */
            private String wrapLineByRawBytes(final String s) {
                // encode the string as UTF-8
                CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
                // the input buffer that contains the line
                CharBuffer input = CharBuffer.wrap(s);
                // the raw bytes of the chunk so far in UTF-8 format
                ByteBuffer raw = ByteBuffer.allocate(300);
                // the output buffer that will contain the line with newlines inserted
                CharArrayWriter output = new CharArrayWriter(s.length());
                // the total length of the line
                int len = s.length();
                while (input.position() < len) { // if we haven't encoded the string completely yet
                    raw.clear(); // clear the working raw byte buffer
                             // add characters to the new chunk while we have fewer than desired bytes encoded
                    while (raw.position() < ((72 - 1) * 4) && input.position() < s.length()) {
                        // Each pass narrows the input to the character just read and rewinds to
                        // it, so encode converts exactly that character and raw.position() counts
                        // the chunk's bytes so far.
                        input.mark(); // mark the current start of the buffer
                        input.limit(input.capacity()); // expand the limit so we can add another character
                        char c = input.get(); // read a single character
                        output.append(c); // append this character to the output string builder
                        // Both halves of a surrogate pair are taken together, so a supplementary
                        // character is encoded whole and never split by a break.
                        if (Character.isHighSurrogate(c)) {
                            output.append(input.get()); // add the next surrogate pair character too
                        }
                        input.limit(input.position()); // set the limit as the limit to re-encode the current character
                        input.reset(); // set the current start position of the buffer back to the marked point
                        encoder.encode(input, raw, false); // encode the character
                    }
                    // at this point we've either reached the byte limit of the chunk or have encoded all characters
                    // in the line
                    if (input.position() < s.length()) { // if we have more characters, then mark a line wrap
                        // A break is added only while characters remain, so the result never ends
                        // with a dangling continuation.
                        output.append("\n ");
                    }
                }
                return output.toString();
            }
        }

        /**
         * removes lines for next section and returns them in a Section
         * 
         * @param prefix
         * @return
         */
        Section nextSection(String prefix) {
            // The prefix "Entry-Point" also matches lines such as "Entry-Point-Name". A line
            // without ": " is stored with an empty value. The blank lines that follow are skipped
            // so the next section starts at the front. When the first line does not match, an
            // empty section is returned and nothing is consumed.
            Section section = new Section();
            while (lines.size() > 0 && lines.getFirst().startsWith(prefix)) {
                String line = lines.removeFirst();
                int i = line.indexOf(": ");
                if (i < 0) {
                    section.values.put(line, "");
                } else {
                    section.values.put(line.substring(0, i), line.substring(i + 2));
                }
            }
            while (lines.size() > 0 && lines.getFirst().trim().length() == 0) {
                lines.removeFirst();
            }
            return section;
        }
    }

    /**
     * Holds four numeric parts, where -1 in any part marks the version as invalid.
     */
    final static class Version implements Comparable<Version> {

        /**
         * Matches one to four dot-separated numbers. "1.2.3.4.5" and "1.2-beta" do not match and
         * leave the version invalid.
         */
        private static final Pattern VERSION_REGEXP = Pattern
                .compile("([0-9]+)(\\.([0-9]+)(\\.([0-9]+)(\\.([0-9]+))?)?)?");

        private int major, minor, patch, build;

        public Version(String versionName) {
            major = minor = patch = build = -1;
            if (versionName != null) {
                Matcher m = VERSION_REGEXP.matcher(versionName);
                if (m.matches()) {
                    try {
                        major = Integer.parseInt(m.group(1));
                        // Missing parts default to 0, so "3" becomes 3.0.0.0. A part too large for
                        // int leaves that part and the later parts at -1.
                        minor = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
                        patch = m.group(5) != null ? Integer.parseInt(m.group(5)) : 0;
                        build = m.group(7) != null ? Integer.parseInt(m.group(7)) : 0;
                    } catch (Exception e) {
                        // number too large: the version stays invalid
                    }
                }
            }
        }

        /**
         * 100000000 is added first. Code 12 becomes 100000012, and /10000 gives 10000, so the
         * version is major 1, minor 0, patch 12: 1.0.12.0. Code 123456 becomes 100123456, and
         * /10000 gives 10012, so the version is 1.12.3456.0.
         */
        public Version(long versionCode) {
            versionCode += 100000000;
            major = (int) (versionCode / 10000) / 10000;
            minor = (int) (versionCode / 10000) % 10000;
            patch = (int) versionCode % 10000;
            build = 0;
        }

        /**
         * Every part must lie between 0 and 65535.
         */
        public boolean isValid() {
            return major >= 0 && major <= 0xFFFF && minor >= 0 && minor <= 0xFFFF && patch >= 0 && patch <= 0xFFFF
                    && build >= 0 && build <= 0xFFFF;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Version) {
                Version v = (Version) o;
                return major == v.major && minor == v.minor && patch == v.patch && build == v.build;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 17 * hash + major;
            hash = 17 * hash + minor;
            hash = 17 * hash + patch;
            hash = 17 * hash + build;
            return hash;
        }

        /**
         * Compares part by part in order. Valid parts are small, so the subtractions cannot
         * overflow.
         */
        @Override
        public int compareTo(Version t) {
            // negative if this less the object; 0 when equal; positive when this greater the object
            int i = major - t.major;
            if (i == 0) {
                i = minor - t.minor;
            }
            if (i == 0) {
                i = patch - t.patch;
            }
            if (i == 0) {
                i = build - t.build;
            }
            return i;
        }

        /**
         * Carries into the next part on overflow: 1.0.0.65535 becomes 1.0.1.0. major is never
         * reset, so it can exceed 65535; callers check isValid afterwards.
         */
        public void increment() {
            build++;
            if (build > 0xFFFF) {
                build = 0;
                patch++;
                if (patch > 0xFFFF) {
                    patch = 0;
                    minor++;
                    if (minor > 0xFFFF) {
                        minor = 0;
                        major++;
                    }
                }
            }
        }

        @Override
        public String toString() {
            // Always prints four parts, even when the version was parsed from fewer.
            return major + "." + minor + '.' + patch + '.' + build;
        }
    }
}
