/*
 * Checks Android apk files against a blacklist of compatibility exceptions and reports what it
 * finds. main parses the command line and calls apk2BarVerify, which stores the Android SDK
 * directory and blacklist file in static fields, collects the apk files, then runs verifyApk on
 * each one; compatibilityTest does the same for a single apk and returns its CompatibilityInfo.
 * verifyApk reads the manifest through aapt and the dex contents through DexInfo, and sends every
 * match through the write* helpers. Those helpers lazily open a per-apk warning file, skip issues
 * already written, update per-apk and batch impact counters, and add each issue to _compInfo.
 * setAndroidSdkDir and setBlacklistFile must succeed before verifyApk, which reads _androidSdkDir
 * and _blacklistFile.
 */
package net.rim.tools.apk2bar.verifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;

import net.rim.tools.apk2bar.packager.AndroidManifest;
import net.rim.tools.apk2bar.packager.AndroidManifest.AndroidActivity;
import net.rim.tools.apk2bar.packager.AndroidManifestParser;
import net.rim.tools.apk2bar.utils.CmdUtil;
import net.rim.tools.apk2bar.utils.IMessageHandler;
import net.rim.tools.apk2bar.verifier.CompatibilityExcepts.APIssue;
import net.rim.tools.apk2bar.verifier.DexInfo.FieldMethodItem;

/**
 * The main Apk2Bar /Verifier driver class. It checks an apk for issues 
 * that might have impact on compatibility with the <code>Apk2Bar</code> 
 * conversion process, then writes the warnings and summaries. 
 *
 */
public class Apk2BarVerifier implements CompatibilityTestInterface {
    public static final String UTILITY_NAME = "Apk2Bar /Verifier version ";
    public static final String UTILITY_VER = "1.0.3";
    public static final String RIM_LOGO = "\nSample Vendor Co. \ufffd 2012 All rights reserved.";
    public static final String IMPACT_SUM = "impact-summary:";
    
    static final String APK2BAR_COMP_XML = "Apk2Bar_compatibility_excepts.xml";
    /**
     * The path goes up one level, then into a blackberry folder, to the exceptions xml;
     * getDefaultBlackListFile removes the leading ".." when it resolves the path against the jar
     * location instead.
     */
    static final String _blacklistXml = ".." + File.separatorChar + "blackberry" + File.separatorChar + APK2BAR_COMP_XML;
    public static String BATCH_SUMM_PREFIX = "_Apk2BarVerifier_";
    /**
     * Computed once at class load, so every batch summary written in one JVM run gets the same
     * timestamped name: the prefix, then yyyyMMdd_HHmmss, then SUM_EXTENSION.
     */
    public static String BATCH_SUMMARY = BATCH_SUMM_PREFIX + 
            new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()) + CmdUtil.SUM_EXTENSION;
    public static final String ANDROID_HOME = "ANDROID_HOME";
    public static final String ANDROID_SDK_PATH = "<Android SDK path>";
    public static final String BLACKLIST_FILE = "<blacklist-file>";
    public static final String INVALID_PATH_PARAM = "Invalid " + BLACKLIST_FILE + " or " + ANDROID_SDK_PATH;
    static final String NEED_ANDROID_SDK_PATH = ANDROID_SDK_PATH + " needs to be provided or set %" + ANDROID_HOME + '%';

    static String _helpUsage = "Usage: apk2barVerifier <apk-dir>|<apk-file> [" + BLACKLIST_FILE + "] [" + ANDROID_SDK_PATH +
            "] [-R]\n* " + NEED_ANDROID_SDK_PATH;

    static String _apkPath;
    static OutputStream _batchSum;
    /**
     * Five warning counters indexed by impact minus one (impact 1 goes to slot 0, impact 5 to slot
     * 4), summed over every apk in the run because the field is static.
     */
    static int[] _batchStats = {0, 0, 0, 0, 0};

