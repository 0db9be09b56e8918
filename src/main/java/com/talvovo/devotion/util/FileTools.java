package com.talvovo.devotion.util;

import java.io.File;
import java.io.IOException;

/**
 * Temporary-file preparation for writes that are promoted later (see FileUtils.promoteTmpFile).
 */
public final class FileTools {

    private FileTools() {
    }

    /**
     * Makes sure parentDir exists and that a fresh, empty file can be created at tmpPath. A stale
     * tmp file is removed first. Throws when the directory or the file cannot be made.
     */
    public static File prepareTmp(String tmpPath, String parentDir) throws IOException {
        if (parentDir != null && !FileUtils.ensureDirectory(parentDir)) {
            throw new IOException("Cannot create directory " + parentDir);
        }
        File tmp = new File(tmpPath);
        if (!FileUtils.createFile(tmp, true) || !tmp.canWrite()) {
            throw new IOException("Cannot write " + tmpPath);
        }
        return tmp;
    }
}
