/*
 * Converts signed Android APK files into BAR packages, either one file or every APK found in a
 * folder. generateBarBatch derives each output path and calls generateBar, which filters out
 * unsigned APKs and those with too-high compatibility warnings. For the rest it parses the Android
 * manifest, lays out a per-package temp folder with a "manifest" and an "android" subfolder,
 * copies icons and the APK into the latter, writes or copies a BAR manifest into the former, and
 * hands both folders to BarPackager. Results are counted as succeeded, skipped or failed, and the
 * shared temp folder is removed at the end.
 */
package net.rim.tools.apk2bar.packager;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.rim.tools.apk2bar.utils.Apk2BarException;
import net.rim.tools.apk2bar.utils.CmdUtil;
import net.rim.tools.apk2bar.utils.IMessageHandler;
import net.rim.tools.bar.BarPackager;
import net.rim.tools.bar.ManifestException;

public class BarGenerator {
    public static final String MANIFEST_FILE_NAME = "MANIFEST.MF";
    public static final String BAR_GENERATION_TMP_FOLDER_NAME = "bar_generation_tmp_";
    public static final String MANIFEST_TMP_FOLDER_NAME = "manifest";
    public static final String ANDROID_RESOURCE_TMP_FOLDER_NAME = "android";
    /**
     * Kept apart from the -1 failure code so callers can tell a deliberately skipped APK from a
     * failed one.
     */
    private static final int SKIP_PACKAGING_RETURN_CODE = -99;

    private BarParams _bp;

    /**
     * Receives all progress and error output; it can be swapped through setMessageHandler before
     * packaging starts.
     */
    private IMessageHandler _msgHandler = new IMessageHandler.DefaultErrorHandler("BarGenerator");

    public void setMessageHandler(IMessageHandler handler) {
        _msgHandler = handler;
    }

    /**
     * Parameters are validated once here, so the packaging methods below read _bp fields without
     * checking them again.
     */
    public BarGenerator (BarParams bp) throws Apk2BarException {
      	_bp = bp;
       	_bp.initValidate(); // throws Apk2BarException
    }
    
    /**
     * Returns the number of failed APKs, computed as total minus succeeded minus skipped, so an
     * unreadable APK that is skipped by the loop still counts as failed.
     */
    public int generateBarBatch() throws Apk2BarException, InterruptedException, IOException {
        int ret = 0;
        String tmpFolderPath = CmdUtil.getTemporaryWorkingDir(BAR_GENERATION_TMP_FOLDER_NAME);
        int successfullyPackagedNumber = 0, skippedPackageNumber = 0;
        _msgHandler.handleMessage("");

        List<File> apkFiles = new ArrayList<>();
        // A directory is expanded into its APK files, searching subfolders when recurs is set; any
        // other path is treated as a single APK.
        if (_bp.apkFile.isDirectory()) {
            CmdUtil.getApkFiles(_bp.apkFile, apkFiles, _bp.recurs);
        } else {
            apkFiles.add(_bp.apkFile);
        }
        for (int i=0; i< apkFiles.size(); i++) {
        	File apk = apkFiles.get(i);
        	if (!apk.canRead()) {
                _msgHandler.handleError("Cannot read: " + apk);
                continue;
        	}
            try {
                // With a BAR folder the output is barFolder/<apk name without extension> plus the
                // BAR extension; otherwise it sits beside the APK, so "apps/game.apk" becomes
                // "apps/game" plus the extension.
                File barFile = new File((_bp.barFolder != null) ? 
                		_bp.barFolder + File.separator + getFileNameWoExt(apk) + CmdUtil.BAR_EXTENSION : getFilePathWoExt(apk) + CmdUtil.BAR_EXTENSION);
                _msgHandler.handleMessage(String.format("Start packaging %1$s",  apkFiles.get(i).getName()));
                // Each APK gets its own subfolder of the shared temp folder, named after its BAR
                // file, so packages never share intermediate files.
                int result = generateBar(apk, barFile, getTmpBarFolder(new File(tmpFolderPath), barFile));
                if (result == 0) {
                    successfullyPackagedNumber ++;
                    _msgHandler.handleMessage(CmdUtil.getOutputMessage(apk.getName(), "succeeded"));
                }
                else { 
                    if (result == SKIP_PACKAGING_RETURN_CODE) {
                        skippedPackageNumber ++;
                        _msgHandler.handleMessage(CmdUtil.getOutputMessage(apk.getName(), " skipped"));
                    } else {
                        _msgHandler.handleMessage(CmdUtil.getOutputMessage(apk.getName(), "failed"));
                    }
                }
            } catch (Exception e) {
                _msgHandler.handleError(e.getMessage());
                _msgHandler.handleMessage(CmdUtil.getOutputMessage(apk.getName(), "failed"));
            }
        }
        int totalAPKNumber = apkFiles.size();
        _msgHandler.handleMessage(String.format("Summary: Total Apk files # %1$s; succeeded: %2$s; skipped: %3$s; failed: %4$s", 
        		String.valueOf(totalAPKNumber), String.valueOf(successfullyPackagedNumber), String.valueOf(skippedPackageNumber), 
        		String.valueOf(ret = totalAPKNumber-successfullyPackagedNumber-skippedPackageNumber)));
        // Deletes the shared temp folder only after every APK has been handled.
        CmdUtil.cleanupTempSubdir(new File(tmpFolderPath));

        return ret;
    }
    
