/*
 * Converts Android .apk files into .bar packages from the command line. main parses switches and
 * path arguments, pairs each apk with optional .cfg, .mf and .png files sharing its lower-case
 * base name, and then calls packageBar once per apk. packageBar runs Apk2BarVerifier.verify, and
 * only when the apk's Logger status stays below 6 and below the warning level does it stage icons,
 * the apk and the cfg in a temporary android folder. It then writes META-INF/MANIFEST.MF through
 * createBarManifestFile, which merges custom manifest lines section by section via CustomManifest
 * and picks the version through Version, and hands both folders to BarPackager.createBAR. Per-apk
 * statuses are tallied into a summary, and the exit code is -1 once the main logger's status
 * reaches the warning level.
 */
package net.rim.tools.apk2bar;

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

import javax.imageio.ImageIO;

import net.rim.tools.bar.BarPackager;
import net.rim.tools.bar.ManifestException;

import org.apache.commons.codec.binary.Base64;

/**
 * All of its own methods are static; main drives a run, and the other methods and nested classes
 * serve packageBar and its manifest writer.
 */
public final class Apk2Bar {

  /**
   * Printed as the first log line and used as the default Archive-Created-By value when a custom
   * manifest does not supply one.
   */
  private final static String TOOL_NAME = "Apk2Bar version 1.6.1";
  /**
   * Length an Entry-Point-Name is shortened to under -etr or -etl; this is separate from the
   * 50-character cut applied when the name is written.
   */
  private final static int MAX_ENTRY_POINT_NAME = 25;  // Max allowed name lenght

