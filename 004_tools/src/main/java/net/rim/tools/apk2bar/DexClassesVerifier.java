package net.rim.tools.apk2bar;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads the type and method tables of a classes.dex, logs the blacklisted packages, classes and methods it refers
 * to, and keeps the names of the classes it refers to.
 */
final class DexClassesVerifier
{
	private static final int DEX_MAGIC = 0x0a786564; // "dex\n"

	final Set<String> foundClasses = new HashSet<String>();

	DexClassesVerifier(File classesDex, BlackList bl, Logger logger) throws IOException
	{
		byte[] data = new byte[(int)classesDex.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(classesDex));
		try
		{
			in.readFully(data);
		}
		finally
		{
			in.close();
		}
		ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if(data.length < 0x70 || bb.getInt(0) != DEX_MAGIC)
			throw new IOException("Not a dex file: " + classesDex);

		String[] types = new String[bb.getInt(64)];
		for(int i = 0; i < types.length; i++)
		{
			types[i] = className(getString(bb, bb.getInt(bb.getInt(68) + 4*i)));
			if(types[i] != null)
				foundClasses.add(types[i]);
		}
		Set<String> methods = new HashSet<String>();
		int methodIds = bb.getInt(92);
		for(int i = 0; i < bb.getInt(88); i++)
		{
			String cls = types[bb.getShort(methodIds + 8*i) & 0xffff];
			if(cls != null)
				methods.add(cls + "." + getString(bb, bb.getInt(methodIds + 8*i + 4)));
		}
		verify(foundClasses, methods, bl, logger);
	}

	/** the string at index of the string table (MUTF-8, read as UTF-8) */
	private static String getString(ByteBuffer bb, int index) throws IOException
	{
		bb.position(bb.getInt(bb.getInt(60) + 4*index));
		while(bb.get() < 0)
			; // the uleb128 length in UTF-16 units
		int start = bb.position();
		while(bb.get() != 0)
			;
		return new String(bb.array(), start, bb.position() - 1 - start, "UTF-8");
	}

	/** the dotted class name of a type descriptor ("Ljava/lang/String;", arrays by their element), or null */
	static String className(String descriptor)
	{
		String d = descriptor.replaceFirst("^\\[+", "");
		return d.startsWith("L") && d.endsWith(";") ? d.substring(1, d.length() - 1).replace('/', '.') : null;
	}

	/** logs the blacklisted packages (a package entry names a package, its subpackages, or a class) and methods */
	static void verify(Set<String> classes, Set<String> methods, BlackList bl, Logger logger)
	{
		Set<String> packages = new TreeSet<String>();
		for(String cls : classes)
		{
			packages.add(cls);
			for(int i = cls.indexOf('.'); i > 0; i = cls.indexOf('.', i + 1))
				packages.add(cls.substring(0, i));
		}
		for(String pkg : packages)
			bl.packages.verify(pkg, logger);
		for(String method : new TreeSet<String>(methods))
			bl.methods.verify(method, logger);
	}
}
