/*
 * Draws a shape as four stacked layers that share one inset rectangle: a shadow, an image fill, a
 * solid or gradient body, and a stroke on top. The rectangle is the drawable's bounds shrunk by
 * the stroke width, and also by the shadow radius shifted by the shadow offset once a shadow is
 * set. Each setter that changes that rectangle calls updateBounds. The stroke is painted either
 * with a shader rebuilt from the gradient fields each time the stroke shape is resized, or with a
 * plain stroke colour. Gradient setters store their value in fields for that shader and also pass
 * it to the inner GradientDrawable that paints the body.
 */
package com.talvovo.devotion.ui.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.talvovo.devotion.util.BitmapUtils;

/**
 * A drawable shape with stroke which can have different types of gradients.
 */
public class GradientBorderDrawable extends Drawable {
    private float gradientCenterX;
    private float gradientCenterY;
    private float gradientRadius;
    /**
     * Chooses how the stroke shader is built: RADIAL_GRADIENT and SWEEP_GRADIENT are handled, and
     * any other value gives a linear gradient.
     */
    private int gradientType = GradientDrawable.LINEAR_GRADIENT;
    private int strokeColor;
    private GradientDrawable.Orientation orientation = GradientDrawable.Orientation.LEFT_RIGHT;
    private Bitmap bitmap;
    /**
     * Eight values, an x and y radius for each corner, as RoundRectShape expects.
     */
    private float[] cornerRadii = new float[8];
    private float shadowDx;
    private float shadowDy;
    /**
     * Zero or less means no shadow, so no shadow inset is applied to the layers.
     */
    private float shadowRadius = 0;
    private int strokeWidth;
    /**
     * Stroke gradient colours, all zero until setColors replaces them.
     */
    private int[] gradientColors = { 0, 0, 0 };
    private boolean useGradient = true;

    private final GradientDrawable gradientDrawable;
    private final ShapeDrawable fillDrawable;
    /**
     * The fill paint's starting transfer mode, put back when an image replaces the CLEAR mode set
     * while no image is shown.
     */
    private Xfermode xfermode;
    private final ShapeDrawable shadowDrawable;
    /**
     * The stroke paint's starting shader, put back when the gradient stroke is turned off.
     */
    private Shader strokeShader;
    private final ShapeDrawable strokeDrawable;
    /**
     * Reused by setImage for each image instead of making a new Matrix.
     */
    private Matrix matrix = new Matrix();

    /**
     * The orientation and colours go only to the inner GradientDrawable; the stroke gradient keeps
     * the field defaults until setOrientation and setColors are called.
     */
    public GradientBorderDrawable(GradientDrawable.Orientation orientation, int[] colors) {
        fillDrawable = new ShapeDrawable();
        gradientDrawable = new GradientDrawable(orientation, colors);
        shadowDrawable = new ShapeDrawable();
        strokeDrawable = new ShapeDrawable();

        initPaints();
    }

    public GradientBorderDrawable() {
        fillDrawable = new ShapeDrawable();
        gradientDrawable = new GradientDrawable();
        shadowDrawable = new ShapeDrawable();
        strokeDrawable = new ShapeDrawable();

        initPaints();
    }

    /**
     * Example: bottom 100 and stroke 4 with no shadow gives 96; with shadow radius 8 and dy 2 it
     * gives 100 - 8 - 2 - 4 = 86.
     */
    private int computeBottom() {
        return Math.round(shadowRadius <= 0 ? getBounds().bottom - strokeWidth
                : getBounds().bottom - shadowRadius - shadowDy - strokeWidth);
    }

