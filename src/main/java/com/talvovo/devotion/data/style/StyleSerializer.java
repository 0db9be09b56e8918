package com.talvovo.devotion.data.style;

import com.talvovo.devotion.data.fonts.BaseFont;
import com.talvovo.devotion.data.fonts.FileFont;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.fonts.NamedFont;
import com.talvovo.devotion.data.fonts.RemoteFont;

import h.b.c.i_2;
import h.b.c.l_2;
import h.b.c.o;
import h.b.c.r;
import h.b.c.s;

import java.lang.reflect.Type;

/**
 * Creating a JSON string from a Style object, so we can create a
 * JSON representation from a ShapeStyle object. This class is called
 * by Gson to reduce the styles down to a JSON string
 *
 */
class StyleSerializer implements s<ShapeStyle> {
    /**
     * Writes the key set StyleDeserializer reads back, so key names must stay in step with that
     * class.
     */
    @Override
    public l_2 a(final ShapeStyle style, final Type typeOfT, final r context) {
        final o jsonObject = new o();

        //Feed
        jsonObject.y("feedAuto", style.visible);
        jsonObject.A("feedSite", style.sizeMode);

        //Sizing
        jsonObject.A("widgetWidthDp", style.width);
        jsonObject.A("widgetHeightDp", style.height);
        jsonObject.A("textPadH", style.marginRight);
        jsonObject.A("textPadV", style.marginLeft);

        //Text Family
        final BaseFont font = style.getFont();
        // A null font is written as type -1 along with the style's own size and spacing. The
        // reader restores these through its fallback branch.
        if (font == null) {
            jsonObject.A("verseFontType", -1);
            jsonObject.A("verseFontSize", style.resolveTextSize(0f));
            jsonObject.A("verseFontVSpace", style.resolveLineSpacing(0f));
        } else if (font instanceof NamedFont) {
            final NamedFont namedFont = (NamedFont) font;
            jsonObject.A("verseFontType", 0);
            jsonObject.A("verseFontSize", font.getSize(0f));
            jsonObject.A("verseFontVSpace", font.getLineSpacing(0f));
            jsonObject.D("verseFontName", namedFont.getFamily());
            jsonObject.D("verseFontPath", namedFont.getFallback());
        } else if (font instanceof RemoteFont) {
            final RemoteFont remoteFont = (RemoteFont) font;
            jsonObject.A("verseFontType", 1);
            jsonObject.A("verseFontSize", font.getSize(0f));
            jsonObject.A("verseFontVSpace", font.getLineSpacing(0f));
            jsonObject.D("verseFontFamily", remoteFont.getFontFamily().getName());
            jsonObject.D("verseFontFile", remoteFont.file);
            // The remote font's own state goes in as a nested JSON string, which fromJson reads
            // back on load.
            jsonObject.D("verseFontJson", remoteFont.toJson());
        } else if (font instanceof GraceFont) {
            final GraceFont graceFont = (GraceFont) font;
            jsonObject.A("verseFontType", 2);
            jsonObject.A("verseFontSize", font.getSize(0f));
            jsonObject.A("verseFontVSpace", font.getLineSpacing(0f));
            // The key is stored under verseFontName, and the reader passes it back as the first
            // constructor argument.
            jsonObject.D("verseFontName", graceFont.key);
            jsonObject.D("verseFontTitle", graceFont.getTitle());
            jsonObject.D("verseFontPath", graceFont.path);
            jsonObject.D("verseFontLanguage", graceFont.language);
            jsonObject.D("verseFontSubset", graceFont.subset);
        } else if (font instanceof FileFont) {
            final FileFont fileFont = (FileFont) font;
            // Only the path, size and spacing are kept. On load the file must still exist, or the
            // font becomes null.
            jsonObject.A("verseFontType", 3);
            jsonObject.A("verseFontSize", font.getSize(0f));
            jsonObject.A("verseFontVSpace", font.getLineSpacing(0f));
            jsonObject.D("verseFontPath", fileFont.getPath());
        }

        jsonObject.A("verseColor", style.tintColor);
        jsonObject.y("verseBold", style.showShadow);
        jsonObject.y("verseItalic", style.showOutline);
        jsonObject.A("verseAlignStyle", style.layout);
        jsonObject.A("verseDropCap", style.scaleFactor);

        //Text Shadow
        jsonObject.A("textShadowColor", style.secondaryColor);
        jsonObject.A("textShadowX", style.insetLeft);
        jsonObject.A("textShadowY", style.insetTop);
        jsonObject.A("textShadowRadius", style.maxLines);
        jsonObject.A("textPadV", style.marginLeft);
        jsonObject.A("textPadH", style.marginRight);

        jsonObject.A("borderStyle", style.useShadow);
        jsonObject.y("borderColorAuto", style.strokeEnabled);
        jsonObject.A("borderColor", style.outlineColor);
        jsonObject.A("borderWidth", style.horizontalPadding);
        jsonObject.A("borderDashWidth", style.topPadding);
        jsonObject.A("borderGapWidth", style.bottomPadding);

        //Card Corners
        jsonObject.A("cornerStyle", style.radiusMode);

        //Save the custom corners
        final i_2 cornerArray = new i_2();
        // Every radius is written, whatever the count. The reader only restores them when there
        // are at least three.
        for (final int corner : style.cornerRadii) {
            cornerArray.y(corner);
        }
        jsonObject.w("cornerRadii", cornerArray);

        jsonObject.A("cornerRadius", style.cornerRadius);

        //Card Background
        jsonObject.D("backgroundImageFile", style.hasImageFile() ? style.getImageFile().getPath() : "");
        jsonObject.A("backgroundStyle", style.useGradient);
        final i_2 colorArray = new i_2();
        // As with the corners, all colors are written, and fewer than three are ignored on load.
        for (final int color : style.gradientColors) {
            colorArray.y(color);
        }
        jsonObject.w("backColors", colorArray);

        jsonObject.A("backColor", style.backgroundColor);

        //Card Gradient
        jsonObject.A("gradientStyle", style.shapeMode);
        jsonObject.A("orientationStyle", style.orientation);
        jsonObject.A("gradientRadius", style.sizePercent);
        jsonObject.A("gradientCenterX", style.scaleX);
        jsonObject.A("gradientCenterY", style.scaleY);

        //Background Shadow
        jsonObject.A("backgroundShadowColor", style.shadowColor);
        jsonObject.A("backgroundShadowX", style.shadowOffsetX);
        jsonObject.A("backgroundShadowY", style.shadowOffsetY);
        jsonObject.A("backgroundShadowRadius", style.shadowRadius);

        //Convert the style object to JSON
        return jsonObject;
    }
}
