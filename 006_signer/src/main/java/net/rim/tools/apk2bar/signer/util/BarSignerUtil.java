package net.rim.tools.apk2bar.signer.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.rim.tools.apk2bar.signer.core.BarSignerConstants;
import net.rim.tools.apk2bar.signer.core.BarSignerException;
import net.rim.tools.apk2bar.signer.messages.Messages;

/**
 * Helpers that build command lines for the BarSigner main class, run it in a child JVM and return
 * its combined output, plus bar-file lookup and manifest reading.
 */
public class BarSignerUtil {

    /**
     * This method batch signs multiple bar files.
     * 
     * @param barFolderPath
     *            the source of the Bar files
     * @param devCertificatePath
     *            the developer certificate path
     * @param certificatePassword
     *            developer certificate password
     * @param cskPassword
     *            the RIM code signing key password
     * @param targetDirPath
     *            target directory of the bar files. If it is empty, the Bar file would be signed in place
     * @param cp 
     *            the class path used to run the bar signer
     * @throws Exception
     *             when error occurs
     */
    public static void invokeBatchBarSigning(String barFolderPath, String devCertificatePath, 
            String certificatePassword, String cskPassword, String targetDirPath, String cp) throws Exception {
        String devOutputMsg = "";
        String targetBarFilePath = null;
        String barPath = null;
        if (devCertificatePath != null && !devCertificatePath.isEmpty() && 
                certificatePassword != null && !certificatePassword.isEmpty() && 
                devCertificatePath.endsWith(BarSignerConstants.CERTIIFCATE_FILE_EXTENSION)) {

            // if target directory is not provided, we save signed bar file in the source directory
            if (targetDirPath == null || targetDirPath.isEmpty()) {
                File srcFile = new File(barFolderPath);

                // check whether it is a bar file
                if (srcFile.isFile() && srcFile.exists() && barFolderPath.endsWith(BarSignerConstants.BAR_FILE_EXTENSION)) {
                    // The target is the source's own folder and keeps the same file name, so
                    // signWithRIMKey sees equal paths and signs in place.
                    targetDirPath = srcFile.getParentFile().getAbsolutePath();
                }
                // check whether it is a directory
                else if (srcFile.isDirectory() && srcFile.exists()) {
                    targetDirPath = srcFile.getAbsolutePath();
                }
            }

            // if the cskPassword input parameter is not set, use the certificatePassword by default.
            if (cskPassword == null || cskPassword.isEmpty()) {
                // The same password is then used for both the code signing key and the keystore.
                cskPassword = certificatePassword;
            }

            List<File> unsignedBarList = findAllBarFiles(barFolderPath);
            for (final File f : unsignedBarList) {
                barPath = f.getAbsolutePath();
                // When barFolderPath is not an existing bar file or directory, the list is empty,
                // so an unset targetDirPath never reaches here.
                targetBarFilePath = targetDirPath + File.separator + f.getName();

                // The RIM-key step writes targetBarFilePath, and the developer step then signs
                // that output file. Both steps run before either output is checked.
                String rimOutputMsg = signWithRIMKey(cskPassword, devCertificatePath, 
                        certificatePassword, barPath, targetBarFilePath, cp);
                devOutputMsg = signWithDeveloperKey(devCertificatePath, certificatePassword,
                        targetBarFilePath, cp);

                // Failure is detected by a case-insensitive "ERROR" in the output. executeSigner
                // appends "Error:" on a non-zero exit, so exit status is covered too. The RIM
                // message wins when both failed.
                if (rimOutputMsg.toUpperCase().contains("ERROR")) {
                    throw new BarSignerException(rimOutputMsg);
                } else if (devOutputMsg.toUpperCase().contains("ERROR")) {
                    throw new BarSignerException(devOutputMsg);
                }
            }
        } else {
            // A missing certificate path or password, or a path without the certificate extension,
            // is rejected before any file is touched.
            throw new BarSignerException(Messages.getString("invalidArguments"));
        }
    }

