/*
 * Rebuilds a ShapeStyle from the flat JsonObject that StyleSerializer writes, reading each key
 * back into the field or setter it came from. Every key is read with get(...).getAs..., and
 * JsonObject.get returns null for an absent key, so a missing key stops deserialization with an
 * exception rather than leaving a default. The verseFontType number picks which font class to
 * rebuild and which extra keys are read. The cornerRadii and backColors arrays replace the style's
 * defaults only when they hold at least three entries.
 */
package com.talvovo.devotion.data.style;

import com.talvovo.devotion.data.fonts.BaseFont;
import com.talvovo.devotion.data.fonts.FileFont;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.fonts.NamedFont;
import com.talvovo.devotion.data.fonts.RemoteFont;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Creating a Style object from a JSON string, so we can create a
 * ShapeStyle object from a JSON representation. This class is called
 * by Gson to coax the styles out of the JSON string
 *
 */
class StyleDeserializer implements JsonDeserializer<ShapeStyle> {
    @Override
    public ShapeStyle deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        final ShapeStyle style = new ShapeStyle();

        // Assumes the element is a JSON object; any other element type makes getAsJsonObject
        // throw.
        final JsonObject jsonObject = json.getAsJsonObject();

        //Feed
        style.autoFeed = jsonObject.get("feedAuto").getAsBoolean();
        // Read through a setter rather than assigned to a field, matching the serializer, which
        // writes the feedSite field directly.
        style.setFeedSite(jsonObject.get("feedSite").getAsInt());

        //Sizing
        style.width = jsonObject.get("widgetWidthDp").getAsInt();
        style.height = jsonObject.get("widgetHeightDp").getAsInt();
        // textPadH goes to marginRight and textPadV to marginLeft, the same pairing the serializer
        // writes, so the margins survive a round trip.
        style.marginRight = jsonObject.get("textPadH").getAsInt();
        style.marginLeft = jsonObject.get("textPadV").getAsInt();

        //Text Family
        final int fontType = jsonObject.get("verseFontType").getAsInt();
        // Type numbers match the serializer: 0 named, 1 remote, 2 grace, 3 file. The serializer
        // writes -1 for no font, which falls to the final else.
        if (fontType == 0) {
            // Takes the name, size, vertical spacing and path, in that order; the path comes from
            // namedFont.getFallback() on the way out.
            final BaseFont font = new NamedFont(jsonObject.get("verseFontName").getAsString(),
                    jsonObject.get("verseFontSize").getAsFloat(),
                    jsonObject.get("verseFontVSpace").getAsFloat(),
                    jsonObject.get("verseFontPath").getAsString());
            style.setFont(font);
        } else if (fontType == 1) {
            // The family and file key only build the font; fromJson then fills in the rest from
            // the JSON string the serializer got from toJson.
            final BaseFont font = new RemoteFont(jsonObject.get("verseFontFamily").getAsString(),
                    jsonObject.get("verseFontSize").getAsFloat(),
                    jsonObject.get("verseFontVSpace").getAsFloat(),
                    jsonObject.get("verseFontFile").getAsString());
            ((RemoteFont) font).fromJson(jsonObject.get("verseFontJson").getAsString());
            style.setFont(font);
        } else if (fontType == 2) {
            // verseFontTitle is the first argument and verseFontName the fourth, since the
            // serializer stores the title and the key under those two names.
            final BaseFont font = new GraceFont(jsonObject.get("verseFontTitle").getAsString(),
                    jsonObject.get("verseFontSize").getAsFloat(),
                    jsonObject.get("verseFontVSpace").getAsFloat(),
                    jsonObject.get("verseFontName").getAsString(),
                    jsonObject.get("verseFontPath").getAsString(),
                    jsonObject.get("verseFontLanguage").getAsString(),
                    jsonObject.get("verseFontSubset").getAsString());
            style.setFont(font);
        } else if (fontType == 3) {
            // The font is kept only if the file is still on disk; otherwise the style gets a null
            // font, and the saved size and spacing are lost for this case.
            final File file = new File(jsonObject.get("verseFontPath").getAsString());
            style.setFont(file.exists() ? new FileFont(file,
                    jsonObject.get("verseFontSize").getAsFloat(),
                    jsonObject.get("verseFontVSpace").getAsFloat()) : null);
        } else {
            //No known font, so only keep the text size and spacing
            style.setFont(null);
            // With no font object, size and spacing are kept on the style itself so the text still
            // keeps its saved metrics.
            style.setTextSize(jsonObject.get("verseFontSize").getAsFloat());
            style.setLineSpacing(jsonObject.get("verseFontVSpace").getAsFloat());
        }