  /**
   * @param args
   *          the command line arguments
   */
  public static void main( final String args[] )
  {
    // Collects argument and discovery errors; a status of 6 after parsing makes main print the
    // usage text instead of processing anything.
    final Logger mainLogger = new Logger();

    mainLogger.log( TOOL_NAME );
    mainLogger.log( "Sample Devices Ltd \ufffd 2012 All rights reserved." );

    // Default command line options
    boolean help = false;
    boolean recursion = false;
    boolean useCustomManifest = false;
    boolean mergeManifests = false;
    boolean useCustomIcon = false;
    boolean devMode = false;
    // Default 6 equals the status main and packageBar treat as failure, so by default warnings
    // below it do not stop packaging; -w and -w1..-w5 lower the threshold so warnings at or above
    // it skip the apk.
    int warningLevel = 6;
    int truncation = 0; // default no truncation of the Entry-Point-Name
    // Consumed by createBarManifestFile: 0 writes every entry point, n writes only the n-th, and
    // 100 writes the last one (or the 100th).
    int launchableActivity = 0; // 0 = all, else 1, 2, .., 100 means the last one
    int succeededCount = 0;
    int skippedCount = 0;
    int failedCount = 0;
    // Replaced by -os; createBarManifestFile pads it to four dot-separated parts before writing
    // Application-Requires-System.
    String minOS = "2.0.0.7109";// The lowest supported version 
    String author = null;
    String author_id = null;
    String category = null; //e.g. "core.games" or "core.media"

    // Other needed vars
    Map<String, File> apkFiles = new HashMap<String, File>();
    Map<String, File> cfgFiles = new HashMap<String, File>();
    Map<String, File> mfFiles = new HashMap<String, File>();
    Map<String, File> iconFiles = new HashMap<String, File>();
    // Worklist of directories scanned after parsing; with -r, subdirectories found during the scan
    // are appended to it.
    List<File> folders = new ArrayList<File>();
    File androidSDK = null;
    File blackListFile = null;
    File targetDir = null;

    //- Main loop - processing the arguments
    for ( int i = 0; i < args.length; i++ ) {
      String arg = args[i];
      String argL = arg.toLowerCase();
      // Switches that take a value consume the next argument only when one exists, so a trailing
      // -os, -t, -a or -la with nothing after it changes nothing.
      boolean hasNext = i < args.length -1;

      if( argL.equals( "-h" ) ) {
        help = true;
      }
      else if( argL.equals( "-v" ) ) {
        // Returns right after the two banner lines already logged, without the summary or the
        // System.exit call.
        return;
      } else if( argL.equals( "-r" ) ) {
        recursion = true;
      }
      else if( argL.equals( "-os" ) ) {
        if (hasNext) {
          minOS = args[++i];
          // The value is kept in minOS even when it does not match; only the error is reported.
          if(!Apk2BarVerifier.MIN_OS_PATTERN.matcher(minOS).matches()){
            mainLogger.logError("Invalid minimal target OS version number: " + minOS);
          }
        }
      }
      else if( argL.equals( "-t" ) ) {
        if (hasNext) {
          targetDir = new File( args[++i]);
          // The target directory is created during parsing, before any apk is processed.
          if (!targetDir.isDirectory() && !targetDir.mkdirs() )
            mainLogger.logError("Cannot create target target directory: " +targetDir.getAbsolutePath());
        }
      }
      else if( argL.equals( "-rv" ) ) {}
      else if( argL.equals( "-w" ) ) warningLevel = 5;
      else if( argL.equals( "-w1" ) ) warningLevel = 1;
      else if( argL.equals( "-w2" ) ) warningLevel = 2;
      else if( argL.equals( "-w3" ) ) warningLevel = 3;
      else if( argL.equals( "-w4" ) ) warningLevel = 4;
      else if( argL.equals( "-w5" ) ) warningLevel = 5;
      else if( argL.equals( "-a" ) ) {
        if (hasNext) author = args[++i];
      }
      else if( argL.equals( "-d" ) ) {
        // The next argument is taken only when it is an existing file ending in .bar; otherwise i
        // is stepped back so that argument is parsed normally, and development mode is switched on
        // in both cases.
        if (hasNext) {
          final File dt = new File(args[++i]);
          if (dt.getName().endsWith(".bar") && dt.isFile())
            try {
              ZipFile dtf = new ZipFile(dt);
              Properties p = new Properties();
              // Properties accepts the "Key: Value" lines of the bar manifest; a missing entry or
              // unreadable archive ends in the catch below.
              p.load(dtf.getInputStream(dtf.getEntry("META-INF/MANIFEST.MF")));
              // Overrides an author set by an earlier -a; a later -a overrides the name but leaves
              // the author id from the token.
              author = p.getProperty("Package-Author");
              author_id = p.getProperty("Package-Author-Id");
              dtf.close();
            } catch (Exception e) {
              mainLogger.logError("Cannot extract debug token author: " +dt);
            }
          else i--; //put back the argument
        }
        devMode = true;
      }
      else if( argL.equals( "-m" ) ) useCustomManifest = true;
      else if( argL.equals( "-ma" ) ) {
        useCustomManifest = true;
        mergeManifests = true;
      }
      else if( argL.equals( "-etr" ) ) truncation = 1; //Entry-Point-Name is truncated from the Right
      else if( argL.equals( "-etl" ) ) truncation = 2; //Entry-Point-Name is truncated from the Left
      else if( argL.equals( "-etn" ) ) truncation = 0; //no truncation of the Entry-Point-Name
      else if( argL.equals( "-ci" ) ) useCustomIcon = true;
      else if( argL.equals( "-cg" ) ) category = "core.games";
      else if( argL.equals( "-cm" ) ) category = "core.media";
      else if( argL.equals( "-la" ) ) {
        // Form with the number as a separate argument, e.g. "-la 2"; a non-numeric value is
        // reported and launchableActivity stays unchanged.
        if (hasNext) {
          String s = args[++i];
          try{
            launchableActivity = Integer.parseInt(s);
          } catch (NumberFormatException e){
            mainLogger.logError("Invalid argument: -la " + s);
          }
        }
      }
      else if( argL.startsWith( "-la" ) ){
        // Joined form such as "-la3"; it is tested after the exact "-la" match, so only arguments
        // with a suffix get here.
        try{
          launchableActivity = Integer.parseInt(arg.substring(3));
        } catch (NumberFormatException e){
          mainLogger.logError("Invalid argument: " + arg);
        }
      }
      else { //Try to interpret it as no switch
        // A bare argument must be an existing path: files are sorted by extension, a directory
        // that passes the SDK check becomes the SDK, and any other directory is queued for
        // scanning.
        File f = new File( arg );
        if (f.exists()) {
          if ( f.isFile() )
          {
            // addFile reports a conflict when two different apks reduce to the same key, and the
            // later one replaces the earlier.
            if ( argL.endsWith( ".apk" ) ) addFile(mainLogger, apkFiles, f);
            else if( argL.endsWith( ".xml" ) ) //search for blacklist files
            {
              // we already have a blacklist file
              if ( blackListFile != null ) mainLogger.logError( "Multiple blacklist files provided." );
              else blackListFile = f;
            }
            else if( argL.endsWith( ".cfg" ) ) addFile(mainLogger, cfgFiles, f);
            else if( argL.endsWith(".mf" )) addFile(mainLogger, mfFiles, f);
            else if( argL.endsWith(".png" )) addFile(mainLogger, iconFiles, f);
            else mainLogger.logError( "Unknown file argument: " + f.getAbsolutePath());
          }
          else if( Apk2BarVerifier.checkAndroidSDK( f ) ) {// test if this dir is Android SDK
            // Only the first SDK directory is used; any further one is an error.
            if ( androidSDK != null ) mainLogger.logError( "Multiple Android SDK paths provided." );
            else androidSDK = f;
          }
          else {//assume it is a folder
            folders.add(f);
          }
        }
        else mainLogger.logError( "Invalid argument: " + arg );
      }
    }
    // Android SDK sanity check
    if ( androidSDK == null ) {
      // Fallback when no SDK directory was given; a missing or invalid ANDROID_HOME is an error
      // that leads to the usage text.
      String aHome = System.getenv( "ANDROID_HOME" );
      if ( aHome == null ) mainLogger.logError( "Android SDK path is not set." );
      else {
        androidSDK = new File( aHome );
        if ( !Apk2BarVerifier.checkAndroidSDK( androidSDK ) ) mainLogger.logError( "Invalid %ANDROID_HOME% path: " + aHome );
      }
    }

    // Usage is printed for -h, for any parse error that left status 6, or when neither an apk nor
    // a folder was given; nothing is converted and the summary reports zero files.
    if (help || mainLogger.getStatus() == 6 || apkFiles.size() + folders.size() == 0) {
      mainLogger.log( "apk2bar is a tool to verify & convert apk files to bar files." );
      mainLogger.log( "Usage :" );
      mainLogger.log( "   apk2bar <source files or folders> [<blacklist file>] [<Android-SDK path>] [-t <bar folder>][-w[1-5]] [-a <author name>] [-d [<debug-token file>]] [-m] [-rv] [-etr|-etl|-etn] [-ci] [-la<n>] [-R] [-os <version>]" );
      mainLogger.log( "Where:" );
      mainLogger.log( "   <source file(s) or folder(s)> - the relative or absolute path(s) of .apk, .cfg, .mf, and .png file(s) or folder(s) containing the file(s) for conversion" );
      mainLogger.log( "   [<blacklist file>]            - optional path to a custom blacklist file; If specified along with the -w[<l>] option will force re-verification" );
      mainLogger.log( "   [<Android-SDK path>]          - the path of Android SDK; If not specified set %ANDROID_HOME% system environment variable");
      mainLogger.log( "   [-v]                          - prints tool version");
      mainLogger.log( "   [-t <bar folder>]             - optional target folder where the bar(s) will be generated; Otherwise the apk source folder is used"  );
      mainLogger.log( "   [-w[1-5]]                     - filter out bar generation for warnings of or above this level [1..5];-w with no level means -w5" );
      mainLogger.log( "   [-a <author name>]            - Package-Author name for the bar files otherwise will use %USERNAME% or $USER" );
      mainLogger.log( "   [-d [<debug-token file>]]     - set  Application-Development-Mode: true with optional debug-token .bar file to be used for the Package-Author /Id attributes" );
      mainLogger.log( "   [-m]                          - use custom manifest file(s); e.g. Helloworld.apk to use Helloworld.MF" );
      mainLogger.log( "   [-ma]                         - add custom attributes from custom manifest file(s); e.g. Helloworld.apk to include attributes from Helloworld.MF" );
      mainLogger.log( "   [-ci]                         - use custom icon file(s) for each app 1st Entry-Point; e.g. Helloworld.apk to use Helloworld.png" );
      mainLogger.log( "   [-etr |-etl | -etn]           - Entry-Point-Name -truncate-right (default), -truncate-left or no-truncation");
      mainLogger.log( "   [-la<n>]                      - pick launchable-activity n | n=0, 1, 2,.. | 0 (default) = all, 1 = 1st, .., 100 = last" );
      mainLogger.log( "   [-os <version>]               - optional specification of the minimal target OS version; e.g. 2.1, 10, or 10.0.9" );
      mainLogger.log( "   [-r]                          - find .apk, .cfg, .mf, and .png files recursively in specified folders" );
    }
    else {
      //complete the filling in the maps with missed auxiliary files
      if (folders.isEmpty() && apkFiles.size() == 1) {
        // The .mf and .png pairing below also needs -m/-ma or -ci respectively, while a .cfg is
        // paired regardless of options.
        String key = toKey(apkFiles.values().iterator().next());
        if (!cfgFiles.containsKey(key))
          if (cfgFiles.size() == 1) {
            File cfg = cfgFiles.values().iterator().next();
            if (cfg != null) cfgFiles.put(key, cfg);
          } else if (cfgFiles.size() > 1) mainLogger.logError( "Too many cfg files and none of them is matching apk name." );
        
        if ( useCustomManifest && !mfFiles.containsKey(key) )
          if (mfFiles.size() == 1) {
            File mf = mfFiles.values().iterator().next();
            if (mf != null) mfFiles.put(key, mf);
          } else if (mfFiles.size() > 1) mainLogger.logError( "Too many Manifest files and none of them is matching apk name." );
        
        if ( useCustomIcon && !iconFiles.containsKey(key) )
          if (iconFiles.size() == 1) {
            File icon = iconFiles.values().iterator().next();
            if (icon != null) iconFiles.put(key, icon);
          } else if (iconFiles.size() > 1) mainLogger.logError( "Too many Icon files and none of them is matching apk name." );
      }
      
      //search for better matches for the apk files in their receptive folders
      for(File apk: apkFiles.values()) {
        // apk entries are canonical files (addFile), so getParentFile gives their real directory;
        // a same-named sibling that differs from a file paired above, e.g. app.cfg next to app.apk
        // after push.cfg was paired, is reported as a conflict.
        String aName = toKey(apk);
        if (apk.isFile()) for(File f: apk.getParentFile().listFiles()) if (f.isFile()){
          String fName = f.getName().toLowerCase();
          if (fName.equals(aName + ".cfg")) addFile(mainLogger, cfgFiles, f);
          else if (useCustomManifest && fName.equals(aName + ".mf")) addFile(mainLogger, mfFiles, f);
          else if (useCustomIcon && fName.equals( aName + ".png" ) ) addFile(mainLogger, iconFiles, f);
        }
      }
      
      // let's discover the files
      final ArrayList<File> auxiliaryFiles = new ArrayList<File>(); //collect the auxiliary files for delayed processing
      // Takes the last queued folder first, so the tree is walked depth-first; without -r,
      // subdirectories are dropped.
      while (folders.size() > 0) {
        for(File f: folders.remove(folders.size() - 1).listFiles()){
          if( f.isFile() ) {
            String fName = f.getName().toLowerCase();
            if( fName.endsWith( ".apk" ) ) addFile(mainLogger, apkFiles, f);
            else if( fName.endsWith( ".cfg" ) || fName.endsWith( ".mf") || fName.endsWith( ".png" ))
              auxiliaryFiles.add(f);
          }
          else if (recursion) folders.add(f);
        }
      }
      
      // let's collect the auxiliary files
      for(File f: auxiliaryFiles) if (apkFiles.containsKey(toKey(f))) { // register only configurations associated with selected apk files
        String fName = f.getName().toLowerCase();
        if (fName.endsWith( ".cfg" ) ) addFile(mainLogger, cfgFiles, f);
        else if (useCustomManifest && fName.endsWith( ".mf" ) ) addFile(mainLogger, mfFiles, f);
        else if (useCustomIcon && fName.endsWith( ".png" ) ) addFile(mainLogger, iconFiles, f);
      }
      
      // report ignored custom manifests if the custom manifest option is disabled
      if ( !useCustomManifest && !mfFiles.isEmpty() ) {
        mainLogger.log( "Command line option -m or -ma should be specified, otherwise custom manifest files are ignored." );
        mfFiles.clear();
      }
      
      // report ignored custom icons if using icons option is disabled
      if ( !useCustomIcon && !iconFiles.isEmpty() ) {
        mainLogger.log( "Command line option -ci should be specified, otherwise custom icon files are ignored." );
        iconFiles.clear();
      }
      
      // Processing files
      try {
        // One blacklist is built and shared by every apk; if its constructor throws, no apk is
        // processed and the counts stay zero.
        final BlackList blackList = new BlackList( blackListFile, minOS);
        for ( File apkFile : apkFiles.values() )
        {
          // output target log
          Logger apkLogger;
          try {
            // Each apk gets its own Logger tied to the apk, the target directory and the main
            // logger; its status decides the tally below.
            apkLogger = new Logger(apkFile, targetDir, mainLogger);
            String fName = toKey(apkFile);
            if ( useCustomManifest ) {
              File customManifest = mfFiles.get(fName);
              // A missing custom manifest only logs at level 1; packaging goes on with a generated
              // manifest.
              if (customManifest == null) apkLogger.log( "Custom Manifet file not found", 1 );
            }
            
            // Any of the three auxiliary lookups may be null; packageBar checks each before use.
            packageBar( apkFile, cfgFiles.get(fName), mfFiles.get(fName), iconFiles.get(fName), blackList, androidSDK, mergeManifests, devMode, warningLevel,
                truncation, launchableActivity, minOS, author, author_id, category, targetDir, apkLogger );

            apkLogger.close();
            // Status 6 counts as failed, a status at or above the warning level as skipped,
            // anything lower as succeeded; an exception counts as failed.
            if ( apkLogger.getStatus() == 6 ) failedCount++;
            else if ( apkLogger.getStatus() >= warningLevel ) skippedCount++;
            else succeededCount++;
          }
          catch (Exception e) {
            mainLogger.logError( "Exception during packaging: " + e.getLocalizedMessage(), e );
            failedCount++;
          }
        }
      } catch ( Exception e ) {
        mainLogger.logError( "Exception during blacklist parsing: " + e.getLocalizedMessage(), e );
      }
      
    }
    // reporting collective status
    mainLogger.log( "Summary: Total Apk files # " + apkFiles.size() + " succeeded: " + succeededCount + " skipped: " + skippedCount  + " failed: " + failedCount );
    mainLogger.close();
    // Only the main logger's status decides the exit code: -1 when it reached the warning level, 0
    // otherwise.
    System.exit( mainLogger.getStatus() >= warningLevel? -1 : 0 );
  }
  
