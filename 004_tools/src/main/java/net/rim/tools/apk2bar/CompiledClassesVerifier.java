package net.rim.tools.apk2bar;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the constant pools of the .class files under a folder, logs the blacklisted packages, classes and methods
 * they refer to, and returns the names of the classes they refer to.
 */
final class CompiledClassesVerifier
{
	static Set<String> verifyFolder(File classesRoot, BlackList bl, Logger logger) throws IOException
	{
		Set<String> classes = new HashSet<String>();
		Set<String> methods = new HashSet<String>();
		List<File> queue = new ArrayList<File>();
		queue.add(classesRoot);
		while(!queue.isEmpty())
		{
			File f = queue.remove(queue.size() - 1);
			if(f.isDirectory())
				queue.addAll(Arrays.asList(f.listFiles()));
			else if(f.getName().endsWith(".class"))
				readConstantPool(f, classes, methods);
		}
		DexClassesVerifier.verify(classes, methods, bl, logger);
		return classes;
	}

	private static void readConstantPool(File classFile, Set<String> classes, Set<String> methods) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(classFile)));
		try
		{
			if(in.readInt() != 0xCAFEBABE)
				throw new IOException("Not a class file: " + classFile);
			in.readInt(); // version
			int count = in.readUnsignedShort();
			int[] tags = new int[count], first = new int[count], second = new int[count];
			String[] utf8 = new String[count];
			for(int i = 1; i < count; i++)
			{
				switch(tags[i] = in.readUnsignedByte())
				{
					case 1: utf8[i] = in.readUTF(); break;
					case 3: case 4: in.readInt(); break;
					case 5: case 6: in.readLong(); i++; break;
					case 15: in.readUnsignedByte(); in.readUnsignedShort(); break;
					case 7: case 8: case 16: case 19: case 20: first[i] = in.readUnsignedShort(); break;
					case 9: case 10: case 11: case 12: case 17: case 18:
						first[i] = in.readUnsignedShort(); second[i] = in.readUnsignedShort(); break;
					default: throw new IOException("Unknown constant " + tags[i] + " in: " + classFile);
				}
			}
			for(int i = 1; i < count; i++)
			{
				String cls = tags[i] == 7 ? className(utf8[first[i]])
						: tags[i] == 10 || tags[i] == 11 ? className(utf8[first[first[i]]]) : null;
				if(cls != null && tags[i] == 7)
					classes.add(cls);
				else if(cls != null)
					methods.add(cls + "." + utf8[first[second[i]]]);
			}
		}
		finally
		{
			in.close();
		}
	}

	/** the dotted name of a class constant: an internal name, or an array descriptor */
	private static String className(String name)
	{
		return name.startsWith("[") ? DexClassesVerifier.className(name) : name.replace('/', '.');
	}
}