    private static String getFileNameWoExt(File file) {
        String name = file.getName();
        // Requiring index > 0 keeps a name such as ".apk" whole instead of reducing it to an empty
        // string.
        int index = name.lastIndexOf('.');
        if (index > 0) 
          name = name.substring(0, index);
        return name;
    }

    private static String getFilePathWoExt(File apkFile) {
        String path = apkFile.getPath();
        int index = path.lastIndexOf('.');
        if (index > 0) 
          path = path.substring(0, index);
        return path;
    }

    /**
     * Returns 0 on success, SKIP_PACKAGING_RETURN_CODE for an unsigned APK, a warning-level skip
     * or a bad custom icon, and -1 for an invalid custom manifest or a packaging failure. The temp
     * folder must not yet contain its subfolders, because mkdirs returns false for an existing
     * folder and that is treated as an error.
     */
    public int generateBar(File apkFile, File barFile, File tmpFolder) throws Apk2BarException, InterruptedException, IOException { 
	    if (!CmdUtil.isAPKSigned(apkFile)) {
	    	_msgHandler.handleMessage("The APK is not signed!");
	        return SKIP_PACKAGING_RETURN_CODE;
	    }
                
        if (!needConvert(apkFile, _bp.warningLevel)) {
        	_msgHandler.handleMessage(String.format("%1$s skipped for compatibility warnings level >= %2$s ",
        			apkFile.getPath(), String.valueOf(_bp.warningLevel)));
            return SKIP_PACKAGING_RETURN_CODE;
        }
  
        // Create AndroidManifest instance
        AndroidManifestParser parser = new AndroidManifestParser(_bp.aaptFile, apkFile);
        AndroidManifest androidManifest = parser.parseManifest();

        File barTmpManifestFolder = new File(tmpFolder, MANIFEST_TMP_FOLDER_NAME);
        if (!barTmpManifestFolder.mkdirs()) {
        	throw new Apk2BarException(String.format("Could not create temp folder %1$s", barTmpManifestFolder.getPath()));
        }
        File tmpBarMFFile = new File (barTmpManifestFolder, MANIFEST_FILE_NAME);
        
        File androidTmpResourcesFolder = new File(tmpFolder, ANDROID_RESOURCE_TMP_FOLDER_NAME);
        if (!androidTmpResourcesFolder.mkdirs()) {
        	throw new Apk2BarException(String.format("Could not create temp folder %1$s", androidTmpResourcesFolder.getPath()));
        }

        // process custom icon, if any
        AndroidManifest.Icon custIcon = null;
        if (_bp.custIco) {
        	String apkPath =apkFile.getAbsolutePath();
        	// The custom icon is expected beside the APK with the same base name and a .png
        	// extension.
        	File ciFile = new File(apkPath.substring(0, apkPath.lastIndexOf('.')) + ".png");
	        if (ciFile.canRead()) {
	            BufferedImage ciImg = ImageIO.read(ciFile);
	            
	            // A negative state means the image fails the size check, and the whole APK is
	            // skipped rather than packaged with another icon.
	            int ciState = CmdUtil.validateIcon(ciImg);
	            if (ciState < 0) { 
	        		_msgHandler.handleMessage("Custom icon file must be min 72x72 (best 86x86): " + ciFile.getPath());
	            	return SKIP_PACKAGING_RETURN_CODE;
	            }
	            
	            // copy the file and shrink it if necessary
	            File tciFile = new File(androidTmpResourcesFolder, ciFile.getName());
	            // The icon is copied before resizing so the user's original file is never changed.
	            copyFile(ciFile, tciFile);
	            custIcon = resizeImg (tciFile);
	        } else {
        		_msgHandler.handleMessage("Unreadable custom icon file " + ciFile.getPath());
	        }
        }
        
        // extract resources
        extractResrouces(androidManifest, androidTmpResourcesFolder.getPath(), apkFile.getPath());
        // copy the APK package to tmp folder
        copyFile(apkFile, new File(androidTmpResourcesFolder, apkFile.getName()));
        
      	File apkFolder = apkFile.getParentFile();
      	File customizedManifestFile = new File(apkFolder, getFileNameWoExt(apkFile) + CmdUtil.MF_EXTENSION);
		// In custom-manifest mode, a missing <name> manifest file beside the APK is generated as a
		// template; an existing one must pass validation against the parsed Android manifest
		// before it is used unchanged.
		if (_bp.useCustManifest) {
			if (!customizedManifestFile.exists()) { // no customized file, generate default and use as template
	    		_msgHandler.handleMessage(String.format("Custom manifest %1$s was not found, so it will be created", customizedManifestFile.getPath()));
	            BarManifestGenerator.createBarManifestFile(androidManifest, tmpBarMFFile, androidTmpResourcesFolder, 
	            		_bp.pkgAuthor_Id, _bp.debugMode, _bp.etm, _bp.categ, null/*lastSignedVer*/, _bp.launchAct, custIcon);
			} else {
				BarManifestValidator validator = new BarManifestValidator(androidManifest);
		        if (!validator.validateManifest(customizedManifestFile)) {
		    		_msgHandler.handleMessage("Invalid manifest: " + customizedManifestFile.getPath());
		        	return -1;
		        }
				copyFile(customizedManifestFile, tmpBarMFFile);
			}
        } else {
			// In default mode the last signed version is read using the BAR output path and passed
			// to the manifest generator.
			int[] lastVer = CmdUtil.readLastSignedVer(barFile);
			BarManifestGenerator.createBarManifestFile(androidManifest, tmpBarMFFile, androidTmpResourcesFolder, 
					_bp.pkgAuthor_Id, _bp.debugMode, _bp.etm, _bp.categ, lastVer, _bp.launchAct, custIcon);       			
        }
        
        // Package BAR
        int ret = packageBar(apkFile, barFile, tmpFolder);
        
        // The file still does not exist only when it was generated above, so the generated
        // manifest is saved as the template for the next run; an existing custom manifest is never
        // overwritten.
        if (_bp.useCustManifest && !customizedManifestFile.exists()) { // customized, but not present, so save generated file to reuse next time
    		copyFile(tmpBarMFFile, customizedManifestFile);
        }
        
        return ret;  
    }

