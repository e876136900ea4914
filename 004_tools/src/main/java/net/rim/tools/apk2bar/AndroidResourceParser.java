/*
 * Reads Android binary resource data out of an APK, namely the compiled resource table and binary
 * XML such as the manifest, and reports the manifest's elements to a listener. The constructor
 * loads a whole stream into one little-endian buffer and walks its top-level chunks, while the
 * inner classes read fields at fixed offsets from a ChunkHeader. All of them share that buffer's
 * position: getString and the package parser move it, so each step of the outer loop repositions
 * with skipChunk. parseAndroidResources parses resources.arsc first to fill an id-to-string map,
 * then the manifest, whose reference attributes are resolved through that map.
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

import net.rim.tools.ZipStreamFile;

public class AndroidResourceParser {

  private static final int RES_NULL_TYPE                  = 0x0000;
  private static final int RES_STRING_POOL_TYPE           = 0x0001;
  private static final int RES_TABLE_TYPE                 = 0x0002;
  private static final int RES_XML_TYPE                   = 0x0003;

  // Chunk types in RES_XML_TYPE
  private static final int RES_XML_START_NAMESPACE_TYPE   = 0x0100;
  private static final int RES_XML_END_NAMESPACE_TYPE     = 0x0101;
  private static final int RES_XML_START_ELEMENT_TYPE     = 0x0102;
  private static final int RES_XML_END_ELEMENT_TYPE       = 0x0103;
  private static final int RES_XML_CDATA_TYPE             = 0x0104;
  private static final int RES_XML_LAST_CHUNK_TYPE        = 0x017f;
  // This contains a uint32_t array mapping strings in the string
  // pool back to resource identifiers.  It is optional.
  private static final int RES_XML_RESOURCE_MAP_TYPE      = 0x0180;

  // Chunk types in RES_TABLE_TYPE
  private static final int RES_TABLE_PACKAGE_TYPE         = 0x0200;
  private static final int RES_TABLE_TYPE_TYPE            = 0x0201;
  private static final int RES_TABLE_TYPE_SPEC_TYPE       = 0x0202;


  private static final int TYPE_REFERENCE                 = 0x01;
  private static final int TYPE_STRING                    = 0x03;

  interface Listener {
    void startElement(String qName, Map<String, String> attrs);
    void endElement(String qName);
  }

  /**
   * Common 8-byte prefix of every chunk: a 16-bit type, a 16-bit header size and a 32-bit total
   * size, all relative to the given absolute offset.
   */
  private class ChunkHeader {
    private final int offset;
    private final int type;
    private final int headerSize;
    private final int chunkSize;

    private ChunkHeader(int offset) {
      this.offset = offset;
      this.type = bb.getShort(offset) & 0xffff;
      this.headerSize = bb.getShort(offset + 2) & 0xffff;
      this.chunkSize = bb.getInt(offset + 4);
      // Rejects a header shorter than its own 8 bytes, a chunk smaller than its header, or a chunk
      // running past the buffer end. This throws IllegalArgumentException, not IOException, so
      // callers see both kinds of failure.
      if (headerSize < 8 || chunkSize < headerSize || chunkSize > bb.limit() - offset) {
        throw new IllegalArgumentException("Invalid chunk at offset " + offset);
      }
    }

    private void skipHeader() {
      bb.position(offset + headerSize);
    }

    private void skipChunk() {
      bb.position(offset + chunkSize);
    }
  }

  /**
   * Reads a string pool in place; nothing is copied out of the buffer, so a lookup must happen
   * while the buffer is alive.
   */
  private class StringPool {
    private final ChunkHeader header;
    private final int stringStart;
    private final boolean isUTF;

    private StringPool(ChunkHeader header) {
      this.header = header;
      // Bit 8 of the flags word marks UTF-8 storage; otherwise strings are UTF-16LE.
      this.isUTF = (getFlags() & (1 << 8)) != 0;
      this.stringStart = bb.getInt(header.offset + 20);
    }

    private int getFlags() {
      return bb.getInt(header.offset + 16);
    }

    private String getString(int index) {
      // The offset table starts right after the pool header, one 32-bit offset per string, each
      // relative to stringStart. A negative or out-of-range index makes the buffer throw.
      bb.position(header.offset + stringStart + bb.getInt(header.offset + header.headerSize + 4*index));
      try {
        if (isUTF) {
          // UTF-8 entries start with their length in UTF-16 units, one byte or two if the high bit
          // is set; only the following UTF-8 byte length is used.
          if ((bb.get() & 0x80) != 0) {
            bb.get();
          }
          int len = bb.get() & 0xff;
          if ((len & 0x80) != 0) {
            // A high bit means a 15-bit length split over two bytes; for example, 0x81 0x02 gives
            // (0x01 << 8) | 0x02 = 258 bytes.
            len = (len & 0x7f) << 8;
            len |= (bb.get() & 0xff);
          }
          byte[] bytes = new byte[len];
          bb.get(bytes);
          return new String(bytes, "UTF8");
        } else {
          int len = bb.getShort() & 0xffff;
          // Same scheme with 16-bit units: a high bit joins two shorts into a 31-bit character
          // count. The byte array then holds twice that many bytes.
          if ((len & 0x8000) != 0) {
            len = (len & 0x7fff) << 16;
            len |= (bb.getShort() & 0xffff);
          }
          byte[] bytes = new byte[len << 1];
          bb.get(bytes);
          return new String(bytes, "UnicodeLittleUnmarked");
        }
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);  // shouldn't happen
      }
    }
  }

  /**
   * Parallel array to the string pool: entry i is the resource id for string index i, so only
   * names with an index below getMapSize have an id.
   */
  private class XmlResourceMap {
    private final ChunkHeader header;

    public XmlResourceMap(ChunkHeader header) {
      this.header = header;
    }

    private int getMapSize() {
      return (header.chunkSize - header.headerSize) / 4;
    }

    private int getId(int index) {
      return bb.getInt(header.offset + header.headerSize + 4*index);
    }
  }

  private class XmlStartElement {
    private final ChunkHeader header;
    /**
     * Attributes are read from this fixed offset, with 20 bytes each: namespace index, name index,
     * raw string index, then a value whose type byte is at +15 and data at +16.
     */
    private final int attrStart = 36;  // relative to chunk start

    private XmlStartElement(ChunkHeader header) {
      this.header = header;
    }

    private int getLineNumber() {
      return bb.getInt(header.offset + 8);
    }

    private int getNameIndex() {
      return bb.getInt(header.offset + 20);
    }

    private int getAttrCount() {
      return bb.getShort(header.offset + 28) & 0xffff;
    }

    private int getAttrNsIndex(int index) {
      return bb.getInt(header.offset + attrStart + 20*index);
    }

    private int getAttrNameIndex(int index) {
      return bb.getInt(header.offset + attrStart + 4 + 20*index);
    }

    private int getAttrRawValue(int index) {
      return bb.getInt(header.offset + attrStart + 8 + 20*index);
    }

    private int getAttrDataType(int index) {
      return bb.get(header.offset + attrStart + 15 + 20*index) & 0xff;
    }

    private int getAttrData(int index) {
      return bb.getInt(header.offset + attrStart + 16 + 20*index);
    }
  }

  private class XmlEndElement {
    private final ChunkHeader header;

    private XmlEndElement(ChunkHeader header) {
      this.header = header;
    }

    private int getLineNumber() {
      return bb.getInt(header.offset + 8);
    }

    private int getNameIndex() {
      return bb.getInt(header.offset + 20);
    }
  }

  /**
   * Parsing runs entirely in the constructor. Each RES_TABLE_TYPE_TYPE chunk inside the package
   * writes its simple entries into resourceValues.
   */
  private class ResTablePackage {
    private final ChunkHeader header;

    private ResTablePackage(ChunkHeader header, int group) throws IOException {
      this.header = header;
      // check type strings
      ChunkHeader type_strings = new ChunkHeader(header.offset + getTypeString());
      if (type_strings.type != RES_STRING_POOL_TYPE) {
        throw new IOException("Invalid ResourceTable Entry");
      }
      // skip key strings
      ChunkHeader key_strings = new ChunkHeader(header.offset + getKeyString());
      if (key_strings.type != RES_STRING_POOL_TYPE) {
        throw new IOException("Invalid ResourceTable Entry");
      }
      // The type string pool is only checked; skipping the key pool leaves the buffer position
      // after it, where the first type or spec chunk must begin.
      key_strings.skipChunk();
      // parse chunks until the end of this package
      while (bb.position() < header.offset + header.chunkSize) {
        ChunkHeader chunk = new ChunkHeader(bb.position());
        switch (chunk.type) {
          case RES_TABLE_TYPE_TYPE:
            new ResTableType(chunk);
            break;
          case RES_TABLE_TYPE_SPEC_TYPE:
            // not interested in these
            break;
          default:
            throw new IOException("Unexpected chunk type: " + chunk.type);
        }
        chunk.skipChunk();
      }
    }

    private int getID() {
      return bb.getInt(header.offset + 8);
    }

    private int getTypeString() {
      // Offsets 268 and 276 follow the 8-byte header, the 4-byte id and a 256-byte package name;
      // both are relative to the package chunk start.
      return bb.getInt(header.offset + 268);
    }

    private int getKeyString() {
      return bb.getInt(header.offset + 276);
    }

    private class ResTableType {
      private final ChunkHeader header;

      private ResTableType(ChunkHeader header) {
        this.header = header;
        int entries_start = getEntriesStart();
        int config_size = getConfigSize();
        boolean defaultConfig = true;
        // The configuration block starts at offset 20 with its own size; if every byte after those
        // first 4 is zero, this is the default configuration.
        for (int i=4; i<config_size; i++) {
          defaultConfig &= (bb.get(header.offset+20+i) == 0);
        }

        for (int i=0; i<getEntryCount(); i++) {
          int offset = getEntryStart(i);
          // A negative offset, as in 0xFFFFFFFF, marks an index with no entry in this
          // configuration.
          if (offset >= 0) {
            offset += header.offset + entries_start;
            // read ResTableEntry
            int size = bb.getShort(offset) & 0xffff;
            int flags = bb.getShort(offset + 2) & 0xffff;
            int key = bb.getInt(offset + 4);
            // compute resource id and get value
            int id = (ResTablePackage.this.getID() << 24) + (getID() << 16) + i;
            // skip complex entries
            if ((flags & 1) == 0) {
              // skip past the entry header to the value
              offset += size;
              // ResTableValue
              int dataType = bb.get(offset + 3) & 0xff;
              int data = bb.getInt(offset + 4);
              // Default-configuration values always win; values from other configurations only
              // fill ids not seen yet, so whichever is read first among non-default configurations
              // is kept.
              if (defaultConfig || !resourceValues.containsKey(id)) {
                resourceValues.put(
                  id,
                  dataType == TYPE_STRING ? stringPool.getString(data) :
                    dataType == TYPE_REFERENCE ? "@0x"+Integer.toHexString(data) :
                  Integer.toString(data)
                );
              }
            }
          }
        }
      }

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

      private int getEntryStart(int index) {
        return bb.getInt(header.offset + header.headerSize + 4*index);
      }
    }
  }

  private final ByteBuffer bb;
  /**
   * Shared id-to-string map; the table pass fills it and the XML pass reads it.
   */
  private final Map<Integer, String> resourceValues;
  /**
   * Set by the first string pool chunk; it must come before any chunk that looks strings up, or
   * the lookup hits null.
   */
  private StringPool stringPool;
  private XmlResourceMap resMap;

  public AndroidResourceParser(InputStream is, Map<Integer, String> resValues, Listener listener) throws IOException {
    this.resourceValues = resValues;
    // read everything into a byte buffer and clean up input stream
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] b = new byte[2048];
    int j;
    // The stream is drained completely and then closed here, so the caller gives up ownership of
    // it.
    while ((j = is.read(b)) >= 0) {
      bos.write(b, 0, j);
    }
    is.close();
    // set up byte buffer
    bb = ByteBuffer.wrap(bos.toByteArray()).asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN);
    bb.rewind();
    // read and parse chunks
    ChunkHeader file_header = new ChunkHeader(0);
    switch (file_header.type) {
      case RES_TABLE_TYPE:
      case RES_XML_TYPE:
        file_header.skipHeader();
        int group = 0;
        // Table and XML files share one loop because both are a header followed by a flat run of
        // child chunks. The case for each chunk type decides what it means.
        while (bb.hasRemaining()) {
          ChunkHeader header = new ChunkHeader(bb.position());
          switch (header.type) {
            case RES_STRING_POOL_TYPE:
              if (stringPool != null) {
                throw new IOException("Multiple String Pools");
              }
              stringPool = new StringPool(header);
              break;
            case RES_TABLE_PACKAGE_TYPE:
              new ResTablePackage(header, group++);
              break;
            case RES_XML_RESOURCE_MAP_TYPE:
              resMap = new XmlResourceMap(header);
              break;
            case RES_XML_START_ELEMENT_TYPE:
              XmlStartElement xse = new XmlStartElement(header);
              Map<String, String> attributes = new HashMap<String, String>();
              String attrString;
              for (int i=0; i<xse.getAttrCount(); i++) {
                int att_name = xse.getAttrNameIndex(i);
                if (att_name >= 0) {
                  int att_value= xse.getAttrRawValue(i);
                  // A name whose index has a resource id is looked up by that id. If
                  // AndroidConstants knows it, it becomes "android:" plus that name, whatever
                  // namespace the attribute declares.
                  String attrName = resMap != null && resMap.getMapSize() > att_name ?
                    AndroidConstants.getAttributeName(resMap.getId(att_name)) :
                    null;
                  if (attrName != null) {
                    attrName = "android:" + attrName;
                  } else {
                    attrName = stringPool.getString(att_name);
                    int att_prefix = xse.getAttrNsIndex(i);
                    if (att_prefix >= 0) {
                      String attrPrefix = stringPool.getString(att_prefix);
                      // Otherwise the namespace URI's last path segment becomes the prefix, so a
                      // namespace "x/y/tools" with name "ignore" yields "tools:ignore".
                      attrName = attrPrefix.substring(attrPrefix.lastIndexOf('/') + 1) + ":" + attrName;
                    }
                  }
                  attrString = null;
                  // A non-negative raw value index means the original text was kept in the pool;
                  // that text is used as is.
                  if (att_value >= 0) {
                    attrString = stringPool.getString(att_value);
                  } else if (xse.getAttrDataType(i) == TYPE_REFERENCE) {
                    att_value = xse.getAttrData(i);
                    attrString = resValues.get(att_value);
                    // One further hop resolves a reference that points at another reference. If
                    // the hex text does not fit a positive int, parseInt throws and the first
                    // result is kept.
                    if (attrString != null && attrString.startsWith("@0x")) {
                      try {
                        String temp = resValues.get(Integer.parseInt(attrString.substring(3), 16));
                        if (temp != null) {
                          attrString = temp;
                        }
                      } catch (NumberFormatException e) {
                        // ignore
                      }
                    }
                    if (attrString == null) {
                      // An unresolved reference is shown by its id, for example "@0x7f020005".
                      attrString = "@0x"+Integer.toHexString(att_value);
                    }
                  } else {
                    att_value = xse.getAttrData(i);
                    attrString = Integer.toString(att_value);
                  }
                  // HashMap keeps no attribute order, and a repeated name keeps only the last
                  // value.
                  attributes.put(attrName, attrString);
                }
              }
              if (listener != null) {
                listener.startElement(stringPool.getString(xse.getNameIndex()), attributes);
              }
              break;
            case RES_XML_END_ELEMENT_TYPE:
              XmlEndElement xee = new XmlEndElement(header);
              if (listener != null) {
                listener.endElement(stringPool.getString(xee.getNameIndex()));
              }
              break;
            case RES_NULL_TYPE:
            case RES_XML_START_NAMESPACE_TYPE:
            case RES_XML_END_NAMESPACE_TYPE:
            case RES_XML_CDATA_TYPE:
            case RES_XML_LAST_CHUNK_TYPE:
              // these are cool and all but not very interesting for our purposes
              break;
            default:
              throw new IOException("Unknown chunk type: " + header.type);
          }
          // Always runs after a case, so the next header is read at the true end of this chunk
          // even if a case moved the position.
          header.skipChunk();
        }
        break;
      default:
        throw new IOException("Unknown file type: " + file_header.type);
    }
  }

  /**
   * Only a regular file is read; any other path returns with no callbacks. The table must be
   * parsed before the manifest so references can resolve.
   */
  static void parseAndroidResources(File apkFile, Listener listener) throws IOException {
    ZipStreamFile jarFile = null;
    if (apkFile.isFile()) {
      try {
        jarFile = new ZipStreamFile(apkFile);
        Map<Integer, String> resValues = new HashMap<Integer, String>();
        InputStream is;
        is = jarFile.getInputStream("resources.arsc");
        if (is != null) {
          // No listener here: the table pass only fills resValues.
          new AndroidResourceParser(is, resValues, null);
        }
        is = jarFile.getInputStream("AndroidManifest.xml");
        if (is != null) {
          new AndroidResourceParser(is, resValues, listener);
        }
      } finally {
        if (jarFile != null) {
          jarFile.close();
        }
      }
    }
  }

  public static void main(String[] args) throws IOException {
    parseAndroidResources(new File(args[0]), new Listener() {
      // Prints the elements as indented XML-like text. started means the last start tag is still
      // open, which is what lets an element with no children close as "/>".
      String indent = "";
      boolean started = false;
      public void startElement(String qName, Map<String, String> atts) {
        // A new child first closes its parent's open tag with ">".
        if (started) {
          System.out.println(">");
        }
        System.out.print(indent + "<" + qName);
        for (Map.Entry<String, String> e : atts.entrySet()) {
          System.out.print(" " + e.getKey() + "=\"" + e.getValue() + "\"");
        }
        indent += "  ";
        started = true;
      }

      public void endElement(String qName) {
        // Indentation is removed before printing, so a closing tag lines up with its start tag.
        indent = indent.substring(2);
        if (started) {
          System.out.println("/>");
        } else {
          System.out.println(indent + "</" + qName + ">");
        }
        started = false;
      }
    });
  }
}
