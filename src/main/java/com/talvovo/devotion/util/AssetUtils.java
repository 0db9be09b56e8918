/*
 * Reads packaged assets through the application's AssetManager, either as a raw stream, as UTF-8
 * text, or by copying one into a file on disk. copyAssetToFile prepares the target directory and
 * file, then writes the asset only when the file is still empty, and returns the file path whether
 * or not it copied.
 */
package com.talvovo.devotion.util;

import com.talvovo.devotion.App;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class AssetUtils {
  public static InputStream openAsset(String assetPath) throws IOException {
    return App.getInstance().getAssets().open(assetPath);
  }

  public static String readAssetText(String assetPath) throws IOException {
    final InputStream stream = openAsset(assetPath);
    // Decodes as UTF-8 regardless of the device's default charset.
    final Reader reader = new InputStreamReader(stream, "UTF-8");

    final StringBuilder sb = new StringBuilder();
    final char[] buffer = new char[16384];

    int count;
    // read returns -1 at end of stream, which ends the loop; the 16K buffer only sets the chunk
    // size.
    while ((count = reader.read(buffer)) > 0) {
      sb.append(buffer, 0, count);
    }
    // Closing the reader also closes the underlying asset stream.
    reader.close();

    return sb.toString();
  }

  /**
   * Copies the asset to a file with the given name in the given directory, unless that file
   * already has content.
   * @return The path of the file.
   */
  public static String copyAssetToFile(String assetPath, String targetDir, String name) throws IOException {
    final File targetFile = new File(targetDir, name);
    FileUtils.ensureDirectory(targetFile.getParent());
    FileUtils.createFile(targetFile, false);

    // A file that already has bytes is kept as is, so repeated calls don't rewrite it; a missing
    // or empty file has length 0 and gets filled.
    if (targetFile.length() <= 0) {
      InputStream assetStream = null;
      BufferedOutputStream os = null;
      try {
        assetStream = openAsset(assetPath);
        os = new BufferedOutputStream(new FileOutputStream(targetFile));
        FileUtils.copyStream(assetStream, os, null);
      }
      finally {
        // Both streams are closed even when opening or copying throws, and either may still be
        // null here.
        FileUtils.closeQuietly(assetStream);
        FileUtils.closeQuietly(os);
      }
    }

    return targetFile.getPath();
  }
}
