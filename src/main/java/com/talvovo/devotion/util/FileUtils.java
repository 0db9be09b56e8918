/*
 * File and stream helpers that mostly log failures through Timber and report them as false or
 * empty results. copyFile, copyStream, copyStreamBuffered and readLongFromFile pass IOExceptions
 * on instead. A copy flows from copyFileSafely through copyFile to copyStreamBuffered, which moves
 * fixed-size chunks and lets a ProgressListener stop it. closeQuietly is the shared cleanup each
 * reader and writer runs in its finally block.
 */
package com.talvovo.devotion.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A set of file methods with error checks for working with files.
 */
public final class FileUtils {

    /**
     * Returns false for a missing source, an existing target without overwrite, or a logged
     * IOException; callers cannot tell these apart.
     */
    public static boolean copyFileSafely(@NonNull File src, @NonNull File dst, boolean overwrite) {
        try {
            return copyFile(src, dst, overwrite);
        } catch (IOException e) {
            timber.log.Timber.e(e);
        }
        return false;
    }

    public static boolean copyFile(@NonNull File src, @NonNull File dst, boolean overwrite) throws IOException {
        // Both checks run before any stream is opened, so these failures leave dst untouched.
        if (!src.exists())
            return false;

        if (!overwrite && dst.exists())
            return false;

        InputStream fis = new FileInputStream(src);
        OutputStream fos = null;
        // Both streams are closed here, including when dst can't be opened or the copy is stopped
        // early; bytes written up to that point stay in dst.
        try {
            fos = new FileOutputStream(dst);
            // No listener is passed, so the copy runs to the end of src unless an IOException
            // occurs.
            return copyStream(fis, fos, null);
        } finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
    }

    private static final int DEFAULT_COPY_BUFFER_SIZE = 32 * 1024; // 32KB

    public static boolean copyStream(InputStream is, OutputStream os, ProgressListener listener)
            throws IOException {
        return copyStreamBuffered(is, os, listener, DEFAULT_COPY_BUFFER_SIZE);
    }

    public static boolean copyStreamBuffered(@NonNull InputStream is, @NonNull OutputStream os, ProgressListener listener, int size)
            throws IOException {
        // available() is only an estimate and serves as the progress total; a stream reporting 0
        // makes the stop check honour any stop request.
        int totalCount = is.available();
        int totalReadCount = 0;
        byte[] buffer = new byte[size];

        // The listener is asked once with 0 read before the first read, so it can cancel before
        // anything is written.
        if (shouldStopCopy(listener, totalReadCount, totalCount))
            return false;

        int readCount;
        while ((readCount = is.read(buffer, 0, buffer.length)) != -1) {
            os.write(buffer, 0, readCount);
            totalReadCount += readCount;

            if (shouldStopCopy(listener, totalReadCount, totalCount))
                return false;
        }
        os.flush();
        return true;
    }

    /**
     * The percentage is computed in long, so a count such as 30,000,000 bytes times 100 cannot
     * overflow int.
     */
    private static boolean shouldStopCopy(@Nullable ProgressListener listener, int totalReadCount, int totalCount) {
        // A stop request is honoured only while less than 75% has been copied, or always when
        // available() gave no total. For example, with 1000 total and 800 read this gives 80, so
        // the copy continues.
        return listener != null && !listener.shouldContinue(totalReadCount, totalCount)
                && (totalCount <= 0 || totalReadCount * 100L / totalCount < 75);
    }

    /**
     * Return false to ask the copy to stop; the request is ignored once 75% of a known total has
     * been copied.
     */
    public interface ProgressListener {
        boolean shouldContinue(int totalReadCount, int totalCount);
    }

