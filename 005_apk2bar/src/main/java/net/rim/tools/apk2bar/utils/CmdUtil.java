package net.rim.tools.apk2bar.utils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import net.rim.tools.apk2bar.packager.AndroidManifest;
import net.rim.tools.apk2bar.verifier.Apk2BarVerifier;

/**
 * This class contains helper methods used by Apk2Bar.
 *
 */
public class CmdUtil {

	public static final String APK_EXTENSION = ".apk";
	public static final String BAR_EXTENSION = ".bar";
	public static final String MF_EXTENSION = ".MF";
	public static final String MF_PATH = "META-INF/MANIFEST.MF";
	public static final String SUM_EXTENSION = ".sum";
	public static final String WRN_EXTENSION = ".wrn";
	public static final String XML_EXTENSION = ".xml";
	public static final String INTENT_APP_WIDGET = "app-widget";
	public static final String USES_LIBRARY = "uses-library:";
	public static final String INTENT_MAIN = "main";

	public static final String LSV_EXT_WO_DOT = "lsv";
	/**
	 * Relative to the SDK folder and fixed when the class loads, with ".exe" added on Windows.
	 */
	public static final String AAPT_PATH = "platform-tools" + File.separatorChar + "aapt" + (isWindows() ? ".exe" : "");

	/**
	 * Returns stdout lines only. Stderr is drained and discarded, and the exit code is ignored.
	 */
	public static List<String> readCmdOutput(String[] cmdTokens) throws IOException, InterruptedException {
		
		List<String> cmdList = new ArrayList<String>();

		for (int i = 0; i < cmdTokens.length; i++) {
			cmdList.add(cmdTokens[i]);
		}
		
		ProcessBuilder pb = new ProcessBuilder(cmdList);
		Process process = pb.start();

		//show the output message from process in other thread
		AsynchronizedStreamReader streamReader = new AsynchronizedStreamReader(process.getInputStream());
		streamReader.start();
		//drain the error stream too, so that the process never blocks on a full pipe
		AsynchronizedStreamReader errorReader = new AsynchronizedStreamReader(process.getErrorStream());
		errorReader.start();
						
		//wait process to terminate
		process.waitFor(); 
						
		//wait the asynchronize stream reader to terminate
		streamReader.join();
		errorReader.join();

		return streamReader.getResult();
	}

	/**
	 * This method copies a file specified by name in an archive into 
	 * a file next to the archive, named after the archive with the entry's extension.
	 * @param jarFile The archive
	 * @param entryName Name of the entry to extract
	 * @return Canonical path of extracted file
	 * @throws IOException
	 */
	public static String extractEntry(File jarFile, String entryName) throws IOException {
		String opath = null;
		JarFile jApkFile = new JarFile(jarFile);
		JarEntry entry = jApkFile.getJarEntry(entryName);
		if (entry != null) {
			InputStream is = jApkFile.getInputStream(entry);
			String jarpath = jarFile.getCanonicalPath();
			// The output sits next to the archive with the entry's extension, e.g. "/a/app.apk"
			// plus "res/icon.png" gives "/a/app.png", overwriting any existing file. Both names
			// need a dot, or substring throws StringIndexOutOfBoundsException.
			OutputStream os = new FileOutputStream(new File(opath = jarpath.substring(0, jarpath.lastIndexOf('.')) +
					entryName.substring(entryName.lastIndexOf('.'))));
			byte[] buf = new byte[32768];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			os.close();
			is.close();
		} else
			throw new IOException("Missing " + entryName + 
			" from " + jarFile.getName());
		return opath;
	}

	/**
	 * Reads all lines in manifest and returns the first occurrence of entries in List 
	 * @param zipFile
	 * @param entryNames
	 * @return Values of the entries, at the index of their names (null where missing)
	 * @throws IOException
	 */
	public static String[] extractManifestEntries(File zipFile, String[] entryNames) throws IOException {
		String[] evals = new String[entryNames.length];
		ZipFile zBarFile = new ZipFile(zipFile);
		ZipEntry mfst = zBarFile.getEntry(MF_PATH);
		InputStream is = zBarFile.getInputStream(mfst);
		byte[] buf = new byte[32768];
		int len;
		String sbuf = "";
		while ((len = is.read(buf)) > 0) {
			// Each chunk is decoded separately with the platform charset.
			sbuf += new String(buf, 0, len);
		}
		is.close();
		zBarFile.close();
		int i = 0, idx;
		for (String en : entryNames) {
			// This is a plain substring search over the whole manifest, taking the first
			// occurrence anywhere. Continuation lines are not joined.
			if ((idx = sbuf.indexOf(en)) >= 0) {
				// idx moves past the name, so the value is the rest of that line. For example,
				// "Package-Name:" on "Package-Name: foo\r\n" gives "foo", since trim drops the
				// '\r'. A name on a last line without '\n' stays null.
				int idx2 = sbuf.indexOf('\n', idx+=en.length());
				if (idx2 > idx) {
					evals[i] = sbuf.substring(idx, idx2).trim();
				}
			}
			i++;
		}
		// Only the first requested entry is mandatory; later ones may be null.
		if (entryNames.length == 0 || evals[0] == null)
			throw new IOException("Invalid manifest file to extract " + entryNames[0] + ": " + zipFile.getPath());
		return evals;
	}

