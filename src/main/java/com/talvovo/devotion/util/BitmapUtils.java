/*
 * Loads, orients and tints bitmaps. decodeSampledBitmap reads only the image bounds first, then
 * picks a power-of-two sample factor with calculateInSampleSize and decodes again at reduced size.
 * The EXIF orientation from readExifOrientation can then be passed to rotateBitmap, which replaces
 * and recycles the input. tintedDrawableBitmap separately renders a drawable resource in a single
 * color.
 */
package com.talvovo.devotion.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.exifinterface.media.ExifInterface;

import com.talvovo.devotion.App;

import java.io.File;
import java.io.IOException;

public class BitmapUtils {

  /**
   * Doubles the factor while the halved image would still cover the request in both directions;
   * for 4000x3000 asking 1000x750, halves are 2000x1500, so 1 becomes 2, then 4 (1000x750 still
   * fits), and 8 fails, giving 4. An image already within the request returns 1.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options,
                                           int reqWidth, int reqHeight) {
    int inSampleSize = 1;
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;

    if (height > reqHeight || width > reqWidth) {

      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      while ((halfHeight / inSampleSize) >= reqHeight
          && (halfWidth / inSampleSize) >= reqWidth) {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }

  /**
   * Returns ORIENTATION_UNDEFINED when the file can't be read; a missing tag also yields 0 through
   * the default argument.
   */
  public static int readExifOrientation(File photoFile) {
    int orientation = ExifInterface.ORIENTATION_UNDEFINED;
    try {
      final ExifInterface exif = new ExifInterface(photoFile.getPath());
      orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    } catch (IOException e) {
      timber.log.Timber.e(e);
    }
    return orientation;
  }

  public static Bitmap tintedDrawableBitmap(int drawableRes, int color) {
    Drawable drawable = AppCompatResources.getDrawable(App.getInstance(), drawableRes);
    // mutate keeps the color filter from reaching other users of the same drawable resource, and
    // SRC_IN keeps the drawable's alpha shape while replacing its colors.
    drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    Canvas canvas = new Canvas();
    // The bitmap is sized from the intrinsic size, so the drawable must report a positive width
    // and height.
    final Bitmap bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
        Bitmap.Config.ARGB_8888);
    canvas.setBitmap(bm);
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    drawable.draw(canvas);
    return bm;
  }


  public static Bitmap decodeSampledBitmap(File photoFile, int width, int height) {
    final BitmapFactory.Options options = new BitmapFactory.Options();

    // This first pass decodes no pixels and only fills outWidth and outHeight for the sample
    // calculation.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(photoFile.getPath(), options);
    options.inSampleSize = calculateInSampleSize(options, width, height);
    options.inJustDecodeBounds = false;

    return BitmapFactory.decodeFile(photoFile.getPath(), options);
  }

  /**
   * Only the three rotation values are handled; any other value, including flips, returns the same
   * bitmap untouched.
   */
  public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
    int degrees;
    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        degrees = 90;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        degrees = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        degrees = 270;
        break;
      default:return bitmap;
    }
    final Matrix matrix = new Matrix();
    matrix.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
    final Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    // The input is recycled, so callers must use only the returned bitmap afterward.
    bitmap.recycle();
    return rotated;
  }
}
