/*
 * Flattens a ShapeStyle into one JsonObject of named properties, with key names and field pairings
 * that StyleDeserializer reads back one for one. The font is written as a verseFontType number
 * plus the extra keys that font class needs to be rebuilt. Per-corner radii and gradient colors
 * are written as JSON arrays of ints, in array order. Fields are read directly or through getters
 * and never changed, so the style is left as it was.
 */
package com.talvovo.devotion.data.style;

import com.talvovo.devotion.data.fonts.BaseFont;
import com.talvovo.devotion.data.fonts.FileFont;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.fonts.NamedFont;
import com.talvovo.devotion.data.fonts.RemoteFont;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Creating a JSON string from a Style object, so we can create a
 * JSON representation from a ShapeStyle object. This class is called
 * by Gson to reduce the styles down to a JSON string
 *
 */
class StyleSerializer implements JsonSerializer<ShapeStyle> {
    @Override
    public JsonElement serialize(final ShapeStyle style, final Type typeOfT, final JsonSerializationContext context) {
        final JsonObject jsonObject = new JsonObject();

        //Feed
        jsonObject.addProperty("feedAuto", style.autoFeed);
        jsonObject.addProperty("feedSite", style.feedSite);

        //Sizing
        jsonObject.addProperty("widgetWidthDp", style.width);
        jsonObject.addProperty("widgetHeightDp", style.height);
        // Same pairing as the reader: marginRight is stored as textPadH and marginLeft as
        // textPadV.
        jsonObject.addProperty("textPadH", style.marginRight);
        jsonObject.addProperty("textPadV", style.marginLeft);

        //Text Family
        final BaseFont font = style.getFont();
        // With no font, type -1 is written so the reader takes its fallback branch and restores
        // only size and spacing.
        if (font == null) {
            jsonObject.addProperty("verseFontType", -1);
            jsonObject.addProperty("verseFontSize", style.resolveTextSize(0f));
            jsonObject.addProperty("verseFontVSpace", style.resolveLineSpacing(0f));
        } else if (font instanceof NamedFont) {
            final NamedFont namedFont = (NamedFont) font;
            jsonObject.addProperty("verseFontType", 0);
            // Each font branch writes what getSize and getLineSpacing return for 0f; the reader
            // passes these back to the font constructor as size and spacing.
            jsonObject.addProperty("verseFontSize", font.getSize(0f));
            jsonObject.addProperty("verseFontVSpace", font.getLineSpacing(0f));
            jsonObject.addProperty("verseFontName", namedFont.getFamily());
            jsonObject.addProperty("verseFontPath", namedFont.getFallback());
        } else if (font instanceof RemoteFont) {
            final RemoteFont remoteFont = (RemoteFont) font;
            jsonObject.addProperty("verseFontType", 1);
            jsonObject.addProperty("verseFontSize", font.getSize(0f));
            jsonObject.addProperty("verseFontVSpace", font.getLineSpacing(0f));
            // The family and versionKey are enough to construct the RemoteFont; the toJson string
            // carries the rest, which the reader restores with fromJson.
            jsonObject.addProperty("verseFontFamily", remoteFont.getMeta().getFamily());
            jsonObject.addProperty("verseFontFile", remoteFont.versionKey);
            jsonObject.addProperty("verseFontJson", remoteFont.toJson());
        } else if (font instanceof GraceFont) {
            final GraceFont graceFont = (GraceFont) font;
            jsonObject.addProperty("verseFontType", 2);
            jsonObject.addProperty("verseFontSize", font.getSize(0f));
            jsonObject.addProperty("verseFontVSpace", font.getLineSpacing(0f));
            // The key is stored under verseFontName and the display title under verseFontTitle;
            // the reader passes each back to its own constructor argument.
            jsonObject.addProperty("verseFontName", graceFont.key);
            jsonObject.addProperty("verseFontTitle", graceFont.getTitle());
            jsonObject.addProperty("verseFontPath", graceFont.path);
            jsonObject.addProperty("verseFontLanguage", graceFont.language);
            jsonObject.addProperty("verseFontSubset", graceFont.subset);
        } else if (font instanceof FileFont) {
            final FileFont fileFont = (FileFont) font;
            jsonObject.addProperty("verseFontType", 3);
            jsonObject.addProperty("verseFontSize", font.getSize(0f));
            jsonObject.addProperty("verseFontVSpace", font.getLineSpacing(0f));
            // Only the path is saved; the reader rebuilds a FileFont only if a file still exists
            // at that path.
            jsonObject.addProperty("verseFontPath", fileFont.getPath());
        }

        jsonObject.addProperty("verseColor", style.tintColor);
        jsonObject.addProperty("verseBold", style.verseBold);
        jsonObject.addProperty("verseItalic", style.verseItalic);
        jsonObject.addProperty("verseAlignStyle", style.layout);
        jsonObject.addProperty("verseDropCap", style.scaleFactor);

        //Text Shadow
        jsonObject.addProperty("textShadowColor", style.textShadowColor);
        jsonObject.addProperty("textShadowX", style.textShadowX);
        jsonObject.addProperty("textShadowY", style.textShadowY);
        jsonObject.addProperty("textShadowRadius", style.textShadowRadius);
        // These rewrite the two margin keys with the same values written under sizing; a
        // JsonObject keeps one entry per key, so each appears once.
        jsonObject.addProperty("textPadV", style.marginLeft);
        jsonObject.addProperty("textPadH", style.marginRight);

        jsonObject.addProperty("borderStyle", style.borderStyle);
        jsonObject.addProperty("borderColorAuto", style.borderColorAuto);
        jsonObject.addProperty("borderColor", style.outlineColor);
        jsonObject.addProperty("borderWidth", style.borderWidth);
        jsonObject.addProperty("borderDashWidth", style.borderDashWidth);
        jsonObject.addProperty("borderGapWidth", style.borderDashGap);

        //Card Corners
        jsonObject.addProperty("cornerStyle", style.radiusMode);

        //Save the custom corners
        final JsonArray cornerArray = new JsonArray();
        // All radii are written, but the reader only restores them when there are at least three,
        // so a shorter array is ignored on load.
        for (final int corner : style.cornerRadii) {
            cornerArray.add(corner);
        }
        jsonObject.add("cornerRadii", cornerArray);

        jsonObject.addProperty("cornerRadius", style.cornerRadius);

        //Card Background
        jsonObject.addProperty("backgroundImageFile", style.hasImageFile() ? style.getImageFile().getPath() : "");
        jsonObject.addProperty("backgroundStyle", style.useGradient);
        final JsonArray colorArray = new JsonArray();
        // The colors are written in order; as with the corners, the reader only restores them if
        // there are three or more.
        for (final int color : style.gradientColors) {
            colorArray.add(color);
        }
        jsonObject.add("backColors", colorArray);

        jsonObject.addProperty("backColor", style.backgroundColor);

        //Card Gradient
        jsonObject.addProperty("gradientStyle", style.shapeMode);
        jsonObject.addProperty("orientationStyle", style.orientation);
        jsonObject.addProperty("gradientRadius", style.sizePercent);
        jsonObject.addProperty("gradientCenterX", style.scaleX);
        jsonObject.addProperty("gradientCenterY", style.scaleY);

        //Background Shadow
        jsonObject.addProperty("backgroundShadowColor", style.shadowColor);
        jsonObject.addProperty("backgroundShadowX", style.shadowOffsetX);
        jsonObject.addProperty("backgroundShadowY", style.shadowOffsetY);
        jsonObject.addProperty("backgroundShadowRadius", style.shadowRadius);

        //Convert the style object to JSON
        return jsonObject;
    }
}