    private static File getTmpBarFolder(File tmpFolder, File barFile) {
        return new File (tmpFolder, barFile.getName());
    }
    
    /**
     * Returns false only when a warning file beside the APK names a highest warning level at or
     * above warnLevel. A warnLevel of 0, no parent folder, no warning file, or an unreadable file
     * or missing summary line all lead to conversion.
     */
    private static boolean needConvert(File apkFile, int warnLevel) {
    	if (warnLevel == 0)
    		return true;
    	
    	String warnFileParentFolder = apkFile.getParent();
    	if ((warnFileParentFolder == null) || warnFileParentFolder.isEmpty()) {
    		// no folder to look for a warning file in, so always convert
    		return true;
    	}
    	
    	String warnFileName = getFileNameWoExt(apkFile) + CmdUtil.WRN_EXTENSION;
    	File warnFile= new File(new File(warnFileParentFolder), warnFileName); 
    	if (!warnFile.exists()) {
    		return true;
    	}
    	
    	String warnSummary;
    	try {
    		warnSummary = getWarningSummary(warnFile);
    	} catch(Exception e) {
    		warnSummary = "";
    	}
    	if (warnSummary.isEmpty()) {
    		return true; // unreadable warning file or no summary line in it
    	}
    	 	
    	// With warnLevel 2 and a summary "impact-summary:[1]=4;[3]=1", the levels found are 1 and
    	// 3, so the highest is 3 and the APK is skipped.
    	int highestWarningLevel = getWarningLevel(warnSummary);
    	if (highestWarningLevel < warnLevel)
    		return true;
    	
    	return false;
    }
		
	/**
	 * Returns the first line that starts with the header, or an empty string when there is none;
	 * both readers are closed on every path.
	 */
	private static String getWarningSummary(File warnFile) throws IOException {
    	FileReader fileReader = null;
    	BufferedReader bufferedReader = null;
			try {
			fileReader = new FileReader(warnFile);
			bufferedReader  = new BufferedReader(fileReader);			
			String line;
            while ((line = bufferedReader.readLine()) != null) { 
            	if (line.startsWith(WARN_HEADER)) {
            		return line;
                }
            }
		} catch (FileNotFoundException fileNotFound) {
			// the file is not found
			throw fileNotFound;
		} catch (IOException e) {
			// several other exceptions
			throw e;
		} finally {
			if (fileReader != null) fileReader.close();
			if (bufferedReader != null) bufferedReader.close();
		}
		return "";
    }
	
