/*
 * Checks an Android app against a BlackList of rules before conversion and reports each finding
 * through a Logger. Both verify overloads first build an AndroidManifest. They then replace any
 * launcher icon whose width or height falls outside 86 to 114 pixels with a same-named image of
 * better size, and record the substitute in the manifest's icon map. Each then runs
 * verifyAndroidManifest and scans the compiled classes, setting post_notification when
 * notification classes appear. The folder overload reads unpacked files; the APK overload also
 * checks for a signed manifest and extracts classes.dex to a temporary file.
 */
package net.rim.tools.apk2bar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.rim.tools.ZipStreamFile;

public final class Apk2BarVerifier
{
	static final Pattern MIN_OS_PATTERN = Pattern.compile("[0-9]+(\\.[0-9]+){0,3}");
	/**
	 * findIconInResources tries these in order; the empty suffix comes first so a reference that
	 * already names its extension resolves unchanged.
	 */
	private static final String[] ICON_EXTENSIONS = {"", ".png", ".jpg", ".gif"};
	
	/**
	 * Returns the parsed manifest with any icon substitutions; if a step throws, the error is
	 * logged and whatever was built so far is returned, which is null when parsing the manifest
	 * itself failed.
	 */
	public static AndroidManifest verify(File androidManifest, File classesRoot, File resourcesRoot, BlackList bl, Logger logger)
	{
		AndroidManifest am = null;
		try 
		{
			am = new AndroidManifest(new FileInputStream(androidManifest));
			for(String iconPath : am.icons.keySet())
			{
				File iconFile = findIconInResources(iconPath, resourcesRoot);
				if(iconFile != null)
				{
					try
					{
						BufferedImage bi = ImageIO.read(iconFile);
						if(bi == null)
						{
							logger.log("("+iconPath+") icon could not be verified", 1);
						}
						else if(bi.getWidth()<86 || bi.getHeight()<86 || bi.getWidth()>114 || bi.getHeight()>114)
						{
							String bestAlternate = null;
							String secondChoice = null;
							String thirdChoice = null;
							String iconName = iconFile.getName();
							// Every subfolder of the resource root is scanned, the icon's own
							// included, and a later match overwrites an earlier one in each tier,
							// so the last qualifying file in listing order wins.
							for(File folder : resourcesRoot.listFiles())
							{
								if(folder.isDirectory())
								{
									for(File iconEntry:folder.listFiles())
									{
										if(iconEntry.getName().equals(iconName))
										{
											try
											{
												bi = ImageIO.read(iconEntry);
												// Tiers: third needs both sides at least 72, second
												// also needs one side at least 86, and best also
												// needs both sides at most 114. For example, a 48x48
												// icon with a 72x72 copy in drawable-hdpi and a
												// 96x96 copy in drawable-xhdpi picks the xhdpi copy.
												if(bi != null && bi.getWidth()>=72 && bi.getHeight()>=72)
												{
													thirdChoice = "res/" + folder.getName() + "/" + iconEntry.getName();
													if(bi.getWidth()>=86 || 
															bi.getHeight()>=86)
													{
														secondChoice = thirdChoice;
														if(bi.getWidth()<=114 &&
																bi.getHeight()<=114)
														{
															bestAlternate = secondChoice;
														}
													}
												}
											}
											catch(IOException ioex){}
										}
									}
								}
							}
							// Each empty tier falls back to the next lower one; if no copy reached
							// 72 pixels, the icon is reported as too small.
							if(secondChoice == null)
								secondChoice = thirdChoice;
							
							if(bestAlternate == null)
								bestAlternate = secondChoice;
							
							if(bestAlternate == null)
								logger.log("("+iconPath+") icon too small", 2);
							else
							{
								// A choice equal to the original path records nothing; otherwise
								// the map keeps its original key and points it at the chosen path.
								if(!iconPath.equals(bestAlternate))
								{
									logger.log("("+bestAlternate+") found an alternate icon with better size", 1);
									am.icons.put(iconPath, bestAlternate);
								}
							}
						}
					}
					catch(IOException ioex)
					{
						logger.log("("+iconPath+") icon could not be verified", 1);
					}
				}
				else
				{
					logger.log("("+iconPath+") icon could not be found", 3);
				}
			}
			// Manifest rules run only after the icon pass; the class scan then supplies the names
			// used for the notification flag.
			verifyAndroidManifest(am, bl, logger);
			Set<String> foundClasses = CompiledClassesVerifier.verifyFolder(classesRoot, bl, logger);
			am.post_notification = isPostNotification(foundClasses);
		}
		catch(Exception ex)
		{
			logger.logError("Could not verify sources.", ex);
		}
		
		return am;
	}
	
