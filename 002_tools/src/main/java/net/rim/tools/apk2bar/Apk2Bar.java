/*
 * Converts Android APK files into BAR packages from the command line, or passes the chosen options
 * to a GUI frame. main parses the options and sorts file arguments into maps keyed by lowercase
 * base name. It pairs each APK with its cfg, manifest and icon files, then calls packageBar once
 * per APK with a shared BlackList. packageBar extracts bundled assets, runs Apk2BarVerifier and
 * builds a temporary folder holding an android resource tree and a META-INF manifest, which it
 * hands to BarPackager. createBarManifestFile writes that manifest section by section, taking
 * overrides from CustomManifest in Archive-, Package-, Application-, Entry-Point order, with
 * Version supplying the version numbers.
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
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import net.rim.tools.Tools;
import net.rim.tools.bar.BarPackager;
import net.rim.tools.bar.ManifestException;

import org.apache.commons.codec.binary.Base64;

public final class Apk2Bar {
    private static final String TOOL_NAME = "blackberry-apkpackager version 2.0.1";
    /**
     * Entry-Point names longer than this are shortened, but only when truncation mode 1 or 2 is
     * chosen; see createBarManifestFile.
     */
    private static final int MAX_ENTRY_POINT_NAME = 25;
    /**
     * Default for the -os option; when left at this value the GUI receives null instead of the
     * version.
     */
    private static final String MIN_OS_VERSION = "2.0.0.7109";

    /**
     * main entry point
     *
     * @param args - command line arguments
     */

    public static void main(String[] args) {
        int i;
        final Logger mainLogger = new Logger();
        mainLogger.log(TOOL_NAME);
        mainLogger.log("Copyright (C) 2010-2013 Example Vendor");
        String arg;
        String argL;
        boolean hasNext;
        boolean help = false;
        boolean recursion = false;
        boolean useCustomManifest = false;
        boolean mergeManifests = false;
        boolean useCustomIcon = false;
        boolean devMode = false;
        boolean dryRun = false;
        boolean gui = false;
        // Compared against Logger status: an APK whose status reaches this level is skipped, and
        // status 6 counts as failure, so 6 means only errors stop packaging.
        int warningLevel = 6;                                   // default is show everything
        int truncation = 0;                                     // default is no truncation
        // 0 exports every launchable activity, n picks the nth (1-based) and 100 picks the last
        // one.
        int launchableActivity = 0;                             // default is export all launchable activities

        int succeededCount = 0;
        int skippedCount = 0;
        int failedCount = 0;

        String minOS = MIN_OS_VERSION;
        String author = null;
        String author_id = null;
        String category = null;

        // files found as commandline arguments or in given folders
        final Map<String, File> apkFiles = new HashMap<String, File>();
        // All four maps are keyed by toKey, the lowercase file name without its last extension, so
        // Foo.apk, foo.cfg and FOO.png share the key foo.
        final Map<String, File> cfgFiles = new HashMap<String, File>();
        final Map<String, File> mfFiles = new HashMap<String, File>();
        final Map<String, File> iconFiles = new HashMap<String, File>();
        // Directories named on the command line; drained later as a stack, with subfolders pushed
        // only when -r is given.
        final List<File> folders = new ArrayList<File>();
        File blackListFile = null;
        File targetDir = null;

        for (i = 0; i < args.length; i++) {
            arg = args[i];
            argL = arg.toLowerCase();
            // Options that take a value consume args[i+1] only when one exists; an option of that
            // kind given last is otherwise ignored.
            hasNext = i < (args.length - 1);
            if (argL.trim().length() == 0) {
                // ignore empty string
                continue;
            } else if (argL.equals("-h")) {
                help = true;
            } else if (argL.equals("-v")) {
                // The tool name was logged before parsing, so -v just stops here without packaging
                // anything.
                return; // already printed
            } else if (argL.equals("-r")) {
                recursion = true;
            } else if (argL.equals("-os")) {
                if (hasNext) {
                    minOS = args[++i];
                    // The value is kept even when it fails the pattern; the problem is only
                    // reported through logError.
                    if (!Apk2BarVerifier.MIN_OS_PATTERN.matcher(minOS).matches()) {
                        mainLogger.logError("Invalid minimal target OS version number: " + minOS);
                    }
                }
            } else if (argL.equals("-t")) {
                if (hasNext) {
                    targetDir = new File(args[++i]);
                    if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
                        mainLogger.logError("Cannot create target directory: " + targetDir.getAbsolutePath());
                    }
                }
            } else if (argL.equals("-rv")) {
                // accepted, no effect
            } else if (argL.equals("-w")) {
                warningLevel = 5;
            } else if (argL.equals("-w1")) {
                warningLevel = 1;
            } else if (argL.equals("-w2")) {
                warningLevel = 2;
            } else if (argL.equals("-w3")) {
                warningLevel = 3;
            } else if (argL.equals("-w4")) {
                warningLevel = 4;
            } else if (argL.equals("-w5")) {
                warningLevel = 5;
            } else if (argL.equals("-a")) {
                if (hasNext) {
                    author = args[++i];
                }
            } else if (argL.equals("-aid")) {
                if (hasNext) {
                    author_id = args[++i];
                }
            } else if (argL.equals("-d")) {
                if (hasNext) {
                    // -d takes an optional debug-token file: the next argument is consumed as its
                    // value only if it ends in .bar and is an existing file.
                    File dt = new File(args[++i]);
                    if (dt.getName().endsWith(".bar") && dt.isFile()) {
                        try {
                            ZipFile dtf = new ZipFile(dt);
                            Properties p = new Properties();
                            // The token's META-INF/MANIFEST.MF is read as a Properties file to
                            // take Package-Author and Package-Author-Id, replacing any -a or -aid
                            // given earlier; a later -a or -aid still overrides them.
                            p.load(dtf.getInputStream(dtf.getEntry("META-INF/MANIFEST.MF")));
                            author = p.getProperty("Package-Author");
                            author_id = p.getProperty("Package-Author-Id");
                            dtf.close();
                        } catch (Exception e) {
                            mainLogger.logError("Cannot extract debug token author: " + dt);
                        }
                    } else {
                        // The next argument is not a debug token, so i is stepped back and the
                        // loop processes it as a normal argument on the next pass.
                        --i;
                    }
                }
                // Development mode is switched on whether or not a token file followed.
                devMode = true;
            } else if (argL.equals("-m")) {
                useCustomManifest = true;
            } else if (argL.equals("-ma")) {
                // -ma implies -m: the custom manifest is used, but merged into the generated
                // manifest instead of copied verbatim.
                useCustomManifest = true;
                mergeManifests = true;
            } else if (argL.equals("-etr")) {
                truncation = 1;
            } else if (argL.equals("-etl")) {
                truncation = 2;
            } else if (argL.equals("-etn")) {
                truncation = 0;
            } else if (argL.equals("-ci")) {
                useCustomIcon = true;
            } else if (argL.equals("-cg")) {
                category = "core.games";
            } else if (argL.equals("-cm")) {
                category = "core.media";
            } else if (argL.equals("-dry")) {
                dryRun = true;
            } else if (argL.equals("-gui")) {
                gui = true;
            } else if (argL.equals("-la")) {
                if (hasNext) {
                    String s = args[++i];
                    try {
                        launchableActivity = Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        mainLogger.logError("Invalid argument: -la " + s);
                    }
                }
            } else if (argL.startsWith("-la")) {
                try {
                    launchableActivity = Integer.parseInt(arg.substring(3));
                } catch (NumberFormatException e) {
                    mainLogger.logError("Invalid argument: " + arg);
                }
            } else {
                // Anything that is not an option must be an existing path; files are sorted by
                // extension and directories queued for scanning.
                File f = new File(arg);
                if (f.exists()) {
                    if (f.isFile()) {
                        if (argL.endsWith(".apk")) {
                            addFile(mainLogger, apkFiles, f);
                        } else if (argL.endsWith(".xml")) {
                            // Only one .xml blacklist is accepted; the first one stays in effect.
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
            }
        }

        // Usage is printed on -h, when parsing logged an error (status 6), or when there is
        // nothing to convert outside GUI mode.
        if (help || (mainLogger.getStatus() == 6)
                || ((apkFiles.size() + folders.size()) == 0 && !gui)) {
            mainLogger.log("");
            mainLogger.log("BlackBerry APK Packager is a tool to verify & convert apk files to bar files.");
            mainLogger.log("");
            mainLogger.log("Usage :");
            mainLogger.log("   blackberry-apkpackager <source files or folders> [<blacklist file>] [-t <bar folder>]"
                    + "[-w[1-5]] [-a <author name>] [-aid <author ID>] [-d [<debug-token file>]]"
                    + " [-m] [-etr|-etl|-etn] [-ci] [-la<n>] [-r] [-os <version>]");
            mainLogger.log("");
            mainLogger.log("Where:");
            mainLogger.log("   <source file(s) or folder(s)> - the relative or absolute path(s) "
                    + "of .apk, .cfg, .mf, and .png file(s) or folder(s) containing the file(s) for conversion,"
                    + " these files and folders are searched for APKs, Android configuration files, custom manifests,"
                    + " and custom icons");
            mainLogger.log("   [<blacklist file>]            - optional path to a custom blacklist"
                    + " file; If specified along with the -w[<l>] option will "
                    + "force re-verification");
            mainLogger.log("   [-v]                          - prints tool version");
            mainLogger.log("   [-t <bar folder>]             - optional target folder where the bar(s)"
                    + " and warning file(s) will be generated; Otherwise the "
                    + "apk source folder is used");
            mainLogger.log("   [-dry]                        - dry run of the packager without producing"
                    + " the bar(s)");
            mainLogger.log("   [-gui]                        - runs this tool in GUI mode");
            mainLogger.log("   [-w[1-5]]                     - filter out bar generation for warnings of or"
                    + " above this level [1..5];-w with no level means -w5");
            mainLogger.log("   [-a <author name>]            - Package-Author name for the bar files"
                    + " otherwise will use %USERNAME% or $USER");
            mainLogger.log("   [-aid <author ID>]            - Package-Author-Id for the bar files");
            mainLogger.log("   [-d [<debug-token file>]]     - set  Application-Development-Mode: true with optional "
                    + "debug-token .bar file to be used for the Package-Author /Id attributes");
            mainLogger.log("   [-m]                          - use custom manifest file(s); e.g. Helloworld.apk "
                    + "to use Helloworld.MF");
            mainLogger.log("   [-ma]                         - add custom attributes from custom manifest file(s);"
                    + " e.g. Helloworld.apk to include attributes from Helloworld.MF");
            mainLogger.log("   [-ci]                         - use custom icon file(s) for each app 1st Entry-Point;"
                    + " e.g. Helloworld.apk to use Helloworld.png");
            mainLogger.log("   [-etr |-etl | -etn]           - Entry-Point-Name -truncate-right (default),"
                    + " -truncate-left or no-truncation");
            mainLogger.log("   [-la<n>]                      - pick launchable-activity n | n=0, 1, 2,.. | 0"
                    + " (default) = all, 1 = 1st, .., 100 = last");
            mainLogger.log("   [-os <version>]               - optional specification of the minimal target OS"
                    + " version; e.g. 2.1, 10, 10.0.9, 10.2, or 10.2.1");
            mainLogger.log("   [-r]                          - find .apk, .cfg, .mf, and .png files "
                    + "recursively in specified folders");
        } else if (gui) {
            Tools.initUI("BlackBerry APK Packager");
            // The Runnable below can only capture final locals, so each option is copied into one;
            // only a single APK argument is preselected in the frame.
            final String td = targetDir == null ? null : targetDir.getAbsolutePath();
            final String apk = apkFiles.size() == 1 ? apkFiles.values().iterator().next().getAbsolutePath() : null;
            final boolean dev = devMode;
            final String auth = author;
            final String authId = author_id;
            final int laAct = launchableActivity;
            // null signals that -os was left at the default.
            final String osVer = MIN_OS_VERSION.equals(minOS) ? null : minOS;
            // The frame is created on the Swing event thread; this branch returns without calling
            // System.exit.
            EventQueue.invokeLater(
                    new Runnable() {
                        @Override
                        public void run() {
                            new Apk2BarFrame(apk, td, dev, auth, authId, osVer, laAct).setVisible(true);
                        }
                    }
            );
        } else {
            // With exactly one APK and no folders, a lone cfg, manifest or icon file is paired
            // with it even when its name differs; e.g. app.apk with config.cfg stores config.cfg
            // under key app.
            if (folders.isEmpty() && apkFiles.size() == 1) {
                String key = toKey(apkFiles.values().iterator().next());
                if (!cfgFiles.containsKey(key)) {
                    if (cfgFiles.size() == 1) {
                        File cfg = cfgFiles.values().iterator().next();
                        if (cfg != null) {
                            cfgFiles.put(key, cfg);
                        }
                    } else if (cfgFiles.size() > 1) {
                        // With several unmatched cfg files none can be chosen, so this is reported
                        // as an error.
                        mainLogger.logError("Too many cfg files and none of them is matching apk name.");
                    }
                }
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
            // check the apk folders for matching android.cfg, custom mf or icon files
            for (File apk : apkFiles.values()) {
                // Each APK's own directory is searched for siblings named like the APK, e.g.
                // game.cfg beside Game.apk.
                final String aName = toKey(apk);
                if (apk.isFile()) {
                    for (File f : apk.getParentFile().listFiles()) {
                        if (f.isFile()) {
                            String fName = f.getName().toLowerCase();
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
            ArrayList<File> auxiliaryFiles = new ArrayList<File>(); // store sporadic files
            // Folders are processed as a stack: the last one is removed and scanned, and with -r
            // its subdirectories are pushed, so the walk is depth-first.
            while (folders.size() > 0) {
                for (File f : folders.remove(folders.size() - 1).listFiles()) {
                    if (f.isFile()) {
                        String fName = f.getName().toLowerCase();
                        if (fName.endsWith(".apk")) {
                            addFile(mainLogger, apkFiles, f);
                        } else if (fName.endsWith(".cfg") || fName.endsWith(".mf") || fName.endsWith(".png")) {
                            // Auxiliary files are held back until every APK is known, because a
                            // matching APK may sit in a folder scanned later.
                            auxiliaryFiles.add(f);
                        }
                    } else if (recursion) {
                        folders.add(f);
                    }
                }
            }
            for (File f : auxiliaryFiles) {        // add the rest after apk collection completes
                // A cfg, mf or png found in a folder is attached only when its base name matches
                // some collected APK; the others are dropped without a message.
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
            // Manifest and icon files collected without -m/-ma or -ci are discarded here, after
            // the message.
            if (!useCustomManifest && !mfFiles.isEmpty()) {
                mainLogger.log("Command line option -m or -ma should be specified, otherwise custom manifest "
                        + "files are ignored.");
                mfFiles.clear();
            }
            if (!useCustomIcon && !iconFiles.isEmpty()) {
                mainLogger.log("Command line option -ci should be specified, otherwise custom icon "
                        + "files are ignored.");
                iconFiles.clear();
            }

            try {
                // One blacklist, built from the optional .xml file and the minimal OS version, is
                // shared by every APK; if building it throws, no APK is packaged and only the
                // summary follows.
                BlackList blackList = new BlackList(blackListFile, minOS);
                for (File apkFile : apkFiles.values()) {
                    try {
                        // Each APK gets its own logger, given the target folder and the main
                        // logger; its status decides the outcome counted below.
                        final Logger apkLogger = new Logger(apkFile, targetDir, mainLogger);
                        String fName = toKey(apkFile);
                        if (useCustomManifest && !mfFiles.containsKey(fName)) {
                            apkLogger.log("Custom Manifet file not found", 1);
                        }
                        packageBar(apkFile, cfgFiles.get(fName),
                                mfFiles.get(fName), iconFiles.get(fName), blackList,
                                mergeManifests, devMode, warningLevel, truncation, launchableActivity,
                                minOS, author, author_id, category, targetDir, dryRun, apkLogger);
                        // The per-APK logger is closed before its status is read for the counts.
                        apkLogger.close();
                        // Status 6 counts as failed, any status at or above the warning level as
                        // skipped, and everything lower as succeeded; e.g. with -w3 an APK whose
                        // worst warning is level 3 is skipped.
                        if (apkLogger.getStatus() == 6) {
                            ++failedCount;
                        } else if (apkLogger.getStatus() >= warningLevel) {
                            ++skippedCount;
                        } else {
                            ++succeededCount;
                        }
                    } catch (Exception e) {
                        // An exception from packageBar counts the APK as failed and the loop goes
                        // on with the next one.
                        mainLogger.logError("Exception during packaging: " + e.getLocalizedMessage(), e);
                        ++failedCount;
                    }
                }
            } catch (Exception e) {
                mainLogger.logError("Exception during blacklist parsing: " + e.getLocalizedMessage(), e);
            }
            mainLogger.log("Summary: Total Apk files # " + apkFiles.size()
                    + " succeeded: " + succeededCount + " skipped: " + skippedCount + " failed: "
                    + failedCount);
            mainLogger.close();
            // The exit code is -1 when the main logger status reached the warning level, else 0;
            // with the default level 6 only an error status gives -1.
            System.exit(mainLogger.getStatus() >= warningLevel ? -1 : 0);
        }
    }

    /**
     * Builds the lookup key: the lowercase name up to its last dot, e.g. Hello.World.APK gives
     * hello.world; a name whose only dot is its first character, such as .hidden, is kept whole.
     */
    private static String toKey(File f) {
        String fName = f.getName().toLowerCase();
        int i = fName.lastIndexOf('.');
        return i > 0 ? fName.substring(0, i) : fName;
    }

    /**
     * Stores a file under its toKey, canonicalised so two paths to the same file compare equal; if
     * canonicalisation fails the path is used as given. A different file with the same key
     * replaces the earlier one and is reported as a conflict, while the same file added twice is
     * silent.
     */
    private static void addFile(Logger logger, Map<String, File> map, File f) {
        try {
            f = f.getCanonicalFile();
        } catch (IOException e) {
        }

        File previous = map.put(toKey(f), f);
        if (previous != null && !previous.equals(f)) {
            logger.logError("Conflicting files: " + f.getAbsolutePath() + " and: " + previous.getAbsolutePath());
        }
    }

    /**
     * Convert the apk file to a bar file. It is done as following steps: <br/>
     * 1. verify if the apk is valid .e.g. searching the blacklist.<br/>
     * 2. create an AndroidManifest object from apk file.<br/>
     * 3. create a temporary folder containing apk file.<br/>
     * 4. if config file is provided, copy it the temporary folder.<br/>
     * 5. Copy the custom icon to temporary folder; if there is none, copy the icons
     * referenced by the android manifest.<br/>
     * 6. generate or copy manifest file.<br/>
     * 7. call barpackager to generate the bar file. <br/>
     * Conventions: <br/>
     * apk file: *.apk <br/>
     * manifest file: *.mf <br/>
     * android config file: *.cfg <br/>
     * icon files: *.png. <br/>
     *
     * @param apkFile           - required apk file
     * @param cfgFile           - optional cfg file or null
     * @param customManifestFile- optional manifest file or null
     * @param customIconFile    - optional png file or null
     * @param bl                - blackList for filtering APKs and/or create warnings
     * @param mergeManifests    - true to add custom attributes from custom manifest file
     * @param devMode           - true to turn on Development-Mode
     * @param warningLevel      - skip creating BAR for all Warning levels at or above this threshold
     * @param truncation        - Entry-Point name truncation method 0=none, 1=right, 2=left
     * @param launchableActivity- 1, 2, 3,.. to specify launchable activity as Entry-Point, 100 for the last one,
     *                          0 as default all launchable activities
     * @param minOS             - optional minimal target OS version; e.g. 2.1, 10, 10.0.9, 10.2, or 10.2.1
     * @param logger            - logger receiving the results
     */
    public static void packageBar(final File apkFile,
                                  File cfgFile,
                                  File customManifestFile,
                                  File customIconFile,
                                  BlackList bl,
                                  boolean mergeManifests,
                                  boolean devMode,
                                  int warningLevel,
                                  int truncation,
                                  int launchableActivity,
                                  String minOS,
                                  String author,
                                  String author_id,
                                  String category,
                                  File targetDir,
                                  boolean dryRun,
                                  Logger logger) {
        // Without a target folder the BAR goes next to the APK; an explicit target folder is
        // created if needed.
        if (targetDir == null) {
            targetDir = apkFile.getParentFile();
        } else {
            targetDir.mkdirs();
        }
        // The BAR name is the APK name up to its last dot plus .bar, e.g. Game.v2.apk gives
        // Game.v2.bar.
        final File barFile = new File(targetDir, apkFile.getName().substring(0, apkFile.getName().lastIndexOf(".")) + ".bar");

        // An existing BAR is removed first; failing to delete it is logged as an error but
        // packaging continues.
        if (barFile.exists() && !barFile.delete()) {
            logger.logError("Failed to delete: " + barFile.getAbsolutePath());
        }
        // Set only when the manifest came from inside the APK, so the bundled preferences decide
        // whether it is used.
        boolean bundledManifest = false;
        try {
            Properties prefs = new Properties();
            // The APK is scanned once for files under assets/blackberry; a cfg, manifest or icon
            // is extracted only when the caller supplied none, so explicitly given files take
            // precedence.
            ZipInputStream apkZ = new ZipInputStream(new FileInputStream(apkFile));
            try {
                ZipEntry ze;
                while ((ze = apkZ.getNextEntry()) != null) {
                    if (customManifestFile == null && "assets/blackberry/MANIFEST.MF".equals(ze.getName())) {
                        customManifestFile = File.createTempFile("MANIFEST", ".MF");
                        customManifestFile.deleteOnExit();
                        // copy is told not to close the stream, since the ZipInputStream must stay
                        // open to read the following entries.
                        copy(apkZ, customManifestFile, false);
                        logger.verbose("extracted: " + customManifestFile.getAbsolutePath());
                        bundledManifest = true;
                    } else if (cfgFile == null && "assets/blackberry/android.cfg".equals(ze.getName())) {
                        cfgFile = File.createTempFile("android", ".cfg");
                        cfgFile.deleteOnExit();
                        copy(apkZ, cfgFile, false);
                        logger.verbose("extracted: " + cfgFile.getAbsolutePath());
                        logger.log("using android configuration file bundled in the APK");
                    } else if (customIconFile == null && "assets/blackberry/icon.png".equals(ze.getName())) {
                        customIconFile = File.createTempFile("icon", ".png");
                        customIconFile.deleteOnExit();
                        copy(apkZ, customIconFile, false);
                        logger.verbose("extracted: " + customIconFile.getAbsolutePath());
                        logger.log("using custom icon bundled in the APK");
                    } else if ("assets/blackberry/apk2bar.prefs".equals(ze.getName())) {
                        // Properties.load stops at the end of the current entry, because
                        // ZipInputStream reports end of stream at entry boundaries.
                        prefs.load(apkZ);
                        logger.log("found apk2bar.prefs bundled in the APK");
                    }
                    apkZ.closeEntry();
                }
            } finally {
                apkZ.close();
            }
            // Bundled preferences only fill values the caller left null; a blank preference leaves
            // them null as well.
            if (minOS == null) {
                minOS = prefs.getProperty("minimal.os.version", "").trim();
                if (minOS.length() == 0) {
                    minOS = null;
                } else {
                    logger.log("using bundled preference minimal.os.version=" + minOS);
                }
            }
            if (category == null) {
                category = prefs.getProperty("application.category", "").trim();
                if (category.length() == 0) {
                    category = null;
                } else {
                    logger.log("using bundled preference application.category=" + category);
                }
            }
            // A bundled manifest is used only if apk2bar.prefs sets manifest.additions or
            // custom.manifest to true; here mergeManifests comes from the prefs, overriding the
            // caller's flag. With no prefs file both parse as false and the extracted manifest is
            // ignored.
            if (bundledManifest) {
                mergeManifests = Boolean.parseBoolean(prefs.getProperty("manifest.additions", "false"));
                boolean customManifestPref =
                        Boolean.parseBoolean(prefs.getProperty("custom.manifest", "false"));
                if (mergeManifests) {
                    logger.log("using bundled preference manifest.additions=true");
                } else {
                    logger.log("using bundled preference custom.manifest=" + customManifestPref);
                }
                if (mergeManifests || customManifestPref) {
                    logger.log("using custom manifest file bundled in the APK");
                } else {
                    customManifestFile = null;
                }
            }
        } catch (Exception e) {
            // Any failure while reading the APK is logged and processing continues with whatever
            // was extracted.
            logger.logError(e.toString(), e);
        }

        // create a default blacklist
        if (null == bl) {
            try {
                bl = new BlackList(null, minOS);
            } catch (Exception e) {
                logger.logError("could not create BlackList", e);
            }
        }

        // Verification both fills the AndroidManifest and raises the logger status; packaging goes
        // on only if a manifest came back and the status is not 6.
        AndroidManifest am = Apk2BarVerifier.verify(apkFile, bl, logger);
        File tempDir = null;
        if (logger.getStatus() != 6 && am != null) {
            // Warnings at or above the threshold stop here, before any temporary files are made.
            if (logger.getStatus() >= warningLevel) {
                logger.log("Packaging skipped for compatibility warnings level >= " + warningLevel);
                return;
            }
            try {
                // Prepare the tmp file for packaging
                tempDir = File.createTempFile(barFile.getName(), "resources");
                tempDir.delete();
                tempDir.mkdirs();
                tempDir.deleteOnExit();
                // Layout handed to BarPackager: android holds the APK, icons and android.cfg, and
                // META-INF holds MANIFEST.MF.
                File resourceTemp = new File(tempDir, "android");
                resourceTemp.mkdirs();
                resourceTemp.deleteOnExit();
                File metaTemp = new File(tempDir, "META-INF");
                metaTemp.mkdirs();
                metaTemp.deleteOnExit();

                // step 5 copy icons into temp folder
                String customIcon = null;
                // A custom icon is copied under its own file name and must be at least 72x72; its
                // name is passed on so Entry-Point-Icon points at it.
                if (customIconFile != null && customIconFile.isFile()) {
                    try {
                        copy(new FileInputStream(customIconFile), new File(resourceTemp, customIconFile.getName()), true);
                        resize(new File(resourceTemp, customIconFile.getName()), logger, true);
                        customIcon = customIconFile.getName();
                        logger.log("Using custom icon: " + customIconFile.getAbsolutePath());
                    } catch (Exception e) {
                        logger.logError("Error while preparing custom icon: " + customIconFile.getAbsolutePath(), e);
                    }
                }

                if (customIcon == null) {
                    ZipFile apkZipFile = null;
                    try {
                        apkZipFile = new ZipFile(apkFile);
                        // am.icons maps a target path under android to an entry name inside the
                        // APK; entries missing from the archive are skipped.
                        for (Map.Entry<String, String> icon : am.icons.entrySet()) {
                            if (icon.getValue() != null) {
                                ZipEntry entry = apkZipFile.getEntry(icon.getValue());
                                if (entry != null) {
                                    File f = new File(resourceTemp, icon.getKey());
                                    // Keys that resolve outside the resource folder, such as one
                                    // containing ../, are logged instead of written.
                                    if (!isInsideFolder(resourceTemp, f)) {
                                        logger.logError("Invalid icon path: " + icon.getKey());
                                        continue;
                                    }
                                    copy(apkZipFile.getInputStream(entry), f, true);
                                    // Manifest icons under 72 pixels on both sides are left as
                                    // they are; larger ones may be scaled down.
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

                // step 3 - copy android APK in res/android/ folder
                copy(new FileInputStream(apkFile), new File(resourceTemp, apkFile.getName()), true);

                // step 4 - copy the Config file
                if (cfgFile != null && cfgFile.isFile()) {
                    try {
                        logger.log("Attaching configuration file: " + cfgFile.getAbsolutePath());
                        copy(new FileInputStream(cfgFile), new File(resourceTemp, "android.cfg"), true);
                    } catch (IOException e) {
                        logger.logError("Exception when copying: " + cfgFile.getAbsolutePath(), e);
                    }
                } else if (am.features.contains("com.google.android.c2dm") ||
                        am.permissions.contains("com.google.android.c2dm.permission.RECEIVE")) {
                    // The suggested name keeps the APK name's dot: Game.apk gives Game.cfg. Logged
                    // at level 3, so it blocks the BAR when the warning level is 3 or lower.
                    logger.log("Missing PUSH configuration file: " +
                            apkFile.getName().substring(0, apkFile.getName().length() - 3) +
                            "cfg ", 3);
                }

                // step 6 - copy or generate the manifest.mf file
                if (customManifestFile != null && customManifestFile.isFile() && !mergeManifests) {
                    try {
                        logger.log("Using custom manifest file: " + customManifestFile.getAbsolutePath());
                        copy(new FileInputStream(customManifestFile), new File(metaTemp, "MANIFEST.MF"), true);
                    } catch (IOException e) {
                        logger.logError("Exception when copying: " + customManifestFile.getAbsolutePath(), e);
                    }
                } else {
                    Version lastVer = null;
                    final String barpath = barFile.getAbsolutePath();
                    // A file beside the BAR with extension lsv holds a last version on its first
                    // line; e.g. Game.bar looks for Game.lsv.
                    final File lastSig =
                            new File(barpath.substring(0, barpath.lastIndexOf('.') + 1) + "lsv");
                    if (lastSig.isFile()) {
                        logger.log("Usage of .lsv files to override application version has been depreceted.",
                                1);
                        BufferedReader br = null;
                        try {
                            br = new BufferedReader(new FileReader(lastSig));
                            // A null first line gives an invalid Version, which
                            // createBarManifestFile ignores.
                            lastVer = new Version(br.readLine());
                        } catch (IOException e) {
                            logger.logError("Cannot read last version file: " + lastSig.getAbsolutePath(), e);
                        } finally {
                            if (br != null) {
                                br.close();
                            }
                        }
                    }

                    // In development mode this call hashes every file under resourceTemp, so all
                    // icons, the APK and the cfg must be copied before it.
                    createBarManifestFile(am, new File(metaTemp, "MANIFEST.MF"), resourceTemp, author, author_id,
                            devMode, truncation, category, lastVer, launchableActivity, customIcon,
                            customManifestFile, minOS, logger);
                }

                if (!dryRun) {                      // call barpackager to create the final bar
                    try {
                        // metaTemp supplies the manifest and resourceTemp the packaged files;
                        // errors are logged so the finally block still removes the temporary
                        // folder.
                        BarPackager.createBAR(metaTemp.getAbsolutePath(), null, false,
                                barFile.getAbsolutePath(), new String[]{resourceTemp.getAbsolutePath()});
                    } catch (ManifestException e) {
                        logger.logError("Manifest Exception during packaging: " + barFile.getAbsolutePath(), e);
                    } catch (Exception e) {
                        logger.logError("Exception during packaging: " + barFile.getAbsolutePath(), e);
                    }
                }
            } catch (IOException e) {
                logger.logError("Exception during packaging: " + apkFile.getAbsolutePath(), e);
            } finally {
                if (tempDir != null) {
                    // The temporary tree is removed after each APK whether packaging succeeded or
                    // not.
                    deleteTree(tempDir);
                }
            }
        } else {
            logger.log("Packaging failed for verification errors.");
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first; the trailing
     * separator stops a sibling such as android2 from matching the folder android.
     */
    private static boolean isInsideFolder(File folder, File f) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return f.getCanonicalPath().startsWith(base);
    }

    /**
     * Deletes children before the directory itself, since File.delete does not remove a non-empty
     * directory; failures are ignored.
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
     * A helper to copy the input stream to the target file.
     *
     * @param in         - source InputStream to copy the file from
     * @param targetFile - target File to copy to
     * @param close      - if true, the in will be closed immediately after the operation.
     * @throws IOException
     */
    static void copy(InputStream in, File targetFile, boolean close)
            throws IOException {
        // Reads in chunks of up to 65535 bytes until read returns -1; a read of 0 bytes just loops
        // again.
        byte[] b = new byte[65535];
        try {
            // Parent folders are created so callers can copy to nested paths such as
            // res/drawable/icon.png.
            targetFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(targetFile);
            try {
                int i;
                while ((i = in.read(b)) >= 0) {
                    out.write(b, 0, i);
                }
            } finally {
                out.close();
                // Every copied file is also registered for deletion when the JVM exits.
                targetFile.deleteOnExit();
            }
        } finally {
            // When close is false the caller keeps ownership of the stream, as with zip entries
            // read in sequence.
            if (close) {
                in.close();
            }
        }
    }

    /**
     * icon resize
     *
     * @param iconFile - required png file to resize
     * @param logger   - required logger to report the action
     * @param custom   - is custom icon; requires min 72x72
     * @throws IOException
     */
    private static void resize(final File iconFile, final Logger logger, final boolean custom) throws IOException {
        // Longest side allowed after scaling; icons above it are reduced to it.
        final int DESIRED_MAX = 114;

        final BufferedImage ciImg = ImageIO.read(iconFile);
        // ImageIO.read returns null for images it cannot decode, which is reported as an error.
        if (ciImg == null) {
            logger.logError("Error while reading icon: " + iconFile.getName());
        } else {
            int w = ciImg.getWidth();
            int h = ciImg.getHeight();
            // A custom icon fails if either side is under 72; a manifest icon is left untouched
            // only when both sides are under 72, so 48x200 still goes on to be scaled to 27x114.
            if (custom ? w < 72 || h < 72 : w < 72 && h < 72) {
                if (custom) {
                    logger.logError("Custom icon file must be min 72x72 (best "
                            + DESIRED_MAX + "x" + DESIRED_MAX + "): " + iconFile.getName());
                }
            } else if (w > DESIRED_MAX || h > DESIRED_MAX) {
                // Scaling keeps the aspect ratio with integer division: 512x256 becomes 114x57 and
                // 300x300 becomes 114x114.
                if (w > h) {
                    h = h * DESIRED_MAX / w;
                    w = DESIRED_MAX;
                } else {
                    w = w * DESIRED_MAX / h;
                    h = DESIRED_MAX;
                }
                logger.log("Resizing " + (custom ? "custom icon " : "icon ")
                        + iconFile.getName() + " " + ciImg.getWidth() + "x"
                        + ciImg.getHeight() + " -> " + w + "x" + h);
                // BufferedImage cannot be constructed with TYPE_CUSTOM, so such images are redrawn
                // as ARGB; other image types are kept.
                BufferedImage resized = new BufferedImage(w, h,
                        ciImg.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : ciImg.getType());
                Graphics2D g = resized.createGraphics();
                g.drawImage(ciImg, 0, 0, w, h, null);
                g.dispose();
                // The scaled image overwrites the source file in the format named by its
                // extension, e.g. png.
                ImageIO.write(resized, iconFile.getName().substring(iconFile.getName().lastIndexOf(".") + 1), iconFile);
            }
        }
    }

    /**
     * Truncates to at most i characters and logs a level 2 warning when it does; null and short
     * values pass through unchanged.
     */
    private static String cut(final Logger logger, final String value, final int i) {
        if (value != null && value.length() > i) {
            logger.log("Manifest value '" + value + "' has to be cut to " + i + " characters.", 2);
            return value.substring(0, i);
        }
        return value;
    }

    /**
     * Generate the BAR manifest from the Android manifest
     *
     * @param androidManifest          - AndroidManifest
     * @param barManifestFile          - File to write to
     * @param androidTmpResourcesFolder- folder where Android resources are located
     * @param pkgAuthor                - package author or null
     * @param pkgAuthor_Id             - author id or null
     * @param devmode                  - dev mode flag
     * @param eptm                     - the truncation method
     * @param categ                    - the category
     * @param lastVer                  - last signed version
     * @param las                      - launchable activity selection
     * @param minOS                    - optional target OS version
     * @throws IOException
     */
    private static void createBarManifestFile(final AndroidManifest androidManifest,
                                              final File barManifestFile,
                                              final File androidTmpResourcesFolder,
                                              final String pkgAuthor,
                                              final String pkgAuthor_Id,
                                              boolean devmode,
                                              final int eptm,
                                              final String categ,
                                              final Version lastVer,
                                              final int las,
                                              final String custIcon,
                                              final File customManifestFile,
                                              String minOS,
                                              final Logger logger)
            throws IOException {

        // The manifest file content is written in UTF-8.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(barManifestFile), "UTF-8"));

        // Built from the custom manifest, or empty when there is none; each nextSection call
        // consumes the next run of lines with the given prefix, so sections must be requested in
        // manifest order.
        CustomManifest customManifest = new CustomManifest(customManifestFile, logger);

        CustomManifest.Section section = customManifest.nextSection("Archive-");
        // Section.get removes a custom value if present and writes it, else writes the default;
        // writeTheRest then emits any remaining custom Archive- attributes.
        out.write(section.get("Archive-Manifest-Version", "1.1"));
        out.write(section.get("Archive-Created-By", TOOL_NAME));

        section.writeTheRest(out);
        // A blank line ends each manifest section.
        out.write("\n");

        section = customManifest.nextSection("Package-");

        final String user;
        // The author falls back to USERNAME, then USER from the environment; it may still end up
        // null.
        if (pkgAuthor != null && !pkgAuthor.isEmpty()) {
            user = pkgAuthor;
        } else {
            String val = System.getenv("USERNAME");
            if (val == null || val.isEmpty()) {
                val = System.getenv("USER");
            }
            user = val;
        }
        out.write(section.get("Package-Author", cut(logger, user, 50)));

        String authorID = "";
        try {
            // The author ID is derived from the author name unless one was given; if user is null,
            // formatID throws and the ID is written empty.
            authorID = pkgAuthor_Id != null && !pkgAuthor_Id.isEmpty() ? pkgAuthor_Id : formatID(user);
        } catch (Exception e) {
            logger.logError("Author ID is empty.", e);
        }
        out.write(section.get("Package-Author-Id", authorID));

        // Package name and description both use the Android package name, cut to 50 and 255
        // characters.
        out.write(section.get("Package-Name", cut(logger, androidManifest.packageName, 50)));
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
                // versionCode is split by Version(long); e.g. 123456 becomes 1.12.3456.0.
                version = new Version(Integer.parseInt(versionCode));
                if (version.isValid()) {
                    logger.verbose("Package version set to: " + version.toString()
                            + " based on android:versionCode: " + versionCode);
                } else {
                    logger.logError("Invalid android:versionCode: " + versionCode);
                }
            }
        }

        if (lastVer != null && lastVer.isValid() && lastVer.compareTo(version) >= 0) {
            lastVer.increment();
            if (lastVer.isValid()) {
                version = lastVer;
                logger.verbose("Package version increased to: "
                        + version.toString() + " based on found .lsv (last signed version) file");
            }
        }

        out.write(section.get("Package-Version", version.toString()));

        String packageVersionID = "";
        try {
            // The version ID hashes the final version string, so it changes whenever the version
            // does.
            packageVersionID = formatID(version.toString());
        } catch (Exception e) {
            logger.logError("Package version ID is empty.", e);
        }

        out.write(section.get("Package-Version-Id", packageVersionID));
        out.write(section.get("Package-Type", "application"));
        out.write(section.get("Package-Architecture", "armle-v7"));

        section.writeTheRest(out);
        out.write("\n");

        section = customManifest.nextSection("Application-");

        String appn = androidManifest.appLabel;
        List<AndroidManifest.AndroidActivity> entries = androidManifest.activities;

        // Without an application label, the label of the activity picked by las is used: 100 gives
        // the last, 1..size gives that activity, anything else the first.
        if ((appn == null || appn.isEmpty()) && entries.size() > 0) {
            // las is 1-based, 100 selects the last activity
            AndroidManifest.AndroidActivity appAct = entries.get(las == 100 ? entries.size() - 1
                    : (las > 0 && las <= entries.size() ? las - 1 : 0));
            appn = appAct.activityLabel;
        }
        // Last resort: the text before .bar in the manifest's path; the temp folder is named after
        // the BAR file, so .../Game.bar123resources/META-INF/MANIFEST.MF yields Game.
        if (appn == null || appn.isEmpty()) {
            String bn = barManifestFile.getPath();
            int barIdx = bn.lastIndexOf(".bar");
            if (barIdx > 0) {
                int idx = bn.substring(0, barIdx).lastIndexOf(File.separatorChar);
                appn = bn.substring(idx + 1, barIdx);
            }
        }

        out.write(section.get("Application-Name", cut(logger, appn, 50)));
        out.write(section.get("Application-Description", cut(logger, appn, 255)));

        String applicationID = "";
        try {
            // If appn is still null, formatID throws and the ID is written empty.
            applicationID = formatID(appn);
        } catch (Exception e) {
            logger.logError("Application ID is empty.", e);
        }
        out.write(section.get("Application-Id", applicationID));

        // Application version and version ID repeat the package values.
        out.write(section.get("Application-Version", version.toString()));
        out.write(section.get("Application-Version-Id", packageVersionID));
        if (categ != null && !categ.isEmpty()) {
            out.write(section.get("Application-Category", categ));
        }
        if (minOS != null) {
            // pad the version to four components
            int pos = 0;
            int dotCount = 0;
            // Counts the dots: when none is left indexOf returns -1, which makes pos 0 and ends
            // the loop.
            while ((pos = minOS.indexOf('.', pos) + 1) > 0) {
                ++dotCount;
            }
            while (dotCount++ < 3) {
                minOS += ".0";
            }
            out.write(section.get("Application-Requires-System", "Tablet OS/" + minOS));
        }

        if (devmode) {
            out.write(section.get("Application-Development-Mode", "true"));
        }

        section.writeTheRest(out);
        out.write("\n");

        // user actions
        Set<String> userActions = new HashSet<String>();
        // Every entry point gets access_shared and play_audio; matching permissions add more, and
        // the set removes duplicates such as two location permissions.
        userActions.add("access_shared");
        userActions.add("play_audio");

        if (androidManifest.post_notification) {
            userActions.add("post_notification");
        }
        for (String permission : androidManifest.permissions) {
            String action = "";
            // Each permission is compared whole, ignoring case, against the short names below; a
            // permission matching none adds nothing.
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
        // iterate through all activities and write them as entrypoints
        int entryNumber = 0;
        final int entryCount = entries.size();

        // With no activities and a specific activity requested, this is an error unless the
        // remaining custom manifest lines start with Entry-Point- attributes.
        if (entryCount == 0 && las > 0) {
            if (customManifest.lines.size() == 0 || !customManifest.lines.getFirst().startsWith("Entry-Point-")) {
                logger.logError("No Entry-Point; There must be at least one launchable activity!");
            }
        }
        // Names already given out, used to make each Entry-Point-Name unique.
        final List<String> entryPNames = new ArrayList<String>();

        for (AndroidManifest.AndroidActivity activity : entries) {
            ++entryNumber;
            // Name fallbacks in order: activity label, application label, activity class name
            // after its last dot, package name after its last dot.
            String entryPointName = activity.activityLabel;
            if (entryPointName == null || entryPointName.isEmpty()) {
                entryPointName = androidManifest.appLabel;
            }
            if ((entryPointName == null || entryPointName.isEmpty()) &&
                    activity.activityName != null) {
                entryPointName = activity.activityName.substring(activity.activityName.lastIndexOf(".") + 1);
            }
            if ((entryPointName == null || entryPointName.isEmpty()) &&
                    androidManifest.packageName != null) {
                entryPointName = androidManifest.packageName.substring(androidManifest.packageName.lastIndexOf(".") + 1);
            }

            // Only with truncation 1 or 2: 1 keeps the first 25 characters, 2 the last 25; with 0
            // the name stays long and cut trims it to 50 later.
            if (entryPointName.length() > MAX_ENTRY_POINT_NAME && eptm > 0) {
                entryPointName = eptm == 1 ? entryPointName.substring(0, MAX_ENTRY_POINT_NAME)
                        : entryPointName.substring(entryPointName.length() - MAX_ENTRY_POINT_NAME);
            }

            // Duplicates get a counter after a space: a second Game becomes Game 1, a third Game
            // 2, each built from the original length len.
            if (entryPNames.contains(entryPointName)) {
                int idx = 0;
                final int len = entryPointName.length();
                do {
                    ++idx;
                    entryPointName = entryPointName.substring(0, len) + ' ' + idx;
                } while (entryPNames.contains(entryPointName));
            }

            // The name of every activity is recorded, even one not exported, so duplicate
            // numbering is the same for any las.
            entryPNames.add(entryPointName);

            // las 0 writes every activity, a number n only the nth, and 100 only the last.
            if (las == 0 || las == entryNumber || (las == 100 && entryNumber == entryCount)) {

                // Each exported activity consumes the next Entry-Point run of the custom manifest,
                // so custom entry sections line up with exported activities in order.
                section = customManifest.nextSection("Entry-Point");
                out.write(section.get("Entry-Point-Name", cut(logger, entryPointName, 50)));

                String icon;

                // A custom icon goes to the first entry when all are exported, or to the single
                // selected entry; other entries use the activity icon, falling back to the
                // application default.
                if (((las == 0 && entryNumber == 1) || las > 0) && custIcon != null) {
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

                String entryPoint = String.format(
                        "android://%1$s?activity-name=%2$s", androidManifest.packageName,
                        activity.activityName);
                out.write(section.get("Entry-Point", entryPoint));

                if (userActions.size() > 0) {
                    // Custom Entry-Point-User-Actions values are merged with the computed set
                    // rather than replacing it.
                    out.write(section.get("Entry-Point-User-Actions", userActions));
                }
                // Apps holding the push receive permission also get the consumer push system
                // action.
                if (androidManifest.permissions.contains("com.google.android.c2dm.permission.RECEIVE")) {
                    out.write(section.get("Entry-Point-System-Actions", 
                            Collections.singleton("_sys_use_consumer_push")));
                }

                section.writeTheRest(out);
                out.write("\n");

                // A specific selection writes only one entry, so the loop stops.
                if (las > 0) {
                    break;
                }
            }
        }

        // With a specific las, a break leaves entryNumber equal to las, while a full pass leaves
        // the activity count, so a larger las means the requested activity does not exist.
        if (las > entryNumber && las != 100) {
            logger.logError("Launchable-activity specified exceeds available number!");
        }

        // Custom lines not consumed by any section, such as extra Entry-Point blocks or other
        // attributes, are copied as they stand after the generated sections.
        for (String line : customManifest.lines) {
            out.write(line + "\n");
        }

        // In development mode every file under the resource folder gets an Archive-Asset-Name
        // relative to the temp folder, e.g. android/Game.apk, followed by its SHA-512 digest.
        if (devmode) {
            URI resURI = androidTmpResourcesFolder.getParentFile().toURI();
            ArrayList<File> queue = new ArrayList<File>();
            queue.add(androidTmpResourcesFolder);

            // The list is used as a stack, so directories are walked depth-first in listFiles
            // order.
            while (!queue.isEmpty()) {
                File f = queue.remove(queue.size() - 1);
                if (f.isFile()) {
                    out.write("Archive-Asset-Name: " + resURI.relativize(f.toURI()).getPath() + "\n");
                    // Written as the digest value when hashing fails, after the error is logged.
                    String res = "illegal";
                    try {
                        final FileInputStream st = new FileInputStream(f);
                        try {
                            final MessageDigest md = MessageDigest.getInstance("SHA-512");
                            final byte[] buff = new byte[16384];
                            int count;
                            while ((count = st.read(buff)) > 0) {
                                md.update(buff, 0, count);
                            }
                            byte[] sha512hash = md.digest();
                            // The digest is written as URL-safe Base64 with any trailing = padding
                            // stripped.
                            res = Base64.encodeBase64URLSafeString(sha512hash).replaceAll("=*$", "");
                        } finally {
                            st.close();
                        }
                    } catch (Exception e) {
                        logger.logError("Exception during calculation of SHA digest from: "
                                + f.getAbsoluteFile(), e);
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
     * A helper method to generate and format the ID.
     *
     * @param val - value to derive the id from
     * @return the formated String id
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    private static String formatID(final String val)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {

        // Fills a 20-byte buffer with the bytes decoded from the fixed Base64 text, one byte
        // holding the digest length (16 for MD5), then the 16-byte MD5 digest of the UTF-8 value;
        // unfilled bytes stay zero. The buffer is encoded as URL-safe Base64 without padding, so
        // equal inputs always give equal IDs.
        final MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(val.getBytes("UTF-8"));
        byte[] result = md.digest();
        byte[] headBytes = Base64.decodeBase64("test");
        byte[] result20 = new byte[20];

        System.arraycopy(headBytes, 0, result20, 0, headBytes.length);
        result20[headBytes.length] = (byte) result.length;
        System.arraycopy(result, 0, result20, headBytes.length + 1, result.length);

        return Base64.encodeBase64URLSafeString(result20).replaceAll("=", "");
    }

    /**
     * Holds the custom manifest lines that are passed through into the generated manifest
     */
    private static class CustomManifest {

        /**
         * Remaining custom manifest lines with continuations already joined; nextSection removes
         * from the front and whatever is left is written out verbatim.
         */
        LinkedList<String> lines = new LinkedList<String>();

        CustomManifest(File f, Logger logger) throws IOException {
            if (f != null && f.isFile()) {
                logger.log("Using custom manifest additions from file: " + f.getAbsolutePath());
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                String s;
                while ((s = in.readLine()) != null) {
                    // A line starting with a space continues the previous one: the space is
                    // dropped and the text appended, e.g. 'Name: Long' and ' er' become 'Name:
                    // Longer'. A first line starting with a space is kept as is.
                    if (s.startsWith(" ") && lines.size() > 0) {
                        s = lines.removeLast() + s.substring(1);
                    }
                    lines.add(s);
                }
                in.close();
                // Trailing blank lines are removed and one blank is added back, so leftover lines
                // end with a section terminator when written.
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
             * Custom attributes of this section by name; get removes each one it writes, so
             * writeTheRest sees only names the generator does not produce.
             */
            final Map<String, String> values = new HashMap<String, String>();

            /**
             * Returns one manifest line ending in a newline, with the custom value when present,
             * else the default; a null default prints as the text null.
             */
            String get(String name, String defaultValue) {
                String value = values.remove(name);
                return wrapLineByRawBytes(name + ": " + (value == null ? defaultValue : value)) + '\n';
            }

            /**
             * Merges comma-separated custom values into a copy of the given set, skipping blanks,
             * and joins them with commas; HashSet order decides the written order.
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

            void writeTheRest(BufferedWriter out) throws IOException {
                for (Map.Entry<String, String> me : values.entrySet()) {
                    out.write(wrapLineByRawBytes(me.getKey() + ": " + me.getValue()) + '\n');
                }
            }

            // splits the line into continuation lines limited by their UTF-8 byte length
            private String wrapLineByRawBytes(final String s) {
                // Each character or surrogate pair is encoded on its own, and a break is added
                // once the current line holds at least 284 bytes, so no multi-byte character is
                // split; e.g. 600 ASCII characters give pieces of 284, 284 and 32 joined by a
                // newline and a space.
                CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
                CharBuffer input = CharBuffer.wrap(s);
                // 300 bytes leave room for a last character of up to four UTF-8 bytes after the
                // 284-byte check.
                ByteBuffer raw = ByteBuffer.allocate(300);
                CharArrayWriter output = new CharArrayWriter(s.length());
                final int len = s.length();
                while (input.position() < len) {
                    raw.clear();
                    while (raw.position() < 284 && input.position() < s.length()) {
                        // Mark, widen the limit, read one character or pair, then shrink the limit
                        // to just after it and reset, so encode sees exactly those characters and
                        // moves input past them.
                        input.mark();
                        input.limit(input.capacity());
                        char c = input.get();
                        output.append(c);
                        if (Character.isHighSurrogate(c)) {
                            output.append(input.get());
                        }
                        input.limit(input.position());
                        input.reset();
                        encoder.encode(input, raw, false);
                    }
                    if (input.position() < s.length()) {
                        output.append("\n ");
                    }
                }
                return output.toString();
            }
        }

        /**
         * Collects consecutive leading lines starting with prefix, splitting at the first ': '; a
         * line without it becomes a key with an empty value. Blank lines after the run are skipped
         * so the next section starts at content. If the first line has another prefix, the section
         * is empty and nothing is consumed.
         */
        Section nextSection(String prefix) {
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
     * Inner class helper to deal with Versions
     */
    final static class Version implements Comparable<Version> {

        /**
         * Accepts one to four dot-separated digit groups and nothing else; groups 1, 3, 5 and 7
         * hold the numbers.
         */
        private static final Pattern VERSION_REGEXP =
                Pattern.compile("([0-9]+)(\\.([0-9]+)(\\.([0-9]+)(\\.([0-9]+))?)?)?");
        private int major;
        private int minor;
        private int micro;
        private int build;

        public Version(String versionName) {
            // All parts start at -1, so a name that does not match, or a number too large for int,
            // leaves the version invalid; missing trailing parts become 0, e.g. 3 gives 3.0.0.0.
            major = -1;
            minor = -1;
            micro = -1;
            build = -1;
            if (versionName != null) {
                Matcher matcher = VERSION_REGEXP.matcher(versionName);
                if (matcher.matches()) {
                    try {
                        major = Integer.parseInt(matcher.group(1));
                        minor = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : 0;
                        micro = matcher.group(5) != null ? Integer.parseInt(matcher.group(5)) : 0;
                        build = matcher.group(7) != null ? Integer.parseInt(matcher.group(7)) : 0;
                    } catch (Exception ign) {
                    }
                }
            }
        }

        public Version(long versionCode) {
            // Adds 100000000 and splits the decimal digits: major is what lies above eight digits,
            // minor the next four, micro the last four; e.g. 42 gives 100000042 and 1.0.42.0.
            versionCode += 100000000;
            major = (int) (versionCode / 10000) / 10000;
            minor = (int) (versionCode / 10000) % 10000;
            micro = (int) versionCode % 10000;
            build = 0;
        }

        public boolean isValid() {
            // A valid version has every part within 0..65535, i.e. 16 bits each.
            return major >= 0 && major <= 0xFFFF && minor >= 0 && minor <= 0xFFFF
                    && micro >= 0 && micro <= 0xFFFF && build >= 0 && build <= 0xFFFF;
        }

        @Override
        public boolean equals(final Object o) {
            if (o instanceof Version) {
                Version v = (Version) o;
                return major == v.major && minor == v.minor && micro == v.micro && build == v.build;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 17 * hash + this.major;
            hash = 17 * hash + this.minor;
            hash = 17 * hash + this.micro;
            hash = 17 * hash + this.build;
            return hash;
        }

        @Override
        public int compareTo(Version t) {
            // Compares part by part from major to build using differences, so the first differing
            // part decides the sign.
            int i = major - t.major;
            if (i == 0) {
                i = minor - t.minor;
            }
            if (i == 0) {
                i = micro - t.micro;
            }
            if (i == 0) {
                i = build - t.build;
            }
            return i;
        }

        /**
         * Adds one to build and carries into micro, minor and major when a part passes 65535; e.g.
         * 1.0.65535.65535 becomes 1.1.0.0. A major past 65535 makes the version invalid, which the
         * caller checks.
         */
        public void increment() {
            build += 1;
            if (build > 0xFFFF) {
                build = 0;
                micro += 1;
                if (micro > 0xFFFF) {
                    micro = 0;
                    minor += 1;
                    if (minor > 0xFFFF) {
                        minor = 0;
                        major += 1;
                    }
                }
            }
        }

        @Override
        public String toString() {
            return major + "." + minor + '.' + micro + '.' + build;
        }
    }
}
