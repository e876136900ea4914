package net.rim.tools.apk2bar;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What the packager warns about. The XML is the blacklist format of apk2barVerifier (one element per entry, named
 * after its type, impact 1-5, the value as text), plus "meta-data" entries and an optional os attribute: an entry
 * applies only when minOS is at least that version, and overrides the earlier ones (impact 0 lifts them).
 * The default list is blacklist.xml beside this class.
 */
public final class BlackList
{
	private static final String DEFAULT_OS = "10.0";
	private static final String[] NOT_CHECKED = {"native-code", "native-method", "intent-action", "intent-category"};
	private static final Record NONE = new Record(null, null, 0);

	final Group uses_feature = new Group();
	final Group uses_intent = new Group();
	final Group uses_library_excepts = new Group();
	final Group uses_permission = new Group();
	final Group metadata_keys = new Group();
	final Group packages = new Group();
	final Group methods = new Group();

	Record uses_library = NONE;
	Record minSdkVersion = NONE;
	Record maxSdkVersion = NONE;
	Record targetSdkVersion = NONE;
	Record minLaunchable_activity_count = NONE;
	Record maxLaunchable_activity_count = NONE;
	Record reqFiveWayNav = NONE;
	Record reqKeyboardType = NONE;
	Record reqHardKeyboard = NONE;
	Record reqNavigation = NONE;

	public BlackList(File xml, String minOS) throws Exception
	{
		InputStream in = xml == null ? BlackList.class.getResourceAsStream("blacklist.xml") : new FileInputStream(xml);
		NodeList nodes;
		try
		{
			nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
		}
		finally
		{
			in.close();
		}
		long os = osLevel(minOS == null ? DEFAULT_OS : minOS);
		for(int i = 0; i < nodes.getLength(); i++)
		{
			if(nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element)nodes.item(i);
			if(e.hasAttribute("os") && osLevel(e.getAttribute("os")) > os)
				continue;
			String tag = e.getTagName(), text = e.getTextContent().trim();
			int impact = Integer.parseInt(e.getAttribute("impact").trim());
			Record rec = new Record(tag, text, impact);
			if(tag.equals("uses-feature"))
				uses_feature.put(rec);
			else if(tag.equals("uses-intent"))
				uses_intent.put(rec);
			else if(tag.equals("uses-permission"))
				uses_permission.put(rec);
			else if(tag.equals("meta-data"))
				metadata_keys.put(rec);
			else if(tag.equals("package"))
				packages.put(rec);
			else if(tag.equals("class-method"))
				methods.put(new Record(tag, text.replace('$', '.'), impact));
			else if(tag.equals("uses-library"))
			{
				uses_library = rec;
				for(String lib : text.split("\\|"))
					uses_library_excepts.put(new Record(tag, lib, impact));
			}
			else if(tag.equals("min-sdk-version"))
				minSdkVersion = rec;
			else if(tag.equals("max-sdk-version"))
				maxSdkVersion = rec;
			else if(tag.equals("target-sdk-version"))
				targetSdkVersion = rec;
			else if(tag.equals("min-launchable-activity-count"))
				minLaunchable_activity_count = rec;
			else if(tag.equals("max-launchable-activity-count"))
				maxLaunchable_activity_count = rec;
			else if(tag.equals("uses-configuration") && text.indexOf('=') > 0)
			{
				String key = text.substring(0, text.indexOf('='));
				rec = new Record(key, text.substring(key.length() + 1), impact);
				if(key.equals("reqFiveWayNav"))
					reqFiveWayNav = rec;
				else if(key.equals("reqKeyboardType"))
					reqKeyboardType = rec;
				else if(key.equals("reqHardKeyboard"))
					reqHardKeyboard = rec;
				else if(key.equals("reqNavigation"))
					reqNavigation = rec;
			}
			else if(!Arrays.asList(NOT_CHECKED).contains(tag))
				throw new IllegalArgumentException("Unknown blacklist entry: " + tag);
		}
	}

	private static long osLevel(String version)
	{
		String[] parts = version.trim().split("\\.");
		long level = 0;
		for(int i = 0; i < 4; i++)
			level = level * 100000 + (i < parts.length ? Long.parseLong(parts[i]) : 0);
		return level;
	}

	static final class Group
	{
		private final Map<String, Record> records = new HashMap<String, Record>();

		private void put(Record rec)
		{
			if(rec.isBlacklisted())
				records.put(rec.value, rec);
			else
				records.remove(rec.value);
		}

		Record getRecord(String key)
		{
			return records.get(key);
		}

		void verify(String value, Logger logger)
		{
			Record rec = records.get(value);
			if(rec != null)
				rec.log(logger, value);
		}
	}

	static final class Record
	{
		private final String type, value;
		private final int impact;

		private Record(String type, String value, int impact)
		{
			this.type = type;
			this.value = value;
			this.impact = impact;
		}

		boolean isBlacklisted()
		{
			return impact > 0;
		}

		String getValue()
		{
			return value;
		}

		int getIntValue()
		{
			return Integer.parseInt(value);
		}

		void log(Logger logger)
		{
			log(logger, value);
		}

		void log(Logger logger, Object found)
		{
			logger.log("(" + type + ") " + found, impact);
		}
	}
}