	/**
	 * The archive is closed in the finally block before the manifest rules run, so the class check
	 * reads the extracted dex copy rather than the archive.
	 */
	public static AndroidManifest verify(File apkFile, BlackList bl, Logger logger)
	{
		AndroidManifest am = null;
		File dexClassesFile = null;
		try 
		{
			am = new AndroidManifest(apkFile, logger);
			ZipStreamFile zipFile = new ZipStreamFile(apkFile);
			try
			{
				for(String iconPath : am.icons.keySet())
				{
					if(iconPath != null)
					{
						InputStream in = zipFile.getInputStream(iconPath);
						try
						{
							BufferedImage bi = null;
							if(in == null)
							{
								logger.log("("+iconPath+") icon could not be found", 3);
							}
							else
							{
								bi = ImageIO.read(in);
								if(bi == null)
								{
									logger.log("("+iconPath+") icon could not be verified", 1);
								}
							}
							// A missing or undecodable icon also triggers the search, but only for
							// paths under res/, because alternates are looked up among res/
							// entries.
							if((bi == null || bi.getWidth()<86 || bi.getHeight()<86 || bi.getWidth()>114 || bi.getHeight()>114) && iconPath.startsWith("res/"))
							{
								String bestAlternate = null;
								String secondChoice = null;
								String thirdChoice = null;
								// The fourth tier accepts any decodable image and starts as the
								// original path only if that path decoded, so a broken icon can
								// still be swapped for any readable one.
								String fourthChoice = bi==null?null:iconPath;
								// The name keeps its leading slash: "res/drawable/icon.png" gives
								// "/icon.png", so endsWith matches "res/drawable-hdpi/icon.png"
								// but not "myicon.png".
								String iconName = iconPath.substring(iconPath.lastIndexOf("/"));
								for(String iconEntry : zipFile.entries())
								{
									if(iconEntry.startsWith("res/") &&
											iconEntry.endsWith(iconName))
									{
										try
										{
											// Unreadable entries are skipped so one bad image does
											// not stop the search.
											bi = ImageIO.read(zipFile.getInputStream(iconEntry));
											if(bi != null)
											{
												fourthChoice = iconEntry;
												if(bi.getWidth()>=72 && bi.getHeight()>=72)
												{
													thirdChoice = fourthChoice;
													if(bi.getWidth()>=86 || 
															bi.getHeight()>=86)
													{
														secondChoice = thirdChoice;
														if(bi.getWidth()<=114 &&
																bi.getHeight()<=114)
														{
															bestAlternate = secondChoice;
														}
													}
												}
											}
										}
										catch(Exception ex){}
									}
								}
								
								if(thirdChoice == null)
									thirdChoice = fourthChoice;
								
								if(secondChoice == null)
									secondChoice = thirdChoice;
								
								if(bestAlternate == null)
									bestAlternate = secondChoice;

								if(bestAlternate == null)
									logger.log("("+iconPath+") no suitable icon found", 4);
								else
								{
									if(!iconPath.equals(bestAlternate))
									{
										logger.log("("+bestAlternate+") found an alternate icon with better size", 1);
										am.icons.put(iconPath, bestAlternate);
									}
								}
							}
						}
						catch(IOException ioex)
						{
							logger.log("("+iconPath+") icon could not be verified", 1);
						}
					}
				}
				
				InputStream in;
				// Signing is judged only by whether the first per-entry section of
				// META-INF/MANIFEST.MF holds an attribute ending in "-Digest"; a manifest with no
				// per-entry sections counts as unsigned.
				if((in = zipFile.getInputStream("META-INF/MANIFEST.MF")) == null)
				{
					logger.log("APK must be signed", 5);
				}
				else
				{
					Iterator<Attributes> attributes = (new Manifest(in)).getEntries().values().iterator();
					boolean digest = false;
					if(attributes.hasNext())
					{
						for(Object name : attributes.next().keySet())
						{
							digest |= name.toString().endsWith("-Digest");
						}
					}
					if(!digest)
					{
						logger.log("APK must be signed", 5);
					}
				}
				
				InputStream dexStream = zipFile.getInputStream("classes.dex");
				if(dexStream == null)
				{
					logger.logError("Cannot find classes.dex in: "+ apkFile.getAbsolutePath());
				}
				else
				{
					// The file is deleted right after creation so the copy writes a fresh file at
					// that unique path; deleteOnExit covers runs that end before the explicit
					// delete below.
					dexClassesFile = File.createTempFile("classes", ".dex"); 
					dexClassesFile.delete();
					Apk2Bar.copy(dexStream, dexClassesFile, true); 
					dexClassesFile.deleteOnExit();
				}
			}
			finally
			{
				zipFile.close();
			}
			verifyAndroidManifest(am, bl, logger);
			// Without classes.dex the class scan is skipped and post_notification is left
			// unchanged.
			if(dexClassesFile == null)
				return am;
			DexClassesVerifier dexVerifier = new DexClassesVerifier(dexClassesFile, bl, logger);
			am.post_notification = isPostNotification(dexVerifier.foundClasses);
			dexClassesFile.delete();
		}
		catch(Exception ex)
		{
			logger.logError("Could not verify APK.", ex);
		}
		
		return am;
	}
	

