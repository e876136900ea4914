/*
 * Decodes Android's compiled binary resources, either a resource table or a binary XML document,
 * from an in-memory little-endian buffer. The constructor walks the top-level chunks in order. A
 * string pool becomes the shared StringPool. Package chunks fill the caller's resource id to value
 * map through ResTablePackage and ResTableType. XML element chunks become Listener callbacks, and
 * their reference attributes are resolved through that same map. Every inner class reads the one
 * shared buffer, so after any step that moves its position the reader jumps to the next chunk's
 * absolute offset.
 */
package net.rim.tools.apk2bar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AndroidResourceParser {
	private class ChunkHeader {
		private final int offset;
		private final int type;
		private final int chunkSize;
		private final int headerSize;

		private ChunkHeader(int offset) {
			this.offset = offset;
			this.type = bb.getShort(offset) & 0xFFFF;
			this.headerSize = bb.getShort(offset + 2) & 0xFFFF;
			this.chunkSize = bb.getInt(offset + 4);
		}

		/**
		 * Both skips set the shared position absolutely from the chunk start, so they realign the
		 * reader however far earlier reads moved it.
		 */
		private void skipHeader() {
			bb.position(offset + headerSize);
		}

		private void skipChunk() {
			bb.position(offset + chunkSize);
		}
	}

	/**
	 * The stream is read fully and closed before any parsing. resValues is shared between parses:
	 * a table parse writes to it and a later XML parse reads from it.
	 */
	public AndroidResourceParser(InputStream in, Map<Integer, String> resValues, Listener listener) throws IOException {
		resourceValues = resValues;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[2048];
		int j;
		while ((j = in.read(b)) >= 0) {
			out.write(b, 0, j);
		}
		in.close();
		bb = ByteBuffer.wrap(out.toByteArray()).asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN);
		bb.rewind();

		// Only a table or binary XML root is accepted. Its header is skipped so the loop starts at
		// the first child chunk, and the loop runs to the end of the buffer.
		ChunkHeader file_header = new ChunkHeader(0);
		switch (file_header.type) {
		case RES_TABLE_TYPE:
		case RES_XML_TYPE:
			file_header.skipHeader();
			int group = 0;
			while (bb.hasRemaining()) {
				ChunkHeader header = new ChunkHeader(bb.position());
				switch (header.type) {
				case RES_STRING_POOL_TYPE:
					// Every later string index resolves against this one pool. Package-level pools
					// are reached through offsets inside ResTablePackage and never pass through
					// this loop.
					if (stringPool != null)
						throw new IOException("Multiple String Pools");
					stringPool = new StringPool(header);
					break;
				case RES_NULL_TYPE:
				case RES_XML_RESOURCE_MAP_TYPE:
				case RES_XML_START_NAMESPACE_TYPE:
				case RES_XML_END_NAMESPACE_TYPE:
				case RES_XML_CDATA_TYPE:
				case RES_XML_LAST_CHUNK_TYPE:
					break;
				case RES_XML_START_ELEMENT_TYPE:
					XmlStartElement xse = new XmlStartElement(header);
					Map<String, String> attributes = new HashMap<>();
					for (int i = 0; i < xse.getAttrCount(); i++) {
						int att_name = xse.getAttrNameIndex(i);
						if (att_name >= 0) {
							int att_value = xse.getAttrRawValue(i);
							int att_prefix = xse.getAttrNsIndex(i);
							String attrPrefix = "";
							if (att_prefix >= 0) {
								attrPrefix = stringPool.getString(att_prefix);
								attrPrefix = attrPrefix.substring(attrPrefix.lastIndexOf('/') + 1) + ":";
							}
							// A non-negative raw value index means the string form was kept.
							// Otherwise a reference is resolved through the table map, falling
							// back to hex (an unresolved 0x7f020005 gives "@0x7f020005"), and any
							// other type prints its data as signed decimal.
							String attrString = null;
							if (att_value >= 0)
								attrString = stringPool.getString(att_value);
							else if (xse.getAttrDataType(i) == TYPE_REFERENCE) {
								att_value = xse.getAttrData(i);
								attrString = resValues.get(att_value);
								if (attrString == null)
									attrString = "@0x" + Integer.toHexString(att_value);
							} else {
								att_value = xse.getAttrData(i);
								attrString = Integer.toString(att_value);
							}
							attributes.put(attrPrefix + stringPool.getString(att_name), attrString);
						}
					}
					if (listener != null)
						listener.startElement(stringPool.getString(xse.getNameIndex()), attributes);
					break;
				case RES_XML_END_ELEMENT_TYPE:
					XmlEndElement xee = new XmlEndElement(header);
					if (listener != null)
						listener.endElement(stringPool.getString(xee.getNameIndex()));
					break;
				case RES_TABLE_PACKAGE_TYPE:
					new ResTablePackage(header, group++);
					break;

				default:
					throw new IOException("Unknown chunk type: " + header.type);
				}
				// String lookups move the shared position, so the next chunk is found from this
				// chunk's offset and size.
				header.skipChunk();
			}
			break;

		default:
			throw new IOException("Unknown file type: " + file_header.type);
		}
	}

	/**
	 * Does nothing for a path that is not a regular file. The table is parsed first, without a
	 * listener, to fill resValues so the manifest parse can resolve references; each parse gets
	 * its own string pool.
	 */
	static void parseAndroidResources(File apkFile, Listener listener) throws IOException {
		ZipFile zip = null;
		if (apkFile.isFile())
			try {
				zip = new ZipFile(apkFile);
				Map<Integer, String> resValues = new HashMap<>();
				ZipEntry ze = zip.getEntry("resources.arsc");
				if (ze != null)
					new AndroidResourceParser(zip.getInputStream(ze), resValues, null);
				ze = zip.getEntry("AndroidManifest.xml");
				if (ze != null)
					new AndroidResourceParser(zip.getInputStream(ze), resValues, listener);
			} finally {
				if (zip != null)
					zip.close();
			}
	}

	/**
	 * Attribute records start 36 bytes into the chunk and take 20 bytes each, so attribute 2's
	 * name index sits at 36 + 40 + 4 = 80.
	 */
	private class XmlStartElement {
		private final ChunkHeader header;
		private final int attrStart = 36;

		@SuppressWarnings("unused")
		private int getLineNumber() {
			return bb.getInt(header.offset + 8);
		}

		private int getNameIndex() {
			return bb.getInt(header.offset + 20);
		}

		private int getAttrCount() {
			return bb.getShort(header.offset + 28) & 0xFFFF;
		}

		private int getAttrNsIndex(int i) {
			return bb.getInt(header.offset + attrStart + 20 * i);
		}

		private int getAttrNameIndex(int i) {
			return bb.getInt(header.offset + attrStart + 4 + 20 * i);
		}

		private int getAttrRawValue(int i) {
			return bb.getInt(header.offset + attrStart + 8 + 20 * i);
		}

		private int getAttrDataType(int i) {
			return bb.get(header.offset + attrStart + 15 + 20 * i) & 0xFF;
		}

		private int getAttrData(int i) {
			return bb.getInt(header.offset + attrStart + 16 + 20 * i);
		}

		private XmlStartElement(ChunkHeader header) {
			this.header = header;
		}
	}

	private class XmlEndElement {
		private final ChunkHeader header;

		@SuppressWarnings("unused")
		private int getLineNumber() {
			return bb.getInt(header.offset + 8);
		}

		private int getNameIndex() {
			return bb.getInt(header.offset + 20);
		}

		private XmlEndElement(ChunkHeader header) {
			this.header = header;
		}
	}

	private class ResTablePackage {
		private final ChunkHeader header;

		private int getID() {
			return bb.getInt(header.offset + 8);
		}

		private int getTypeString() {
			return bb.getInt(header.offset + 268);
		}

		private int getKeyString() {
			return bb.getInt(header.offset + 276);
		}

		private class ResTableType {
			private final ChunkHeader header;

			private int getID() {
				return bb.get(header.offset + 8) & 0xff;
			}

			private int getEntryCount() {
				return bb.getInt(header.offset + 12);
			}

			private int getEntriesStart() {
				return bb.getInt(header.offset + 16);
			}

			private int getConfigSize() {
				return bb.getInt(header.offset + 20);
			}

			private int getEntryStart(int i) {
				return bb.getInt(header.offset + header.headerSize + 4 * i);
			}

			private ResTableType(ChunkHeader header) {
				this.header = header;
				// Each entry offset read from the table after the header is relative to
				// entriesStart, which is itself relative to the chunk. A negative offset marks a
				// missing entry.
				int entriesStart = getEntriesStart();
				int entryStart;
				// The configuration counts as default only if every byte after its 4-byte size
				// field is zero. Default values always overwrite, while others fill only an empty
				// slot, so the default wins whatever the chunk order.
				boolean defaultConfig = true;
				for (int i = 4; i < getConfigSize(); i++)
					defaultConfig &= bb.get(header.offset + 20 + i) == 0;
				for (int i = 0; i < getEntryCount(); i++) {
					entryStart = getEntryStart(i);
					if (entryStart >= 0) {
						entryStart += header.offset + entriesStart;
						int size = bb.getShort(entryStart) & 0xffff;
						int flags = bb.getShort(entryStart + 2) & 0xffff;
						@SuppressWarnings("unused")
						int key = bb.getInt(entryStart + 4);
						// Package 0x7f, type 2, entry 5 gives id 0x7f020005, the key used when
						// resolving XML references.
						int ref = (ResTablePackage.this.getID() << 24) + (getID() << 16) + i;
						// Complex entries are skipped. A simple entry's value follows its header,
						// with the type byte at offset 3 and the data at offset 4. Strings come
						// from the top-level pool, which must precede the package chunk.
						if ((flags & FLAG_COMPLEX) == 0) {
							int valueStart = entryStart + size;
							int dataType = bb.get(valueStart + 3) & 0xff;
							int data = bb.getInt(valueStart + 4);
							if (defaultConfig || !resourceValues.containsKey(ref))
								resourceValues.put(ref, dataType == TYPE_STRING ? stringPool.getString(data) : Integer.toString(data));
						}
					}
				}
			}
		}

		private ResTablePackage(ChunkHeader header, @SuppressWarnings("unused") int index) throws IOException {
			this.header = header;

			ChunkHeader h = new ChunkHeader(header.offset + getTypeString());
			if (h.type != RES_STRING_POOL_TYPE)
				throw new IOException("Invalid ResourceTable Entry");

			h = new ChunkHeader(header.offset + getKeyString());
			if (h.type != RES_STRING_POOL_TYPE)
				throw new IOException("Invalid ResourceTable Entry");
			// Walking resumes after the key pool. Type spec chunks are skipped, and any other
			// unexpected chunk aborts the parse.
			h.skipChunk();
			while (bb.position() < header.offset + header.chunkSize) {
				h = new ChunkHeader(bb.position());
				switch (h.type) {
				case RES_TABLE_TYPE_SPEC_TYPE:
					break;
				case RES_TABLE_TYPE_TYPE:
					new ResTableType(h);
					break;
				default:
					throw new IOException("Unexpected chunk type: " + h.type);
				}
				h.skipChunk();
			}
		}
	}

	private class StringPool {
		private final ChunkHeader header;
		private final boolean isUTF;
		private final int stringStart;

		private int getFlags() {
			return bb.getInt(header.offset + 16);
		}

		/**
		 * Index i selects an offset, relative to the string data, from the table after the pool
		 * header. UTF-8 strings skip a character count and then read a byte count, each one byte
		 * long or two when the high bit is set: 0x81 0x2C gives (0x01 << 8) | 0x2C = 300. UTF-16
		 * strings use the same scheme on 16-bit units, and the unit count is doubled into bytes.
		 */
		private String getString(int i) {
			bb.position(header.offset + stringStart + bb.getInt(header.offset + header.headerSize + 4 * i));
			try {
				if (isUTF) {
					if ((bb.get() & 0x80) != 0)
						bb.get();
					int size = bb.get() & 0xff;
					if ((size & 0x80) != 0)
						size = ((size & 0x7f) << 8) | (bb.get() & 0xff);
					byte[] buf = new byte[size];
					bb.get(buf);
					return new String(buf, "UTF8");
				}
				int size = bb.getShort() & 0xffff;
				if ((size & 0x8000) != 0)
					size = ((size & 0x7fff) << 16) | (bb.getShort() & 0xffff);
				byte[] buf = new byte[size << 1];
				bb.get(buf);
				return new String(buf, "UnicodeLittleUnmarked");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		private StringPool(ChunkHeader header) {
			this.header = header;
			// Bit 0x100 of the pool flags selects UTF-8; otherwise strings are UTF-16.
			this.isUTF = (getFlags() & 0x100) != 0;
			this.stringStart = bb.getInt(header.offset + 20);
		}
	}

	private StringPool stringPool;
	private final ByteBuffer bb;
	private final Map<Integer, String> resourceValues;

	final static private int RES_NULL_TYPE = 0x0000;
	final static private int RES_STRING_POOL_TYPE = 0x0001;
	final static private int RES_TABLE_TYPE = 0x0002;
	final static private int RES_XML_TYPE = 0x0003;

	final static private int RES_XML_START_NAMESPACE_TYPE = 0x0100;
	final static private int RES_XML_END_NAMESPACE_TYPE = 0x0101;
	final static private int RES_XML_START_ELEMENT_TYPE = 0x0102;
	final static private int RES_XML_END_ELEMENT_TYPE = 0x0103;
	final static private int RES_XML_CDATA_TYPE = 0x0104;
	final static private int RES_XML_LAST_CHUNK_TYPE = 0x017f;
	final static private int RES_XML_RESOURCE_MAP_TYPE = 0x0180;

	final static private int RES_TABLE_PACKAGE_TYPE = 0x0200;
	final static private int RES_TABLE_TYPE_TYPE = 0x0201;
	final static private int RES_TABLE_TYPE_SPEC_TYPE = 0x0202;

	final static private int FLAG_COMPLEX = 1 << 0;

	final static private int TYPE_REFERENCE = 1;
	final static private int TYPE_STRING = 3;

	interface Listener {
		void startElement(String qName, Map<String, String> attrs);

		void endElement(String qName);
	}

	public static void main(String[] args) throws IOException {
		AndroidResourceParser.parseAndroidResources(new File(args[0]), new Listener() {
			String indent = "";
			// started is true while the last opening tag is still unclosed. A child therefore
			// first prints ">", and an immediate end prints "/>" instead of a closing tag.
			boolean started = false;

			@Override
			public void startElement(String qName, Map<String, String> attrs) {
				if (started)
					System.out.println(">");
				System.out.print(indent + "<" + qName);
				for (Map.Entry<String,String> e: attrs.entrySet())
					System.out.print(" " + e.getKey() + "=\"" + e.getValue() + "\"");
				indent += "  ";
				started = true;
			}

			@Override
			public void endElement(String qName) {
				indent = indent.substring(2);
				if (started)
					System.out.println("/>");
				else
					System.out.println(indent + "</" + qName + ">");
				started = false;
			}
		});
	}
}