    public static boolean ensureDirectory(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean ensureDirectory(String dir) {
        return ensureDirectory(new File(dir));
    }

    public static boolean createFile(@NonNull File file, boolean replaceExisting) {
        // With replaceExisting, an existing file that can't be deleted fails the call; otherwise
        // an existing file counts as success and is left as it is.
        if (replaceExisting && file.exists() && !file.delete()) {
            timber.log.Timber.w("Unable to delete file!");
            return false;
        }

        if (file.exists()) {
            // File already exist
            return true;
        }

        try {
            // createNewFile is false if the path exists by then; isFile confirms a regular file
            // was made.
            return file.createNewFile() && file.isFile();
        } catch (IOException e) {
            timber.log.Timber.e(e);
            return false;
        }
    }

    public static boolean canWriteTo(@NonNull File file) {
        try {
            // Writability is judged by FileTools.prepareTmp on the path plus ".tmp" in the same
            // parent folder; any exception means false.
            String tmpPath = file.getAbsolutePath() + ".tmp";
            FileTools.prepareTmp(tmpPath, new File(tmpPath).getParent());
            return true;
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
        return false;
    }

    public static boolean promoteTmpFile(@NonNull File file) {
        String tmpDst = String.format(Locale.ENGLISH, "%s.tmp", file.getAbsolutePath());
        // Copies "<path>.tmp" over the file with overwrite on; the .tmp file is not deleted, and a
        // missing one gives false.
        return copyFileSafely(new File(tmpDst), file, true);
    }

    public static long readLongFromFile(@NonNull File file) throws IOException {
        InputStream fis = null;

        try {
            fis = new FileInputStream(file);
            DataInputStream dis = new DataInputStream(fis);
            // Reads the first eight bytes as a big-endian long; a shorter file raises
            // EOFException, which is logged and rethrown.
            return dis.readLong();
        } catch (Exception e) {
            timber.log.Timber.e(e);
            throw e;
        } finally {
            closeQuietly(fis);
        }
    }

    public static String readFileText(@NonNull File file) {
        byte[] data;
        // The buffer is sized from file.length() cast to int, and text is returned only when a
        // single read fills it. A shorter read, a missing file or an I/O error all give "".
        int totalBytes = (int) file.length();

        data = new byte[totalBytes];

        InputStream fis = null;
        try {
            fis = new FileInputStream(file);
            int bytesRead = fis.read(data);
            if (bytesRead == totalBytes)
                return new String(data);
        } catch (IOException e) {
            timber.log.Timber.e(e);
        } finally {
            closeQuietly(fis);
        }

        return "";
    }

    public static String readStreamText(InputStream is) {
        try {
            // The stream is closed in every case, including success, so callers can't reuse it
            // afterwards.
            byte[] data = new byte[is.available()];
            int count = is.read(data);
            return count == data.length ? new String(data) : "";
        } catch (IOException e) {
            timber.log.Timber.e(e);
        } finally {
            closeQuietly(is);
        }
        return "";
    }

    @NonNull
    public static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(file));

            String line;
            // Lines are stored without terminators; on an error the lines read so far are still
            // returned.
            while(null != (line = br.readLine())) {
                lines.add(line);
            }
        } catch (Exception e) {
            timber.log.Timber.e(e);
        } finally {
            closeQuietly(br);
        }

        return lines;
    }

    /**
     * Closes a {@link Closeable} unconditionally. Equivalent to {@link Closeable#close()}, except
     * an {@link IOException} is logged instead of thrown. This is typically used in finally blocks.
     *
     * @param closeable to close.
     * @return boolean false if closeable is null or there were exceptions closing it.
     */
    public static boolean closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
                return true;
            } catch (IOException e) {
                timber.log.Timber.e(e);
            }
        }
        return false;
    }

    public static boolean writeText(File file, String text) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // An existing file is truncated, and getBytes() encodes with the platform default
            // charset.
            fos.write(text.getBytes());
            return true;
        } catch (IOException e) {
            timber.log.Timber.e(e);
        } finally {
            closeQuietly(fos);
        }
        return false;
    }
}
