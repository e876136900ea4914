/*
 * Checks an Android app against a blacklist, either from an unpacked manifest with classes and
 * resources folders or directly from an APK. Both verify paths parse the manifest, test each
 * declared icon's size, and swap an out-of-range icon for a better-sized image of the same name.
 * They then run verifyAndroidManifest and scan the compiled classes, setting post_notification
 * from the classes found. Problems are logged rather than thrown. On failure the manifest built so
 * far is returned, or null if parsing itself failed.
 */
package net.rim.tools.apk2bar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;

public final class Apk2BarVerifier {
	final static Pattern MIN_OS_PATTERN = Pattern.compile("[0-9]+(\\.[0-9]+){0,3}");

	/**
	 * Icon paths must start with "res/", which is stripped to locate the file under resourcesRoot;
	 * any other path is reported as not found.
	 */
	public static AndroidManifest verify(File androidManifest, File classesRoot, File resourcesRoot, BlackList bl, Logger logger) {
		AndroidManifest am = null;

		try {
			am = new AndroidManifest(new FileInputStream(androidManifest));

			for (String iconPath : am.icons.keySet()) {
				if (iconPath != null && iconPath.startsWith("res/")) {
					File iconFile = new File(resourcesRoot, iconPath.substring(4));
					if (iconFile.isFile()) {
						try {
							BufferedImage bi = ImageIO.read(iconFile);

							if (bi == null) {
								logger.log("(" + iconPath + ") icon could not be verified", 1);
							} else if ((bi.getWidth() < 86 || bi.getHeight() < 86 || bi.getWidth() > 114 || bi.getHeight() > 114) && iconPath.startsWith("res/")) {
								// Icons are kept as they are if they measure 86 to 114 pixels both
								// ways. Candidates fall into three tiers: at least 72 both ways;
								// also at least 86 in either; also at most 114 in both. Each tier
								// keeps its last match, and an empty tier falls back to the one
								// below, so 96x96 is best, 128x128 second and 80x80 third.
								String bestAlternate = null;
								String secondChoice = null;
								String thirdChoice = null;
								String iconName = iconPath.substring(iconPath.lastIndexOf("/") + 1);

								// Only direct subfolders are searched, matching the exact file
								// name.
								for (File folder : resourcesRoot.listFiles()) {
									if (folder.isDirectory()) {
										for (File iconEntry : folder.listFiles()) {
											if (iconEntry.getName().equals(iconName)) {
												try {
													bi = ImageIO.read(iconEntry);
													if (bi != null && bi.getWidth() >= 72 && bi.getHeight() >= 72) {
														thirdChoice = "res/"+folder.getName()+"/"+iconEntry.getName();
														if (bi.getWidth() >= 86 || bi.getHeight() >= 86) {
															secondChoice = thirdChoice;
															if (bi.getWidth() <= 114 && bi.getHeight() <= 114) {
																bestAlternate = secondChoice;
															}
														}
													}
												} catch (IOException e) {
													continue;
												}
											}
										}
									}
								}
								if (secondChoice == null) {
									secondChoice = thirdChoice;
								}

								if (bestAlternate == null) {
									bestAlternate = secondChoice;
								}

								// If the best pick is the declared icon itself, nothing changes.
								// Otherwise am.icons maps the declared path to the replacement.
								if (bestAlternate != null) {
									if (!iconPath.equals(bestAlternate)) {
										logger.log("(" + bestAlternate + ") found an alternate icon with better size", 1);
										am.icons.put(iconPath, bestAlternate);
									}
								} else {
									logger.log("(" + iconPath + ") icon too small", 2);
								}
							}
						} catch (IOException e) {
							logger.log("(" + iconPath + ") icon could not be verified", 1);
						}
					} else
						logger.log("(" + iconPath + ") icon could not be found", 3);
				} else
					logger.log("(" + iconPath + ") icon could not be found", 3);
			}

			verifyAndroidManifest(am, bl, logger);

			Set<String> foundClasses = CompiledClassesVerifier.verifyFolder(classesRoot, bl, logger);

			am.post_notification = isPostNotification(foundClasses);
		} catch (Exception e) {
			logger.logError("Could not verify sources.", e);
		}
		return am;
	}

