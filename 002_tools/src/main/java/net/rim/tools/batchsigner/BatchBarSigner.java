/*
 * Signs one .bar file, or every .bar file in a directory, by running the SDK signer binary twice
 * per bar: first with the CSK password and key ID RDK, then, if that run's output contains no
 * "ERROR", with the developer certificate as author. validateArguments parses the command line
 * into static fields that _main, the Logger and the signing methods read later, so validation must
 * finish before any of them runs. Each signer run is a child process whose merged output a reader
 * thread collects, and the caller judges success from that text. Progress and a summary go to a
 * timestamped log under the target folder, and each fully signed bar gets a sibling .lsv file
 * holding its manifest package version.
 */
package net.rim.tools.batchsigner;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.rim.tools.Tools;

public class BatchBarSigner
{
    /**
     * Switches and trailing arguments passed to the signer binary; the signing methods add them in
     * a fixed order.
     */
    static final String CSK_PASS_OPTION = "-cskpass"; //$NON-NLS-1$
    static final String KEY_STORE_OPTION = "-keystore"; //$NON-NLS-1$
    static final String STORE_PASS_OPTION = "-storepass"; //$NON-NLS-1$
    static final String SIGNED_BAR_OPTION = "-signedbar"; //$NON-NLS-1$
    static final String AUTHOR = "author"; //$NON-NLS-1$
    static final String RIM_DEVELOPER_KEY_ID = "RDK"; //$NON-NLS-1$
    static final String JAVA_CMD = "java"; //$NON-NLS-1$
    static final String JAVA_CLASSPATH_OPTION = "-cp"; //$NON-NLS-1$

    static final String[] SIGNER_CP = { "EccpressoJDK15ECC.jar", //$NON-NLS-1$
                                        "EccpressoAll.jar", //$NON-NLS-1$
                                        "TrustpointAll.jar", //$NON-NLS-1$
                                        "TrustpointJDK15.jar", //$NON-NLS-1$
                                        "TrustpointProviders.jar", //$NON-NLS-1$
                                        "BarSigner.jar", //$NON-NLS-1$
                                        "BarPackager.jar", //$NON-NLS-1$
                                        "KeyTool.jar" }; //$NON-NLS-1$

    /**
     * Suffix checks that use these are case-sensitive, so "APP.BAR" or "dev.P12" are not accepted.
     */
    static final String BAR_FILE_EXTENSION = ".bar"; //$NON-NLS-1$
    static final String CERTIIFCATE_FILE_EXTENSION = ".p12"; //$NON-NLS-1$
    static final String LOG_FILE_EXTENSION = ".log"; //$NON-NLS-1$

    /**
     * Argument parsing reads only the target switch; the help and version switches work only as
     * the sole argument.
     */
    static final String TARGET_OPTION = "-t"; //$NON-NLS-1$
    static final String VERSION_OPTION = "-v"; //$NON-NLS-1$
    static final String HELP_OPTION = "-h"; //$NON-NLS-1$

    static final String LOG_FILE_NAME = "BatchBarSigner"; //$NON-NLS-1$
    static final String LOG_FOLDER_NAME = "log"; //$NON-NLS-1$
	
	static final String MF_PATH = "META-INF/MANIFEST.MF";
	/**
	 * Kept without a dot because writeLastSignedVer keeps the dot from the bar path.
	 */
	static final String LSV_EXT_WO_DOT = "lsv";

    /**
     * Run settings that validateArguments fills and _main and the Logger read later; the CSK
     * password falls back to the certificate password when none is given.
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
     * Sum of the per-bar signing times, reported in the summary.
     */
    static long totalProcessTime = 0;

    private static Logger logger;
    private static ResourceBundle bundle;

    public static ResourceBundle getBundle()
    {
        // Loaded on the first lookup and cached; getString throws MissingResourceException for a
        // key the bundle lacks.
        if( bundle == null )
            bundle = ResourceBundle.getBundle( "net/rim/tools/apk2bar/signer" ); //$NON-NLS-1$
        return bundle;
    }

    public static String getString( String key )
    {

        return getBundle().getString( key );
    }