    /**
     * ShapeDrawable calls resize when the stroke shape's size changes, and the shader is then
     * built from the gradient fields read at that moment. It is placed in the GradientDrawable's
     * bounds, which updateBounds keeps equal to the stroke bounds.
     */
    private ShapeDrawable.ShaderFactory createShaderFactory() {
        return new ShapeDrawable.ShaderFactory() {
            private Shader createShader() {
                Rect rect = gradientDrawable.getBounds();

                if (gradientType == GradientDrawable.RADIAL_GRADIENT) {
                    // The centre is a fraction of the rectangle's width and height, moved back by
                    // twice the stroke width. Example: left 10, width 100, stroke 4 and centre 0.5
                    // give 10 - 8 + 50 = 52.
                    float x0 = rect.left - (2 * strokeWidth) + ((rect.right - rect.left)
                            * gradientCenterX);
                    float y0 = rect.top - (2 * strokeWidth) + ((rect.bottom - rect.top)
                            * gradientCenterY);
                    // RadialGradient rejects a radius that is not positive, so zero or less
                    // becomes 0.001.
                    float radius = gradientRadius <= 0 ? 0.001f :
                            gradientRadius;

                    return new RadialGradient(x0, y0, radius, gradientColors, null, Shader.TileMode.CLAMP);
                }
                else if (gradientType == GradientDrawable.SWEEP_GRADIENT) {
                    float cx = rect.left - (2 * strokeWidth) + ((rect.right - rect.left)
                            * gradientCenterX);
                    float cy = rect.top - (2 * strokeWidth) + ((rect.bottom - rect.top)
                            * gradientCenterY);

                    return new SweepGradient(cx, cy, gradientColors, null);
                }
                else {
                    float x0, y0, x1, y1;
                    // Maps the orientation to the start and end points of the rectangle, for
                    // example BL_TR runs from the bottom-left to the top-right corner. TL_BR and
                    // any unlisted value use the top-left to bottom-right diagonal.
                    switch (orientation) {
                        case TOP_BOTTOM:
                            x0 = rect.left;
                            y0 = rect.top;
                            x1 = x0;
                            y1 = rect.bottom;
                            break;
                        case TR_BL:
                            x0 = rect.right;
                            y0 = rect.top;
                            x1 = rect.left;
                            y1 = rect.bottom;
                            break;
                        case RIGHT_LEFT:
                            x0 = rect.right;
                            y0 = rect.top;
                            x1 = rect.left;
                            y1 = y0;
                            break;
                        case BR_TL:
                            x0 = rect.right;
                            y0 = rect.bottom;
                            x1 = rect.left;
                            y1 = rect.top;
                            break;
                        case BOTTOM_TOP:
                            x0 = rect.left;
                            y0 = rect.bottom;
                            x1 = x0;
                            y1 = rect.top;
                            break;
                        case BL_TR:
                            x0 = rect.left;
                            y0 = rect.bottom;
                            x1 = rect.right;
                            y1 = rect.top;
                            break;
                        case LEFT_RIGHT:
                            x0 = rect.left;
                            y0 = rect.top;
                            x1 = rect.right;
                            y1 = y0;
                            break;
                        case TL_BR:
                        default:
                            x0 = rect.left;
                            y0 = rect.top;
                            x1 = rect.right;
                            y1 = rect.bottom;
                            break;
                    }

                    return new LinearGradient(x0, y0, x1, y1, gradientColors, null, Shader.TileMode.CLAMP);
                }
            }

            @Override
            public Shader resize(int width, int height) {
                return createShader();
            }
        };
    }

    /**
     * Example: left 0, stroke 4, shadow radius 8 and dx 2 give 0 + 8 - 2 + 4 = 10; with no shadow
     * the result is 4.
     */
    private int computeLeft() {
        return Math.round(shadowRadius <= 0 ? getBounds().left + strokeWidth
                : getBounds().left + shadowRadius - shadowDx + strokeWidth);
    }

    /**
     * Example: right 200 with the same stroke and shadow gives 200 - 8 - 2 - 4 = 186, so a
     * positive dx moves both edges left.
     */
    private int computeRight() {
        return Math.round(shadowRadius <= 0 ? getBounds().right - strokeWidth
                : getBounds().right - shadowRadius - shadowDx - strokeWidth);
    }

    private int computeTop() {
        return Math.round(shadowRadius <= 0 ? getBounds().top + strokeWidth
                : getBounds().top + shadowRadius - shadowDy + strokeWidth);
    }

