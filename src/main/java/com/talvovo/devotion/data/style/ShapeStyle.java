/*
 * Holds the appearance settings of one widget and turns them into a drawable. Presets are stored
 * as JSON through a shared Gson instance: savePreset writes a timestamped copy under the history
 * folder and then the widget's own file, moving any image file along, and loadPreset reads the
 * widget's file back. createDrawable builds a GradientBorderDrawable from the fill, image, corner,
 * border and shadow settings, and it reuses a decoded bitmap until the image file changes. The
 * mode setters fold unknown codes to 0, and text size and line spacing defer to the font once one
 * is set.
 */
package com.talvovo.devotion.data.style;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.os.Build;

import com.talvovo.devotion.data.fonts.BaseFont;
import com.talvovo.devotion.data.fonts.FileFont;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.fonts.NamedFont;
import com.talvovo.devotion.data.fonts.RemoteFont;
import com.talvovo.devotion.ui.views.GradientBorderDrawable;
import com.talvovo.devotion.util.AssetUtils;
import com.talvovo.devotion.util.BitmapUtils;
import com.talvovo.devotion.util.BookPaths;
import com.talvovo.devotion.util.FileUtils;
import com.talvovo.devotion.util.ScreenUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
Serves 1) to capture the view's configuration and 2) to provide data for the widget's view.
*/
public class ShapeStyle
	{
	/**
	 * Both values are converted from dp once, when the class loads.
	 */
	public static float baseSize = ScreenUtils.dpToPx(50);
	public static float baseBorder = ScreenUtils.dpToPx(0.5f);
	private static Gson serializer; static
	{
	// Built once at class load and shared by every load and save below. Adapters are registered
	// for ShapeStyle, and pretty printing indents the stored JSON.
	final GsonBuilder parserBuilder = new GsonBuilder();
	parserBuilder.registerTypeAdapter(ShapeStyle.class, new StyleSerializer());
	parserBuilder.registerTypeAdapter(ShapeStyle.class, new StyleDeserializer());
	parserBuilder.setPrettyPrinting();
	serializer = parserBuilder.create();
	}

	public String presetName;
	/**
	 * createDrawable reuses this decoded image while imageDirty is false, and imageMode keeps the
	 * EXIF orientation read along with it.
	 */
	private Bitmap cachedBitmap = null;
	private int imageMode = ExifInterface.ORIENTATION_UNDEFINED;

	public int feedSite = 0;
	public boolean autoFeed = true;
	/**
	 * The outer size in dp includes 70 dp that getContentWidth and getContentHeight strip off, so
	 * the defaults give a content area of 140 by 70.
	 */
	public int width = 210;
	public int height = 140;
	public String text = "";
	public int textShadowRadius;
	protected float lineSpacing = 0;
	protected float textSize = 0;
	public int fontType = -1;
	private BaseFont font;
	public int layout = 0;

	public int scaleFactor = 0; // % = 100 + scale
	public int borderWidth;
	public int textShadowX = 5;
	public int textShadowY = 5;
	public int borderDashWidth;
	public int borderDashGap;
	public int marginLeft = 5;
	public int marginRight = 5;

	public int borderStyle = 0;
	int orientation;
	public int shapeMode;
	public int radiusMode = 0;
	/**
	 * Per-corner radii in dp, used instead of cornerRadius only when radiusMode is 1.
	 */
	public int[] cornerRadii = new int[8];
	public int cornerRadius = 0;
	private File imageFile = null;
	public int useGradient = 0;
	public int tintColor = Color.WHITE;
	public int[] gradientColors = new int[3];
	public int textShadowColor = Color.WHITE;
	public boolean verseItalic;
	public boolean verseBold;
	/**
	 * Black with alpha 102 of 255, about 40 percent opaque.
	 */
	public int backgroundColor = androidx.core.graphics.ColorUtils.setAlphaComponent(Color.BLACK, 102);
	public int outlineColor = Color.BLACK;
	public boolean borderColorAuto = true;

	public int sizePercent = 50;
	/**
	 * The gradient center as percentages of the bounds, divided by 100 in getScaleX and getScaleY.
	 * The defaults put it at the middle of the bottom edge.
	 */
	public int scaleX = 50;
	public int scaleY = 100;

	public int shadowOffsetX = 50, shadowOffsetY = 50;
	public int shadowRadius = 15;
	public int shadowColor = 0;

	/**
	 * Starts true, so the first createDrawable with an image decodes it.
	 */
	private boolean imageDirty = true;
	private GradientBorderDrawable drawable = new GradientBorderDrawable();


	public ShapeStyle()
		{
		gradientColors[0] = androidx.core.graphics.ColorUtils.setAlphaComponent(Color.RED, 102);
		gradientColors[1] = androidx.core.graphics.ColorUtils.setAlphaComponent(Color.YELLOW, 102);
		gradientColors[2] = androidx.core.graphics.ColorUtils.setAlphaComponent(Color.GREEN, 102);
		shadowColor = Color.WHITE;
		}

	/**
	 * Screen size in dp less the same 70 dp frame that getContentWidth and getContentHeight
	 * remove.
	 */
	public static int getUsableHeight(Configuration configuration)
		{
		return configuration.screenHeightDp - 70;
		}

	public static int getUsableWidth(Configuration configuration)
		{
		return configuration.screenWidthDp - 70;
		}

	/**
	 * Returns null when the widget has no preset file or the file fails to parse.
	 */
	public static ShapeStyle loadPreset(int widgetId)
		{
		final File dir = BookPaths.getWidgetsDir();
		return loadFromFile(new File(dir, presetFileName(widgetId)));
		}

	public static ShapeStyle loadFromFile(File presetFile)
		{
		ShapeStyle ret = null;
		if (presetFile.exists())
			{
			try
				{
				final String json = FileUtils.readFileText(presetFile);
				ret = serializer.fromJson(json, ShapeStyle.class);
				}
			catch (Exception e)
				{
				timber.log.Timber.e(e);
				}
			}
		return ret;
		}

	public static ShapeStyle loadFromAsset(String assetFileName)
		{
		ShapeStyle ret = null;
		// Only IOException is caught here, so a parse error thrown by Gson still reaches the
		// caller.
		try (InputStream in = AssetUtils.openAsset(assetFileName);
			 InputStreamReader reader = new InputStreamReader(in))
			{
			ret = serializer.fromJson(reader, ShapeStyle.class);
			}
		catch (IOException e)
			{
			timber.log.Timber.e(e);
			}
		return ret;
		}

	public static boolean savePreset(ShapeStyle preset, int widgetId)
		{
		// The history copy is written first with moveImage true, so the image moves into the
		// history folder and imageFile points there. The widget copy then takes its image from
		// that new place, and only the widget write's result is returned.
		final File historyDir = BookPaths.getSubDir("history");
		writePreset(preset, historyDir, System.currentTimeMillis(), true);

		final File widgetsDir = BookPaths.getWidgetsDir();
		return writePreset(preset, widgetsDir, widgetId, false);
		}

	private static boolean writePreset(ShapeStyle preset, File targetDir, long widgetId,
	                                   boolean moveImage)
		{
		File file = new File(targetDir, presetFileName(widgetId));
		if (preset.hasImageFile())
			{
			// The image is named after the same id, so 12.bmp sits next to 12.preset.
			File imageFile = new File(targetDir, String.format(Locale.ENGLISH, "%d.bmp", widgetId));
			// If the copy fails, imageFile keeps its old path and the source file is not deleted.
			if (FileUtils.copyFileSafely(preset.imageFile, imageFile, true))
				{
				if (moveImage) preset.imageFile.delete();
				preset.imageFile = imageFile;
				}
			}
		// imageFile is repointed before this call, so the JSON is built after the move.
		String json = serializer.toJson(preset);
		return FileUtils.writeText(file, json);
		}

	private float getShadowOffsetX()
		{
		// Integer arithmetic with shadowRadius 15: an offset of 20 gives 15*30/50 = 9, 50 gives 0,
		// 0 gives 15, and 33 gives 255/50 = 5 with the fraction dropped.
		return shadowRadius * (50 - shadowOffsetX) / 50;
		}

	private float getShadowOffsetY()
		{
		return shadowRadius * (50 - shadowOffsetY) / 50;
		}

	private int getBorderDashWidthPx()
		{
		return ScreenUtils.dpToPx(borderDashWidth);
		}

	private int getBorderDashGapPx()
		{
		return ScreenUtils.dpToPx(borderDashGap);
		}

	private static String presetFileName(long widgetId)
		{
		// Locale.ENGLISH keeps the digits ASCII, so widget 12 always maps to 12.preset.
		return String.format(Locale.ENGLISH, "%d.%s", widgetId, "preset");
		}

	private float getCornerRadiusAt(int index)
		{
		return ScreenUtils.dpToPx(cornerRadii[index]);
		}

	private int getHorizontalPaddingPx()
		{
		return ScreenUtils.dpToPx(borderWidth);
		}

	private float getAverageRadius(int index1, int index2)
		{
		// Radius mode 0 uses the single corner radius, and mode 1 uses the larger of the two
		// listed corners. A quarter of it feeds the size bounds below, so 16 px gives 4.
		float value = radiusMode == 0 ? getCornerRadiusPx() :
				Math.max(getCornerRadiusAt(index1), getCornerRadiusAt(index2));
		return value / 4;
		}

	private float[] getCornerRadii()
		{
		float[] cornerRadii = new float[this.cornerRadii.length];
		for (int i = 0; i < this.cornerRadii.length; i++)
			{
			cornerRadii[i] = ScreenUtils.dpToPx(this.cornerRadii[i]);
			}
		return cornerRadii;
		}

	private int getRightMarginPx()
		{
		return ScreenUtils.dpToPx(marginRight);
		}

	private float getCornerRadiusPx()
		{
		return ScreenUtils.dpToPx(cornerRadius);
		}

	private int getLeftMarginPx()
		{
		return ScreenUtils.dpToPx(marginLeft);
		}

	private float getScaleX()
		{
		return scaleX / 100f;
		}

	private float getScaleY()
		{
		return scaleY / 100f;
		}

	private float getSizeForRect(Rect rect)
		{
		// Uses the longer side: a 400 by 300 rect at sizePercent 50 gives 200.
		return (float) (rect.width() > rect.height() ? rect.width() : rect.height()) * sizePercent / 100f;
		}

	private GradientDrawable.Orientation getOrientation()
		{
		// Codes 0 to 7 match the ones setOrientation keeps, and anything else falls back to
		// LEFT_RIGHT.
		switch (orientation)
			{
			case 0:
				return GradientDrawable.Orientation.LEFT_RIGHT;
			case 4:
				return GradientDrawable.Orientation.RIGHT_LEFT;
			case 1:
				return GradientDrawable.Orientation.TL_BR;
			case 2:
				return GradientDrawable.Orientation.TOP_BOTTOM;
			case 3:
				return GradientDrawable.Orientation.TR_BL;
			case 5:
				return GradientDrawable.Orientation.BR_TL;
			case 7:
				return GradientDrawable.Orientation.BL_TR;
			case 6:
				return GradientDrawable.Orientation.BOTTOM_TOP;
			default:
				return GradientDrawable.Orientation.LEFT_RIGHT;
			}
		}

	public float resolveLineSpacing(float defaultValue)
		{
		// Without a font, a stored value of 0 or less counts as unset and the caller's default is
		// returned; with a font, the font decides.
		if (font == null)
			return lineSpacing > 0 ? lineSpacing : defaultValue;
		BaseFont styleFont = font;
		return styleFont.getLineSpacing(defaultValue);
		}

	public float resolveTextSize(float defaultValue)
		{
		if (font == null)
			return textSize > 0 ? textSize : defaultValue;
		BaseFont styleFont = font;
		return styleFont.getSize(defaultValue);
		}

	public int getContentHeight()
		{
		return height - 70;
		}

	public int getContentWidth()
		{
		return width - 70;
		}

	public boolean hasImageFile()
		{
		// A path whose file is gone from disk counts as no image.
		return imageFile != null && imageFile.exists();
		}

	public boolean hasFont()
		{
		return font != null;
		}

	public boolean deleteImage()
		{
		// imageFile is cleared only when the delete succeeds, so a missing file leaves the old
		// path in place.
		boolean deleted = imageFile != null && imageFile.delete();
		if (deleted)
			{
			imageFile = null;
			imageDirty = true;
			}
		return deleted;
		}

	public void setImageFile(File file)
		{
		// A null argument is ignored. Any existing image file is deleted from disk before the new
		// one is taken.
		if (file == null) return;
		if (imageFile != null) deleteImage();
		imageFile = file;
		imageDirty = true;
		}

	void setUseGradient(int mode)
		{
		// Only mode 1 is kept, and any other value becomes 0.
		if (mode != 1)
			mode = 0;
		useGradient = mode;
		}

	public void setBorderStyle(int style)
		{
		if (style != 1)
			style = 0;
		borderStyle = style;
		}

	public void setRadiusMode(int radiusMode)
		{
		if (radiusMode != 1)
			radiusMode = 0;
		this.radiusMode = radiusMode;
		}

	public void setFeedSite(int feedSite)
		{
		// Only 1 to 4 are kept; anything else, negatives included, becomes 0.
		if (feedSite == 1 ||
		    feedSite == 2 ||
		    feedSite == 3 ||
		    feedSite == 4)
			this.feedSite = feedSite;
		else this.feedSite = 0;
		}

	public void setShapeMode(int shapeMode)
		{
		if (shapeMode != 1 && shapeMode != 2)
			shapeMode = 0;
		this.shapeMode = shapeMode;
		}

	public void setOrientation(int orientation)
		{
		switch (orientation)
			{
			case 0:
				this.orientation = 0;
				break;
			case 1:
				this.orientation = 1;
				break;
			case 2:
				this.orientation = 2;
				break;
			case 3:
				this.orientation = 3;
				break;
			case 4:
				this.orientation = 4;
				break;
			case 5:
				this.orientation = 5;
				break;
			case 7:
				this.orientation = 7;
				break;
			case 6:
				this.orientation = 6;
				break;
			default:
				this.orientation = 0;
				break;
			}
		}

	public void setLayout(int layout)
		{
		if (layout != 1 && layout != 2 && layout != 3)
			layout = 0;
		this.layout = layout;
		}

	public void setFont(BaseFont font)
		{
		applyFont(font, false);
		}

	// fontType: -1 without a font, else 0..3 by the font's class; other classes leave it unchanged
	public void applyFont(BaseFont font, boolean keepSize)
		{
		// With keepSize, the old font's size and line spacing are copied onto the new font, each
		// read with a default of 0.
		if (keepSize && font != null && this.font != null)
			{
			font.setSize(this.font.getSize(0));
			font.setLIneSpacing(this.font.getLineSpacing(0));
			}
		this.font = font;
		if (font == null)
			{
			fontType = -1;
			return;
			}
		// The classes are tested in this order, so a font that is an instance of more than one
		// listed class gets the first matching code.
		if (font instanceof NamedFont)
			{
			fontType = 0;
			return;
			}
		if (font instanceof RemoteFont)
			{
			fontType = 1;
			return;
			}
		if (font instanceof GraceFont)
			{
			fontType = 2;
			return;
			}
		if (font instanceof FileFont)
			fontType = 3;
		}

	public void setLineSpacing(float newValue)
		{
		// The value is stored both in the field and on the font, so it survives if the font is
		// later set to null.
		lineSpacing = newValue;
		if (font != null) font.setLIneSpacing(newValue);
		}

	public void setTextSize(float newValue)
		{
		textSize = newValue;
		if (font != null) font.setSize(newValue);
		}

	public File getImageFile()
		{
		return imageFile;
		}

	public void setContentHeight(int height)
		{
		// Adds back the 70 dp that getContentHeight removes, so the two stay inverse.
		this.height = height + 70;
		}

	public void setContentWidth(int width)
		{
		this.width = width + 70;
		}

	public GradientBorderDrawable createDrawable()
		{
		// Bounds in px from the dp outer size; the gradient radius and the bitmap decode size both
		// come from them.
		Rect bounds = new Rect(0, 0, ScreenUtils.dpToPx(width), ScreenUtils.dpToPx(height));
		if (useGradient == 1)
			{
			// Above API 15 the existing drawable is mutated and reused. Otherwise a new one is
			// built, and imageDirty is set so the bitmap is decoded again for it.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				{
				drawable = (GradientBorderDrawable) drawable.mutate();
				drawable.setColors(gradientColors);
				drawable.setOrientation(getOrientation());
				}
			else
				{
				imageDirty = true;
				drawable = new GradientBorderDrawable(getOrientation(), gradientColors);
				drawable = (GradientBorderDrawable) drawable.mutate();
				}
			drawable.setGradientType(shapeMode);
			if (shapeMode == 0 || shapeMode == 1 ||
					shapeMode == 2)
				{
				// The center comes from scaleX and scaleY as fractions, and the radius from the
				// longer side: bounds of 420 by 280 px at sizePercent 50 give 210 px.
				drawable.setGradientCenter(getScaleX(), getScaleY());
				drawable.setGradientRadius(getSizeForRect(bounds));
				}
			}
		else
			{
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				{
				drawable = (GradientBorderDrawable) (drawable.mutate());
				// setColors with the same color twice follows setColor, so the reused drawable
				// gets a flat fill even after an earlier gradient.
				drawable.setColor(backgroundColor);
				drawable.setColors(new int[] { backgroundColor, backgroundColor });
				}
			else
				{
				imageDirty = true;
				drawable = ((GradientBorderDrawable) new GradientBorderDrawable().mutate());
				drawable.setColor(backgroundColor);
				}
			}

		if (hasImageFile())
			{
			try
				{
				// The bitmap is decoded at the size of the bounds only when the image changed
				// since the last call. The return value of setImage then replaces the cache.
				if (imageDirty)
					{
					File file = getImageFile();
					cachedBitmap = BitmapUtils.decodeSampledBitmap(file, bounds.width(), bounds.height());
					imageMode = BitmapUtils.readExifOrientation(file);
					imageDirty = false;
					}
				drawable.setBounds(bounds);
				cachedBitmap = drawable.setImage(cachedBitmap, imageMode);
				}
			catch (Exception e)
				{
				// Any failure while decoding or setting the image leaves the drawable with no
				// image.
				timber.log.Timber.e(e);
				drawable.setImage(null, ExifInterface.ORIENTATION_UNDEFINED);
				}
			}
		else drawable.setImage(null, ExifInterface.ORIENTATION_UNDEFINED);

		// Mode 1 uses the per-corner entries from cornerRadii; otherwise one radius applies to
		// every corner.
		if (radiusMode == 1)
			drawable.setCornerRadii(getCornerRadii());
		else
			drawable.setCornerRadius(getCornerRadiusPx());

		// The dash width and gap reach the stroke only when borderStyle is 1.
		if (borderStyle == 1)
			drawable.configureStroke(getHorizontalPaddingPx(), borderColorAuto, outlineColor,
			                         getBorderDashWidthPx(), getBorderDashGapPx());
		else
			drawable.configureStroke(getHorizontalPaddingPx(), borderColorAuto, outlineColor, 0, 0);

		// shadowRadius is passed as stored, without the dp conversion applied to the margins and
		// border.
		drawable.setShadow(shadowRadius, getShadowOffsetX(), getShadowOffsetY(), shadowColor);
		return drawable;
		}

	public float getScale()
		{
		// scaleFactor is a percent added to 100, so 25 gives 1.25 and -20 gives 0.8.
		return 1 + (scaleFactor / 100f);
		}

	public int getMaxHeight()
		{
		// Margin plus twice the border width in px, plus the rounded shadow and corner allowance.
		// With the defaults, and dpToPx mapping 5 dp to 5 px, this is 5 + 0 + round(15 + 0 + 0) =
		// 20.
		return getLeftMarginPx() + 2 * getHorizontalPaddingPx() + Math.round(shadowRadius + getShadowOffsetY() + getAverageRadius(6, 4));
		}

	public int getMinWidth()
		{
		// The same sum as getMaxWidth but subtracting the shadow offset. With shadowOffsetX 0 the
		// offset is 15, so the shadow term drops to round(15 - 15 + radius).
		return getRightMarginPx() + 2 * getHorizontalPaddingPx() + Math.round(shadowRadius - getShadowOffsetX() + getAverageRadius(0, 6));
		}

	public int getMaxWidth()
		{
		return getRightMarginPx() + 2 * getHorizontalPaddingPx() + Math.round(shadowRadius + getShadowOffsetX() + getAverageRadius(2, 4));
		}

	public int getMinHeight()
		{
		return getLeftMarginPx() + 2 * getHorizontalPaddingPx() + Math.round(shadowRadius - getShadowOffsetY() + getAverageRadius(0, 2));
		}

	public float getLeftOffset()
		{
		// The default textShadowX of 5 gives 0, and larger values give a negative offset.
		return 5 - textShadowX;
		}

	public float getTopOffset()
		{
		return 5 - textShadowY;
		}

	public BaseFont getFont()
		{
		return font;
		}
	}