	private static File findIconInResources(String icon, File resRoot)
	{
		if(icon == null)
			return null;
		
		if(icon.startsWith("@"))
		{
			String res = icon.substring(1);
			for(String ext : ICON_EXTENSIONS)
			{
				File f = new File(resRoot, res+ext);
				if(f.isFile())
					return f;
			}
		}
		else if(icon.startsWith("res/"))
		{
			File f = new File(resRoot, icon.substring(4));
			if(f.isFile())
				return f;
		}
		
		return null;
	}

	/**
	 * True when the scanned names include either the Notification or the NotificationManager
	 * class.
	 */
	private static boolean isPostNotification(Set<String> foundClasses) 
	{
		return foundClasses.contains("android.app.Notification") || foundClasses.contains("android.app.NotificationManager");
	}

	/**
	 * Each rule is checked only when its manifest value is present and, for most, when the
	 * BlackList marks it as blacklisted; violations are logged and checking continues, so every
	 * rule is reported in one pass.
	 */
	public static void verifyAndroidManifest(AndroidManifest am, BlackList bl, Logger logger)
	{
		for(String feature : am.features)
		{
			bl.uses_feature.verify(feature, logger);
		}
		
		BlackList.Record rec = bl.uses_intent.getRecord("app-widget");
		// Logged only for apps that declare a widget intent but have no launchable activity.
		if(rec != null && am.intentAppWidget && am.activities.isEmpty())
			rec.log(logger);
		
		if(bl.uses_library.isBlacklisted())
		{
			for(String lib : am.usesLibraries)
			{
				// Libraries that have an exception record are skipped; each other library is
				// logged by name.
				if(bl.uses_library_excepts.getRecord(lib) == null)
				{
					bl.uses_library.log(logger, lib);
				}
			}
		}
		
		// Minimum and target SDK are reported when above the configured value, and maximum SDK
		// when below it.
		if(am.minSdkVersion != null && bl.minSdkVersion.isBlacklisted() && am.minSdkVersion > bl.minSdkVersion.getIntValue())
		{
			bl.minSdkVersion.log(logger, am.minSdkVersion);
		}
		
		if(am.maxSdkVersion != null && bl.maxSdkVersion.isBlacklisted() && am.maxSdkVersion < bl.maxSdkVersion.getIntValue())
		{
			bl.maxSdkVersion.log(logger, am.maxSdkVersion);
		}
		
		if(am.targetSdkVersion != null && bl.targetSdkVersion.isBlacklisted() && am.targetSdkVersion > bl.targetSdkVersion.getIntValue())
		{
			bl.targetSdkVersion.log(logger, am.targetSdkVersion);
		}
		
		// With no launchable activity, the minimum-count rule is skipped because the error already
		// covers it; the maximum-count rule still runs.
		if(am.activities.size()==0)
			logger.logError("(AndroidManifest.xml) no launchable activity");
		else if(bl.minLaunchable_activity_count.isBlacklisted() && am.activities.size() < bl.minLaunchable_activity_count.getIntValue())
		{
			bl.minLaunchable_activity_count.log(logger, am.activities.size());
		}
		
		if(bl.maxLaunchable_activity_count.isBlacklisted() && am.activities.size() > bl.maxLaunchable_activity_count.getIntValue())
		{
			bl.maxLaunchable_activity_count.log(logger, am.activities.size());
		}
		
		// Boolean.valueOf is true only for the text "true" in any letter case, so a missing or
		// other value turns this rule off.
		if(am.reqFiveWayNav != null && am.reqFiveWayNav && Boolean.valueOf(bl.reqFiveWayNav.getValue()))
		{
			bl.reqFiveWayNav.log(logger);
		}
		
		if(bl.reqKeyboardType.isBlacklisted())
		{
			Integer keyboardType = am.reqKeyboardType;
			// Types 0 and 1 are never reported. With a map of "1|0", type 2 reads "1" and passes,
			// type 3 reads "0" and is reported, and type 4 has no flag and is reported; a required
			// hard keyboard is reported whatever the map holds.
			if(keyboardType != null && keyboardType>1)
			{
				Boolean reqHK = am.reqHardKeyboard;
				String map = bl.reqHardKeyboard.getValue();
				String[] maps;
				// map holds one "|"-separated flag per keyboard type, starting at type 2
				if(
					(reqHK != null && reqHK) ||
					map == null || 
					(maps= map.split("\\|")).length <= keyboardType - 2 ||
					maps[keyboardType - 2].equals("0")
				)
					bl.reqKeyboardType.log(logger, keyboardType);
			}
		}
		
		// Only navigation values above 1 are checked.
		if(am.reqNavigation != null && am.reqNavigation > 1 && bl.reqNavigation.isBlacklisted())
		{
			bl.reqNavigation.log(logger, am.reqNavigation);
		}
		
		for(String prm : am.permissions)
		{
			bl.uses_permission.verify(prm, logger);
		}
		
		for(String key : am.metadataKeys)
		{
			bl.metadata_keys.verify(key, logger);
		}
	}
}
