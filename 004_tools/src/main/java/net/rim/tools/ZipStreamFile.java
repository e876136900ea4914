package net.rim.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p>
 * A class for reading zip files sequentially without the need to read all entries or buffer all entries in memory.
 * Uses no random access.
 * </p>
 * Use the method {@link ZipStreamFile#getInputStream(String)} to retrieve an entry and read from the returned stream.
 * Closing the returned stream only finishes the current entry, not the file.
 */
public final class ZipStreamFile {
    private final Map<String, Integer> entryMap = new HashMap<String, Integer>();
    private final File zipFile;
    private ZipInputStream zipStream = null;
    private boolean finishedFullRead = false;
    private String actualEntryName = null;
    private int actualIndex = -1;

    public ZipStreamFile(File zipFile) {
        this.zipFile = zipFile;
    }

    /**
     * <p>
     * Sequentially read the entries of a zip file and retrieve an entry stream if a matching name was found.
     * </p>
     * NOTE: Calling this method when the requested entry was processed before will reopen the file.
     */
    public InputStream getInputStream(String name) throws IOException {
        // Every entry name seen so far is mapped to its position in the file. This lets a lookup
        // tell whether the stream has already moved past the requested entry.
        Integer index = entryMap.get(name);
        if (index == null) {
            // After one pass has reached the end, every name is known, so an unknown name cannot
            // exist and the file is not reopened.
            if (finishedFullRead) {
                return null;
            }
        } else if (index <= actualIndex) {
            close();
        }
        if (zipStream == null) {
            zipStream = new ZipInputStream(new FileInputStream(zipFile));
        }
        while (!name.equals(actualEntryName)) {
            // The previous entry is finished before advancing, whether or not the caller consumed
            // it.
            closeEntry();
            ZipEntry e = zipStream.getNextEntry();
            if (e == null) {
                close();
                // Later requests for unknown names return null at once instead of rescanning.
                finishedFullRead = true;
                return null;
            }
            ++actualIndex;
            actualEntryName = e.getName();
            entryMap.put(actualEntryName, actualIndex);
        }
        // Closing the returned stream only ends the entry, so the zip stream stays open for the
        // next lookup.
        return new FilterInputStream(zipStream) {
            @Override
            public void close() throws IOException {
                closeEntry();
            }
        };
    }

    /**
     * <p>
     * Read all entries but no data of them.
     * </p>
     * NOTE: Opens the file if necessary.
     */
    public Set<String> entries() throws IOException {
        // Scans to the end of the file so that entryMap ends up holding every name.
        getInputStream("");
        return Collections.unmodifiableSet(entryMap.keySet());
    }

    /**
     * <p>
     * Finalize the reading of the actual entry.
     * </p>
     */
    public void closeEntry() throws IOException {
        if (zipStream != null && actualEntryName != null) {
            zipStream.closeEntry();
        }
        actualEntryName = null;
    }

    /**
     * <p>
     * Close the file and reset the read position; the known entry names are kept.
     * </p>
     */
    public void close() throws IOException {
        if (zipStream != null) {
            zipStream.close();
        }
        zipStream = null;
        // Reset to -1 so that the first entry read after reopening gets index 0.
        actualIndex = -1;
        actualEntryName = null;
    }
}
