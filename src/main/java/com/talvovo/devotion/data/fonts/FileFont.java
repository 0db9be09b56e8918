/*
 * Font backed by a font file and titled by the file name without its extension; its Typeface is
 * loaded lazily from that file on first request.
 */
package com.talvovo.devotion.data.fonts;

import android.graphics.Typeface;

import com.talvovo.devotion.util.BookPaths;

import java.io.File;

public class FileFont extends BaseFont  {
    private Typeface typeface;
    private File file;

    private boolean tryLoad = true;

    public FileFont(File file, float size, float lineSpacing) {
        super(BookPaths.getFileNameWithoutExtension(file), size, lineSpacing);
        this.file = file;
    }

    public String getPath() {
        return file.getPath();
    }

    @Override
    public Typeface getTypeface() {
        // tryLoad is cleared in finally, so only one load is attempted; after a failure this
        // returns null without retrying.
        if (typeface == null && tryLoad) {
            try {
                typeface = Typeface.createFromFile(file);
            } catch (Exception e) {
                timber.log.Timber.e(e);
                return null;
            } finally {
                tryLoad = false;
            }
        }

        return typeface;
    }
}