	/**
	 * The APK is opened without signature verification. After the icon and signing checks,
	 * classes.dex is copied to a temporary file for DexClassesVerifier and deleted afterwards.
	 */
	public static AndroidManifest verify(File apkFile, BlackList bl, Logger logger) {
		AndroidManifest am = null;
		File dexClassesFile = null;

		try {
			am = new AndroidManifest(apkFile, logger);
			JarFile jarFile = new JarFile(apkFile, false);
			try {
				for (String iconPath : am.icons.keySet()) {
					if (iconPath != null) {
						ZipEntry iconEntry = jarFile.getEntry(iconPath);
						if (iconEntry != null) {
							try {
								BufferedImage bi = ImageIO.read(jarFile.getInputStream(iconEntry));

								// null when no image reader can decode the entry
								if (bi == null) {
									logger.log("(" + iconPath + ") icon could not be verified", 1);
								} else {
									if ((bi.getWidth() < 86 || bi.getHeight() < 86 || bi.getWidth() > 114 || bi.getHeight() > 114) && iconPath.startsWith("res/")) {
										String bestAlternate = null;
										String secondChoice = null;
										String thirdChoice = null;
										// The name keeps its leading slash, so "/icon.png" matches
										// "res/drawable-hdpi/icon.png" but not
										// "res/drawable/myicon.png". The declared entry itself is
										// also a candidate.
										String iconName = iconPath.substring(iconPath.lastIndexOf("/"));
										Enumeration<JarEntry> en = jarFile.entries();
										while (en.hasMoreElements()) {
											iconEntry = en.nextElement();
											if (iconEntry.getName().startsWith("res/") && iconEntry.getName().endsWith(iconName)) {
												try {
													bi = ImageIO.read(jarFile.getInputStream(iconEntry));
													if (bi != null && bi.getWidth() >= 72 && bi.getHeight() >= 72) {
														thirdChoice = iconEntry.getName();
														if (bi.getWidth() >= 86 || bi.getHeight() >= 86) {
															secondChoice = thirdChoice;
															if (bi.getWidth() <= 114 && bi.getHeight() <= 114) {
																bestAlternate = secondChoice;
															}
														}
													}
												} catch (Exception e) {
												}// unreadable candidate images are skipped
											}
										}
										if (secondChoice == null) {
											secondChoice = thirdChoice;
										}

										if (bestAlternate == null) {
											bestAlternate = secondChoice;
										}

										if (bestAlternate != null) {
											if (!iconPath.equals(bestAlternate)) {
												logger.log("(" + bestAlternate + ") found an alternate icon with better size", 1);
												am.icons.put(iconPath, bestAlternate);
											}
										} else {
											logger.log("(" + iconPath + ") icon too small", 2);
										}

									}
								}
							} catch (IOException e) {
								logger.log("(" + iconPath + ") icon could not be verified", 1);
							}
						} else {
							logger.log("(" + iconPath + ") icon could not be found", 3);
						}
					}
				}

				// ensure this is a signed app
				Iterator<Attributes> i;
				Manifest m;
				boolean digest = false;
				// Only the first per-entry section of the JAR manifest is examined. A single
				// attribute there ending in "-Digest" counts as signed.
				if ((m = jarFile.getManifest()) != null && (i = m.getEntries().values().iterator()).hasNext()) {
					for (Object name : i.next().keySet()) {
						digest |= name.toString().endsWith("-Digest");
					}
				}
				if (!digest) {
					logger.log("APK must be signed", 5);
				}

				ZipEntry dexEntry = jarFile.getJarEntry("classes.dex");
				if (dexEntry == null) {
					logger.logError("Cannot find classes.dex in: " + apkFile.getAbsolutePath());
				} else {
					// The empty temporary file is deleted so the copy writes the dex data at its
					// unique path. The file is also marked for deletion on exit.
					dexClassesFile = File.createTempFile("classes", ".dex");
					dexClassesFile.delete();
					Apk2Bar.copy(jarFile.getInputStream(dexEntry), dexClassesFile, true);
					dexClassesFile.deleteOnExit();
				}
			} finally {
				jarFile.close();
			}

			verifyAndroidManifest(am, bl, logger);

			DexClassesVerifier dexVerifier = new DexClassesVerifier(dexClassesFile, bl, logger);
			am.post_notification = isPostNotification(dexVerifier.foundClasses);
			dexClassesFile.delete();
		} catch (Exception e) {
			logger.logError("Could not verify APK.", e);
		}
		return am;
	}

