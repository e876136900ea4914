/*
 * Command-line tool that signs one .bar file, or every bar that BarSignerUtil.findAllBarFiles
 * returns for a folder, first with the RIM key and then with the developer key. validateArguments
 * parses the arguments into static fields (source path, certificate path and password, CSK
 * password, target folder), and _main reads them afterwards, so validation must run first. _main
 * creates the target folder and opens one timestamped log through the nested Logger. It then signs
 * each bar into the target folder and writes a .lsv file beside each source bar whose signing
 * output shows no "ERROR".
 */
package net.rim.tools.apk2bar.signer.core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.rim.tools.apk2bar.signer.messages.Messages;
import net.rim.tools.apk2bar.signer.util.BarSignerUtil;

/**
 * Command format:
 * net.rim.tools.apk2bar.signer.core.BatchBarSigner 
 * <Bar Folder>|<Bar File> <Developer Certificate Path> <Developer Certificate Password> [<CSK Password (Omittable if same as developer certificate password)>] [-t <Target Signed Bar(s) folder>]
 */

public class BatchBarSigner {

  /**
   * Static state filled by validateArguments and read by _main; relative source and certificate
   * paths are made absolute against BarSignerUtil's working directory before they are stored.
   */
  static String barFilePath = null; 
  static String devCertificatePath = null;
  static String certificatePassword = null; 
  static String cskPassword = null;
  static String targetOption = null;
  static String targetDirPath = null;
  static String logFile = null;
  static String logFolder = null; 
  /**
   * Sum of the per-bar signing times in milliseconds, used in the closing log line.
   */
  static long totalProcessTime = 0;

  /**
   * Stays null if Logger.getLogger throws, which is why the finally block in _main checks it
   * before closing.
   */
  private static Logger logger;
  
  /**
   * On POSIX systems only the low eight bits of the exit code survive, so a result of -2 is seen
   * as 254.
   */
  public static void main(String[] args) {
    System.exit( _main(args) );
  } 
  
