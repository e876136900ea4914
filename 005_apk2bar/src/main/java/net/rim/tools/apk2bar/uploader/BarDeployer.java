package net.rim.tools.apk2bar.uploader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.rim.tools.apk2bar.utils.CmdUtil;

/**
 * Apk2Bar Deployer Tool
 * 
 * It uploads one bar file or all bar files under a folder to BlackBerry device or simulator.
 *
 */
public class BarDeployer {
	/**
	 * Main method of Apk2bar deployer.
	 * 
	 * @param args The arguments of bar file or folder path, device IP and password.
	 */
	public static void main(String[] args) {
		
		// The length check must come first so args[0] is never read from an empty array; the
		// prefix test also accepts forms like "-help".
		if (args.length == 0 || args[0].startsWith("-h")) {
			printHelp();
			System.exit(0);
		}
		
		if (args[0].startsWith("-v")) {
    		System.out.println("Apk2Bar /Verifier version 1.0.3\nExample Software Ltd \ufffd 2012 All rights reserved.");
    		System.exit(0);
    	}
		
		String barFilePath = "";
		String deviceIP = "";
		String password = "";
		
		// Only the first three positional arguments are kept and extras are ignored. Any missing
		// one stays empty and triggers the help text and exit code -1 below.
		for (int ii = 0; ii < args.length; ++ii) {
			switch( ii ) {
			case 0: 
				barFilePath = args[ii];
				break;
			case 1:
				deviceIP = args[ii];
				break;
			case 2:
				password = args[ii];
				break;
			}
		}
		
		if (barFilePath.isEmpty() || deviceIP.isEmpty() || password.isEmpty()) {
			printHelp();
			System.exit(-1);
		}
		
		deployBars(barFilePath, deviceIP, password);
	}
	
	private static void printHelp()
	{
		System.out.println();
		System.out.println("apk2barDeployer is a tool to deploy one or mutiple apk files to a BlackBerry device or simulator.");
		System.out.println();
		System.out.println("Usage:");
		System.out.println("   apk2barDeployer <bar file/folder> <device IP> <password>");
		System.out.println();
		System.out.println("Where:");
		System.out.println("   <bar file/folder>         - the path of a bar file or a folder which contains bar files");
		System.out.println();
		System.out.println("   <device IP>               - the IP address of the device or simulator to where the bar files will be deployed");
		System.out.println();
		System.out.println("   <password>                - the password of the device or simulator to where the bar files will be deployed");
		System.out.println();
	}
	
	/**
	 * Deploy bar files to specific device or simulator
	 * @param barFilePath The path of bar file or the path of the folder that contains bar files
	 * @param deviceIP IP address of device or simulator
	 * @param password The password of device or simulator
	 */
	public static void deployBars(String barFilePath, String deviceIP, String password) {

		File barFile = CmdUtil.getAbsoluteFile(barFilePath);
		if (!barFile.exists()) {
			System.out.println("BAR file path does not exist: " + barFilePath);
			return;
		}
		
		List<File> barFiles = new ArrayList<File>();
		if (barFile.isFile()) {
			barFiles.add(barFile);
		} else {
			// Non-recursive: only files directly inside the folder whose names end in ".bar"
			// (case-sensitive) are deployed.
			CmdUtil.getBarFiles(barFile, barFiles, false);
		}
		
		for (int i = 0; i < barFiles.size(); i++) {
			
			try {
				System.out.println(String.format("Start deploying %1$s", barFiles.get(i).getPath()));
				// Each bar is first uninstalled. The install runs only when the uninstall exits
				// with 0; any other exit code prints "failed" and skips the install.
				if (deployBar(barFiles.get(i), deviceIP, password, false) == 0) {
					deployBar(barFiles.get(i), deviceIP, password, true);
				}
				else {
					System.out.println(CmdUtil.getOutputMessage(String.format("Deploying %1$s", barFiles.get(i).getPath()), "failed"));
				}
			} catch (IOException e) {
				System.out.println(e.getMessage());
			} catch (InterruptedException e) {
				System.out.println(e.getMessage());
			}
		}
		
	}
	
	/**
	 * Deploy the bar file to specific device or simulator
	 * @param barFile The bar file to be deployed
	 * @param deviceIP IP address of device or simulator
	 * @param password The password of device or simulator
	 * @param deploy Deploy or uninstall the bar file
	 * @return Zero for success, otherwise error
	 * @throws IOException Thrown if uploading fails because of IOError
	 * @throws InterruptedException Thrown if uploading fails because of InterruptedException
	 */
	public static int deployBar(File barFile, String deviceIP, String password, boolean deploy) 
			throws IOException, InterruptedException {
		
		List<String> barUploadCommands = new ArrayList<String>();
		barUploadCommands.add("java");
		barUploadCommands.add("-jar");
		// No working directory is set on the builder, so BarDeploy.jar is resolved against this
		// process's current directory.
		barUploadCommands.add("BarDeploy.jar");
		
		if (deploy) {
			barUploadCommands.add("-installapp");
		}
		else {
			barUploadCommands.add("-uninstallapp");
		}
		
		barUploadCommands.add("-device");
		barUploadCommands.add(deviceIP);
		barUploadCommands.add("-password");
		barUploadCommands.add(password);
		barUploadCommands.add("-package");
		barUploadCommands.add(barFile.getPath());
		
		ProcessBuilder barpackageProcessBuilder = new ProcessBuilder(barUploadCommands);
		// Merging stderr into stdout lets one reader drain both, so the child cannot block on a
		// full error pipe.
		barpackageProcessBuilder.redirectErrorStream(true);

		Process process = barpackageProcessBuilder.start();
		//show the output message from process in other thread
		MySynchronizedStreamReader streamReader = new MySynchronizedStreamReader(barFile.getPath(), deploy, process.getInputStream());
		// Joining after waitFor guarantees every output line has been handled before the exit code
		// is returned.
		streamReader.start();
		
		//wait process to terminate
		int result =  process.waitFor(); 
		//wait the asynchronize stream reader to terminate 
		streamReader.join();
		
		return result;
	}
	
	/**
	 * Prints only the "result::" line of an install run. All other output, including everything
	 * from uninstall runs, is swallowed.
	 */
	static class MySynchronizedStreamReader extends CmdUtil.SynchronizedStreamReader {
		
		String _barName;
		boolean _deploy;
		
		public MySynchronizedStreamReader(String barName, boolean deploy, InputStream is) {
			super(is);
			_barName = barName;
			_deploy = deploy;
		}
	
		@Override
		public void outputMessage(String msg) {
			// A result line counts as success only if it ends with "success"; any other ending
			// reports failure.
			if (_deploy && msg.startsWith("result::")) {
				if (msg.endsWith("success")) {
					System.out.println(CmdUtil.getOutputMessage(String.format("Deploying %1$s", _barName), "succeeded"));
				}
				else {
					System.out.println(CmdUtil.getOutputMessage(String.format("Deploying %1$s", _barName), "failed"));
				}
			}
			
		}
	}
}