	/**
	 * True if either notification class appears among the found class names.
	 */
	private static boolean isPostNotification(Set<String> foundClasses) {
		return foundClasses.contains("android.app.Notification") || foundClasses.contains("android.app.NotificationManager");
	}

	/**
	 * Nothing is returned; each check logs through its blacklist record. Limits compare strictly
	 * and apply only to values that are present: a minSdkVersion or targetSdkVersion above its
	 * limit, or a maxSdkVersion below its limit, is logged.
	 */
	public static void verifyAndroidManifest(AndroidManifest am, BlackList bl, Logger logger) {
		for (String feature : am.features)
			bl.uses_feature.verify(feature, logger);

		// Logged only for an app that declares an app-widget intent and has no activities.
		BlackList.Record rec = bl.uses_intent.getRecord("app-widget");
		if (rec != null) {
			if (am.intentAppWidget && am.activities.isEmpty())
				rec.log(logger);
		}

		if (bl.uses_library.isBlacklisted()) {
			// Each library outside the exception list is logged on its own.
			for (String lib : am.usesLibraries) {
				if (bl.uses_library_excepts.getRecord(lib) == null)
					bl.uses_library.log(logger, lib);
			}
		}
		if (am.minSdkVersion != null) {
			if (bl.minSdkVersion.isBlacklisted() && am.minSdkVersion > bl.minSdkVersion.getIntValue())
				bl.minSdkVersion.log(logger, am.minSdkVersion);
		}
		if (am.maxSdkVersion != null) {
			if (bl.maxSdkVersion.isBlacklisted() && am.maxSdkVersion < bl.maxSdkVersion.getIntValue())
				bl.maxSdkVersion.log(logger, am.maxSdkVersion);
		}
		if (am.targetSdkVersion != null) {
			if (bl.targetSdkVersion.isBlacklisted() && am.targetSdkVersion > bl.targetSdkVersion.getIntValue())
				bl.targetSdkVersion.log(logger, am.targetSdkVersion);
		}

		if(bl.minLaunchable_activity_count.isBlacklisted() && am.activities.size() < bl.minLaunchable_activity_count.getIntValue())
			bl.minLaunchable_activity_count.log(logger, am.activities.size());
		if(bl.maxLaunchable_activity_count.isBlacklisted() && am.activities.size() > bl.maxLaunchable_activity_count.getIntValue())
			bl.maxLaunchable_activity_count.log(logger, am.activities.size());

		// Five-way navigation is flagged by the record's value parsed as a boolean, not by
		// isBlacklisted.
		if (am.reqFiveWayNav != null && am.reqFiveWayNav && Boolean.valueOf(bl.reqFiveWayNav.getValue()))
			bl.reqFiveWayNav.log(logger);

		// Only keyboard types above 1 are checked. If a hard keyboard is required, each such type
		// is logged. Otherwise reqHardKeyboard is a "|"-separated list indexed from type 2, and a
		// missing or "0" slot is logged. With "1|0", type 2 passes, type 3 is logged, and type 4
		// has no slot and is logged.
		if (bl.reqKeyboardType.isBlacklisted()) {
			final Integer keyboardType = am.reqKeyboardType;
			if (keyboardType != null && keyboardType > 1) {
				final Boolean reqHK = am.reqHardKeyboard;
				String map = bl.reqHardKeyboard.getValue();
				String[] maps;
				if (reqHK == null || !reqHK) {
					if (map == null)
						bl.reqKeyboardType.log(logger, keyboardType);
					else if ((maps = map.split("\\|")).length <= keyboardType - 2 || maps[keyboardType - 2].equals("0"))
						bl.reqKeyboardType.log(logger, keyboardType);
				} else
					bl.reqKeyboardType.log(logger, keyboardType);
			}
		}

		// Required navigation is checked in addition to five way navigation
		if (am.reqNavigation != null && am.reqNavigation > 1 && bl.reqNavigation.isBlacklisted())
			bl.reqNavigation.log(logger, am.reqNavigation);

		for (String prm : am.permissions)
			bl.uses_permission.verify(prm, logger);

		for (String key : am.metadataKeys)
			bl.metadata_keys.verify(key, logger);
	}
}