    public static void main( String[] args )
    {
        // The exit status is zero or the negated failure count, so two failed bars give -2.
        System.exit( _main( args ) );
    }

    private static int _main( String args[] )
    {
        int totalBarsCount = 0;
        int errorCounter = 0;
        // protect against the blissful ignorant..
        if( args.length == 1 )
        {
            // The help and version switches count only when they are the single argument; in any
            // other position they fall through to validation.
            if( args[0].equalsIgnoreCase( HELP_OPTION ) )
            {
                help();
                return 0;
            }
            if( args[0].equalsIgnoreCase( VERSION_OPTION ) )
            {
                System.out.println( getString( "batchBarSignerVersion" ) ); //$NON-NLS-1$
                return 0;
            }

        }
        // validate the input and output arguments
        boolean valid_flag = validateArguments( args );
        if( valid_flag == false )
        {
            return -1;
        }

        // create the target folder if it does not exist
        File targetFolder = new File( targetDirPath );
        if( !( targetFolder.exists() ) )
        {
            // mkdir creates only the last level, so this fails for a target whose parent folder
            // does not exist.
            if( !targetFolder.mkdir() )
            {
                System.out.println( "Failed to create target folder.\n" );
                return -1;
            }
        }

        // Create the folder for logging
        logFolder = (targetDirPath + File.separator + LOG_FOLDER_NAME);
        // The timestamp, to the second, gives each run its own log file; logFile must be set
        // before Logger.getLogger, which reads it.
        logFile = logFolder + File.separator + LOG_FILE_NAME + '_' +
        		new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()) + LOG_FILE_EXTENSION;
        System.out.println("logFile:" + logFile);