	private static final String WARN_HEADER = "impact-summary:";
	
	private static int getWarningLevel(String warnSummary) {
		if (!warnSummary.startsWith(WARN_HEADER)) {
			return 0;
		}
		
		// The remainder is split on ";" and each piece is scored separately, so pieces that do not
		// match the level pattern add nothing.
		String warningString = warnSummary.substring(WARN_HEADER.length() - 1);
		String[] levels = warningString.split(";");
		int higestLevel = 0;
		for (int i=0; i<levels.length; i++) {
			int level = extractLevel(levels[i]);
			if ( level > higestLevel) {
				higestLevel = level;
			}
		}
		return higestLevel;
	}

	/**
	 * Matches "[d]=n", with a single-digit level d and a count n, and returns d only when n is not
	 * 0. For example "[3]=2" gives 3, while "[3]=0" and text without the pattern give 0.
	 */
	private static int extractLevel(String input) {
		Pattern p = Pattern.compile("\\[([0-9])\\]=([0-9]+)");
		Matcher m = p.matcher(input);
		if ( m.find() && m.groupCount() == 2) {
			int level = Integer.valueOf(m.group(1));
			int number = Integer.valueOf(m.group(2));
			if (number == 0)
				return 0;
			else
				return level;
		} else {
			return 0;
		}
		
	}

    private int packageBar(File apkFile, File barFile, File workingFolder) throws Apk2BarException, InterruptedException, IOException {  
    	return packageBarUsingLibrary(apkFile, barFile, workingFolder);
    }
    