  /**
   * Strips only the last extension and only when the dot is not the first character: "My.App.apk"
   * gives "my.app", while ".cfg" stays ".cfg".
   */
  private static String toKey(File f) {
    final String fName = f.getName().toLowerCase();
    final int i = fName.lastIndexOf( '.' );
    return i > 0 ? fName.substring( 0, i ) : fName;
  }

  /**
   * Canonicalizing first lets the same file given through two different paths count as one; on an
   * IOException the path is used as given.
   */
  private static void addFile(final Logger logger, final Map<String, File> map, File f) {
    try {
      f = f.getCanonicalFile();
    } catch (IOException e) {}
    File previous = map.put(toKey(f), f);
    // A different file with the same key replaces the earlier one and is reported, so the last
    // file seen wins.
    if (previous != null && !previous.equals(f)) logger.logError( "Conflicting files: " + f.getAbsolutePath()  + " and: " + previous.getAbsolutePath());
  }

  /**
   * Verifies the apk file and packages it into a bar file.
   */
  public static void packageBar( final File apkFile, final File cfgFile, final File customManifestFile, final File customIconFile,
      final BlackList bl, final File androidSDK, final boolean mergeManifests, boolean devMode, final int warningLevel, int truncation, int launchableActivity,
      String minOS, final String author, final String author_id, String category, File targetDir, final Logger logger )
  {
    // 1.) verify if this apk file is valid
    final AndroidManifest am = Apk2BarVerifier.verify( apkFile, bl, androidSDK, logger );

    File tempDir = null;
    // 2.) create bar zip/jar file using BarPackager
    if ( logger.getStatus() == 6 || am == null ) {
      logger.log( "Packaging failed for verificatin errors." );
    }
    else if ( logger.getStatus() >= warningLevel ) {
      logger.log( "Packaging skipped for compatibility warnings level >= " + warningLevel );
    }
    else try {
      // Parameters needed by BarPackager
      if (targetDir == null) targetDir = apkFile.getParentFile();
      else targetDir.mkdirs();
      // Replaces everything after the last dot with ".bar"; e.g. Game.apk becomes Game.bar.
      File barFile = new File( targetDir, apkFile.getName().substring( 0, apkFile.getName().lastIndexOf( "." ) ) + ".bar" );
      
      // Prepare temporary folders
      tempDir = File.createTempFile( barFile.getName(), "resources" );
      tempDir.delete();
      tempDir.mkdirs();
      tempDir.deleteOnExit();

      // Everything staged under this folder is packaged as the bar's resources, which is why
      // entry-point icons are later referenced with an "android/" prefix.
      File resourceTemp = new File( tempDir, "android" );
      resourceTemp.mkdirs();
      resourceTemp.deleteOnExit();

      File metaTemp = new File( tempDir, "META-INF" );
      metaTemp.mkdirs();
      metaTemp.deleteOnExit();

      // 3) Seek icons, 4) copy needed resources
      
      // overriding icons by custom icons
      String customIcon = null;
      // A custom icon is copied and resized in custom mode; if that throws, customIcon stays null
      // and the apk's own icons are used instead.
      if ( customIconFile != null && customIconFile.isFile() ) {
        try {
          copy( new FileInputStream( customIconFile ), new File( resourceTemp, customIconFile.getName() ) );
          resize( new File( resourceTemp, customIconFile.getName() ), logger, true );
          customIcon = customIconFile.getName();
          logger.log( "Using custom icon: " + customIconFile.getAbsolutePath() );
        } catch ( Exception e ) {
          logger.logError( "Error while preparing custom icon: " + customIconFile.getAbsolutePath(), e );
        }
      }
      
      if ( customIcon == null ) {
        ZipFile apkZipFile = null;
        try {
          apkZipFile = new ZipFile( apkFile );
          // am.icons maps the staged file name to the icon's path inside the apk; entries with no
          // path or not present in the zip are skipped.
          for ( Map.Entry<String, String> icon : am.icons.entrySet() ) {
            if ( icon.getValue() != null ) {
              ZipEntry entry = apkZipFile.getEntry( icon.getValue() );
              if ( entry != null ) {
                File f = new File( resourceTemp, icon.getKey() );
                copy( apkZipFile.getInputStream( entry ), f );
                // Resized in non-custom mode, so small apk icons are kept without an error.
                resize( f, logger, false );
              }
            }
          }
        } finally {
          if ( apkZipFile != null ) apkZipFile.close();
        }
      }
      // copy apk
      copy( new FileInputStream( apkFile ), new File( resourceTemp, apkFile.getName() ) );

      // 5) attach the configuration file, 6) create MANIFEST.MF

      // register accompanying configuration file
      if ( cfgFile != null && cfgFile.isFile() ) {
        try {
          logger.verbose( "Attaching configuration file: " + cfgFile.getAbsolutePath() );
          // The cfg is always staged under the fixed name android.cfg, whatever its own name.
          copy( new FileInputStream( cfgFile ), new File( resourceTemp, "android.cfg" ) );
        } catch ( IOException e ) {
          logger.logError( "Exception when copying: " + cfgFile.getAbsolutePath(), e );
        }
      }
      else if ( am.features.contains( "com.google.android.c2dm" ) || am.permissions.contains( "com.google.android.c2dm.permission.RECEIVE" ) )
        logger.log( "Missing PUSH configuration file: " + apkFile.getName().substring( 0, apkFile.getName().length() - 3 ) + "cfg ", 3 );

      // A custom manifest is copied verbatim only without -ma; with -ma it goes to
      // createBarManifestFile below and is merged into the generated one.
      if ( customManifestFile != null && customManifestFile.isFile() && !mergeManifests ) {
        try {
        logger.verbose( "Using custom manifest file: " + customManifestFile.getAbsolutePath() );
        copy( new FileInputStream( customManifestFile ), new File( metaTemp, "MANIFEST.MF" ) );
        } catch ( IOException e ) {
          logger.logError( "Exception when copying: " + customManifestFile.getAbsolutePath() , e );
        }
      }
      else {
        Version lastVer = null; 
        String barpath= barFile.getAbsolutePath();
        // The .lsv file sits beside the bar with the same base name, e.g. /out/Game.bar gives
        // /out/Game.lsv; only its first line is read as a Version.
        File lastSig = new File(barpath.substring(0, barpath.lastIndexOf( '.' ) + 1) + "lsv"); //the file with Last Signed Version
        if (lastSig.isFile()) {
          BufferedReader br = null;
          try {
            br = new BufferedReader(new FileReader(lastSig));
            lastVer = new Version( br.readLine() );
          } catch (IOException e) {
            logger.logError( "Cannot read last version file: " + lastSig.getAbsolutePath(), e );
          } finally {
            // An IOException from close propagates to the outer catch and aborts packaging for
            // this apk.
            if (br != null) br.close();
          }
        }
        createBarManifestFile( am, new File( metaTemp, "MANIFEST.MF" ), resourceTemp, author, author_id , devMode, truncation, category, lastVer, launchableActivity, customIcon, customManifestFile, minOS, logger );
      }
      
      try {
        // 7) Start packaging
        BarPackager.createBAR( metaTemp.getAbsolutePath(), null, false, barFile.getAbsolutePath(), new String[] { resourceTemp.getAbsolutePath() } );
      } catch ( ManifestException e ) {
        logger.logError( "Manifest Exception during packaging: " + barFile.getAbsolutePath(), e );
      } catch ( Exception e ) {
        logger.logError( "Exception during packaging: " + barFile.getAbsolutePath(), e );
      }

    } catch ( IOException e ) {
      logger.logError( "Exception during packaging: " + apkFile.getAbsolutePath(), e );
    } finally {
      // Delete temporary resources
      if (tempDir != null) deleteTree( tempDir );
    }
  }
  