        try
        {
            // Creates the log folder and file; a failure here skips all signing and counts as one
            // error.
            logger = Logger.getLogger();
            String devOutputMsg = "";
            String targetBarFilePath = null;
            logger.writeMessage( "Batch Bar Signer process started.....\n" ); //$NON-NLS-1$

            // An empty list is not an error: the loop is skipped and the summary reports zero
            // bars.
            List<File> unsignedBarList = BatchBarSigner.findAllBarFiles( barFilePath );
            totalBarsCount = unsignedBarList.size();
            String barPath = null;
            long startTime = 0;
            long endTime = 0;
            long processTime = 0;

            for( File f : unsignedBarList )
            {
                barPath = f.getAbsolutePath();
                // The signed copy keeps the source file name; when the target folder is the source
                // folder, this equals barPath and the bar is signed in place.
                targetBarFilePath = targetDirPath + File.separator + f.getName();
                logger.writeMessage( "-------------------" + f.getName() + "-------------------" ); //$NON-NLS-1$
                // Record start time
                startTime = System.currentTimeMillis();

                // first sign with RIM key
                logger.writeMessage( "Signing with RIM Key....." ); //$NON-NLS-1$
                // A BarSignerException from either signing call leaves the loop, so the remaining
                // bars are not processed and the batch counts one error.
                String rimOutputMsg = BatchBarSigner.signWithRIMKey( cskPassword, devCertificatePath,
                        certificatePassword, barPath, targetBarFilePath );
                logger.writeMessage( rimOutputMsg );

                // Success is judged from the text: "ERROR" in any case marks a failure, and the
                // developer signing is then skipped.
                if( !rimOutputMsg.toUpperCase().contains( "ERROR" ) )
                {
                    // then sign with developer certificate
                    logger.writeMessage( "Signing with Developer Key....." ); //$NON-NLS-1$
                    // Runs on the target path, which after the first signing holds the signed bar,
                    // whether copied or in place.
                    devOutputMsg = BatchBarSigner.signWithDeveloperKey( devCertificatePath, certificatePassword,
                            targetBarFilePath );
                    logger.writeMessage( devOutputMsg );
                }

                // Record end time and calculate process time
                endTime = System.currentTimeMillis();
                // Wall-clock time covering both signer runs for this bar.
                processTime = endTime - startTime;
                totalProcessTime += processTime;
                logger.writeMessage( "-------Completed in: " + formatTimeInMs( processTime ) + "----------------\n" );

                if( rimOutputMsg.toUpperCase().contains( "ERROR" ) || devOutputMsg.toUpperCase().contains( "ERROR" ) )
                {
                    errorCounter++;
                    System.out.println( rimOutputMsg );
                }
                else
                {
                	// Only bars that passed both signings get an .lsv file, and it records the
                	// package version read from the source bar.
                	writeLastSignedVer( barPath );
                	System.out.println( "[" + f.getName()  +"] Signed" );
                }

            }

            logger.writeMessage( "Batch Bar Signer process has ended in: " + formatTimeInMs( totalProcessTime ) + "\n" );
            logger.writeMessage( "Summary:" );
            logger.writeMessage( "\tTotal number of unsigned bars found      = " + totalBarsCount );
            // The success count is derived: 5 bars with 2 failures report 3 signed.
            logger.writeMessage( "\tTotal number of successfully signed bars = " + ( totalBarsCount - errorCounter ) );
            logger.writeMessage( "\tTotal number of signing failed bars      = " + errorCounter );
            
            System.out.println( "\nTotal signed bars#: " + ( totalBarsCount - errorCounter ) + " Failed#: " + errorCounter );

        }
        catch( Exception e )
        {
            // the bar being signed, or the batch, has failed
            errorCounter++;
            // Reached when logger setup fails or a signing call throws; the returned count then
            // includes this one abort.
            e.printStackTrace(); 
        }
        finally
        {
            // Closing flushes the PrintWriter, which has no autoflush, so log text written earlier
            // reaches the file here.
            if( logger != null )
                logger.close();
        }
        return -errorCounter;

    }
    
    private static void writeLastSignedVer( String barpath )
    {
    	int idx = barpath.lastIndexOf('.');
    	
    	// For "C:\bars\app.bar", idx is the last dot, so the file is "C:\bars\app.lsv" next to the
    	// source bar; an existing one is overwritten.
    	File lastSig = new File(barpath.substring(0, idx + 1 ) + LSV_EXT_WO_DOT);
    	try {
    	    BufferedWriter out = new BufferedWriter(new FileWriter(lastSig));
    	    out.write(getBarPkgVer( barpath ));
    	    out.close();
    	} catch (IOException e) {
    		// An IOException, including one from reading the manifest, is only printed; the bar
    		// still counts as signed.
    		e.printStackTrace();
    	}
    }

    /**
     * Returns time in min : sec.
     */
    private static String formatTimeInMs( long time )
    {
        // Whole minutes plus leftover seconds: 125000 ms gives 2 minutes, 125 − 120 = 5 seconds,
        // so "2 mins : 5 secs".
        return String.format( "%d mins : %d secs", TimeUnit.MILLISECONDS.toMinutes( time ), TimeUnit.MILLISECONDS
                .toSeconds( time )
                - TimeUnit.MINUTES.toSeconds( TimeUnit.MILLISECONDS.toMinutes( time ) ) );
    }

    /**
     * Validate the inputs
     * 
     * @param args
     * @return true if inputs are valid
     */
    private static boolean validateArguments( String args[] )
    {
        boolean result = true;
        // The bar path, certificate path and certificate password are all required positional
        // arguments.
        if( args.length < 3 )
        {
            help();
            return false;
        }

        barFilePath = args[0];
        devCertificatePath = args[1];
        certificatePassword = args[2];

        if( barFilePath == null || barFilePath.isEmpty() || devCertificatePath == null || devCertificatePath.isEmpty()
                || certificatePassword == null || certificatePassword.isEmpty() )
        {
            help();
            return false;
        }

        File srcFile = new File( barFilePath );
        if( !srcFile.exists() )
        {
            System.out.println( "Input bar folder or file does not exist.\n" );
            return false;
        }

        // Checked before resolveVars, so the .p12 suffix must appear literally in the argument.
        if( !devCertificatePath.endsWith( CERTIIFCATE_FILE_EXTENSION ) )
        {
            System.out.println( "Invalid certificate file.\n" );
            return false;
        }
        // Relative source paths are anchored at user.dir, so later code gets an absolute
        // barFilePath.
        if( !srcFile.isAbsolute() )
        {
            srcFile = new File( getSystemWorkingDirectory(), barFilePath );
            barFilePath = srcFile.getPath();
        }

        // Environment variables are expanded before the existence check, so
        // "%USERPROFILE%\dev.p12" works on Windows.
        devCertificatePath = resolveVars( devCertificatePath );
        File devCertificateFile = new File( devCertificatePath );

        if( !devCertificateFile.exists() )
        {
            System.out.println( "Certificate file does not exist.\n" );
            return false;
        }

        if( !devCertificateFile.isAbsolute() )
        {
            devCertificateFile = new File( getSystemWorkingDirectory(), devCertificatePath );
            devCertificatePath = devCertificateFile.getPath();
        }

        // Form "bar cert pass -t dir": exactly five arguments are needed, the CSK password is the
        // certificate password, and the target dir is kept as given.
        if( args.length > 3 && args[3].equals( TARGET_OPTION ) ) // -t target dir
        {
            cskPassword = certificatePassword;
            if( args.length != 5 )
            {
                help();
                return false;
            }

            targetOption = args[3];
            targetDirPath = args[4];
        }
        else if( args.length > 3 && !args[3].startsWith( TARGET_OPTION ) ) // password and target
        // dir
        {
            // Form "bar cert pass csk [-t dir]": the fourth argument is the CSK password unless it
            // begins with -t; a fifth argument other than -t is ignored and the bars are signed in
            // place.
            cskPassword = args[3];
            if( args.length > 4 && args[4].equals( TARGET_OPTION ) ) // with target dir
            {
                targetOption = args[4];
                // A -t with no directory after it is a usage error.
                if( args.length > 5 )
                {
                    targetDirPath = args[5];
                    File targetDirFile = new File( targetDirPath );
                    // A relative target is anchored at user.dir, unlike the five-argument form
                    // above.
                    if( !targetDirFile.isAbsolute() )
                    {
                        targetDirFile = new File( getSystemWorkingDirectory(), targetDirPath );
                        targetDirPath = targetDirFile.getAbsolutePath();
                    }
                }
                else
                {

                    help();
                    return false;
                }

            }
            // no target dir sign bar files where they are
            else
            {
                // In place means the signed bar goes to the source file's own folder, or to the
                // source folder itself.
                if( srcFile.isFile() && srcFile.exists() && barFilePath.endsWith( BAR_FILE_EXTENSION ) )
                {
                    targetDirPath = srcFile.getParentFile().getAbsolutePath();
                }
                else if( srcFile.isDirectory() && srcFile.exists() )
                {
                    targetDirPath = srcFile.getAbsolutePath();
                }
            }
        }
        else if( args.length == 3 && !args[2].startsWith( TARGET_OPTION ) ) // no target dir and no password
        {
            // With exactly three arguments the CSK password is the certificate password; a
            // certificate password that begins with -t skips this branch and ends in help.
            cskPassword = certificatePassword;

            // sign bar files where they are
            if( srcFile.isFile() && srcFile.exists() && barFilePath.endsWith( BAR_FILE_EXTENSION ) )
            {
                targetDirPath = srcFile.getParentFile().getAbsolutePath();
            }
            else if( srcFile.isDirectory() && srcFile.exists() )
            {
                targetDirPath = srcFile.getAbsolutePath();
            }

        }

        // no target folder: the source is no .bar file, or an option is unknown
        if( targetDirPath == null )
        {
            // Reached, for example, when the source is a file without the .bar suffix or the
            // fourth argument is something like "-target".
            help();
            return false;
        }
        return result;
    }

    /**
     * Print help
     */
    private static void help()
    {
        System.out.println( "Usage: " );
        System.out
                .println( "\tbatchbar-signer <bar-dir>|<bar-file> <dev cert path> <dev cert password> [<csk password>][-t <target signed bar(s) dir>]" ); //$NON-NLS-1$
        System.out.println( "\nWhere:" );
        System.out.println( " <bar-dir>|<bar-file>" );
        System.out.println( "    \t\tA directory containing source bars or a single .bar file" ); //$NON-NLS-1$
        System.out.println( "\t<dev cert path>" );
        System.out.println( "    \t\tThe developer certificate store path (*.p12)" ); //$NON-NLS-1$
        System.out.println( "\t<dev cert password>" );
        System.out.println( "    \t\tThe developer certificate store password" ); //$NON-NLS-1$
        System.out.println( "\t[<csk password>]" );
        System.out.println( "    \t\tOptional csk password for RIM Key Signing or same as the store pass" ); //$NON-NLS-1$
        System.out.println( "\t[-t <target signed bar(s) dir>]" );
        System.out.println( "    \t\tOptional target directory for signed bar(s)" ); //$NON-NLS-1$
        System.out.println( "    \t\tIf omitted, the source dir will be the target" ); //$NON-NLS-1$

    }

    /**
     * Single shared log writer; getLogger must run after logFile is set, and writeMessage needs a
     * successful getLogger first, because the static writer is null until then.
     */
    private static class Logger
    {
        private static Logger instance = null;

        private static PrintWriter writer = null;

        public static Logger getLogger() throws IOException
        {
            if( instance == null )
            {
                instance = new Logger();

                File lfile = new File( BatchBarSigner.logFile );
                File lfolder = lfile.getParentFile();

                // mkdirs also creates missing parents of the log folder; createNewFile leaves an
                // existing file alone, and FileOutputStream then truncates it.
                if( !lfolder.isDirectory() )
                    if( !lfolder.mkdirs() )
                        throw new IOException( "Could not create folder: " + BatchBarSigner.logFolder );

                lfile.createNewFile();

                // There is no autoflush, so text reaches the file only when the buffer fills or
                // close runs.
                writer = new PrintWriter( new FileOutputStream( lfile ) );
            }
            return instance;
        }

        public void writeMessage( String message ) throws IOException
        {
            writer.println( message );

        }

        public void close()
        {
            if( writer != null )
                writer.close();
        }

    }

    /**
     * Second pass: signs the target bar with the developer keystore as author and returns the
     * signer's combined output, which can report a failure without any exception being thrown.
     */
    public static String signWithDeveloperKey( String devCertificatePath, String certificatePassword, String barFilePath )
    throws BarSignerException
    {

        if( certificatePassword == null )
        {
            throw new BarSignerException( getString( "noCertificatePasswordIsProvided" ) ); //$NON-NLS-1$
        }

        List<String> commands = new ArrayList<String>();

        // The binary path comes from Tools; each argument is a separate list item, so
        // ProcessBuilder passes it as one argument with no shell splitting.
        commands.add( Tools.getSdkBinaryLocation( "blackberry-signer" ) ); //$NON-NLS-1$

        commands.add( KEY_STORE_OPTION );
        commands.add( escapePath( devCertificatePath ) );
        commands.add( STORE_PASS_OPTION );
        commands.add( certificatePassword );
        commands.add( escapePath( barFilePath ) );
        commands.add( AUTHOR );

        return executeSigner( commands );
    }

    /**
     * First pass: uses the CSK password, the developer keystore and key ID RDK, writing to
     * targetBarFilePath unless it names the same file as barFilePath.
     */
    public static String signWithRIMKey( String cskPassword, String devCertificatePath, String certificatePassword,
            String barFilePath, String targetBarFilePath ) throws BarSignerException
    {
    	
    	boolean inPlace = false;
    	if (barFilePath != null || targetBarFilePath != null)
    	{
            // Paths are compared ignoring case, so "C:\Bars\a.bar" and "c:\bars\a.bar" count as in
            // place; -signedbar is then left out and only the source path is passed.
            inPlace = barFilePath.toUpperCase().equals(targetBarFilePath.toUpperCase());
    	}

        // Both passwords are checked before any process starts.
        if( cskPassword == null )
        {
            throw new BarSignerException( getString( "noCskPasswordIsProvided" ) ); //$NON-NLS-1$
        }
        if( certificatePassword == null )
        {
            throw new BarSignerException( getString( "noCertificatePasswordIsProvided" ) ); //$NON-NLS-1$
        }

        List<String> commands = new ArrayList<String>();

        commands.add( Tools.getSdkBinaryLocation( "blackberry-signer" ) ); //$NON-NLS-1$

        commands.add( CSK_PASS_OPTION );
        commands.add( cskPassword );
        commands.add( KEY_STORE_OPTION );
        commands.add( escapePath( devCertificatePath ) );
        commands.add( STORE_PASS_OPTION );
        commands.add( certificatePassword );
        if (!inPlace)
        {
            commands.add( SIGNED_BAR_OPTION );
            commands.add( escapePath( targetBarFilePath ) );
        }
        // The source bar and the key ID come last, after all options.
        commands.add( escapePath( barFilePath ) );
        commands.add( RIM_DEVELOPER_KEY_ID );

        return executeSigner( commands );
    }

    /**
     * Runs the command, waits for it to end and returns everything it printed; success is judged
     * by callers from this text.
     */
    private static String executeSigner( List<String> commands ) throws BarSignerException
    {
        ProcessBuilder builder = new ProcessBuilder( commands );
        // Merges stderr into stdout so one reader thread drains both and error text appears in the
        // returned output.
        builder.redirectErrorStream( true );

        Process process = null;
        StreamReader streamReader = null;
        int result = -1;
        try
        {
            process = builder.start();
            // Draining output on a separate thread while waitFor blocks stops the child from
            // stalling on a full output pipe.
            streamReader = new StreamReader( process.getInputStream() );
            streamReader.start();
            result = process.waitFor();
            // wait until all of the signer output has been collected
            streamReader.join();
        }
        catch( IOException e )
        {
            throw new BarSignerException( e );
        }
        catch( InterruptedException e )
        {
            throw new BarSignerException( e );
        }
        // If start or waitFor throws, an exception leaves first, so streamReader is never null
        // here.
        return streamReader.getResult();
    }

    /**
     * Collects a process output stream on its own thread until end of stream.
     */
    private static class StreamReader extends Thread
    {
        private final BufferedInputStream bis;

        /**
         * Appended on the reader thread and read by the caller after join, which makes the
         * complete text visible.
         */
        private final StringBuffer sb;

        public StreamReader( InputStream is )
        {
            bis = new BufferedInputStream( is );
            sb = new StringBuffer();
        }

        @Override
        public void run()
        {
            try
            {
                byte[] data = new byte[1024];
                int len;

                // Each chunk of up to 1024 bytes is decoded with the platform default charset and
                // appended until read returns -1.
                while( ( len = bis.read( data ) ) != -1 )
                    sb.append( new String( data, 0, len ) );
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    // The stream is closed even after a read error; a failure to close is ignored.
                    bis.close();
                }
                catch( IOException e )
                {
                }
            }
        }

        String getResult()
        {
            return sb.toString();
        }

    }

    /**
     * Turns a path into the bars to sign: a single .bar file, the .bar files directly inside a
     * directory, or an empty list.
     */
    public static List<File> findAllBarFiles( String srcPath ) throws BarSignerException
    {
        if( srcPath == null || srcPath.isEmpty() )
        {
            throw new BarSignerException( getString( "noSrcBarFileLocationExists" ) ); //$NON-NLS-1$
        }
        File srcFile = new File( srcPath );

        // Return the source file if it is a single bar file
        if( srcFile.isFile() && srcPath.endsWith( BAR_FILE_EXTENSION ) )
        {
            return Collections.singletonList( srcFile );
        }

        // Return all bar files within a directory
        else if( srcFile.isDirectory() )
        {
            // Lists only the top level of the directory, and listFiles gives no particular order.
            return Arrays.asList( srcFile.listFiles( new BarFileFilter() ) );
        }

        // A file without the .bar suffix, or a path that does not exist, gives an empty list.
        return Collections.emptyList();
    }

    private static class BarFileFilter implements FileFilter
    {

        @Override
        public boolean accept( File path )
        {
            return path.getName().endsWith( BAR_FILE_EXTENSION );
        }

    }

    /**
     * The JVM's user.dir property, used to anchor relative input and target paths.
     */
    public static String getSystemWorkingDirectory()
    {
        // default directory
        return System.getProperty( "user.dir" ); //$NON-NLS-1$
    }

    private static String escapePath( String path )
    {
        String osName = System.getProperty( "os.name" );//$NON-NLS-1$
        // Outside Mac OS X, every backslash is doubled, so "C:\a\b.bar" becomes "C:\\a\\b.bar".
        if( osName.startsWith( "Mac OS X" ) )//$NON-NLS-1$
        {
        	return path;
        }
        return path.replace( "\\", "\\\\" ); //$NON-NLS-1$ /$NON-NLS-2$ 
    }

	public static boolean isWindows() {
		return System.getProperty( "os.name" ).startsWith( "Windows" );
	}
	
    /**
     * Resolve all environment variables in the given path POSIX ($name) and
     * Windows (%name%) style will be resolved. The value is resolved based on
     * the current value of the known environment.
     *
     * @param path
     *            the path
     * @return String the path with all environment variables resolved.
     */
    public static String resolveVars( String path )
    {
    	// Windows names sit between two percent signs; elsewhere a name starts at a dollar sign
    	// and ends at the next slash.
    	String rpath = path;
    	
        char markerStart = isWindows() ? '%' : '$'; 
        char markerEnd = isWindows() ? '%' : '/';
        int start;
    	while (( (start = rpath.indexOf( markerStart )) >= 0 ))
    	{
    		// The search starts two characters past the marker, so a name has at least one
    		// character.
    		int end = rpath.indexOf( markerEnd, start + 2);
    		
    		// no closing delimiter: nothing more can be resolved
    		if (end <= start) break;
    		
            String value = System.getenv(rpath.substring(start + 1, end));

            // An unset or empty variable stops expansion, and the rest of the path is returned
            // unexpanded.
            if( value == null || value.isEmpty() )
            {
            	System.out.println("Could not resolve env var: " + rpath.substring(start, end + 1) );
                break;
            }

            // For "%USERPROFILE%\dev.p12", start is 0 and end is 12, so the name is USERPROFILE
            // and the result is its value followed by "\dev.p12".
            rpath = ( start > 0 ? rpath.substring(0, start) : "" ) + value + rpath.substring(end + 1 );    		
    	}

        return rpath;
    }
    
	/**
	 * Reads the archive's manifest as text and returns, for the given entry names, the values
	 * found after them; found values fill the array from slot 0 in order, and unfilled slots stay
	 * null.
	 */
	public static String[] extractManifestEntries( File zipFile, String[] entryNames )
			throws IOException {

		String results[] = new String[entryNames.length];

		String content = "";

		ZipFile zBarFile = null;
		InputStream is = null;

		try {
			zBarFile = new ZipFile(zipFile);

			ZipEntry mfst = zBarFile.getEntry(MF_PATH);

			is = zBarFile.getInputStream(mfst);
			byte[] buf = new byte[32 * 1024];
			int len;
			// Reads the whole manifest in chunks of up to 32 KB, decoding each with the platform
			// default charset.
			while ((len = is.read(buf)) > 0) {
				content += new String(buf, 0, len);
			}
		}
		finally {
			// The entry stream and the archive are closed even if reading fails.
			if (is != null)
				is.close();
			if (zBarFile != null)
				zBarFile.close();
		}

		int i = 0;
		for (String entryName : entryNames) {
			int nameIndex, valueStart, valueEnd;
			if (((nameIndex = content.indexOf(entryName)) > 0)
					&& (((valueEnd = content.indexOf('\n', (valueStart = nameIndex + entryName.length())))) > valueStart)) {
				results[i++] = content.substring(valueStart, valueEnd).trim();
			}
		}
		return results;

	}

    public static String getBarPkgVer( String barfilePath ) throws IOException
    {

        // Returns the first slot, which is null when the manifest has no "Package-Version: "
        // entry.
        return extractManifestEntries( new File(barfilePath), new String[] {"Package-Version: "} )[0];
    }
    
}