    private void initPaints() {
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

        strokeDrawable.getPaint().setAntiAlias(true);
        strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
        strokeDrawable.getPaint().setStrokeCap(Paint.Cap.ROUND);
        strokeDrawable.getPaint().setStrokeJoin(Paint.Join.ROUND);

        // Captured before any gradient is applied so updateShader can put it back.
        strokeShader = strokeDrawable.getPaint().getShader();

        shadowDrawable.getPaint().setAntiAlias(true);
        // The shadow layer is filled, so setShadowLayer has a shape to cast from.
        shadowDrawable.getPaint().setColor(Color.BLACK);
        shadowDrawable.getPaint().setStyle(Paint.Style.FILL);

        fillDrawable.getPaint().setAntiAlias(true);
        xfermode = fillDrawable.getPaint().getXfermode();
    }

    /**
     * All four layers get the same rectangle, so the image, body, shadow and stroke stay aligned.
     */
    private void updateBounds() {
        int left = computeLeft();
        int top = computeTop();
        int right = computeRight();
        int bottom = computeBottom();

        shadowDrawable.setBounds(left, top, right, bottom);
        fillDrawable.setBounds(left, top, right, bottom);
        gradientDrawable.setBounds(left, top, right, bottom);
        strokeDrawable.setBounds(left, top, right, bottom);
    }

    /**
     * With a gradient, a shader factory is set on the stroke. Without one, the factory is removed
     * and the saved shader and stroke colour are put back on the paint.
     */
    private void updateShader() {
        if (useGradient) {
            this.strokeDrawable.setShaderFactory(createShaderFactory());
        }
        else {
            this.strokeDrawable.setShaderFactory(null);
            strokeDrawable.getPaint().setShader(strokeShader);
            strokeDrawable.getPaint().setColor(strokeColor);
        }
    }

    public void configureStroke(int width, boolean useGradient, int strokeColor, float dashWidth, float dashGap) {
        this.strokeWidth = width;
        this.useGradient = useGradient;
        this.strokeColor = strokeColor;
        updateShader();
        strokeDrawable.getPaint().setStrokeWidth(width);
        // A dash is used only when both lengths are positive; for example 6 and 3 draw 6-pixel
        // dashes with 3-pixel gaps, and anything else draws a solid line.
        if (dashWidth > 0 && dashGap > 0) {
            strokeDrawable.getPaint().setPathEffect(new DashPathEffect(new float[]{dashWidth, dashGap}, 0));
        } else {
            strokeDrawable.getPaint().setPathEffect(null);
        }
        // The stroke width is part of the inset, so the layer bounds are recomputed.
        updateBounds();
    }

    @Override
    public void draw(Canvas canvas) {
        // Painting order matters: each later layer covers the earlier ones, so the stroke sits on
        // top of the body and the image.
        shadowDrawable.draw(canvas);
        fillDrawable.draw(canvas);
        gradientDrawable.draw(canvas);
        strokeDrawable.draw(canvas);
    }

    @Override
    public int getOpacity() {
        // Opacity is taken from the body layer alone.
        return gradientDrawable.getOpacity();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds();
    }

    /**
     * The exif rotation is applied only when the bitmap differs from the stored one, so passing
     * the stored bitmap again does not rotate it twice. The image is scaled by the larger of the
     * two ratios and centred, which fills the drawable's bounds and crops the overflow. Example:
     * 200x100 bounds and a 100x100 image give scale 2, a 200x200 image and a shift of (0, -50). A
     * null bitmap switches the fill to CLEAR. The returned bitmap is the one now stored, rotated
     * if needed, and the bitmap stored before it is recycled.
     */
    public Bitmap setImage(Bitmap bitmap, int exifOrientation) {
        if (bitmap != null) {
            if (this.bitmap != bitmap) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, exifOrientation);
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            float hRatio = getBounds().width() / (float)width;
            float vRatio = getBounds().height() / (float)height;

            // Create bitmap shader
            float scale = Math.max(hRatio, vRatio);

            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate((getBounds().width() - scale*width) / 2,
                    (getBounds().height() - scale*height) / 2);

            BitmapShader bitmapShader = new BitmapShader(bitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            bitmapShader.setLocalMatrix(matrix);

            fillDrawable.getPaint().setShader(bitmapShader);
            fillDrawable.getPaint().setXfermode(xfermode);
        } else {
            fillDrawable.getPaint().setShader(null);
            fillDrawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            fillDrawable.getPaint().setStyle(Paint.Style.FILL);
        }

        // Save new bitmap
        if (this.bitmap != bitmap) {
            // Recycle previous bitmap
            if (this.bitmap != null) {
                this.bitmap.recycle();
            }
            this.bitmap = bitmap;
        }

        return bitmap;
    }