	/**
	 * Locate the first entry that matches the name_pat pattern in a jar.
	 * @param jarFile
	 * @param name_pat
	 * @return JarEntry of jarFile matching the name_pat pattern
	 * @throws IOException
	 */
	public static JarEntry matchEntry(File jarFile, String name_pat) throws IOException {
		JarFile jApkFile = new JarFile(jarFile);
		Enumeration<JarEntry> jes = jApkFile.entries();
		Pattern p = Pattern.compile(name_pat);
		while (jes.hasMoreElements()) {
			JarEntry je = jes.nextElement();
			Matcher m = p.matcher(je.getName());
			// find() matches anywhere in the name, not the whole name; the first hit in archive
			// order wins, or null if none.
			if (m.find()) {
				return je;
			}
		}
		return null;
	}

	public static String getOutputMessage(String msgPrefix, String msgSuffix){
		// Pads with dots to 67 characters in total (prefix, space, dots, space, suffix). For
		// example, "Deploying a.bar" (15) and "failed" (6) get 44 dots. Long texts still get at
		// least three dots.
		int dotNumber = 65 - msgPrefix.length()- msgSuffix.length(); 
		String msg = msgPrefix + " ";
		if( dotNumber < 3 )
			dotNumber = 3;
		for (int i = 0; i < dotNumber; i++) {
			msg += ".";
		}
		msg += " " + msgSuffix;
		return msg;
	}

	/**
	 * Test whether current OS is windows or not
	 * return true if current OS is windows
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * Get the utility binary path for Android SDK
	 * @param androSdkDir
	 * @param utility
	 * @return Path of the utility under platform-tools
	 * @throws IOException
	 */
	public static String getAndroUtilityPath(File androSdkDir, String utility) throws IOException {
		return androSdkDir.getCanonicalPath() + File.separatorChar + "platform-tools" + File.separatorChar + utility + 
				(isWindows() ? ".exe" : "");
	}

	/**
	 * Collects every line in memory; the unsynchronized list is only safe to read after join().
	 */
	public static class AsynchronizedStreamReader extends Thread {
		private BufferedReader br;
		private List<String> lines = new ArrayList<String>();		

		public AsynchronizedStreamReader(InputStream is) {
			br = new BufferedReader(new InputStreamReader(is));
		}

