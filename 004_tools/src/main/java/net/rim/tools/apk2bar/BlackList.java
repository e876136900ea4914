package net.rim.tools.apk2bar;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What the packager warns about, read from an XML list (format: see the default list, blacklist.xml beside this
 * class). Each element is named after a field of this class; the entries whose "os" is above minOS are left out.
 */
public final class BlackList
{
	private static final String DEFAULT_OS = "10.0";

	final Group uses_feature = new Group();
	final Group uses_intent = new Group();
	final Group uses_library_excepts = new Group();
	final Group uses_permission = new Group();
	final Group metadata_keys = new Group();
	final Group packages = new Group();
	final Group classes = new Group();
	final Group methods = new Group();

	Record uses_library = new Record();
	Record minSdkVersion = new Record();
	Record maxSdkVersion = new Record();
	Record targetSdkVersion = new Record();
	Record minLaunchable_activity_count = new Record();
	Record maxLaunchable_activity_count = new Record();
	Record reqFiveWayNav = new Record();
	Record reqKeyboardType = new Record();
	Record reqHardKeyboard = new Record();
	Record reqNavigation = new Record();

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
			Field field;
			try
			{
				field = BlackList.class.getDeclaredField(e.getTagName());
			}
			catch(NoSuchFieldException ex)
			{
				throw new IllegalArgumentException("Unknown blacklist entry: <" + e.getTagName() + ">");
			}
			Record rec = new Record(e);
			if(field.getType() == Group.class)
			{
				Map<String, Record> records = ((Group)field.get(this)).records;
				if(rec.isBlacklisted())
					records.put(rec.name, rec);
				else
					records.remove(rec.name);
			}
			else
			{
				field.set(this, rec);
			}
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
		private final String tag, name, value, message;
		private final int level;

		private Record()
		{
			tag = name = value = message = null;
			level = 0;
		}

		private Record(Element e)
		{
			tag = e.getTagName();
			name = e.hasAttribute("name") ? e.getAttribute("name") : null;
			value = e.hasAttribute("value") ? e.getAttribute("value") : null;
			message = e.hasAttribute("message") ? e.getAttribute("message") : null;
			level = e.hasAttribute("level") ? Integer.parseInt(e.getAttribute("level").trim()) : 1;
		}

		boolean isBlacklisted()
		{
			return level > 0;
		}

		String getValue()
		{
			return value;
		}

		int getIntValue()
		{
			return Integer.parseInt(value.trim());
		}

		void log(Logger logger)
		{
			log(logger, null);
		}

		void log(Logger logger, Object found)
		{
			logger.log("(" + tag + ") " + (found != null ? found : name != null ? name : value)
					+ (message != null ? ": " + message : ""), level);
		}
	}
}