    /**
     * Sets only the body's solid colour; the stroke is not affected.
     */
    public void setColor(int argb) {
        gradientDrawable.setColor(argb);
    }

    public void setColors(int[] colors) {
        // The array is stored, not copied, and is read by the stroke shader the next time it is
        // built.
        this.gradientColors = colors;
        // Set gradient drawable
        gradientDrawable.setColors(colors);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is passed to each of the four layers so they fade together.
        shadowDrawable.setAlpha(alpha);
        fillDrawable.setAlpha(alpha);
        gradientDrawable.setAlpha(alpha);
        strokeDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shadowDrawable.setColorFilter(colorFilter);
        fillDrawable.setColorFilter(colorFilter);
        gradientDrawable.setColorFilter(colorFilter);
        strokeDrawable.setColorFilter(colorFilter);
    }

    /**
     * radii must hold eight values, an x and y radius per corner, for RoundRectShape. The stored
     * copy is cast to int, while the shapes and the body get the values as passed.
     */
    public void setCornerRadii(float[] radii) {
        for (int i = 0; i < radii.length; i++) {
            cornerRadii[i] = (int) radii[i];
        }

        RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
        shadowDrawable.setShape(roundRectShape);
        fillDrawable.setShape(roundRectShape);

        gradientDrawable.setCornerRadii(radii);
        strokeDrawable.setShape(roundRectShape);

        updateBounds();
    }

    public void setCornerRadius(float radius) {
        for (int i = 0; i < cornerRadii.length; i++) {
            // Each value is cast to int, so a radius of 12.6 becomes 12 for the shadow, fill and
            // stroke shapes.
            cornerRadii[i] = (int) radius;
        }

        RoundRectShape roundRectShape = new RoundRectShape(cornerRadii, null, null);
        shadowDrawable.setShape(roundRectShape);
        fillDrawable.setShape(roundRectShape);

        gradientDrawable.setCornerRadius(radius);
        strokeDrawable.setShape(roundRectShape);

        updateBounds();
    }

    /**
     * x and y are fractions of the width and height, read by the radial and sweep stroke shaders
     * and passed to the body.
     */
    public void setGradientCenter(float x, float y) {
        gradientCenterX = x;
        gradientCenterY = y;
        gradientDrawable.setGradientCenter(x, y);
    }

    public void setGradientRadius(float gradientRadius) {
        this.gradientRadius = gradientRadius;
        gradientDrawable.setGradientRadius(gradientRadius);
    }

    public void setGradientType(int gradientType) {
        this.gradientType = gradientType;
        gradientDrawable.setGradientType(gradientType);
    }

    public void setOrientation(GradientDrawable.Orientation orientation) {
        this.orientation = orientation;
        gradientDrawable.setOrientation(orientation);
    }

    /**
     * The shadow paint gets both the shadow layer and the same colour, and the layer bounds are
     * recomputed because the radius and offsets change the inset. A radius of zero removes the
     * layer and brings back the stroke-only inset.
     */
    public void setShadow(float radius, float dx, float dy, int shadowColor) {
        this.shadowRadius = radius;
        this.shadowDx = dx;
        this.shadowDy = dy;

        shadowDrawable.getPaint().setShadowLayer(radius, dx, dy, shadowColor);
        shadowDrawable.getPaint().setColor(shadowColor);

        updateBounds();
    }
}