  private static int _main(String[] args) {
    int totalBarsCount = 0;    
    int errorCounter = 0;
    
    // A lone -h or -v, in any case, prints help or the version and exits with 0 before validation;
    // any other single argument fails validation because there are fewer than three.
    if ( args.length == 1 ){
      if (args[0].equalsIgnoreCase(BarSignerConstants.HELP_OPTION)) {
      help();
      return 0;
      }else if (args[0].equalsIgnoreCase(BarSignerConstants.VERSION_OPTION)){
      System.out.println(Messages.getString("batchBarSignerVersion"));
        return 0;
      }
    }
    
    // Validate the input
    boolean valid_flag = validateArguments(args);
    // validateArguments has already printed help or a reason, so only the status is returned.
    if (!valid_flag) {
      return -1;
    }
    
    // Create the target directory if not available
    File targetFolder = new File(targetDirPath);
    // mkdir creates only the last path element, so a target folder whose parent is missing ends
    // the run here with -1.
    if (!targetFolder.exists()) {
      if (targetFolder.mkdir()) {}
      else {
        System.out.println("Failed to create target folder.\n");
        return -1;
      }
    }
    //Setup the log filepath variables
    logFolder = targetDirPath + File.separator + BarSignerConstants.LOG_FOLDER_NAME;
    // The timestamp has one-second resolution, so two runs started in the same second in the same
    // target write to the same log name.
    logFile = logFolder + File.separator + BarSignerConstants.LOG_FILE_NAME
        + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime())
        + BarSignerConstants.LOG_FILE_EXTENSION;
    System.out.println("logFile:" + logFile);
    String cmdOutputMsg = "";
    try{
    // getLogger reads logFile, so the path must be set before this call; it also creates the log
    // folder.
    logger = Logger.getLogger();
    String devOutputMsg = "";
    String targetBarFilePath = null;
    logger.writeMessage("Batch Bar Signer process started.....\n");    

    // Find out the number of bar files available
    List<File> unsignedBarList = BarSignerUtil.findAllBarFiles(barFilePath);
    totalBarsCount = unsignedBarList.size();
    String barPath = null;
    long startTime = 0, endTime = 0, processTime = 0;
    // The classpath is built once and passed to every signing call in the loop.
    String cp = BarSignerUtil.getBarSignerClassPath();
    System.out.println("cp: " + cp);
    for (File f : unsignedBarList) {
      barPath = f.getAbsolutePath();
      // The signed bar keeps the source file name and is written into the target folder.
      targetBarFilePath = targetDirPath + File.separator + f.getName();
      logger.writeMessage("-------------------" + f.getName() + "-------------------");
      //Start the sign process for a file
      startTime = System.currentTimeMillis();
      
      logger.writeMessage("Signing with RIM Key.....");
      cmdOutputMsg = BarSignerUtil.signWithRIMKey(cskPassword, devCertificatePath, certificatePassword, barPath, targetBarFilePath, cp);
      logger.writeMessage(cmdOutputMsg);
      
      //Proceed with developer signing only if keysign is successful
      if(!cmdOutputMsg.toUpperCase().contains("ERROR")){
        logger.writeMessage("Signing with Developer Key.....");
        devOutputMsg = BarSignerUtil.signWithDeveloperKey(devCertificatePath, certificatePassword, targetBarFilePath, cp);
        logger.writeMessage(devOutputMsg);
      }
      //End the sign process for a file
      endTime = System.currentTimeMillis();
      processTime = endTime - startTime;
      totalProcessTime = totalProcessTime + processTime;
      logger.writeMessage("-------Completed in: " + formatTimeInMs(processTime) + "----------------\n");
      
      //Check Errors in key signing and dev signing
      if( (cmdOutputMsg.toUpperCase().contains("ERROR")) || (devOutputMsg.toUpperCase().contains("ERROR"))){
        errorCounter++;
        System.out.println(cmdOutputMsg);
      }
      else{
        //Create Last Signed Ver (.lsv) file for the input bar
        writeLastSignedVer(barPath); 
        System.out.println("[" + f.getName() + "] Signed");
      }
    }
    logger.writeMessage("Batch Bar Signer process has ended in: " + formatTimeInMs(totalProcessTime) + "\n");
    logger.writeMessage("Summary:");
    logger.writeMessage("\tTotal number of unsigned bars found      = " + totalBarsCount);
    // Successes are not counted directly; they are the total minus the failures.
    logger.writeMessage("\tTotal number of successfully signed bars = " + (totalBarsCount - errorCounter));
    logger.writeMessage("\tTotal number of signing failed bars      = " + errorCounter);
    System.out.println("\nTotal signed bars#: " + (totalBarsCount - errorCounter) + " Failed#: " + errorCounter);
    
    }catch (Exception e) {
      // Any exception stops the remaining bars and skips the summary, and it adds one to the
      // failure count.
      e.printStackTrace();
      errorCounter++;
    } finally{
      if (logger != null){
        logger.close();
      }
    }
    