    /**
     * Packages the "manifest" subfolder as meta information and the "android" subfolder as
     * content, both of which generateBar has filled. Returns 0 on success. A manifest error is
     * passed to the message handler and any other exception is printed; both return -1.
     */
    private int packageBarUsingLibrary(File apkFile, File barFile, File workingFolder) throws Apk2BarException, InterruptedException, IOException {  
 		String metaInfoFolder = workingFolder.getPath()+File.separator + MANIFEST_TMP_FOLDER_NAME;
		boolean useCompression = false;// TODO: how to get the value in command line mode?
		String inputFile = workingFolder.getPath()+File.separator + ANDROID_RESOURCE_TMP_FOLDER_NAME;
		try {
			BarPackager.createBAR(metaInfoFolder, null, useCompression, barFile.toString(), 
					new String[] {inputFile});
			return 0;
		} catch (ManifestException e) {
			_msgHandler.handleError(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
    }
    
    /**
     * Collects the icon paths of all entry points plus the default icon into a set, so an icon
     * shared by several activities is extracted only once. Each matching APK entry is then written
     * under the work folder at its relative path and shrunk if needed.
     */
    private void extractResrouces(AndroidManifest androidManifest, String workFolderPath, String apkPath) throws IOException {
        HashSet<String> iconPaths = new HashSet<>();
        // get all entry points' icons
        List<AndroidManifest.AndroidActivity> entryPoints = androidManifest.getEntryPoints();
        for (AndroidManifest.AndroidActivity entryPoint : entryPoints) {
            if (entryPoint.getIcon() != null) {
                iconPaths.add(entryPoint.getIcon().getIconPath());
            }
        }
        // get default icon
        if (androidManifest.getDefaultIcon() != null) {
            iconPaths.add(androidManifest.getDefaultIcon().getIconPath());
        }

        // extract all the icon files from the APK, keeping their relative paths
        File workFolder = new File(workFolderPath);
        JarFile zipFile = new JarFile(apkPath);
        try {
            Enumeration<?> entries = zipFile.entries();
            JarEntry entry = null;
            while (entries.hasMoreElements()) {
                entry = (JarEntry) entries.nextElement();
                if (iconPaths.contains(entry.getName())) {
                    
                    String entryName = CmdUtil.getFileName(entry.getName()); 
                    String path ="";
                    // The entry's folder part is rebuilt with the platform separator, so
                    // "res/drawable-hdpi/icon.png" yields the subfolder "res" + separator +
                    // "drawable-hdpi", and a top-level entry yields an empty path.
                    String[] paths = entry.getName().split("/"); 
                    if (paths.length > 1){
                        for (int i=0; i<paths.length -1; i++){
                            path+=paths[i];
                            if (i+1 < paths.length-1){
                                path+= System.getProperty("file.separator");
                            }
                        }
                        
                    }
                    File entryDir = new File (workFolder.getAbsolutePath()+System.getProperty("file.separator") +path);
                    File outputFile = new File(entryDir, entryName);
                    // The target is checked before anything is created, so an entry name
                    // containing ".." that would land outside the work folder stops the extraction
                    // with an IOException.
                    if (!isInsideFolder(workFolder, outputFile)) {
                        throw new IOException(String.format("Entry %1$s is outside the target folder", entry.getName()));
                    }
                    
                    entryDir.mkdirs();
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, 1024);
                    // copyInputStream closes both streams, so the file is complete on disk before
                    // resizeImg reads it.
                    copyInputStream(zipFile.getInputStream(entry), dest);
                    resizeImg (outputFile);
                }
            }
        } finally {
            zipFile.close();
        }
    }
   
    /**
     * Compares canonical paths with a trailing separator on the base, so a folder "/tmp/a" does
     * not accept "/tmp/ab/x.png" just because the strings share a prefix.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns the text after the last dot, used as the ImageIO format name when writing, and
     * returns an empty string when there is no dot or the only dot is the first character.
     */
    private static String getImageType(String fileName) {
    	int dotIndex = fileName.lastIndexOf(".");
    	String suffix ="";
    	if (dotIndex > 0) {
    		suffix = fileName.substring(dotIndex+1); 
    	}
    	return suffix;
    }
    
    /**
     * Copies until end of stream in 1 KB chunks and closes both streams afterwards, so callers
     * must not reuse either stream.
     */
    public final static void copyInputStream(InputStream in, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) >= 0) { 
            outputStream.write(buffer, 0, len);
        }
        in.close();
        outputStream.close();
    }
   
    /**
     * Copies in 64 KB chunks and on success gives the copy the source's modification time. Any I/O
     * error while copying or closing becomes an Apk2BarException, so the returned value is 0
     * whenever the method returns.
     */
    public static int copyFile(File srcFile, File dstFile) throws Apk2BarException  {
    	if (!srcFile.exists())
    		throw new Apk2BarException(String.format("Source file %1$s does not exist", srcFile.getPath()));

    	int resultValue = 0;
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dstFile);

            int len;
            byte[] buf = new byte[65536];
            while ((len = in.read(buf)) > 0) {
               out.write(buf, 0, len);
            }
        } catch (IOException e) {
            resultValue = -1;
            System.out.println(e.getMessage());
        } finally {
            if (in != null) {
            	try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					resultValue = -1;
				} 
            }
            if (out != null) {
                try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					resultValue = -1;
				}
            }
        }
        
        if (resultValue == 0) {
        	dstFile.setLastModified(srcFile.lastModified());
        } else {
        	throw new Apk2BarException(String.format("Could not copy %1$s to %2$s", srcFile.getPath(), dstFile.getPath()));
        }
        
        return resultValue;
    }

    /**
     * Upper limit in pixels for both icon width and height.
     */
    private static final int MAX_SIZE = 86;
    
    /**
     * Returns null when the file is missing or ImageIO cannot decode it. Otherwise each dimension
     * is clamped to MAX_SIZE on its own, without keeping the aspect ratio: a 100x50 image becomes
     * 86x50 and a 90x120 image becomes 86x86. The image is rewritten in place only when a
     * dimension changed, and the returned icon carries the clamped size.
     */
    public static AndroidManifest.Icon resizeImg(File imageFile) throws IOException {
        AndroidManifest.Icon icon = null;
        if (!imageFile.exists()) {
            return icon;
        }
        String imgType = getImageType(imageFile.getName());
        // read image
        BufferedImage originalImg = ImageIO.read(imageFile);
        if (originalImg == null) {
            return icon;
        }
        int height = originalImg.getHeight();
        int width = originalImg.getWidth();
        boolean needResize = false;
        if (height > MAX_SIZE) {
            height = MAX_SIZE;
            needResize = true;
        }
        if (width > MAX_SIZE) {
            width = MAX_SIZE;
            needResize = true;
        }        
        
        icon = new AndroidManifest.Icon(imageFile.getName(), width, height);
        
        if (needResize) { // required resize of the icon to the maximum allowed
            BufferedImage resizedImage = new BufferedImage(width, height,
                    originalImg.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : originalImg.getType());
            Graphics2D g = resizedImage.createGraphics();
            g.drawImage(originalImg, 0, 0, width, height, null);
            g.dispose();
            ImageIO.write(resizedImage, imgType, imageFile);
        }
        
        return icon;
    }

}