//
// Following are counters and accumulators   
//
    int _nb = 0;
    /**
     * Loaded from _blacklistFile on the first verifyApk call and reused for every later apk on
     * this instance.
     */
    CompatibilityExcepts _ce;

    /**
     * Per-apk counterpart of _batchStats, reset at the start of each verifyApk.
     */
    int[] _apkStats;
    /**
     * Opened only when the first issue is written, so an apk with no issues produces no warning
     * file; _apkWrnList holds the issues already written to it.
     */
    OutputStream _apkWrn;
    List<CompatibilityExcepts.APIssue> _apkWrnList;
    private static IMessageHandler _msgHandler = new IMessageHandler.DefaultErrorHandler("Apk2BarVerifier");
    static File _androidSdkDir;
    static File _blacklistFile;
    /**
     * Replaced for each apk; handleError also stores its message here.
     */
    static CompatibilityInfo _compInfo;
        
    /**
     * No argument or -h prints the usage and -v prints the version; both exit with status 0.
     */
    public static void main(String[] args) {
        if (args.length == 0 || args[0].startsWith("-h")) {
            System.out.println(_helpUsage);
            System.exit(0);
        }
        
        if (args[0].startsWith("-v")) {
            System.out.println(UTILITY_NAME + UTILITY_VER + RIM_LOGO);
            System.exit(0);
        }
        
        String blacklistPath = null;
        String androSdkPath = null;
        boolean recurs = false;

        int argCount = args.length;
        // A second argument is taken as the blacklist if it is a file, or as the SDK path if it is
        // a directory. For "app.apk list.xml /sdk -R" this gives blacklistPath=list.xml,
        // androSdkPath=/sdk and recurs=true.
        if (argCount > 1) {
        // arg1: [<Android SDK path> | <blacklist-file>] (precedence is based existence)
            if (!(args[1].equalsIgnoreCase("-R"))) {
                File blacklistOrSdk = CmdUtil.getAbsoluteFile(args[1]);
                if (!blacklistOrSdk.exists()) {
                    _msgHandler.handleError(INVALID_PATH_PARAM);
                    System.exit(0);
                }
                
                if (blacklistOrSdk.isFile()) {
                    blacklistPath = blacklistOrSdk.getPath();
            // arg2: <Android SDK path> (If no arg2, will look for Android ANDROID_HOME for Android SDK path)
                    if (argCount > 2 && !args[2].equalsIgnoreCase("-R")) {
                        // This path is not checked here; setAndroidSdkDir rejects it later if it
                        // is not an SDK.
                        File sdkFile = new File(args[2]);
                        androSdkPath = sdkFile.getPath();
                    }
                } else if (blacklistOrSdk.isDirectory()) {
                    androSdkPath = blacklistOrSdk.getPath();    // if error, will be checked later
                }
            }
                    
        // last arg (could be same as 1)
            if (args[argCount - 1].equalsIgnoreCase("-R")) {
                recurs = true;
            }
        }

        // A negative result is a setup or runtime failure and gives exit status -1.
        int verified = apk2BarVerify(androSdkPath, args[0], blacklistPath, recurs);
        if (verified < 0) {
            System.exit(-1);
        } else {
            _msgHandler.handleMessage("Total apk(s) verified: " + verified);
        }
        
        System.exit(0);
    }

