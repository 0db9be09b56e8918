package com.talvovo.devotion.util;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * Reads a character stream to the end, e.g. an HTTP body before Jsoup parses it.
 */
public final class ReaderUtil {

    private ReaderUtil() {
    }

    /**
     * The reader is read to its end but not closed. A read failure is thrown unchecked.
     */
    public static String readAll(Reader reader) {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[8192];
        try {
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return sb.toString();
    }
}
