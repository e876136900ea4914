/*
 * Reads a manifest text file of "Name: value" properties into a BarManifest, which keeps the
 * package, application and archive values as strings and each entry point as a BarEntryPoint.
 * parseBarManifest joins continuation lines onto their property and passes each finished logical
 * line to setProperty. setProperty matches the line against the property-name constants and calls
 * the matching setter. Entry-point properties are grouped by order: an Entry-Point-Name line opens
 * a new BarEntryPoint, and the icon, type, entry point and user-action lines after it fill in the
 * most recently opened one.
 */
package net.rim.tools.apk2bar.packager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BarManifest {

	/**
	 * setProperty matches each of these names as a line prefix with a colon appended, so a name
	 * only matches a line that starts with exactly that name followed by a colon.
	 */
	public static final String ARCHIVE_VERSION_PROPERTY_NAME = "Archive-Manifest-Version";
	public static final String ARCHIVE_CREATOR_PROPERTY_NAME = "Archive-Created-By";
	public static final String PACKAGE_AUTHOR_PROPERTY_NAME = "Package-Author";
	public static final String PACKAGE_AUTHOR_ID_PROPERTY_NAME = "Package-Author-Id";
	public static final String PACKAGE_NAME_PROPERTY_NAME = "Package-Name";
	public static final String PACKAGE_ID_PROPERTY_NAME = "Package-Id";
	public static final String PACKAGE_VERSION_PROPERTY_NAME = "Package-Version";
	public static final String PACKAGE_VERSION_ID_PROPERTY_NAME = "Package-Version-Id";
	public static final String PACKAGE_TYPE_PROPERTY_NAME = "Package-Type";
	public static final String PACKAGE_ARCHITECTURE_PROPERTY_NAME = "Package-Architecture";
	public static final String APPLICATION_NAME_PROPERTY_NAME = "Application-Name";
	public static final String APPLICATION_ID_PROPERTY_NAME = "Application-Id";
	public static final String APPLICATION_VERSION_PROPERTY_NAME = "Application-Version";
	public static final String APPLICATION_VERSION_ID_PROPERTY_NAME = "Application-Version-Id";
	public static final String APPLICATION_CATEGORY_PROPERTY_NAME = "Application-Category";
	public static final String APPLICATION_DEV_MODE_PROPERTY_NAME = "Application-Development-Mode";
	public static final String ENTRYPOINT_NAME_PROPERTY_NAME = "Entry-Point-Name";
	public static final String ENTRYPOINT_ICON_PROPERTY_NAME = "Entry-Point-Icon";
	public static final String ENTRYPOINT_TYPE_PROPERTY_NAME = "Entry-Point-Type";
	public static final String ENTRYPOINT_PROPERTY_NAME = "Entry-Point";
	public static final String ENTRYPOINT_USER_ACTION_PROPERTY_NAME = "Entry-Point-User-Actions";

	/**
	 * Each value stays null until a matching line is parsed or its setter is called; a repeated
	 * key in the file overwrites the earlier value.
	 */
	private String _archive_version;
	private String _archive_creator;
	private String _package_author;
	private String _package_author_id;
	private String _package_name;
	private String _package_id;
	private String _package_version;
	private String _package_version_id;
	private String _package_type;
	private String _package_architecture;
	private String _application_name;
	private String _application_id;
	private String _application_version;
	private String _application_version_id;
	private String _application_category;
	private String _application_dev_mode;
	/**
	 * Kept in manifest order and created by get_barEntrypoints on first use; setProperty appends
	 * to this list and edits its last element.
	 */
	private List<BarEntryPoint> _barEntrypoints;

	public String get_archive_version() {
		return _archive_version;
	}

	public void set_archive_version(String archive_version) {
		_archive_version = archive_version;
	}

	public String get_archive_creator() {
		return _archive_creator;
	}

	public void set_archive_creator(String archive_creator) {
		_archive_creator = archive_creator;
	}

	public String get_package_author() {
		return _package_author;
	}

	public void set_package_author(String package_author) {
		_package_author = package_author;
	}

	public String get_package_author_id() {
		return _package_author_id;
	}

	public void set_package_author_id(String package_author_id) {
		_package_author_id = package_author_id;
	}

	public String get_package_name() {
		return _package_name;
	}

	public void set_package_name(String package_name) {
		_package_name = package_name;
	}

	public String get_package_id() {
		return _package_id;
	}

	public void set_package_id(String package_id) {
		_package_id = package_id;
	}

	public String get_package_version() {
		return _package_version;
	}

	public void set_package_version(String package_version) {
		_package_version = package_version;
	}

	public String get_package_version_id() {
		return _package_version_id;
	}

	public void set_package_version_id(String package_version_id) {
		_package_version_id = package_version_id;
	}

	public String get_package_type() {
		return _package_type;
	}

	public void set_package_type(String package_type) {
		_package_type = package_type;
	}

	public String get_package_architecture() {
		return _package_architecture;
	}

	public void set_package_architecture(String package_architecture) {
		_package_architecture = package_architecture;
	}

	public String get_application_name() {
		return _application_name;
	}

	public void set_application_name(String application_name) {
		_application_name = application_name;
	}

	public String get_application_id() {
		return _application_id;
	}

	public void set_application_id(String application_id) {
		_application_id = application_id;
	}

	public String get_application_version() {
		return _application_version;
	}

	public void set_application_version(String application_version) {
		_application_version = application_version;
	}

	public String get_application_version_id() {
		return _application_version_id;
	}

	public void set_application_version_id(String application_version_id) {
		_application_version_id = application_version_id;
	}

	public String get_application_category() {
		return _application_category;
	}

	public void set_application_category(String application_category) {
		_application_category = application_category;
	}

	public String get_application_dev_mode() {
		return _application_dev_mode;
	}

	public void set_application_dev_mode(String _application_dev_mode) {
		this._application_dev_mode = _application_dev_mode;
	}

	/**
	 * Creates an empty ArrayList on first use so setProperty can add without a null check; after
	 * set_barEntrypoints(null), the next call creates a fresh list again.
	 */
	public List<BarEntryPoint> get_barEntrypoints() {
		if (_barEntrypoints == null) {
			_barEntrypoints = new ArrayList<BarEntryPoint>();
		}
		return _barEntrypoints;
	}

	public void set_barEntrypoints(List<BarEntryPoint> barEntrypoints) {
		_barEntrypoints = barEntrypoints;
	}

	/**
	 * Holds the values of one entry-point block; each field stays null until it is set.
	 */
	public static class BarEntryPoint {
		private String _entrypoint_name;
		private String _entrypoint_icon;
		private String _entrypoint_type;
		private String _entrypoint;
		private String[] _entrypoint_user_actions;

		public BarEntryPoint() {
		}
		
		public BarEntryPoint(String name, String icon, String type,
				String entrypoint, String[] actions) {
			// The actions array is stored as given, not copied, so later changes the caller makes
			// to it show through the getter.
			_entrypoint_name = name;
			_entrypoint_icon = icon;
			_entrypoint_type = type;
			_entrypoint = entrypoint;
			_entrypoint_user_actions = actions;
		}

		public String get_entrypoint_name() {
			return _entrypoint_name;
		}

		public void set_entrypoint_name(String _entrypoint_name) {
			this._entrypoint_name = _entrypoint_name;
		}

		public String get_entrypoint_icon() {
			return _entrypoint_icon;
		}

		public void set_entrypoint_icon(String _entrypoint_icon) {
			this._entrypoint_icon = _entrypoint_icon;
		}

		public String get_entrypoint_type() {
			return _entrypoint_type;
		}

		public void set_entrypoint_type(String _entrypoint_type) {
			this._entrypoint_type = _entrypoint_type;
		}

		public String get_entrypoint() {
			return _entrypoint;
		}

		public void set_entrypoint(String _entrypoint) {
			this._entrypoint = _entrypoint;
		}

		public String[] get_entrypoint_user_actions() {
			return _entrypoint_user_actions;
		}

		public void set_entrypoint_user_actions(String[] actions) {
			_entrypoint_user_actions = actions;
		}
	}

	/**
	 * Returns a manifest in which only the properties found in the file are set, and lines with
	 * unrecognised names are ignored. FileReader decodes the file with the platform default
	 * charset.
	 */
	public static BarManifest parseBarManifest(File barManifestFile)
			throws IOException, InterruptedException {
		BarManifest barManifest = new BarManifest();
		// A null file gives a FileNotFoundException whose message is "null"; otherwise the message
		// is the file's path.
		if (barManifestFile == null || !barManifestFile.exists()) {
			throw new FileNotFoundException(String.valueOf(barManifestFile));
		}
		// parse barManifest; lines starting with a space continue the previous property
		BufferedReader br = new BufferedReader(new FileReader(barManifestFile));
		try {
			String line = "";
			// Holds the logical line being built, and an empty value means nothing is pending.
			// Because of this, the first line read goes straight into pending without any flush.
			String currentLine = "";
			while ((line = br.readLine()) != null) {
				// While nothing is pending, an empty line leaves currentLine empty, so blank lines
				// between properties are dropped.
				if (currentLine.isEmpty()) {
					currentLine = line;
					continue;
				} else if ((!line.isEmpty() && line.charAt(0) == ' ')) {
					// The leading spaces are trimmed before appending, so "Entry-Point: abc"
					// followed by " def" yields "Entry-Point: abcdef", with no space at the join.
					currentLine += line.trim();
					continue;
				} else {
					// A line that does not start with a space ends the pending property, so the
					// pending property is flushed before the new line replaces it. An empty line
					// here leaves nothing pending.
					setProperty(barManifest, currentLine);
					currentLine = line;
				}
			}
			// The last property has no following line to trigger its flush, so it is flushed here.
			if (!currentLine.isEmpty()) {
				setProperty(barManifest, currentLine);
			}
		} finally {
			// Runs even if setProperty throws, so the reader is closed on every path.
			br.close();
		}

		return barManifest;
	}

	/**
	 * Returns silently on a null manifest, on a null or empty line, and on any line whose name
	 * matches no constant.
	 */
	private static void setProperty(BarManifest mf, String line) {
		if (mf == null) {
			return;
		}
		if (line == null || line.isEmpty()) {
			return;
		}
		// parse line
		if (line.startsWith(ARCHIVE_VERSION_PROPERTY_NAME+":")) {
			// The value is everything after the first colon, trimmed. For example,
			// "Archive-Manifest-Version: 1.0" gives "1.0", and a value such as "a:b" keeps its
			// inner colon.
			mf.set_archive_version(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(ARCHIVE_CREATOR_PROPERTY_NAME+":")) {
			mf.set_archive_creator(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(PACKAGE_AUTHOR_PROPERTY_NAME+":")) {
			mf.set_package_author(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(PACKAGE_AUTHOR_ID_PROPERTY_NAME+":")) {
			mf.set_package_author_id(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(PACKAGE_NAME_PROPERTY_NAME+":")) {
			mf.set_package_name(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(PACKAGE_ID_PROPERTY_NAME+":")) {
			mf.set_package_id(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(PACKAGE_VERSION_PROPERTY_NAME+":")) {
			// The colon keeps overlapping names apart: "Package-Version-Id: 7" does not start with
			// "Package-Version:", so the order of these branches does not decide which setter
			// runs.
			mf.set_package_version(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(PACKAGE_VERSION_ID_PROPERTY_NAME+":")) {
			mf.set_package_version_id(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(PACKAGE_TYPE_PROPERTY_NAME+":")) {
			mf.set_package_type(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(PACKAGE_ARCHITECTURE_PROPERTY_NAME+":")) {
			mf.set_package_architecture(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(APPLICATION_NAME_PROPERTY_NAME+":")) {
			mf.set_application_name(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(APPLICATION_ID_PROPERTY_NAME+":")) {
			mf.set_application_id(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(APPLICATION_VERSION_PROPERTY_NAME+":")) {
			mf.set_application_version(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(APPLICATION_VERSION_ID_PROPERTY_NAME+":")) {
			mf.set_application_version_id(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(APPLICATION_CATEGORY_PROPERTY_NAME+":")) {
			mf.set_application_category(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(APPLICATION_DEV_MODE_PROPERTY_NAME+":")) {
			mf.set_application_dev_mode(line.substring(line.indexOf(":")+1).trim());
		} else if (line.startsWith(ENTRYPOINT_NAME_PROPERTY_NAME+":")) {
			// Every Entry-Point-Name line starts a new entry point, even if an earlier one has the
			// same name.
			BarEntryPoint entrypoint = new BarEntryPoint();
			entrypoint.set_entrypoint_name(line.substring(line.indexOf(":")+1).trim());
			mf.get_barEntrypoints().add(entrypoint);
		} else if (line.startsWith(ENTRYPOINT_ICON_PROPERTY_NAME+":")) {
			// Attaches to the most recently opened entry point, so an Entry-Point-Name line must
			// come first; on an empty list, get(-1) throws IndexOutOfBoundsException.
			BarEntryPoint entrypoint = mf.get_barEntrypoints().get(mf.get_barEntrypoints().size()-1);
			if(entrypoint != null){
				entrypoint.set_entrypoint_icon(line.substring(line.indexOf(":")+1).trim());
			}
		} else if (line.startsWith(ENTRYPOINT_TYPE_PROPERTY_NAME+":")) {
			BarEntryPoint entrypoint = mf.get_barEntrypoints().get(mf.get_barEntrypoints().size()-1);
			if(entrypoint != null){
				entrypoint.set_entrypoint_type(line.substring(line.indexOf(":")+1).trim());
			}
		} else if (line.startsWith(ENTRYPOINT_PROPERTY_NAME+":")) {
			// Only lines whose name is exactly Entry-Point reach here, because the longer
			// Entry-Point-* names fail this prefix at the colon.
			BarEntryPoint entrypoint = mf.get_barEntrypoints().get(mf.get_barEntrypoints().size()-1);
			if(entrypoint != null){
				entrypoint.set_entrypoint(line.substring(line.indexOf(":")+1).trim());
			}
		} else if (line.startsWith(ENTRYPOINT_USER_ACTION_PROPERTY_NAME+":")) {
			BarEntryPoint entrypoint = mf.get_barEntrypoints().get(mf.get_barEntrypoints().size()-1);
			if(entrypoint != null){
				String actionString = line.substring(line.indexOf(":")+1).trim();
				// Splits on commas without trimming the pieces, so "VIEW,EDIT" gives {"VIEW",
				// "EDIT"} but "VIEW, EDIT" gives {"VIEW", " EDIT"}. An empty value gives a
				// one-element array holding an empty string.
				entrypoint.set_entrypoint_user_actions(actionString.split(","));
			}
		}
	}
}