/**
 * Wrapper method for command line Apk2Bar /Verifier.
 * @param androSdkPath
 * @param apkPath
 * @param blacklistPath
 * @param recurs
 * @return int the number of verified apk(s) if successful, negative value otherwise
 */
    public static int apk2BarVerify(String androSdkPath, String apkPath, String blacklistPath, boolean recurs) {
        int ret;
        if ((ret = setAndroidSdkDir(androSdkPath)) < 0) {
            return ret;
        }
        
        List<File> apkFiles = new ArrayList<File>();
        File apkdir = CmdUtil.getAbsoluteFile(apkPath);
        if (apkdir.isFile()) {
            if ((ret = checkApkFile(apkdir)) < 0) {
                return ret;
            }
            // A single file is checked by checkApkFile; files found in a directory are added by
            // CmdUtil.getApkFiles without that check here.
            apkFiles.add(apkdir);
        } else if (apkdir.isDirectory()) {
            CmdUtil.getApkFiles(apkdir, apkFiles, recurs);
        } else {
            _msgHandler.handleError("No such file: " + apkPath);
            return -1;
        }

        if ((ret = setBlacklistFile(blacklistPath)) < 0) {
            return ret;
        }
        
        int failed = 0;
        try {
            Apk2BarVerifier verifier = new Apk2BarVerifier();
            for (File apkfile : apkFiles) {
                // A fresh CompatibilityInfo before each apk makes sure that issues and any
                // handleError message belong to that apk.
                _compInfo = new CompatibilityInfo(apkfile.getCanonicalPath());
                if (verifier.verifyApk(apkfile) < 0) {
                    failed++;
                }
            }
            
            // _batchSum stays null if no apk reached writeApkStats; the batch totals are written
            // only when more than one apk was listed.
            if (_batchSum != null) {
                writeBatchApkFinalStats(apkFiles.size() > 1);
                _batchSum.close();
            }
        } catch (Exception e) {
            _msgHandler.handleError(e.toString());
            return -2;
        }
        
        return apkFiles.size() - failed;
    }

    /**
     * This method allows external applications to perform compatibility 
     * testing directly.
     * @param androSdkPath
     * @param apkPath
     * @param blacklistPath
     * @return CompatibilityInfo
     */
    public CompatibilityInfo compatibilityTest(String androSdkPath, String apkPath, String blacklistPath) {
        _compInfo = new CompatibilityInfo(apkPath);
        if (setAndroidSdkDir(androSdkPath) < 0) {
            return _compInfo;
        }
        
        File apkfile = CmdUtil.getAbsoluteFile(apkPath);
        if (checkApkFile(apkfile) < 0) {
            return _compInfo;
        }

        if (setBlacklistFile(blacklistPath) < 0) {
            return _compInfo;
        }

        verifyApk(apkfile);
        return _compInfo;
    }

    /**
     * Returns 0 for a readable regular file whose path ends in APK_EXTENSION (a case-sensitive
     * match), and -1 otherwise after reporting the error.
     */
    static int checkApkFile(File apkfile) {
        if (!apkfile.isFile() || !apkfile.canRead()) {
            handleError("Cannot access apk file: " + apkfile.getAbsolutePath());
            return -1;
        }
        
        if (!apkfile.getPath().endsWith(CmdUtil.APK_EXTENSION)) {
            handleError("Not an .apk file: " + apkfile.getAbsolutePath());
            return -1;
        }
        
        return 0;
    }
    
    /**
     * A directory set earlier is kept while it is still a readable directory, and the argument is
     * then ignored. Otherwise a null path falls back to ANDROID_HOME. The directory is accepted
     * only if aapt is readable at AAPT_PATH inside it, and an empty path reports
     * NEED_ANDROID_SDK_PATH.
     */
    static int setAndroidSdkDir(String androSdkPath) {
        if (_androidSdkDir == null || !_androidSdkDir.isDirectory() || !_androidSdkDir.canRead()) {
            if (androSdkPath == null) {
                androSdkPath = getAndroidSDKPathFromSystem();
            }

            _androidSdkDir = CmdUtil.getAbsoluteFile(androSdkPath);
            if (!_androidSdkDir.isDirectory() || !(new File(_androidSdkDir, CmdUtil.AAPT_PATH)).canRead()) {
                handleError((androSdkPath.length() > 0)? "Not a directory for Android SDK: " + androSdkPath: NEED_ANDROID_SDK_PATH);
                return -1;
            }
        }
        
        return 0;
    }

    /**
     * Same caching as setAndroidSdkDir. A null or empty path uses the default file. The file must
     * be a non-empty regular file ending in XML_EXTENSION and readable, or -1 is returned.
     */
    static int setBlacklistFile(String blacklistPath) {
        if (_blacklistFile == null || !_blacklistFile.isFile() || !_blacklistFile.canRead()) {
            if (blacklistPath == null || blacklistPath.isEmpty()) {
                try {
                    _blacklistFile = getDefaultBlackListFile();
                } catch (URISyntaxException e) {
                    handleError("Could not get default blacklist file: " + e.getMessage());
                }
            } else {
                _blacklistFile = CmdUtil.getAbsoluteFile(blacklistPath);
            }
            
            if (!_blacklistFile.isFile() || !_blacklistFile.getPath().endsWith(CmdUtil.XML_EXTENSION) ||  _blacklistFile.length() == 0) {
                handleError("Not a proper blacklist file: " + blacklistPath);
                return -1;
            }
            
            if (!_blacklistFile.canRead()) {
                handleError("Cannot read blacklist file:" + _blacklistFile.getAbsolutePath());
                return -1;
            }
        }
        
        return 0;
    }
    
