package com.talvovo.devotion.data.style;

import com.talvovo.devotion.data.fonts.BaseFont;
import com.talvovo.devotion.data.fonts.FileFont;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.fonts.NamedFont;
import com.talvovo.devotion.data.fonts.RemoteFont;

import h.b.c.i_2;
import h.b.c.j_2;
import h.b.c.k_2;
import h.b.c.l_2;
import h.b.c.o;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Creating a Style object from a JSON string, so we can create a
 * ShapeStyle object from a JSON representation. This class is called
 * by Gson to coax the styles out of the JSON string
 *
 */
class StyleDeserializer implements k_2<ShapeStyle> {
    /**
     * Every key read here is written under the same name by StyleSerializer, so renaming a key
     * means changing both classes together.
     */
    @Override
    public ShapeStyle a(final l_2 json, final Type typeOfT, final j_2 context) {
        final ShapeStyle style = new ShapeStyle();

        final o jsonObject = json.j();

        //Feed
        style.visible = jsonObject.P("feedAuto").c();
        style.setSizeMode(jsonObject.P("feedSite").e());

        //Sizing
        style.width = jsonObject.P("widgetWidthDp").e();
        style.height = jsonObject.P("widgetHeightDp").e();
        style.marginRight = jsonObject.P("textPadH").e();
        style.marginLeft = jsonObject.P("textPadV").e();

        //Text Family
        final int fontType = jsonObject.P("verseFontType").e();
        // verseFontType picks the font class: 0 NamedFont, 1 RemoteFont, 2 GraceFont, 3 FileFont.
        // Any other value, such as the -1 written for a style without a font, falls to the last
        // branch.
        if (fontType == 0) {
            final BaseFont font = new NamedFont(jsonObject.P("verseFontName").q(),
                    jsonObject.P("verseFontSize").d(),
                    jsonObject.P("verseFontVSpace").d(),
                    jsonObject.P("verseFontPath").q());
            style.setFont(font);
        } else if (fontType == 1) {
            // The remote font is built from the plain keys first, then filled from its own nested
            // JSON string.
            final BaseFont font = new RemoteFont(jsonObject.P("verseFontFamily").q(),
                    jsonObject.P("verseFontSize").d(),
                    jsonObject.P("verseFontVSpace").d(),
                    jsonObject.P("verseFontFile").q());
            ((RemoteFont) font).fromJson(jsonObject.P("verseFontJson").q());
            style.setFont(font);
        } else if (fontType == 2) {
            final BaseFont font = new GraceFont(jsonObject.P("verseFontName").q(),
                    jsonObject.P("verseFontSize").d(),
                    jsonObject.P("verseFontVSpace").d(),
                    jsonObject.P("verseFontTitle").q(),
                    jsonObject.P("verseFontPath").q(),
                    jsonObject.P("verseFontLanguage").q(),
                    jsonObject.P("verseFontSubset").q());
            style.setFont(font);
        } else if (fontType == 3) {
            // A font file that is no longer on disk gives a null font rather than a FileFont for a
            // missing file.
            final File file = new File(jsonObject.P("verseFontPath").q());
            style.setFont(file.exists() ? new FileFont(file,
                    jsonObject.P("verseFontSize").d(),
                    jsonObject.P("verseFontVSpace").d()) : null);
        } else {
            //No known font, so only keep the text size and spacing
            style.setFont(null);
            // With no font, size and spacing are kept on the style itself so they survive a save
            // and load.
            style.setTextSize(jsonObject.P("verseFontSize").d());
            style.setLineSpacing(jsonObject.P("verseFontVSpace").d());
        }

        style.tintColor = jsonObject.P("verseColor").e();
        style.showShadow = jsonObject.P("verseBold").c();
        style.showOutline = jsonObject.P("verseItalic").c();
        style.setLayout(jsonObject.P("verseAlignStyle").e());
        style.scaleFactor = jsonObject.P("verseDropCap").e();

        //Text Shadow
        style.secondaryColor = jsonObject.P("textShadowColor").e();
        style.insetLeft = jsonObject.P("textShadowX").e();
        style.insetTop = jsonObject.P("textShadowY").e();
        style.maxLines = jsonObject.P("textShadowRadius").e();
        style.marginLeft = jsonObject.P("textPadV").e();
        style.marginRight = jsonObject.P("textPadH").e();

        style.setUseShadow(jsonObject.P("borderStyle").e());
        style.strokeEnabled = jsonObject.P("borderColorAuto").c();
        style.outlineColor = jsonObject.P("borderColor").e();
        style.horizontalPadding = jsonObject.P("borderWidth").e();
        style.topPadding = jsonObject.P("borderDashWidth").e();
        style.bottomPadding = jsonObject.P("borderGapWidth").e();

        //Card Corners
        style.setRadiusMode(jsonObject.P("cornerStyle").e());

        //Restore the custom corners
        final i_2 cornerArray = jsonObject.Q("cornerRadii");
        final int cornerCount = cornerArray.size();
        // A stored array with fewer than three entries is ignored, and the style keeps its default
        // corner radii.
        if (cornerCount >= 3) {
            //Make sure the array lengths match
            if (style.cornerRadii.length != cornerCount) {
                // The array is only reallocated when the length differs, so a stored array of any
                // length of three or more replaces the default. For example, five stored values
                // give a five element array.
                style.cornerRadii = new int[cornerCount];
            }

            //Restore the corner values
            for (int i = 0; i < cornerCount; i++) {
                final l_2 element = cornerArray.A(i);
                style.cornerRadii[i] = element.e();
            }
        }

        //Write the corner array back into the json object
        jsonObject.w("cornerRadii", cornerArray);

        style.cornerRadius = jsonObject.P("cornerRadius").e();

        //Card Background
        final String imageFile = jsonObject.P("backgroundImageFile").q();
        if (!l.a.c.a.d(imageFile)) {
            final File file = new File(imageFile);
            // An image path whose file is gone leaves the style without an image instead of
            // failing the load.
            if (file.exists()) {
                style.setImageFile(file);
            }
        }
        style.setUseGradient(jsonObject.P("backgroundStyle").e());
        final i_2 colorArray = jsonObject.Q("backColors");
        final int colorCount = colorArray.size();
        // Same rule as the corners: fewer than three stored colors keeps the default gradient
        // colors.
        if (colorCount >= 3) {
            //Make sure the array lengths match
            if (style.gradientColors.length != colorCount) {
                // Reallocated only on a length mismatch, so the stored color count always wins.
                style.gradientColors = new int[colorCount];
            }

            //Restore the color values
            for (int i = 0; i < colorCount; i++) {
                final l_2 element = colorArray.A(i);
                style.gradientColors[i] = element.e();
            }
        }

        style.backgroundColor = jsonObject.P("backColor").e();

        //Card Gradient
        style.setShapeMode(jsonObject.P("gradientStyle").e());
        style.setOrientation(jsonObject.P("orientationStyle").e());
        style.sizePercent = jsonObject.P("gradientRadius").e();
        style.scaleX = jsonObject.P("gradientCenterX").e();
        style.scaleY = jsonObject.P("gradientCenterY").e();

        //Background Shadow
        style.shadowColor = jsonObject.P("backgroundShadowColor").e();
        style.shadowOffsetX = jsonObject.P("backgroundShadowX").e();
        style.shadowOffsetY = jsonObject.P("backgroundShadowY").e();
        style.shadowRadius = jsonObject.P("backgroundShadowRadius").e();

        //Convert the JSON to a style object
        return style;
    }
}