    /**
     * Builds the class path of the bar signer jars.
     */
    public static String getBarSignerClassPath() throws URISyntaxException {
        // first find where this class was loaded from.
        String app = BarSignerUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // on windows the path may start with an erroneous '/', e.g. /c:/winnt
        if (isWindows()) {
            if (app.charAt(0) == '/') {
                app = app.substring(1);
            }
        }
        //get rid of trailing / char
        if (app.charAt(app.length() - 1) == '/') {
            app = app.substring(0, app.length() - 1);
        }
        // may have spaces.  %20 may come back
        if (app.contains("%20")) {
            app = app.replace("%20", " ");
        }
        // we could be running from eclipse or from a jar.
        File appFile = new File(app);
        // A jar location is a file; a class-folder location is a directory.
        if (appFile.isFile()) {
            // we're running from jar
            app = appFile.getParent();
        } else {
            if (app.endsWith("/Signer/bin")) {
                // 11 is the length of "/Signer/bin", e.g. "/ws/Signer/bin" becomes "/ws/extras".
                app = app.substring(0, app.length() - 11) + "/extras";
            }
        }

        StringBuilder cp = new StringBuilder();
        for (String classPathEntry : BarSignerConstants.SIGNER_CP) {
            if (cp.length() > 0) {
                cp.append(File.pathSeparatorChar);
            }
            // Entries are joined with File.pathSeparatorChar, e.g. location /x with a.jar and
            // b.jar gives "/x/a.jar:/x/b.jar" on non-Windows systems.
            cp.append(app).append('/').append(classPathEntry);
        }
        return cp.toString();
    }

    /**
     * This method signs Bar files.
     * 
     * @param devCertificatePath
     *            the developer certificate path
     * @param certificatePassword
     *            developer certificate password
     * @param barFilePath
     *            absolute path of the Bar file, which is signed in place
     * @param cp
     *            the class path used to run the bar signer
     * @throws BarSignerException
     *             when error occurs
     */
    public static String signWithDeveloperKey(String devCertificatePath, String certificatePassword,
            String barFilePath, String cp) throws BarSignerException {
        // Only null is rejected; an empty password is passed to the signer as is.
        if (certificatePassword == null) {
            throw new BarSignerException(Messages.getString("noCertificatePasswordIsProvided"));
        }

        List<String> commands = new ArrayList<String>();
        commands.add(BarSignerConstants.JAVA_CMD);
        commands.add(BarSignerConstants.JAVA_CLASSPATH_OPTION);
        commands.add(cp);
        commands.add("net.rim.device.codesigning.barsigner.BarSigner");
        commands.add(BarSignerConstants.KEY_STORE_OPTION);
        commands.add(escapePath(devCertificatePath));
        commands.add(BarSignerConstants.STORE_PASS_OPTION);
        commands.add(certificatePassword);
        commands.add(escapePath(barFilePath));
        commands.add(BarSignerConstants.AUTHOR);
        return executeSigner(commands);
    }

    /**
     * This method signs Bar files.
     * 
     * @param cskPassword
     *            the RIM code signing key password
     * @param devCertificatePath
     *            the developer certificate path
     * @param certificatePassword
     *            developer certificate password
     * @param barFilePath
     *            absolute path of the source Bar file.
     * @param targetBarFilePath
     *            path location of the destination signed bar file.
     * @param cp
     *            the class path used to run the bar signer
     * @throws BarSignerException
     *             when error occurs
     */
    public static String signWithRIMKey(String cskPassword, String devCertificatePath,
            String certificatePassword, String barFilePath, String targetBarFilePath, String cp)
            throws BarSignerException {
        boolean inPlace = false;
        if (barFilePath != null || targetBarFilePath != null) {
            // The comparison ignores case. When both paths match, the signer rewrites the source
            // and SIGNED_BAR_OPTION is left out.
            inPlace = barFilePath.toUpperCase().equals(targetBarFilePath.toUpperCase());
        }

        if (cskPassword == null) {
            throw new BarSignerException(Messages.getString("noCskPasswordIsProvided"));
        } else if (certificatePassword == null) {
            throw new BarSignerException(Messages.getString("noCertificatePasswordIsProvided"));
        }
        List<String> commands = new ArrayList<String>();
        commands.add(BarSignerConstants.JAVA_CMD);
        commands.add(BarSignerConstants.JAVA_CLASSPATH_OPTION);
        commands.add(cp);
        commands.add("net.rim.device.codesigning.barsigner.BarSigner");
        commands.add(BarSignerConstants.CSK_PASS_OPTION);
        commands.add(cskPassword);
        commands.add(BarSignerConstants.KEY_STORE_OPTION);
        commands.add(escapePath(devCertificatePath));
        commands.add(BarSignerConstants.STORE_PASS_OPTION);
        commands.add(certificatePassword);
        if (!inPlace) {
            commands.add(BarSignerConstants.SIGNED_BAR_OPTION);
            commands.add(escapePath(targetBarFilePath));
        }
        commands.add(escapePath(barFilePath));
        commands.add(BarSignerConstants.RIM_DEVELOPER_KEY_ID);
        return executeSigner(commands);
    }