/**
 * This class method first checks the process environment that may have been set 
 * by the system for {@link #ANDROID_HOME}. Should not have that set, it will then 
 * be looked for in the default property setting.
 * @return the file system path for the installed Android SDK
 */    
    public static String getAndroidSDKPathFromSystem() {
        String path = System.getenv(ANDROID_HOME);
        if (path == null || path.isEmpty()) {
            path = System.getProperty(ANDROID_HOME);
        }
        
        return (path == null)? "": path;
    }

    /**
     * Tries the relative path from the working directory first. Otherwise it finds this class as a
     * resource: for "file:/x/lib/tool.jar!/net/..." it cuts at '!', takes the URI path
     * /x/lib/tool.jar, goes up two levels to /x, and returns /x/blackberry/ plus the xml name.
     */
    static File getDefaultBlackListFile() throws URISyntaxException {
        File blacklistFile = new File(_blacklistXml);
        if (!blacklistFile.canRead()) {
            String mainCls = Apk2BarVerifier.class.getName().replaceAll("\\.", "/");
            String path = Apk2BarVerifier.class.getClassLoader().getResource(mainCls + ".class").getPath();
            path = path.substring(0, (path.indexOf('!') > 0)? path.indexOf('!'): path.lastIndexOf(mainCls));
            URI uri = new URI(path);
            File parentDir = new File(uri.getPath()).getParentFile().getParentFile(); //get out of the .jar
            blacklistFile = new File(parentDir, _blacklistXml.substring(2)); // relative path without the leading ".."
        }
        
        return blacklistFile;
    }

    /**
     * Returns 0 when checking finished and -1 on any exception, after reporting it. Issue output
     * goes through the write* helpers, and the per-apk summary is written last by writeApkStats.
     */
    public int verifyApk(File apkFile) {
        _apkStats = new int[]{0, 0, 0, 0, 0};
        
        try {
            if (_ce == null) {
                _ce = new CompatibilityExcepts(_blacklistFile);
            }
            
            // Clearing the stream makes initApkWrn open a new warning file and a new written-issue
            // list for this apk.
            _apkWrn = null;
            _apkPath = apkFile.getCanonicalPath();

            AndroidManifestParser parser = new AndroidManifestParser(CmdUtil.getAndroUtilityPath(_androidSdkDir, "aapt"), _apkPath);            
            AndroidManifest am = parser.parseManifest();
            
            // Display basic app info
            _msgHandler.handleSeqMessage(++_nb, am.getInfo());
            
       //
       // Check for compatibility issues.
       //
            validateIcons(am);
            if (!CmdUtil.isAPKSigned(apkFile)) {
                APIssue issue = _ce.new APIssue("APK file must be signed",
                        5, 15);
                writeIssue(issue);
            }

            // check features
            for (String feature : am.getFeatures()) {
                for (APIssue ai : _ce.nonFeatures) { 
                    if (feature.equals(ai.issueVal)) {
                        writeIssue(ai);
                    }
                }
            }
            
            // The blacklist's intent entry applies only when its value is INTENT_APP_WIDGET and
            // the manifest declares an app widget.
            if (_ce.nonIntent != null && _ce.nonIntent.issueVal.equals(CmdUtil.INTENT_APP_WIDGET) && am.isIntentAppWidget()) {
                writeIssue(_ce.nonIntent);
            }

            // Each library not listed in usesLibExcepts is reported with its name, but all of them
            // share the same usesLibraryReq entry. Because an entry already written is skipped,
            // only the first such library appears for each apk.
            if (_ce.usesLibraryReq != null && am.getUsesLibraries().size() > 0) {
                for (String lib: am.getUsesLibraries()) {
                    if (!_ce.usesLibExcepts.contains(lib)) {
                        writeIssue(_ce.usesLibraryReq, lib);
                    }
                }
            }
            
            // An entry is reported when its value is above the limit; if the limit is 10 and the
            // apk declares 14, the line ends in ":found=14".
            if (_ce.minSdkVersion != null && am.getMinSdkVersion() > _ce.minSdkVersion.issueNVal) {
                writeVerIssue(_ce.minSdkVersion, am.getMinSdkVersion());
            }

            // A max or target version of 0 counts as undeclared and is skipped; max is reported
            // when below the limit and target when above it.
            if (_ce.maxSdkVersion != null && am.getMaxSdkVersion() > 0 && am.getMaxSdkVersion() < _ce.maxSdkVersion.issueNVal) {
                writeVerIssue(_ce.maxSdkVersion, am.getMaxSdkVersion());
            }
            
            if (_ce.targetSdkVersion != null && am.getTargetSdkVersion() > 0 && am.getTargetSdkVersion() > _ce.targetSdkVersion.issueNVal) {
                writeVerIssue(_ce.targetSdkVersion, am.getTargetSdkVersion());
            }
           
            int launchableCount = am.getLaunchableActivityCount();
            if (_ce.maxLaunchableCount != null && launchableCount > _ce.maxLaunchableCount.issueNVal) {
                writeVerIssue(_ce.maxLaunchableCount, launchableCount);
            }
            if (_ce.minLaunchableCount != null && launchableCount < _ce.minLaunchableCount.issueNVal) {
                writeVerIssue(_ce.minLaunchableCount, launchableCount);
            }

            checkUsesConfig(am);

            // check uses-permission
            for (String permission : am.getPermissions()) {
               for (APIssue ai: _ce.nonPerms) { 
                   if (permission.equals(ai.issueVal)) {
                       writeIssue(ai);
                   }
               }
            }
            
            // The manifest's native-code value is stored into the shared blacklist entry, and the
            // entry is reported only when that value is non-null.
            if (_ce.nativeCode != null) {
                if ((_ce.nativeCode.issueVal = am.getNativeCode()) != null) {
                    writeIssue(_ce.nativeCode);
                }
            }
            
            // Dex analysis has its own try, so an IOException here becomes an issue instead of
            // failing the whole apk.
            try {
                DexInfo dxi = new DexInfo(apkFile, _androidSdkDir);
                _msgHandler.handleMessage("dex: " + dxi.getInfo());
                
                for (String pkg : dxi._packages) {
                    APIssue ai;
                    if ((ai = _ce.getNonPackage(pkg)) != null) {
                        writeIssue(ai);
                    }
                }
                
                // For each blacklisted class, every dex method reference on that class is compared
                // as "class$member" against the blacklisted methods.
                for (APIssue nonClass : _ce.potential_nonClasses) {
                    for (FieldMethodItem fmi : dxi._methods) {
                        if (fmi._class.equals(nonClass.issueVal)) {
                            for (APIssue ai_ : _ce.nonMethods) {
                                if (ai_.issueVal.equals(fmi._class + '$' + fmi._field_method)) {
                                    writeIssue(ai_);
                                }
                            }
                        }
                    }
                }
                
                if (dxi._nativeUsageClss.size() > 0 && _ce.nonNativeAccess != null) {
                    JarEntry je = CmdUtil.matchEntry(apkFile, ".*\\.so");
                    // The blacklist impact is used if the apk contains any .so entry; otherwise
                    // native usage is reported with impact 1.
                    writeNativeUsage(apkFile.getName(), (je != null)? _ce.nonNativeAccess.issueImpact: 1, dxi._nativeUsageClss); 
                }
                
                if (dxi._intentActions.size() > 0 && _ce.nonIntentActions.size() > 0) {
                    for (APIssue ai_ : _ce.nonIntentActions) {
                        for (String a : dxi._intentActions) {
                            if (a.equals(ai_.issueVal)) {
                                writeIssue(ai_);
                            }
                        }
                    }
                }

                if (dxi._intentCategs.size() > 0 && _ce.nonIntentCategs.size() > 0) {
                    for (APIssue ai_ : _ce.nonIntentCategs) {
                        for (String c : dxi._intentCategs) {
                            if (c.equals(ai_.issueVal)) {
                                writeIssue(ai_);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                writeIssue(_ce.new APIssue(e.getMessage(), 2, 13));
            }
            
            // Runs before the warning file is closed, so the summary line is written into it; the
            // batch line is written even when there is no warning file.
            writeApkStats();
            if (_apkWrn != null) {
                _apkWrn.close();
            }
        } catch (Exception err) {
            handleError(err.getMessage());
            err.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Reports each entry point's icon and the default icon when CmdUtil.validateIcon returns a
     * negative value.
     */
    private void validateIcons(AndroidManifest am) throws IOException {
        for (AndroidActivity entryPoint : am.getEntryPoints()) {
            if (entryPoint.getIcon() != null && CmdUtil.validateIcon(entryPoint.getIcon()) < 0) {
                APIssue issue = _ce.new APIssue(String.format("Icon size must be 86x86(Activity %1$s)",
                        entryPoint.getActivityName()), 2, 14);
                writeIssue(issue);
            }
        }
        
        if (am.getDefaultIcon() != null && CmdUtil.validateIcon(am.getDefaultIcon()) < 0) {
            APIssue issue = _ce.new APIssue("Icon size must be 86x86",
                    2, 14);
            writeIssue(issue);
        }
    }

    /**
     * usesConfigs runs parallel to CompatibilityExcepts.reqKeys. Slot 1 only parses its tokens
     * into reqHKs and sets reqHK when its value is -1, so slot 2 relies on slot 1 being handled
     * first. Slot 2 is skipped when reqHK is false and the token at its value is positive. Slots 2
     * and 3 are decremented before the check.
     */
    private void checkUsesConfig(AndroidManifest am) throws IOException {
        String[] reqHKs = null;
        boolean reqHK = false;
        
        for (int i = 0; i < _ce.usesConfigs.length; i++) {
            APIssue ai = _ce.usesConfigs[i];
            if (ai != null) {
                int usesConfigVal = am.getUsesConfig(CompatibilityExcepts.reqKeys[i]);
                if (i == 1) {
                    reqHKs = getTokens(ai.issueVal);
                    if (usesConfigVal == -1) {
                        reqHK = true;
                    }
                } else {
                    if (i == 2 && usesConfigVal >= 1) {
                        if (!reqHK && Integer.parseInt(reqHKs[usesConfigVal]) > 0) {
                            continue;
                        }
                        usesConfigVal--;
                    }
                    if (i == 3) {
                        usesConfigVal--;
                    }
                    
                   // A value of -1 reports the plain issue if the entry ends in "true". A positive
                   // value picks a token: slot 3 with value 2 becomes 1, and for "a=b|c" it writes
                   // "a=b". Zero reports nothing.
                   if (usesConfigVal >= -1 && ai != null) {
                        if (ai.issueVal.endsWith("true") && usesConfigVal < 0) {
                            writeIssue(ai);
                        } else if (usesConfigVal > 0) {
                            writeTokIssue(ai, usesConfigVal);
                       }
                   }
                }
            }
        }
    }
    
    /**
     * The file name is the apk path with its last extension replaced by WRN_EXTENSION, so
     * /d/app.apk gives /d/app plus that extension.
     */
    private void initApkWrn() throws IOException {
        if (_apkWrn == null) {
            String apkWrnPath = _apkPath.substring(0, _apkPath.lastIndexOf('.')) + CmdUtil.WRN_EXTENSION;
            _apkWrn = new FileOutputStream(new File(apkWrnPath));
            _apkWrnList = new ArrayList<APIssue>();
        }
    }
    
    /**
     * Created next to the first apk that reaches this point, then shared by every later apk in the
     * run.
     */
    private void initBatchSum() throws IOException {
        if (_batchSum == null) {
            String batchSumPath = _apkPath.substring(0, _apkPath.lastIndexOf(File.separatorChar) + 1) + BATCH_SUMMARY;
            _batchSum = new FileOutputStream(new File(batchSumPath));
        }
    }

    /**
     * Writes one line per native-using class, without checking whether it was already written, and
     * uses ":impact:" as the separator.
     */
    private void writeNativeUsage(String apkFn, int impct, List<String> nativeClss) throws IOException {
        initApkWrn();
        String issueType = CompatibilityExcepts.ISSUE_TYPES[_ce.nonNativeAccess.issueTypeIdx];
        for (String natcls : nativeClss) {
            String ol = issueType + ":impact:" + impct + ":" + natcls + '\n';
            writeApkWrn(ol, impct - 1, 1);
            _compInfo.addIssue(new Issue(issueType, natcls, impct));
        }
    }

    private void writeIssue(APIssue ai) throws IOException {
        writeVerIssue(ai, -1);
    }
    
    /**
     * Writes "TYPE:impact=N:value", adding ":found=V" only when foundVer is 0 or more; writeIssue
     * passes -1 to leave it out.
     */
    private void writeVerIssue(APIssue ai, int foundVer) throws IOException {
        initApkWrn();
        if (!_apkWrnList.contains(ai)) {
            _apkWrnList.add(ai);
            String issueVal = ai.issueVal + ((foundVer >= 0)? ":found=" + foundVer: "");
            String  ol = CompatibilityExcepts.ISSUE_TYPES[ai.issueTypeIdx] + ":impact=" + ai.issueImpact + ":" + issueVal + '\n';
            writeApkWrn(ol, ai.issueImpact - 1, 1);
            _compInfo.addIssue(new Issue(CompatibilityExcepts.ISSUE_TYPES[ai.issueTypeIdx], issueVal, ai.issueImpact));
        }
    }

    /**
     * Same as writeVerIssue, except the caller supplies the value written in place of ai.issueVal.
     */
    private void writeIssue(APIssue ai, String issueVal) throws IOException {
        initApkWrn();
        if (!_apkWrnList.contains(ai)) {
            _apkWrnList.add(ai);
            String  ol = CompatibilityExcepts.ISSUE_TYPES[ai.issueTypeIdx] + ":impact=" + ai.issueImpact + ":" + issueVal + '\n';
            writeApkWrn(ol, ai.issueImpact - 1, 1);
            _compInfo.addIssue(new Issue(CompatibilityExcepts.ISSUE_TYPES[ai.issueTypeIdx], issueVal, ai.issueImpact));
        }
    }

    /**
     * Writes the entry's first token, '=', and the token at idx; idx must be within the token
     * count from getTokens.
     */
    private void writeTokIssue(APIssue ai, int idx) throws IOException {
        initApkWrn();
        if (!_apkWrnList.contains(ai)) {
            _apkWrnList.add(ai);

            initApkWrn();
            String[] vals = getTokens(ai.issueVal);
            String issueVal = vals[0] + '=' + vals[idx];
            String ol = CompatibilityExcepts.ISSUE_TYPES[ai.issueTypeIdx] + ":impact=" + ai.issueImpact + ":" + issueVal + '\n';
            writeApkWrn(ol, ai.issueImpact - 1, 1);
            _compInfo.addIssue(new Issue(CompatibilityExcepts.ISSUE_TYPES[ai.issueTypeIdx], issueVal, ai.issueImpact));
        }
    }
    
    /**
     * sidx is the impact minus one, so impacts must be between 1 and 5 to stay within the five
     * counters.
     */
    private void writeApkWrn(String ol, int sidx, int inc) throws IOException {
        _apkWrn.write(ol.getBytes());
        _apkStats[sidx] += inc;
        _batchStats[sidx] += inc;
    }
    
    /**
     * Appends a line like "app.apk: [5]=0; [4]=2; ... [1]=1;", listing the highest impact first.
     */
    private void writeBatchApkStats(String apkName) throws IOException {
        initBatchSum();
        String ol = apkName + ':';
        for (int i = 4; i >= 0; i--) {
            ol += " [" + String.valueOf(i + 1) + "]=" + String.valueOf(_apkStats[i]) + ";";
        }
        ol += '\n';
        _batchSum.write(ol.getBytes());
        
        if (_compInfo != null) {
            _msgHandler.handleMessage(_compInfo.toString());
        }
    }

    /**
     * The legend comes from whichever CompatibilityInfo was created last.
     */
    private static void writeBatchApkFinalStats(boolean multi) throws IOException {
        if (_batchSum != null) {
            if (multi) {
                String ol = "Total batch warns: ";
                for (int i = 4; i >= 0; i--) {
                    ol += " [" + String.valueOf(i + 1) + "]=" + String.valueOf(_batchStats[i]) + ";";
                }
                _batchSum.write(("\n" + ol + "\n").getBytes());

                _msgHandler.handleMessage(ol);
            }
            
            if (_compInfo != null) {
                String legend = _compInfo.getImpactLegend();
                _batchSum.write(legend.getBytes());
                _msgHandler.handleMessage(legend);
            }
        }
    }

    /**
     * The impact summary goes into the warning file only if one was opened; the batch line uses
     * just the apk file name.
     */
    private void writeApkStats() throws IOException {
        if (_apkWrn != null) {
            String ol = "\n" + IMPACT_SUM;
            for (int i = 4; i >= 0; i--) {
                ol += " [" + String.valueOf(i + 1) + "]=" + String.valueOf(_apkStats[i]) + ";";
            }
            _apkWrn.write(ol.getBytes());
        }
        
        writeBatchApkStats(_apkPath.substring(_apkPath.lastIndexOf(File.separatorChar) + 1));
    }

    /**
     * Splits on both '=' and '|', so "key=0|1|1" gives ["key","0","1","1"]; StringTokenizer drops
     * empty tokens, which shifts later indexes.
     */
    private String[] getTokens(String val) {
        StringTokenizer st = new StringTokenizer(val, "=|");
        String[] toks = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++) {
            toks[i] = st.nextToken();
        }
        
        return toks;
    }
    
    /**
     * Each call overwrites errMsg, so the current CompatibilityInfo keeps only the last error.
     */
    private static void handleError(String msg) {
        _msgHandler.handleError(msg);

        if (_compInfo != null) {
            _compInfo.errMsg = msg;
        }
    }

}
