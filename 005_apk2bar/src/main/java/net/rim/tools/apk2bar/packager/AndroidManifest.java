/*
 * Holds an Android application's package name, version, label, default icon, features,
 * permissions, libraries, SDK levels, configuration values and activities, filled through setters
 * and read back through getters. The lists start empty and are handed out by reference, so a
 * caller that adds to a returned list changes this object. Two results are derived from several
 * fields: isIntentAppWidget combines the widget and main flags, and getInfo builds a one-line
 * summary.
 */
package net.rim.tools.apk2bar.packager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AndroidManifest {
	/**
	 * Image path with its pixel width and height, used both for the manifest's default icon and
	 * for each activity's icon.
	 */
	public static class Icon 
	{
		String iconPath;
		int width;
		int height;
		public String getIconPath() {
			return iconPath;
		}
		public Icon(String path, int width, int height) 
		{
			iconPath = path;
			this.width = width;
			this.height = height;
		}
		public int getWidth() {
			return width;
		}
		public int getHeight() {
			return height;
		}
	}

	private String packageName;
	private String packageVersion;
	private String appLabel;
	private Icon defaultIcon;
	private ArrayList<String> features = new ArrayList<String>();
	private ArrayList<String> permissions = new ArrayList<String>();
	private boolean intentAppWidget;
	private boolean intentMain;
	private List<String> usesLibraries = new ArrayList<String>();
	private ArrayList<AndroidActivity> activities = new ArrayList<AndroidActivity>();
	private int minSdkVersion;
	private int maxSdkVersion;
	private int targetSdkVersion;
	/**
	 * Stays null until setUsesConfigs is called, which is why getUsesConfig and getInfo both check
	 * for null.
	 */
	private Map<String,Integer> usesConfigs;
	/**
	 * Stored as given by setLaunchableActivityCount rather than counted from the activities list.
	 */
	private int launchableActivityCount;
	private String nativeCode;

	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getPackageVersion() {
		return packageVersion;
	}
	public void setPackageVersion(String packageVersion) {
		this.packageVersion = packageVersion;
	}
	public String getApplicationLabel() {
		return appLabel;
	}
	public void setApplicationLabel(String label) {
		this.appLabel = label;
	}
	public Icon getDefaultIcon() {
		return defaultIcon;
	}
	public void setDefaultIcon(Icon defaultIcon) {
		this.defaultIcon = defaultIcon; 
	}
	public ArrayList<String> getFeatures() {
		return features;
	}
	/**
	 * Replaces the list reference, so a list obtained earlier from getFeatures is no longer this
	 * object's list; the same holds for the other list setters.
	 */
	public void setFeatures(ArrayList<String> features) {
		this.features = features;
	}
	public ArrayList<String> getPermissions()
	{
		return permissions;
	}
	public void setPermissions(ArrayList<String> permissions)
	{
		this.permissions = permissions;
	}
	public ArrayList<AndroidActivity> getEntryPoints() {
		return activities;
	}
	public void setEntryPoints(ArrayList<AndroidActivity> entryPoints) {
		this.activities = entryPoints;
	}
	public boolean isIntentAppWidget() {
		// Reports a widget only when the main flag is false; for example, with both flags true the
		// result is false.
		return intentAppWidget && !intentMain;
	}
	public void setIntentAppWidget(boolean intentAppWidget) {
		this.intentAppWidget = intentAppWidget;
	}
	public void setIntentMain(boolean intentMain) {
		this.intentMain = intentMain;
	}
	/**
	 * Joins key='value'; pairs with single spaces between them. A null label or name prints as
	 * 'null'. Each SDK level is added only when it is above zero, so with minSdkVersion 8 and the
	 * others 0 only " minSDKVer='8';" is added.
	 */
	public String getInfo() {
		String info = "appName='" + appLabel + "';" 
			+ " pkgName='"+ packageName+"';"
			+ " pkgVer='"+ packageVersion +"';"
			+ " fea#="+features.size()+";"
			+ " prm#= "+ permissions.size()+";"
			+ " launchableAct#= "+ launchableActivityCount+";"
			+ (isIntentAppWidget()?" intent='app-widget';" : "")
			+ (getUsesLibraries().size() > 0? " uses-library-required='true';" : "")
			+ (minSdkVersion > 0? " minSDKVer='"+ minSdkVersion +"';" : "")
			+ (targetSdkVersion > 0? " targetSDKVer='"+ targetSdkVersion +"';" : "")
			+ (maxSdkVersion > 0? " maxSDKVer='"+ maxSdkVersion +"';" : "");
		// Appends each configuration entry as key=value; in the map's own iteration order.
		if(usesConfigs != null && usesConfigs.size() > 0){
			for (Map.Entry<String, Integer> e : usesConfigs.entrySet()) {
				info += " "+ e.getKey()+ "="+ e.getValue()+";";
			}
		}
		return info;
	}
	public List<String> getUsesLibraries() {
		return usesLibraries;
	}
	/**
	 * Skips a library already present by equals, so each name appears once, in first-added order.
	 */
	public void addUsesLibrary(String lib) {
		if (!usesLibraries.contains(lib)) {
			usesLibraries.add(lib);
		}
	}
	public int getMinSdkVersion() {
		return minSdkVersion;
	}
	public void setMinSdkVersion(int minSdkVersion) {
		this.minSdkVersion = minSdkVersion;
	}

	public int getMaxSdkVersion() {
		return maxSdkVersion;
	}
	
	public String getNativeCode() {
		return nativeCode;
	}
	public void setNativeCode(String nativeCode) {
		this.nativeCode = nativeCode;
	}
	public void setMaxSdkVersion(int maxSdkVersion) {
		this.maxSdkVersion = maxSdkVersion;
	}
	public int getTargetSdkVersion() {
		return targetSdkVersion;
	}
	public void setTargetSdkVersion(int targetSdkVersion) {
		this.targetSdkVersion = targetSdkVersion;
	}
	
	public int getUsesConfig(String key){
		// Returns -2 when no map is set or the key is absent. A key mapped to a null value makes
		// the unboxing throw NullPointerException.
		return usesConfigs == null || !usesConfigs.containsKey(key)? -2 : usesConfigs.get(key);//-2 means N/A
	}
	public void setUsesConfigs(Map<String,Integer> map) {
		this.usesConfigs = map;
	}
	public int getLaunchableActivityCount() {
		return launchableActivityCount;
	}
	public void setLaunchableActivityCount(int launchableActivity) {
		launchableActivityCount = launchableActivity;
	}

	/**
	 * Name, label and icon of one activity, stored by the manifest's entry-point list.
	 */
	public static class AndroidActivity {

		private String activityName; // android:name
		private String activityLabel; // android:label
		private Icon icon; // android:icon

		public String getActivityName() {
			return activityName;
		}

		public void setActivityName(String name) {
			this.activityName = name;
		}

		public String getActivityLabel() {
			return activityLabel;
		}

		public void setActivityLabel(String label) {
			this.activityLabel = label;
		}

		public Icon getIcon() {
			return icon;
		}

		public void setIcon(Icon icon) {
			this.icon = icon;
		}

	}

}