        style.tintColor = jsonObject.get("verseColor").getAsInt();
        style.verseBold = jsonObject.get("verseBold").getAsBoolean();
        style.verseItalic = jsonObject.get("verseItalic").getAsBoolean();
        style.setLayout(jsonObject.get("verseAlignStyle").getAsInt());
        style.scaleFactor = jsonObject.get("verseDropCap").getAsInt();

        //Text Shadow
        style.textShadowColor = jsonObject.get("textShadowColor").getAsInt();
        style.textShadowX = jsonObject.get("textShadowX").getAsInt();
        style.textShadowY = jsonObject.get("textShadowY").getAsInt();
        style.textShadowRadius = jsonObject.get("textShadowRadius").getAsInt();
        // Sets the same two margins to the same keys as the sizing block above, so the values do
        // not change.
        style.marginLeft = jsonObject.get("textPadV").getAsInt();
        style.marginRight = jsonObject.get("textPadH").getAsInt();

        style.setBorderStyle(jsonObject.get("borderStyle").getAsInt());
        style.borderColorAuto = jsonObject.get("borderColorAuto").getAsBoolean();
        style.outlineColor = jsonObject.get("borderColor").getAsInt();
        style.borderWidth = jsonObject.get("borderWidth").getAsInt();
        style.borderDashWidth = jsonObject.get("borderDashWidth").getAsInt();
        style.borderDashGap = jsonObject.get("borderGapWidth").getAsInt();

        //Card Corners
        style.setRadiusMode(jsonObject.get("cornerStyle").getAsInt());

        //Restore the custom corners
        final JsonArray cornerArray = jsonObject.getAsJsonArray("cornerRadii");
        final int cornerCount = cornerArray.size();
        // Arrays of fewer than three entries are ignored and the style keeps its own radii; for
        // example, an empty array leaves cornerRadii untouched.
        if (cornerCount >= 3) {
            //Make sure the array lengths match
            if (style.cornerRadii.length != cornerCount) {
                // Resizes to match the saved data; with eight saved radii and a four-entry array,
                // a new int[8] is made before copying.
                style.cornerRadii = new int[cornerCount];
            }

            //Restore the corner values
            for (int i = 0; i < cornerCount; i++) {
                final JsonElement element = cornerArray.get(i);
                style.cornerRadii[i] = element.getAsInt();
            }
        }

        //Write the corner array back into the json object
        jsonObject.add("cornerRadii", cornerArray);

        // Read after the per-corner array; it is a separate field from cornerRadii, and both are
        // restored.
        style.cornerRadius = jsonObject.get("cornerRadius").getAsInt();

        //Card Background
        final String imageFile = jsonObject.get("backgroundImageFile").getAsString();
        // A blank path means no image, the serializer writes an empty string in that case, so no
        // File is built.
        if (!org.jsoup.internal.StringUtil.isBlank(imageFile)) {
            final File file = new File(imageFile);
            // A saved path whose file has been deleted is skipped, leaving the style with no image
            // set here.
            if (file.exists()) {
                style.setImageFile(file);
            }
        }
        style.setUseGradient(jsonObject.get("backgroundStyle").getAsInt());
        final JsonArray colorArray = jsonObject.getAsJsonArray("backColors");
        final int colorCount = colorArray.size();
        // Same rule as the corners: three or more colors replace gradientColors, resized if the
        // count differs; fewer are ignored.
        if (colorCount >= 3) {
            //Make sure the array lengths match
            if (style.gradientColors.length != colorCount) {
                style.gradientColors = new int[colorCount];
            }

            //Restore the color values
            for (int i = 0; i < colorCount; i++) {
                final JsonElement element = colorArray.get(i);
                style.gradientColors[i] = element.getAsInt();
            }
        }

        style.backgroundColor = jsonObject.get("backColor").getAsInt();

        //Card Gradient
        style.setShapeMode(jsonObject.get("gradientStyle").getAsInt());
        style.setOrientation(jsonObject.get("orientationStyle").getAsInt());
        // gradientRadius and the two center keys land on sizePercent, scaleX and scaleY, the
        // fields the serializer reads them from.
        style.sizePercent = jsonObject.get("gradientRadius").getAsInt();
        style.scaleX = jsonObject.get("gradientCenterX").getAsInt();
        style.scaleY = jsonObject.get("gradientCenterY").getAsInt();

        //Background Shadow
        style.shadowColor = jsonObject.get("backgroundShadowColor").getAsInt();
        // Background shadow offsets and radius are read as ints, as written by the serializer.
        style.shadowOffsetX = jsonObject.get("backgroundShadowX").getAsInt();
        style.shadowOffsetY = jsonObject.get("backgroundShadowY").getAsInt();
        style.shadowRadius = jsonObject.get("backgroundShadowRadius").getAsInt();

        //Convert the JSON to a style object
        return style;
    }
}