  /**
   * Removes children before their parent, since File.delete cannot remove a non-empty directory.
   */
  private static void deleteTree(File f) {
    if (f.isDirectory()) for(File ff: f.listFiles()) deleteTree(ff);
    f.delete();
  }

  /**
   * Takes ownership of the input stream and closes it in every case; parent folders are created
   * and the target is also marked for deletion on JVM exit.
   */
  static void copy( final InputStream in, final File targetFile ) throws IOException {
    // 0xFFFF gives a 65535-byte buffer; each read's count is written until read returns -1.
    byte[] b = new byte[0xFFFF];
    try {
      targetFile.getParentFile().mkdirs();
      FileOutputStream out = new FileOutputStream( targetFile );
      try {
        for ( int i = in.read( b ); i >= 0; i = in.read( b ) )
          out.write( b, 0, i );
      } finally {
        out.close();
        targetFile.deleteOnExit();
      }
    } finally {
      in.close();
    }
  }
  
  /**
   * Leaves icons from 72 up to 114 pixels per side unchanged, only reports custom icons smaller
   * than 72 in both directions, and scales anything over 114 in either direction down in place.
   */
  private static void resize(final File iconFile, final Logger logger, boolean custom) throws IOException {
      final BufferedImage ciImg = ImageIO.read( iconFile );
      // ImageIO.read returns null for formats it has no reader for; the file is then left as
      // copied.
      if (ciImg == null) logger.logError("Error while reading icon: " + iconFile.getName() );
      else {
        int w = ciImg.getWidth();
        int h = ciImg.getHeight();
        if (w < 72 && h < 72) {
          if (custom) logger.logError("Custom icon file must be min 72x72 (best 114x114): " + iconFile.getName());
        }
        else if (w > 114 || h > 114) {
          // The longer side becomes 114 and the other is scaled with integer division: 192x144
          // gives h = 144*114/192 = 85, so 114x85; 60x200 gives 34x114.
          if (w > h) {
            h = h * 114 / w;
            w = 114;
          }
          else { 
            w = w * 114 / h;
            h = 114;
          }
          logger.log( "Resizing " + (custom? "custom icon " : "icon ") + iconFile.getName() + " " + ciImg.getWidth() + "x" + ciImg.getHeight() + " -> " + w + "x" + h );

          // TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so such images are
          // redrawn as ARGB; other types are kept.
          BufferedImage resized = new BufferedImage(w, h, ciImg.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : ciImg.getType());
          Graphics2D g = resized.createGraphics();
          g.drawImage(ciImg, 0, 0, w, h, null);
          g.dispose();
    
          // The output format is the text after the last dot of the file name, e.g. "png", and the
          // resized image overwrites the original file.
          ImageIO.write(resized, iconFile.getName().substring( iconFile.getName().lastIndexOf(".") + 1), iconFile);
        }
      }
  }
  