    private static String executeSigner(List<String> commands) throws BarSignerException {
        ProcessBuilder builder = new ProcessBuilder(commands);
        // Merging stderr into stdout lets one reader drain everything. An unread stderr pipe could
        // fill and block the child.
        builder.redirectErrorStream(true);
        Process process = null;
        StreamReader streamReader = null;
        int result = -1;
        try {
            process = builder.start();
            streamReader = new StreamReader(process.getInputStream());
            // need to consume the contents to unblock the process buffer
            streamReader.start();
            result = process.waitFor(); // block
            // wait until all output has been read
            streamReader.join();
        } catch (IOException e) {
            throw new BarSignerException(e);
        } catch (InterruptedException e) {
            throw new BarSignerException(e);
        }
        if (result != 0) {
            // The status line ensures callers that scan for "ERROR" see the failure even when the
            // signer printed nothing.
            return streamReader.getResult() + "Error: the signer exited with status " + result + "\n";
        }
        return streamReader.getResult();
    }
    
    private static class StreamReader extends Thread {
        private final BufferedInputStream bis;
        private final StringBuffer sb;

        public StreamReader(final InputStream is) {
            bis = new BufferedInputStream(is);
            sb = new StringBuffer();
        }

        /**
         * Read data into the buffer
         */
        @Override
        public void run() {
            try {
                final byte[] data = new byte[1024];
                int len;
                while ((len = bis.read(data)) != -1) {
                    sb.append(new String(data, 0, len));
                }
            } catch (IOException e) {
            	// A read error keeps whatever output was already collected.
            	e.printStackTrace();
            } finally {
                try {
                    bis.close();
                } catch (IOException e) {}
            }
        }

        /**
         * Retrieve the contents of the buffer.
         * 
         * @return the contented buffed by this StreamReader
         */
        String getResult() {
            return sb.toString();
        }
    }

    /**
     * This is a utility method for finding all bar files under the current given directory
     * 
     * @param srcPath
     *            the source of Bar files
     * @return the list of found bar files
     * @throws BarSignerException
     *             when error occurs
     */
    public static List<File> findAllBarFiles(String srcPath) throws BarSignerException {
        if (srcPath == null || srcPath.isEmpty()) {
            throw new BarSignerException(Messages.getString("noSrcBarFileLocationExists"));
        } else {
            File srcFile = new File(srcPath);
            if (srcFile.isFile() && srcPath.endsWith(BarSignerConstants.BAR_FILE_EXTENSION)) {
                return Collections.singletonList(srcFile);
            } else if (srcFile.isDirectory()) {
                // Only direct children are listed, and the filter matches by name suffix alone.
                return Arrays.asList(srcFile.listFiles(new BarFileFilter()));
            } else {
                return Collections.emptyList();
            }
        }
    }

    // This class is necessary to filter out only *.bar file from the given directory
    private static class BarFileFilter implements FileFilter {

        @Override
        public boolean accept(File path) {
            String fileName = path.getName();
            return fileName.endsWith(BarSignerConstants.BAR_FILE_EXTENSION);
        }
    }