		public void run(){
			String line;
			try {
				while ((line = br.readLine()) != null) { 
					lines.add(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		public List<String> getResult(){
			return lines;
		}
	}

	/**
	 * Class used to read message from a process in other thread and pass each line to outputMessage.
	 */
	public static class SynchronizedStreamReader extends Thread {
		private BufferedReader br;

		public SynchronizedStreamReader(InputStream is) {
			br = new BufferedReader(new InputStreamReader(is));
		}

		public void run(){
			String line;
			try {
				while ((line = br.readLine()) != null) {
					outputMessage(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void outputMessage(String msg) {
			System.out.println(msg);
		}
	}

	/**
	 * A simple class instance for the listFile method in a File instance
	 * Lists all files with the listed extensions, in any letter case
	 */
	public static class ExtFilenameFilter implements FilenameFilter {
		String[] _ext;
		public ExtFilenameFilter(String[] ext) {
			this._ext = ext;
		}
		public boolean accept(File dir, String name) {
			for (String ext : _ext) {
				// Matching ignores case, unlike getFiles.
				if (name.toLowerCase().endsWith(ext.toLowerCase())) return true;
			}
			return false;
		}
	};

	public static void getApkFiles(
			File apkFolder, 
			List<File> apkFiles, 
			boolean recurs) {
		getFiles(APK_EXTENSION ,apkFolder, apkFiles, recurs);
	}

	public static void getBarFiles(
			File barFolder,
			List<File> barFiles,
			boolean recurs) {
		getFiles(BAR_EXTENSION, barFolder, barFiles, recurs);
	}

	public static void getFiles(
			String fileExtension,
			File folder,
			List<File> files,
			boolean recurs) {

		// list() returns null for a non-directory or an I/O error, which adds nothing. Matches are
		// appended to the caller's list, which is never cleared.
		String[] subFiles = folder.list();

		if (subFiles == null) {
			return;
		}

		for (int i = 0; i < subFiles.length; i++) {
			File file = new File(folder, subFiles[i]);
			if (file.isFile() ) {
				if (file.getName() != null && file.getName().endsWith(fileExtension)) {
					files.add(new File(file.getPath()));
				}
			} else if( recurs ) {
				getFiles(fileExtension, file, files, recurs);
			}
		}
	}

	/**
	 * Checks whether the batch summary file in a directory is newer than its APK files
	 * @param dir Directory containing the APK files and summary file
	 * @return true if the newest summary file is newer than any APK file within the dir, 
	 * false if older or even missing 
	 */
	public static boolean hasNewSumFile(File dir) {
		// dir must be an existing directory, since listFiles gives null otherwise. If there are no
		// APKs, any summary wins; equal timestamps give false.
		File[] fcont = dir.listFiles(new ExtFilenameFilter(
				new String[] {SUM_EXTENSION, APK_EXTENSION}));
		long lapkt = 0, lbsmt = 0;
		for (File f : fcont) {
			if (f.getName().startsWith(Apk2BarVerifier.BATCH_SUMM_PREFIX) && f.lastModified() > lbsmt) {
				lbsmt = f.lastModified(); 
			} else if (f.getPath().endsWith(APK_EXTENSION) && f.lastModified() > lapkt) {
				lapkt = f.lastModified();
			}
		}
		return lbsmt > lapkt;
	}

	/**
	 * Get the name of temporary working directory which is a subdirectory within system temp directory. 
	 * The temp directory will be tagged with the passed name and a timestamp(for concurrent invocations) 
	 * @param name Prefix name to subdirectory i.e. tmpapk.....
	 * @return Name and path of the temp subdirectory
	 * @throws Apk2BarException
	 */
	public static synchronized String getTemporaryWorkingDir(String name) throws Apk2BarException {
		String tmpDir = System.getProperty("java.io.tmpdir");
		if(tmpDir == null) tmpDir = ".";
		File subDir = null;
		// The same millisecond gives the same name, hence up to 10 retries. mkdir returning false
		// also covers a directory created by another process.
		for(int retry = 0; retry < 10; retry++) {
			// add millisecond timestamp to avoid clash in case of concurrent invocations
			subDir = new File(tmpDir, name + System.currentTimeMillis());
			if(!subDir.exists() && subDir.mkdir())
				return subDir.toString();
		}
		throw new Apk2BarException("Unable to create temporary subdirectory: " + subDir.getPath());
	}
	
    /**
     * Cleans all data under a temporary subdirectory and delete subdirectory
     * @param tmpFolder
     * @throws IOException
     */
    public static void cleanupTempSubdir(File tmpFolder) throws IOException {
        if(tmpFolder == null)
            return;
        String[] inDir = tmpFolder.list();
        if(inDir != null) {
	        // Contents go first because File.delete fails on a non-empty directory. Failed file
	        // deletions are ignored.
	        for (int i = 0; i < inDir.length; i++) {
	            File file = new File(tmpFolder, inDir[i]);
	            if (file.isDirectory()) {
	                cleanupTempSubdir(file);
	            } else {
	                file.delete();
	            }
	        }
        }
        if (!tmpFolder.delete()) {
            tmpFolder.deleteOnExit();
        }
    }	

	/**
	 * Returns file extension of a file inculding the dot, i.e. ".jpg" 
	 * @param f File
	 * @return File extension
	 */
	public static String getFileExt(File f) {
		if (f.isFile()) {
			String path = f.getPath();
			int i;
			// i > 0 makes a name starting with a dot at index 0 give "". Directories and missing
			// files also give "".
			return (i = path.lastIndexOf('.')) > 0 ? path.substring(i) : "";
		}
		return "";
	}

	/**
	 * Provide a File classpath, either a containing folder or a containing jar archive
	 * @param classInstance instance whose class location is looked up
	 * @return Folder containing the class, or the folder containing its jar archive
	 */
	public static File getBBLibFolder(Object classInstance) {
		String path = classInstance.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			// The code-source URL path is percent-encoded, e.g. "%20" for spaces, so it is decoded
			// before use as a file path.
			path = URLDecoder.decode(path,"utf-8");
			File f = new File(path);
			// When running from a jar, this is the jar's folder; otherwise it is the class folder
			// itself.
			return !f.isFile()? f : f.getParentFile();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the current working directory
	 * @return Current working directory
	 */
	public static String getSystemWorkingDirectory() {
		return System.getProperty("user.dir");
	}

	public static int[] readLastSignedVer(File barFile) {
		String barpath = barFile.getAbsolutePath();
		int idx = barpath.lastIndexOf('.');
		// For example, "app.bar" becomes "app.lsv".
		File lastSig = new File(barpath.substring(0, idx+1) + LSV_EXT_WO_DOT);
		if (lastSig.canRead()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(lastSig));
				String ln = br.readLine();
				br.close();
				StringTokenizer st = new StringTokenizer(ln, ".");
				int[] ver = {0,0,0,0};
				// Reads up to four dot-separated numbers, padding missing parts with 0: "10.2"
				// becomes {10,2,0,0}. A non-numeric part throws NumberFormatException.
				for (idx = 0; idx < 4 && st.hasMoreTokens(); idx++) {
					ver[idx] = Integer.parseInt(st.nextToken());
				}
				return ver;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static boolean isAPKSigned(File apkFile) throws IOException 
	{
		JarFile jarFile = new JarFile(apkFile);
		Manifest manifest = jarFile.getManifest();
		jarFile.close();
		if( manifest != null )
		{
			Map<String, Attributes> entries = manifest.getEntries();
			if (entries.size() > 0)
			{
				String key0 = entries.keySet().iterator().next();
				Attributes attributes = entries.get(key0);
				// Only the first attribute of the first per-entry section, in map iteration order,
				// is checked. Other digest names give false.
				return ( attributes.keySet().iterator().next().toString().equals("SHA1-Digest") ); 
			}
		}
		return false;
	}

	/**
	 * 
	 * @param icon
	 * @return 1=icon larger than 86x86, 0=icon accepted, -1=icon smaller than 72x72 (rejected)
	 */
	public static int validateIcon(AndroidManifest.Icon icon) {
		// Both sides must be at least 72 to be accepted, and either side over 86 warns. For
		// example, 96x72 gives 1 and 72x71 gives -1.
		if (icon.getHeight() >= 72 && icon.getWidth() >= 72) {
			if (icon.getHeight() > 86 || icon.getWidth() > 86)
				return 1;// oversized icon warning
			return 0;
		}
		return -1;
	}

	public static int validateIcon(BufferedImage img) {
		// A null image, as ImageIO.read returns for unknown formats, counts as rejected.
		if (img != null && img.getHeight() >= 72 && img.getWidth() >= 72) {
			if (img.getHeight() > 86 || img.getWidth() > 86)
				return 1;// oversized icon warning
			return 0;
		}
		return -1;
	}
	
	/**Return the file name from path or entire path if not containing '/'
	 * @param path(full path to the file)
	 * @return file name(without path) or entire path if no '/' found
	 */
	public static String getFileName(String path) {
		// Only '/' separates parts, and split drops a trailing empty part, so "a/b/" gives "b".
		String[] paths = path.split("/");
		String fileName = path;
		if (paths.length > 1) fileName = paths[paths.length-1];
		return fileName;
	}

	/**Validate if icon file has passed, resolution constraints
	 * @param iconF File
	 * @return true if the icon is at least 72x72, false otherwise
	 * @throws IOException for I/O error
	 */
	public static boolean isIconFileValid(File iconF) throws IOException {
		FileInputStream fis = new FileInputStream(iconF);
		BufferedImage bufImg = ImageIO.read(fis);

		// Oversized icons still count as valid here.
		return validateIcon(bufImg) >= 0;
	}

	/**
	 * A helper to provide an absolute file, in case it isn't or try both as absolute or relative otherwise
	 * @param path 
	 * @return Absolute file if it could be resolved, otherwise the file made of the path
	 */
	public static File getAbsoluteFile(String path) {
		File f = new File(path);
		// An empty path is returned as is. The form suggested by a leading separator is tried
		// first, and the other form is returned even if it does not exist either.
		if( !f.isAbsolute() && path.length() > 0 )
		{
			boolean isabs = path.charAt(0) == File.separatorChar;
			File fa = getAbsoluteFile(f, isabs);
			f = fa.exists()? fa : getAbsoluteFile(f, !isabs);
		}

		return f;
	}

	/**
	 * A helper to provide an absolute file, in case it isn't
	 * @param f non-absolute file 
	 * @param isabs drives if found path as absolute or relative to the system working directory
	 * @return File object made off the passed non-absolute file name
	 */
	public static File getAbsoluteFile(File f, boolean isabs) {
		return isabs ? new File(f.getAbsolutePath()) : new File(getSystemWorkingDirectory(), f.getPath());
	}
}