  /**
   * Cuts to the first i characters and logs a level-2 warning; null and short values pass through
   * unchanged.
   */
  private static String cut(final Logger l, final String value, final int i) {
    if (value != null && value.length() > i) {
      l.log("Manifest value '" + value + "' has to be cut to " + i + " characters.", 2);
      return value.substring(0, i);
    }
    return value;
  }

  /**
   * Writes the sections in a fixed order, Archive, Package, Application, one per written entry
   * point, then the leftover custom lines and, in development mode, asset digests; each section
   * takes only custom lines at the head of what remains, so custom sections out of this order end
   * up copied verbatim at the end.
   */
  private static void createBarManifestFile( final AndroidManifest androidManifest, final File barManifestFile, final File androidTmpResourcesFolder,
          final String pkgAuthor, final String pkgAuthor_Id, final boolean devmode, final int eptm, final String categ, final Version lastVer, final int las, final String custIcon, final File customManifestFile, String minOS, final Logger logger ) throws IOException {

    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream( barManifestFile ), "UTF-8"));

    // With a null or missing file the custom manifest is empty and every value below falls back to
    // its default.
    final CustomManifest customManifest = new CustomManifest( customManifestFile, logger );

    CustomManifest.Section section = customManifest.nextSection("Archive-");
    // get returns the custom value when present, otherwise the default, and removes the key so
    // writeTheRest emits only custom keys not written explicitly.
    out.write(section.get("Archive-Manifest-Version", "1.1"));
    out.write(section.get("Archive-Created-By", TOOL_NAME));
    section.writeTheRest(out);
    out.write( "\n" );

    section = customManifest.nextSection("Package-");
    // Author falls back to USERNAME, then USER, when no -a or debug token supplied one.
    String user = pkgAuthor;
    if ( user == null || user.isEmpty() ) {
      // USER for UNIX, USERNAME for WINDOWS
      user = System.getenv( "USERNAME" );
      if ( user == null || user.isEmpty() ) user = System.getenv( "USER" );
    }
    out.write(section.get("Package-Author", cut(logger, user, 50)));
    String authorID = "";
    try {
      // An explicit author id wins; otherwise it is derived from the author name, and a null name
      // makes formatID throw, leaving the id empty.
      authorID = pkgAuthor_Id != null && !pkgAuthor_Id.isEmpty() ? pkgAuthor_Id : formatID( user );
    } catch ( Exception e ) {
      logger.logError( "Author ID is empty.", e );
    }   
    out.write(section.get("Package-Author-Id", authorID));
    
    // Package name
    out.write(section.get("Package-Name", androidManifest.packageName));
    String packageID = "";
    try {
      packageID = formatID( androidManifest.packageName );
    } catch ( Exception e ) {
      logger.logError( "Package ID is empty.", e );
    }   
    out.write(section.get("Package-Id", packageID));

    // Version
    Version version = new Version(androidManifest.packageVersionName);
    if (version.isValid()) logger.verbose("Package version set to: " + version.toString() + " based on android:versionName" );
    else {
      String versionCode = androidManifest.packageVersionCode;
      if (androidManifest.packageVersionCode != null && !androidManifest.packageVersionCode.isEmpty()){
        version = new Version(Integer.parseInt(versionCode));
        if (version.isValid()) logger.verbose( "Package version set to: " + version.toString() + " based on android:versionCode: " + versionCode );
        else logger.logError("Invalid android:versionCode: " + versionCode );
      }
      else{
        version = new Version(0L);
        logger.verbose("Package version set to default: " + version.toString());
      }
    }
    if (lastVer != null && lastVer.isValid() && lastVer.compareTo(version) >= 0) {
      lastVer.increment();
      if (lastVer.isValid()) {
        version = lastVer;
        logger.verbose("Package version increased to: " + version.toString() + " based on found .lsv (last signed version) file");
      }
    }
    out.write( section.get( "Package-Version", version.toString() ) );
    String packageVersionID = "";
    try {
      packageVersionID = formatID( version.toString() );
    } catch ( Exception e ) {
      logger.logError( "Package version ID is empty.", e );
    }   
    out.write(section.get("Package-Version-Id", packageVersionID));

    out.write(section.get("Package-Type", "application"));
    out.write(section.get("Package-Architecture", "armle-v7"));
    section.writeTheRest(out);
    out.write( "\n" );

    //Application
    section = customManifest.nextSection("Application-");
    String appn = androidManifest.appLabel;
    if ( appn == null || appn.isEmpty() ) {
      // Falls back to the bar name taken from the staging path:
      // ".../Game.bar12345resources/META-INF/MANIFEST.MF" yields the text between the last
      // separator before ".bar" and ".bar", i.e. "Game".
      final String bn = barManifestFile.getPath(); //may be .../name.barnnnnn/META-INF/MANIFEST.MF
      final int barIdx = bn.lastIndexOf(".bar");
      if (barIdx > 0) {
        final int idx = bn.substring(0, barIdx).lastIndexOf( File.separatorChar );
        appn = bn.substring(idx + 1, barIdx);
      }
    }
    
    out.write(section.get("Application-Name", cut(logger,appn, 50)));
    String applicationID = "";
    try {
      applicationID = formatID( appn );
    } catch ( Exception e ) {
      logger.logError( "Application ID is empty.", e );
    }   
    out.write(section.get("Application-Id", applicationID));
    out.write(section.get("Application-Version", version.toString()));
    // Application-Version-Id reuses the package version id, both derived from the same version
    // string.
    out.write(section.get("Application-Version-Id", packageVersionID));
    if (categ != null && !categ.isEmpty()) out.write(section.get("Application-Category", categ));
    if ( minOS!= null ) {//optional - device defined
      int i = 0;
      int j = 0;
      while( (i = minOS.indexOf( '.', i ) + 1 ) > 0) j++; // count dots
      while(j++ < 3) minOS+= ".0"; // complete to format <version>.<buid>.<release>.<revision>
      out.write(section.get("Application-Requires-System", "Tablet OS/" + minOS));
    }
    if (devmode) out.write(section.get("Application-Development-Mode", "true")); // optional
    section.writeTheRest(out);
    out.write( "\n" );

    // represent the permissions using person readable strings
    Set<String> userActions = new HashSet<String>();
    // default permissions; should be always provided
     userActions.add( "access_shared" );
     userActions.add( "play_audio" );
     if (androidManifest.post_notification) userActions.add( "post_notification" );
    
    for ( String permission : androidManifest.permissions ) {
      String action = "";
      // Permissions are compared by these short names, ignoring case; unmapped permissions add
      // nothing.
      if ( "RECORD_AUDIO".equalsIgnoreCase( permission ) ) action = "record_audio";
      else if ( "CAMERA".equalsIgnoreCase( permission ) ) action = "use_camera";
      else if ( "INTERNET".equalsIgnoreCase( permission ) ) action = "access_internet";
      else if ( "MODIFY_AUDIO_SETTINGS".equalsIgnoreCase( permission ) ) action = "set_audio_volume";
      else if ( "ACCESS_COARSE_LOCATION".equalsIgnoreCase( permission ) ||
              "ACCESS_FINE_LOCATION".equalsIgnoreCase( permission ) ||
              "ACCESS_LOCATION_EXTRA_COMMANDS".equalsIgnoreCase( permission ) || 
              "ACCESS_MOCK_LOCATION".equalsIgnoreCase( permission ) ||
              "CONTROL_LOCATION_UPDATES".equalsIgnoreCase( permission ) ) action = "read_geolocation";
      else if ( "READ_CONTACTS".equalsIgnoreCase( permission ) || "WRITE_CONTACTS".equalsIgnoreCase( permission ) ) action = "access_pimdomain_contacts";
      
      if ( !action.isEmpty() && !userActions.contains( action ) ) userActions.add( action );
    }
    
    List<AndroidManifest.AndroidActivity> entries = androidManifest.activities;
    int entryNumber = 0; 
    int entryCount = entries.size();
    // With no activities and a single activity requested, the error is skipped only when the
    // remaining custom lines start with an Entry-Point- line.
    if ( entryCount == 0 && las > 0 ) {
      if (customManifest.lines.size() == 0 || !customManifest.lines.getFirst().startsWith("Entry-Point-")) logger.logError("No Entry-Point; There must be at least one launchable activity!");
    }
    List<String> entryPNames = new ArrayList<String>();
    
    for( AndroidManifest.AndroidActivity activity : entries )
    {
      //Entry-Point
      entryNumber++;
      // Name falls back in turn to the application label, the activity class's last dotted segment
      // and the package's last segment.
      String entryPointName = activity.activityLabel;
      String icon = null;
      if( entryPointName == null || entryPointName.isEmpty() ) { // use application name
        entryPointName = androidManifest.appLabel;
      }
      if ( ( entryPointName == null || entryPointName.isEmpty() ) && activity.activityName != null ) { // use activity name the last segment
        entryPointName = activity.activityName.substring( activity.activityName.lastIndexOf( "." ) + 1 );
      }
      if ( ( entryPointName == null || entryPointName.isEmpty() ) && androidManifest.packageName != null ) { // use last segment of package
        entryPointName = androidManifest.packageName.substring( androidManifest.packageName.lastIndexOf( "." ) + 1 );
      }

      // truncate to MAX_ENTRY_POINT_NAME from the right (1) or the left (2) if requested
      if (entryPointName.length() > MAX_ENTRY_POINT_NAME  && eptm > 0) entryPointName = eptm == 1? entryPointName.substring( 0, MAX_ENTRY_POINT_NAME ) : entryPointName.substring( entryPointName.length() - MAX_ENTRY_POINT_NAME );
      // Duplicates get " 1", " 2" and so on after the name: two activities named "Main" become
      // "Main" and "Main 1"; names are recorded before the skip test below, so skipped entries
      // still take part in numbering.
      if ( entryPNames.contains( entryPointName )) { // enforce unique name by enumerating 
        int idx = 0;
        final int len = entryPointName.length();
        do{
          idx++;
          entryPointName = entryPointName.substring( 0, len ) +" " + idx;
        } while (entryPNames.contains( entryPointName ));
      }
      entryPNames.add( entryPointName );      
      // With three activities, las=2 writes only the second and las=100 only the third; las=0
      // writes all three.
      if (las != 0 && las != entryNumber && !(las == 100 && entryNumber == entryCount ) ) continue; // skip entry point
      // Each written entry point takes the next custom Entry-Point section, so custom entry
      // sections pair with written entries in order.
      section = customManifest.nextSection("Entry-Point");
      out.write(section.get("Entry-Point-Name", cut(logger, entryPointName,50)));
      
      // Select right icon file
      if (((las == 0 && entryNumber == 1) || las > 0) && custIcon != null) icon = custIcon; //using custom icon for desired launchable activity only
      else {
        icon = activity.icon;
        if( icon == null ) {// use icon of application
          icon = androidManifest.defaultIcon;
        }
      }
      if( icon != null ) out.write(section.get("Entry-Point-Icon", "android/" + icon));

      out.write(section.get("Entry-Point-Type", "Qnx/Android"));

      String entryPoint = String.format("android://%1$s?activity-name=%2$s", androidManifest.packageName, activity.activityName);

      out.write(section.get("Entry-Point", entryPoint));

      if ( userActions.size() > 0 )  {
        // Custom actions listed in the section are added to the computed ones; the shared set
        // itself is not changed.
        out.write(section.get("Entry-Point-User-Actions", userActions));
      }

      if( androidManifest.permissions.contains( "com.google.android.c2dm.permission.RECEIVE" ) ) {
    	out.write(section.get("Entry-Point-System-Actions", Collections.singleton("_sys_use_consumer_push")));
      }
      section.writeTheRest(out);
      out.write( "\n" );
      // Only one entry is wanted when las is positive, so the loop stops after writing it.
      if ( las > 0 ) break;
    }
    // E.g. las=5 with three activities ends with entryNumber 3, so the error is logged; 100 is
    // exempt because it means the last one.
    if (las > entryNumber && las != 100) logger.logError("Launchable-activity specified exceeds available number!");
    
    // Custom lines no section consumed are copied verbatim, including the blank line
    // CustomManifest appends.
    for (String line: customManifest.lines) out.write(line + "\n");

    //ASSETS
    if( devmode ) {
      // Asset names are made relative to the staging folder, so the staged apk appears as
      // "android/Game.apk".
      final URI resURI = androidTmpResourcesFolder.getParentFile().toURI();
      
      ArrayList<File> queue = new ArrayList<File>();
      queue.add( androidTmpResourcesFolder );
      while(!queue.isEmpty()) {
        File f = queue.remove(queue.size() -1 );
        if (f.isFile()) {
          //write Archive-Asset-Name entry
          out.write( "Archive-Asset-Name: " + resURI.relativize(f.toURI()).getPath() + "\n");
          // Written as the digest when hashing fails, so the asset entry is still complete.
          String res = "illegal";
          try {
            FileInputStream st = new FileInputStream( f );
            try{
              MessageDigest md =  MessageDigest.getInstance("SHA-512");
              byte[] buff = new byte[0x4000];
              int read;
              while((read = st.read( buff )) > 0) md.update(buff, 0, read);
              byte[] sha512hash = md.digest();  
              // SHA-512 of the file as URL-safe Base64 with any trailing '=' removed.
              res = Base64.encodeBase64URLSafeString(sha512hash).replaceAll("=*$", "");
            } finally {
              st.close();
            }
          }
          catch (Exception e) { logger.logError( "Exception during calculation of SHA digest from: " + f.getAbsoluteFile(), e); }
          
          //write Archive-Asset-SHA-512-Digest entry
          out.write( "Archive-Asset-SHA-512-Digest: " + res + "\n\n" );
        } else if (f.isDirectory()) {
          // Directories are expanded onto the same stack, so files are visited depth-first.
          queue.addAll(Arrays.asList(f.listFiles()));
        }   
      }   
    
    }
    out.close();
  }

  /**
   * The function takes ASCII string and outputs Base64 string. Note that, if you use special
   * chars, non-Latin, Cyrillic chars, you will get different result!)
   */
  private static String formatID( final String val ) throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    MessageDigest md;
    md = MessageDigest.getInstance( "MD5" );
    md.update( val.getBytes( "UTF-8" ) );
    byte[] result = md.digest();

    // 20 bytes: header decoded from "test", the digest length, then the MD5 digest
    final byte[] result20 = new byte[20];
    byte[] headBytes = Base64.decodeBase64("test");  
    System.arraycopy(headBytes, 0, result20, 0, headBytes.length);
    result20[ headBytes.length ] = (byte) result.length;
    System.arraycopy( result, 0, result20, headBytes.length + 1, result.length );

    return Base64.encodeBase64URLSafeString(result20).replaceAll("=", "");
  }

  /**
   * Holds the custom manifest as logical lines, which nextSection consumes from the front as each
   * section is written.
   */
  private static class CustomManifest{
    LinkedList<String> lines = new LinkedList<String>();
    
    CustomManifest(final File f, final Logger logger ) throws IOException
    {
      if (f != null && f.isFile()) {
        logger.log("Using custom manifest additions from file: " + f.getAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        String s;
        while ( (s = in.readLine()) != null ) {
          // A line beginning with a space continues the previous one without that space: "Key: ab"
          // followed by " cd" becomes "Key: abcd".
          if (s.startsWith(" ") && lines.size() > 0) { // join a continuation line with the previous one
            s = lines.removeLast() + s.substring(1);
          }
          lines.add(s);
        }
        in.close();
        
        //remove trailing empty lines
        while(lines.size() > 0 && lines.getLast().length() == 0) lines.removeLast();
        if(lines.size() > 0) lines.add("");
      }
    }
    
    /**
     * Takes consecutive lines starting with the prefix and splits each at the first ": ", storing
     * a line without one as a key with an empty value; the blank lines after it are skipped, so
     * two custom sections must be blank-line separated or they merge, later keys winning.
     */
    Section nextSection(final String prefix) {
      final Section section = new Section();
      while (lines.size() > 0 && lines.getFirst().startsWith(prefix)) {
        String line = lines.removeFirst();
        int i = line.indexOf(": ");
        if (i < 0) section.values.put(line, "");
        else section.values.put(line.substring(0, i), line.substring(i + 2));
      }
      while (lines.size() > 0 && lines.getFirst().trim().length() == 0) lines.removeFirst();
      return section;
    }
    
    /**
     * Keys are removed as they are written, so whatever remains belongs to writeTheRest; leftovers
     * come out in HashMap order.
     */
    private static class Section {
      final Map<String, String> values = new HashMap<String, String>();
      
      String get(final String name, final String defaultValue) {
        String value = values.remove(name);
        return this.wrapLineByRawBytes(name + ": " + (value == null? defaultValue : value)) + "\n";
      }
      
      /**
       * Custom comma-separated values are trimmed and added to a copy of the given set, and
       * duplicates collapse; the joined order follows the HashSet.
       */
      String get(final String name, Set<String> mergeValues) {
        String value = values.remove(name);
        if (value != null) {
          mergeValues = new HashSet<String>(mergeValues);
          for (String v: value.split(","))
            if ((v = v.trim()).length() > 0) mergeValues.add(v);
        }
        StringBuilder sb = new StringBuilder();
        for(String s: mergeValues) {
          if (sb.length() > 0) sb.append(',');
          sb.append(s);
        }
        return this.wrapLineByRawBytes(name + ": " + sb.toString()) + '\n';
      }
      
      void writeTheRest(final BufferedWriter out) throws IOException {
        for(Map.Entry<String, String> me: values.entrySet())
          out.write(wrapLineByRawBytes(me.getKey() + ": " + me.getValue()) + "\n");
      }
      
      // wraps the line into continuation lines of at most about 284 UTF-8 bytes each
      private String wrapLineByRawBytes(final String s) {
        final CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
        final CharBuffer input = CharBuffer.wrap(s);
        final ByteBuffer raw = ByteBuffer.allocate(300);
        final CharArrayWriter output = new CharArrayWriter(s.length());
        int len = s.length();
        while(input.position() < len) {
          raw.clear();
          while(raw.position() < 284 && input.position() < s.length()) {
            // The limit is opened to read the next char(s), then narrowed to the new position and
            // reset to the mark, so encode converts exactly the characters just appended.
            input.mark();
            input.limit(input.capacity());
            char c = input.get();
            output.append(c);
            if (Character.isHighSurrogate(c)) output.append(input.get());
            input.limit(input.position());
            input.reset();
            encoder.encode(input, raw, false);
          }
          if (input.position() < s.length()) output.append("\n "); //wrap the long line 
        }
        return output.toString();
      }
    }
  }

  // Support for version comparing:
  final static class Version implements Comparable<Version> {
    
    private final static Pattern VERSION_REGEXP = Pattern.compile("([0-9]+)(\\.([0-9]+)(\\.([0-9]+)(\\.([0-9]+))?)?)?");
    private int major;
    private int minor;
    private int micro;
    private int build;
    
    public Version( String versionName) {
      major = minor = micro = build = -1;
      if (versionName != null) {
        Matcher m =  VERSION_REGEXP.matcher(versionName);
        if (m.matches()) {
          try{
            // A group too large for an int throws and is swallowed, leaving that part and the
            // later ones at -1, so isValid fails.
            major = Integer.parseInt(m.group(1));
            minor = m.group(3) != null? Integer.parseInt(m.group(3)) : 0;
            micro = m.group(5) != null? Integer.parseInt(m.group(5)) : 0;
            build = m.group(7) != null? Integer.parseInt(m.group(7)) : 0;
          } catch( Exception e ) {}
        }
      }
    }
    
    public Version( long versionCode ) {
      // split the offset version code into major|minor|micro as 100000000|10000|1
      versionCode += 100000000;
      major = (int)(versionCode /10000) / 10000;
      minor = (int)(versionCode /10000) % 10000;
      micro = (int)versionCode % 10000;
      build = 0;
    }
    /**
     * Both constructors can yield invalid results, so callers check this before using a version.
     */
    public boolean isValid() {
      return major >= 0 && major <= 0xFFFF && minor >= 0 && minor <= 0xFFFF && micro >= 0 && micro <= 0xFFFF && build >= 0 && build <= 0xFFFF;
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof Version) {
        Version v = (Version)o;
        return major == v.major && minor == v.minor && micro == v.micro && build == v.build;
      }
      return false;
    }

    @Override
    public int compareTo(Version t) {
      // The first nonzero difference decides, from major down to build.
      int i = major - t.major;
      if (i == 0) i = minor - t.minor;
      if (i == 0) i = micro - t.micro;
      if (i == 0) i = build - t.build;
      return i;
    }
    public void increment() {
      build ++;
      if (build > 0xFFFF) {
        build = 0;
        micro ++;
        if (micro > 0xFFFF) {
          micro = 0;
          minor ++;
          if (minor > 0xFFFF) {
            minor = 0;
            major ++;
          }
        }
      }
    }
    /**
     * Always prints four parts; an invalid version shows its -1 parts.
     */
    public String toString() {
      return major + "." + minor + '.' + micro + '.' + build;
    }
  }
}