    public static String getSystemWorkingDirectory() {
        return System.getProperty("user.dir");
    }

    private static String escapePath(String path) {
        String osName = System.getProperty("os.name");
        // Mac OS X paths pass unchanged. Elsewhere each backslash is doubled, e.g. C:\a\b becomes
        // C:\\a\\b.
        if (osName.startsWith("Mac OS X")) {
            return path;
        } else {
            return path.replace("\\", "\\\\");
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static String resolveVars(final String path) {
        String result = path;
        int start;
        // Windows placeholders look like %VAR%; elsewhere a $VAR name runs up to the next '/'.
        final char markerStart = BarSignerUtil.isWindows() ? '%' : '$';
        final char markerEnd = BarSignerUtil.isWindows() ? '%' :'/';
        
        while ((start = result.indexOf(markerStart)) >= 0) {
            // Searching from start + 2 requires at least one character of name between the
            // markers.
            final int end = result.indexOf(markerEnd, start + 2);
            // incomplete envvar placeholder.  $ found, but no / following it.
            if (end <= start) {
                break;
            }
            // found a $VAR to replace
            final String var = result.substring(start + 1, end);
            final String value = System.getenv(var);
            if (value == null || value.isEmpty()) {
                // undefined env vars wont be replaced
                System.out.println("Could not resolve env var: " + result.substring(start, end+1));
                // Breaking here is required: the unresolved placeholder stays in result, so
                // continuing would find it again and loop forever. Any later placeholders stay
                // untouched.
                break;
            } else {
                // Both markers are consumed, e.g. "%TEMP%\x" with TEMP=C:\t gives "C:\t\x". A
                // substituted value that contains a marker is scanned again.
                result = (start > 0 ? result.substring(0, start) : "") + value + result.substring(end+1);
            }
        }
        return result;
    }

    /**
     * This method extracts the required manifest entries from the MANIFEST.MF inside
     * the conforming zipFile
     * 
     * @param zipFile
     *        A valid zipfile
     * @param entryNames
     *        a String[] containing the names of the entries whose values we want to parse.
     * @return String[] containing the values of the found entries in the order they were found.
     * @throws IOException
     *         when IOError occurs.
     */
    public static String[] extractManifestEntries(final File zipFile, final String[] entryNames) throws IOException {

        final String[] results = new String[entryNames.length];
        String content = "";

        ZipFile barZip = null;
        InputStream is = null;

        try {
            barZip = new ZipFile(zipFile);
            ZipEntry manifestEntry = barZip.getEntry(BarSignerConstants.MF_PATH);

            is = barZip.getInputStream(manifestEntry);

            byte[] buffer = new byte[32768];
            int len = 0;

            // The whole manifest is read into one string before any entry is searched.
            while ((len = is.read(buffer)) > 0) {
                content += new String(buffer, 0, len);
            }

        } finally {
            if (is != null) {
                is.close();
            }
            if (barZip != null) {
                barZip.close();
            }
        }

        int index = 0;

        for (String entryName : entryNames) {
            int nameIndex, valueStart, valueEnd;
            // The value is the rest of the line after the name, e.g. "Package-Version: 1.0.2\r\n"
            // gives "1.0.2" after trim. Found values are packed from index 0 in entryNames order,
            // so an absent name shifts later values down and leaves trailing nulls.
            if ((nameIndex = content.indexOf(entryName)) > 0
                    && (valueEnd = content.indexOf('\n', valueStart = nameIndex + entryName.length())) > valueStart) {
                results[index] = content.substring(valueStart, valueEnd).trim();
                index++;
            }
        }

        return results;
    }

    /**
     * This method get the version of a app from a bar file.
     * 
     * @param barfilePath
     *            the path of the bar file
     * @return the version of the app as stored in the Package-Version property.
     * @throws IOException
     */
    public static String getBarPkgVer(String barfilePath) throws IOException {
        // The name includes ": ", so only an exact "Package-Version: " line matches. Returns null
        // when it is absent.
        return extractManifestEntries(new File(barfilePath), new String[] { "Package-Version: " })[0];
    }

}