    // 0 on success, otherwise the negated number of failed bars (one more when the run broke off)
    return -errorCounter;
  }

  /**
   * Writes the version from BarSignerUtil.getBarPkgVer to a file beside the source bar, with the
   * extension after the last dot replaced, so /in/app.bar gives /in/app.lsv; an existing file is
   * overwritten, and IO errors are only printed.
   */
  private static void writeLastSignedVer(String barpath) {
    // Create the Last Signed Version file (lsv)
    //Derive the filename from the bar file
    int idx = barpath.lastIndexOf('.');
    File lastSig = new File(barpath.substring(0, idx+1) + BarSignerConstants.LSV_EXT_WO_DOT);
    try {
      BufferedWriter out = new BufferedWriter(new FileWriter(lastSig));
      out.write(BarSignerUtil.getBarPkgVer(barpath));
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Splits milliseconds into whole minutes and leftover whole seconds and drops the millisecond
   * remainder: 125700 ms gives 2 minutes and 125 seconds, minus 120, so "2 mins : 5 secs".
   */
  private static String formatTimeInMs(long time){
    return String.format("%d mins : %d secs", 
        TimeUnit.MILLISECONDS.toMinutes(time),
        TimeUnit.MILLISECONDS.toSeconds(time) - 
        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
  }


  /**
   * The accepted forms are source cert pass, source cert pass -t dir, source cert pass csk, and
   * source cert pass csk -t dir. It returns false after printing help or a reason; the passwords
   * themselves are never checked here.
   */
  private static boolean validateArguments(String[] args) {
    boolean result = true;

    // Check for required arguments, eg:
    // <bar folder> <certificate.p12> <certificate password>
    if (args.length < 3) {
      help();
      return false;
    }
    barFilePath = args[0];
    devCertificatePath = args[1];
    certificatePassword = args[2];

    // Empty strings, such as an argument passed as "", are rejected with the help text.
    if ((barFilePath == null) || (barFilePath.isEmpty())
        || (devCertificatePath == null) || (devCertificatePath.isEmpty())
        || (certificatePassword == null) || (certificatePassword.isEmpty())) {

      help();
      return false;
    }
    // Check input bar folder or file  argument
    File srcFile = new File(barFilePath);
    if (!srcFile.exists()) {
      System.out.println("Input bar folder or file does not exist.\n");
      return false;
    }
    // A folder is accepted whatever its name; only a plain file must end in .bar.
    if (srcFile.isFile() && !barFilePath.endsWith(BarSignerConstants.BAR_FILE_EXTENSION)) {
      System.out.println("Input file is not a .bar file.\n");
      return false;
    }
    
    // Only the file name is checked at this point; existence is tested after resolveVars below.
    if (devCertificatePath.endsWith(BarSignerConstants.CERTIIFCATE_FILE_EXTENSION)) {
      // Do nothing
    } else {
      System.out.println("Invalid certificate file.\n");
      return false;
    }

    // Find absolute bar input path
    if (!srcFile.isAbsolute()) {
      // The relative source path is joined onto BarSignerUtil's working directory.
      srcFile = new File(BarSignerUtil.getSystemWorkingDirectory(), barFilePath);
      barFilePath = srcFile.getPath();
    }
    
    // Find absolute and verify developer certificate file argument
    devCertificatePath = BarSignerUtil.resolveVars(devCertificatePath);
    File devCertificateFile = new File(devCertificatePath);
    if (!devCertificateFile.exists()) {
      System.out.println("Certificate file does not exist.\n");
      return false;
    }
    if (!devCertificateFile.isAbsolute()) {
      devCertificateFile = new File(BarSignerUtil.getSystemWorkingDirectory(), devCertificatePath);
      devCertificatePath = devCertificateFile.getPath();
    }

    // 3 or 5 arguments were passed in
    // Example: <source bar folder> <certificate path> <certificate password>
    // or <source bar folder> <certificate path> <certificate password>
    // -t <target folder>
    if ((args.length > 3) && (args[3].equals(BarSignerConstants.TARGET_OPTION))) {
      // User does not provide csk password, but the passwords for developer
      // certificate and rim certificate are the same
      cskPassword = certificatePassword;

      // With -t as the fourth argument exactly five arguments are required, and this target path
      // is stored as given, without the working-directory join used in the six-argument form.
      if (args.length != 5) {
        help();
        return false;
      }
      targetOption = args[3];
      targetDirPath = args[4];
    } 
     else if ((args.length > 3) && (!args[3].startsWith(BarSignerConstants.TARGET_OPTION))) {
      // A fourth argument that does not start with -t is the CSK password.
      cskPassword = args[3];

      if ((args.length > 4)
          && (args[4].equals(BarSignerConstants.TARGET_OPTION))) {
        targetOption = args[4];

        // When -t is the fifth argument a sixth is required; anything after the sixth is ignored.
        if (args.length <= 5) {
          // there is no argument following the -t
          help();
          return false;
        }
        targetDirPath = args[5];
        File targetDirFile = new File(targetDirPath);
        if (!targetDirFile.isAbsolute()) {
          targetDirFile = new File(
              BarSignerUtil.getSystemWorkingDirectory(), targetDirPath);
          targetDirPath = targetDirFile.getAbsolutePath();
        }
      } else if (srcFile.isFile() && srcFile.exists() && (barFilePath.endsWith(BarSignerConstants.BAR_FILE_EXTENSION))) {
        // Without -t, signed bars go back to the source location: the bar's parent folder, or the
        // given folder itself.
        targetDirPath = srcFile.getParentFile().getAbsolutePath();
      } else if (srcFile.isDirectory() && srcFile.exists()) {
        targetDirPath = srcFile.getAbsolutePath();
      }
    } else if ((args.length == 3) && (!args[2].startsWith(BarSignerConstants.TARGET_OPTION))) {
    	// User does not provide cskpass, but the passwords for developer
        // certs and Rim key are the same
      cskPassword = certificatePassword;
      // Uses the same default-target rule as the four-argument form.
      if (srcFile.isFile() && srcFile.exists()
          && barFilePath.endsWith(BarSignerConstants.BAR_FILE_EXTENSION)) {
        targetDirPath = srcFile.getParentFile().getAbsolutePath();
      } else if (srcFile.isDirectory() && srcFile.exists()) {
        targetDirPath = srcFile.getAbsolutePath();
      }
    }
    return result;
  }

  /**
   * Show help message
   */
  private static void help() {
    // Printed for -h, for too few arguments, for empty values, and for a -t with no folder after
    // it.
    System.out.println("Usage: ");
    System.out
    .println("\tbatchbar-signer <bar-dir>|<bar-file> <dev cert path> <dev cert password> [<csk password>][-t <target signed bar(s) dir>]");
    System.out.println("\nWhere:");
    System.out.println(" <bar-dir>|<bar-file>");
    System.out.println("    \t\tA directory containing source bars or a single .bar file");
    System.out.println("\t<dev cert path>");
    System.out.println("    \t\tThe developer certificate store path (*.p12)");
    System.out.println("\t<dev cert password>");
    System.out.println("    \t\tThe developer certificate store password");
    System.out.println("\t[<csk password>]");
    System.out.println("    \t\tOptional csk password for RIM Key Signing or same as the store pass");
    System.out.println("\t[-t <target signed bar(s) dir>]");
    System.out.println("    \t\tOptional target directory for signed bar(s)");
    System.out.println("    \t\tIf omitted, the source dir will be the target");
  }
  
  /**
   * Lazy singleton around one PrintWriter. The first getLogger call creates and truncates the
   * file, and later calls return the same instance. Output is buffered and reaches the file when
   * close flushes it.
   */
  static private class Logger {
    private static Logger instance = null;
    
    private static PrintWriter writer; 
    
    public static Logger getLogger() throws IOException {
      if (instance == null) {
        instance = new Logger();
        File lfile = new File(logFile);
        File lfolder = lfile.getParentFile();
        // Checking isDirectory first lets an existing folder pass; mkdirs also creates missing
        // parent folders.
        if (!lfolder.isDirectory() && !lfolder.mkdirs()) {
          
          throw new IOException("Could not create folder: " + logFolder);
        }
        // If the file already exists createNewFile does nothing, and the FileOutputStream below
        // truncates it.
        lfile.createNewFile();
        writer = new PrintWriter(new FileOutputStream(lfile));
      }
      return instance;
    }

    public void writeMessage(String message) throws IOException {
      // PrintWriter does not throw on write errors, so this body never raises the declared
      // IOException.
      writer.println(message);
    }

    public void close() {
      if (writer != null) {
        writer.close();
      }
    }
  }

}
