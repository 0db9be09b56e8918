/*
 * Scrolling editor panel that loads one ShapeStyle into its sliders, radio groups, check boxes and
 * colour circles, and writes each user change straight back into that same object before passing
 * it to listener.showItem. setEffectsListener and onItemPicked must both run before the user
 * touches a control, because almost every handler dereferences listener and settings. Colour
 * circles open an embedded picker that replaces the list. Live picker colours go into the style
 * through updateColor, and leaving the picker applies the circle's colour once more and restores
 * the saved scroll position. Radio groups report the index of their checked child, so each group's
 * child order must match the integer codes stored in the style. Slider moves also show their value
 * in a short-lived popup.
 */
package com.talvovo.devotion.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.style.ShapeStyle;
import com.talvovo.devotion.util.AnimationUtils;
import com.talvovo.devotion.util.ColorStateUtil;
import com.talvovo.devotion.util.ScreenUtils;
import com.talvovo.devotion.util.ViewUtils;
import com.rarepebble.colorpicker.ColorPickerLayout;
import com.rarepebble.colorpicker.ColorObserver;
import com.rarepebble.colorpicker.ObservableColor;

import java.io.File;

/**
 * Serves as colour observer, file-picker target and item-selection target at once, so the host
 * drives it through those interfaces while the picker and the effects list share one scroll
 * container.
 */
public final class EffectsLayout extends ScrollView implements ItemSelectionListener, FilePickerView, ColorObserver {

    /**
     * Maps a header view id to the collapsible body it shows or hides. init fills it with five
     * entries, so the initial capacity of 4 simply grows.
     */
    private final SparseArray<View> wrapperViews = new SparseArray<>(4);
    /**
     * Maps a title text id to the colour circle that a click on that title opens. The three
     * gradient circles have no entry and are reached only by clicking the circles themselves.
     */
    private final SparseArray<CircleView> titleCircles = new SparseArray<>();

    /**
     * The circle whose colour the picker is editing. showColorPicker sets it and nothing clears
     * it, so it still names the last edited circle after the picker closes.
     */
    private CircleView activeCircle;
    /**
     * Scroll offset saved when the picker opens, used to put the list back at the same place when
     * it closes.
     */
    private int scrollPosition;

    @BindView(R.id.effects_list)
    LinearLayout effectsList;
    @BindView(R.id.color_picker)
    ColorPickerLayout colorPicker;
    @BindView(R.id.border_color_auto)
    AppCompatCheckBox cbBorderColorAuto;
    @BindView(R.id.text_shadow_color)
    CircleView cvTextShadowColor;
    @BindView(R.id.background_color)
    CircleView cvBackgroundColor;
    @BindView(R.id.background_color_1)
    CircleView cvBackgroundColor1;
    @BindView(R.id.background_color_2)
    CircleView cvBackgroundColor2;
    @BindView(R.id.background_color_3)
    CircleView cvBackgroundColor3;
    @BindView(R.id.border_color)
    CircleView cvBorderColor;
    @BindView(R.id.verse_color)
    CircleView cvVerseColor;
    @BindView(R.id.background_shadow_color)
    CircleView cvBackgroundShadowColor;
    @BindView(R.id.background_color_title)
    TextView tvBackgroundColor;
    @BindView(R.id.gradient_style)
    RadioGroup rgGradientStyle;
    @BindView(R.id.background_style)
    RadioGroup rgBackgroundStyle;
    @BindView(R.id.orientation_style)
    RadioGroup rgOrientationStyle;
    @BindView(R.id.orientation_title)
    TextView tvOrientation;
    @BindView(R.id.border_style)
    RadioGroup rgBorderStyle;
    @BindView(R.id.corner_style)
    RadioGroup rgCornerStyle;
    @BindView(R.id.verse_emphasis_bold)
    AppCompatCheckBox cbVerseEmphasisBold;
    @BindView(R.id.verse_emphasis_italic)
    AppCompatCheckBox cbVerseEmphasisItalic;
    @BindView(R.id.verse_align_style)
    RadioGroup rgVerseAlignStyle;
    @BindView(R.id.verse_drop_cap)
    SeekBar sbVerseDropCap;
    @BindView(R.id.widget_size_width)
    SeekBar sbWidgetSizeWidth;
    @BindView(R.id.widget_size_height)
    SeekBar sbWidgetSizeHeight;
    @BindView(R.id.widget_pad_h)
    SeekBar sbWidgetPadH;
    @BindView(R.id.widget_pad_v)
    SeekBar sbWidgetPadV;
    @BindView(R.id.text_shadow_radius)
    SeekBar sbTextShadowRadius;
    @BindView(R.id.text_shadow_x)
    SeekBar sbTextShadowX;
    @BindView(R.id.text_shadow_y)
    SeekBar sbTextShadowY;
    @BindView(R.id.border_thickness)
    SeekBar sbBorderThickness;
    @BindView(R.id.dash_width)
    SeekBar sbDashWidth;
    @BindView(R.id.dash_gap)
    SeekBar sbDashGap;
    @BindView(R.id.corner_1)
    SeekBar sbCorner1;
    @BindView(R.id.corner_2)
    SeekBar sbCorner2;
    @BindView(R.id.corner_3)
    SeekBar sbCorner3;
    @BindView(R.id.corner_4)
    SeekBar sbCorner4;
    @BindView(R.id.gradient_radius)
    SeekBar sbGradientRadius;
    @BindView(R.id.gradient_center_x)
    SeekBar sbGradientCenterX;
    @BindView(R.id.gradient_center_y)
    SeekBar sbGradientCenterY;
    @BindView(R.id.background_image)
    AppCompatImageView ivBackgroundImage;
    @BindView(R.id.background_shadow_radius)
    SeekBar sbBackgroundShadowRadius;
    @BindView(R.id.background_shadow_x)
    SeekBar sbBackgroundShadowX;
    @BindView(R.id.background_shadow_y)
    SeekBar sbBackgroundShadowY;

    @BindView(R.id.border_thickness_title)
    TextView tvBorderThickness;
    @BindView(R.id.border_color_title)
    TextView tvBorderColor;
    @BindView(R.id.dash_width_title)
    TextView tvDashWidth;
    @BindView(R.id.dash_gap_title)
    TextView tvDashGap;
    @BindView(R.id.corner_1_title)
    TextView tvCorner1;
    @BindView(R.id.corner_2_title)
    TextView tvCorner2;
    @BindView(R.id.corner_3_title)
    TextView tvCorner3;
    @BindView(R.id.corner_4_title)
    TextView tvCorner4;
    @BindView(R.id.gradient_radius_title)
    TextView tvGradientRadius;
    @BindView(R.id.gradient_center_x_title)
    TextView tvGradientCenterX;
    @BindView(R.id.gradient_center_y_title)
    TextView tvGradientCenterY;

    /**
     * The style being edited. Controls write into this object in place, so changes reach whoever
     * passed it to onItemPicked.
     */
    private ShapeStyle settings;
    private ItemDetailsView listener;
    /**
     * Text view inside popup that shows the value of the slider being dragged.
     */
    AppCompatTextView valueLabel;
    PopupWindow popup;

    /**
     * Field initializers, including seekListener and hidePopupTask, run after super() and before
     * init(), so init attaches listeners that are already non-null.
     */
    public EffectsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void closePicker() {
        // Reads the circle's colour, not the picker's. Called alone, it writes back the colour the
        // circle had when the picker opened, which replaces the live colours updateColor already
        // put into the style.
        int id = activeCircle.getId();
        int color = activeCircle.getBackgroundColor();
        applyColor(id, color);
        showEffectsList();
    }

    @Override
    public boolean isShowing() {
        // True while the embedded picker is shown in place of the effects list.
        return colorPicker.getVisibility() == View.VISIBLE;
    }

    @Override
    public void dismiss() {
        // The picker's color is copied into the circle first, because closePicker() reads the color back
        // from the circle.
        CircleView circle = activeCircle;
        if (circle != null) {
            circle.setBackgroundColor(colorPicker.getColor());
        }

        closePicker();
    }

    @Override
    public void onItemPicked(ShapeStyle item) {
        // The observer is registered only here, so live picker colours reach the style only after
        // a style has been loaded.
        settings = item;
        colorPicker.addColorObserver(this);

        // setProgress reports fromUser false to seekListener, so these calls neither write values
        // back nor show the popup. A value above a bar's max is clamped to that max.
        sbWidgetSizeWidth.setProgress(item.getContentWidth());
        sbWidgetSizeHeight.setProgress(item.getContentHeight());
        sbWidgetPadH.setProgress(item.marginRight);
        sbWidgetPadV.setProgress(item.marginLeft);

        cvVerseColor.setBackgroundColor(item.tintColor);
        cbVerseEmphasisBold.setChecked(item.verseBold);
        cbVerseEmphasisItalic.setChecked(item.verseItalic);
        // Each stored code is used as a child index, so it must lie between 0 and the group's
        // child count minus one, or getChildAt returns null. check() fires the group's listener,
        // which writes the same code back and calls showItem.
        rgVerseAlignStyle.check(rgVerseAlignStyle.getChildAt(item.layout).getId());
        sbVerseDropCap.setProgress(item.scaleFactor);

        cvTextShadowColor.setBackgroundColor(item.textShadowColor);
        sbTextShadowRadius.setProgress(item.textShadowRadius);
        sbTextShadowX.setProgress(item.textShadowX);
        sbTextShadowY.setProgress(item.textShadowY);

        cbBorderColorAuto.setChecked(item.borderColorAuto);
        cvBorderColor.setBackgroundColor(item.outlineColor);
        rgBorderStyle.check(rgBorderStyle.getChildAt(item.borderStyle).getId());
        sbBorderThickness.setProgress(item.borderWidth);
        sbDashWidth.setProgress(item.borderDashWidth);
        sbDashGap.setProgress(item.borderDashGap);
        rgCornerStyle.check(rgCornerStyle.getChildAt(item.radiusMode).getId());
        // Matches updateCornerStyle: the first bar shows the top-left entry in per-corner mode (1)
        // and the single radius otherwise. For example, radiusMode 0 with cornerRadius 12 shows
        // 12.
        sbCorner1.setProgress(item.radiusMode == 1 ? item.cornerRadii[0] : item.cornerRadius);
        // These bars read the first entry of each pair that seekListener writes: index 2 for
        // corner 2, 6 for corner 3 and 4 for corner 4.
        sbCorner2.setProgress(item.cornerRadii[2]);
        sbCorner3.setProgress(item.cornerRadii[6]);
        sbCorner4.setProgress(item.cornerRadii[4]);

        sbGradientRadius.setProgress(item.sizePercent);
        sbGradientCenterX.setProgress(item.scaleX);
        sbGradientCenterY.setProgress(item.scaleY);

        // Chooses the add or remove icon depending on whether the style already holds an image
        // file.
        updateBackgroundImageIcon();
        cvBackgroundColor.setBackgroundColor(item.backgroundColor);
        cvBackgroundColor1.setBackgroundColor(item.gradientColors[0]);
        cvBackgroundColor2.setBackgroundColor(item.gradientColors[1]);
        cvBackgroundColor3.setBackgroundColor(item.gradientColors[2]);
        // The label is set directly because check() on the button that is already checked does not
        // call the group listener, so updateBackgroundControls may not run.
        tvBackgroundColor.setText(item.useGradient == 1 ? R.string.effect_background_colors
                : R.string.effect_background_color);
        // Read first: turning the background to gradient replays the gradient group's old choice
        // into item.shapeMode.
        int shapeMode = item.shapeMode;
        rgBackgroundStyle.check(rgBackgroundStyle.getChildAt(item.useGradient).getId());
        // gradientListener ignores this unless the background group now has its gradient button
        // checked.
        rgGradientStyle.check(rgGradientStyle.getChildAt(shapeMode).getId());

        cvBackgroundShadowColor.setBackgroundColor(item.shadowColor);
        sbBackgroundShadowRadius.setProgress(item.shadowRadius);
        sbBackgroundShadowX.setProgress(item.shadowOffsetX);
        sbBackgroundShadowY.setProgress(item.shadowOffsetY);
    }

    @Override
    public void updateColor(ObservableColor color) {
        // Called by the picker on each colour change. The colour goes into the style at once,
        // while the circle keeps its old colour until dismiss copies the picker's colour over.
        CircleView circle = activeCircle;
        if (circle != null) {
            applyColor(circle.getId(), color.getColor());
        }
    }

    @Override
    public void onFilePicked(File file) {
        // Stores the chosen file on the style, passes the style to the listener, then switches the
        // button to its remove icon.
        settings.setImageFile(file);
        listener.showItem(settings);
        updateBackgroundImageIcon();
    }

    @OnClick
    public final void onBackColorClicked(View view) {
        // Opens the picker for any clicked circle, including the three gradient circles that have
        // no title entry, always with the alpha control shown.
        if (view instanceof CircleView) showColorPicker((CircleView) view, true);
    }

    @OnClick
    public final void onBackgroundImageAction(View view) {
        // A single button toggles: it deletes the existing image, or otherwise hands off to
        // listener.pickImage(). The icon is refreshed only when the delete reports success.
        if (settings.hasImageFile()) {
            if (settings.deleteImage()) {
                listener.showItem(settings);
                updateBackgroundImageIcon();
            }
        } else {
            listener.pickImage();
        }
    }

    @OnCheckedChanged
    public final void onCheckedChanged(CompoundButton view, boolean checked) {
        // Any other id falls through to showItem with the style unchanged.
        switch (view.getId()) {
            case R.id.verse_emphasis_bold:
                settings.verseBold = checked;
                break;
            case R.id.verse_emphasis_italic:
                settings.verseItalic = checked;
                break;
            case R.id.border_color_auto:
                settings.borderColorAuto = checked;
                break;
        }
        listener.showItem(settings);
    }

    @OnClick
    public final void onCollapsePrevent(View view) {
        // do nothing
    }

    @OnClick
    public final void onColorClicked(View view) {
        // The border title does nothing while the border colour is set to automatic.
        if (view.getId() == R.id.border_color_title && settings.borderColorAuto) return;
        CircleView circle = titleCircles.get(view.getId());
        if (circle != null) showColorPicker(circle, true);
    }

    @OnClick
    public final void onItemClicked(final View anchor) {
        // The clicked header's id selects the body to toggle. Headers with no entry in
        // wrapperViews are ignored.
        final View view = wrapperViews.get(anchor.getId());
        if (view == null) return;
        if (view.getVisibility() != VISIBLE) {
            // The callback handed to expand scrolls the clicked header to the top of this view.
            // Collapsing passes no callback and leaves the scroll position alone.
            AnimationUtils.expand(view, new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(0, anchor.getTop());
                }
            });
        } else AnimationUtils.collapse(view);
    }

    /**
     * Must be set before onItemPicked or any control change, because those paths end in
     * listener.showItem.
     */
    public void setEffectsListener(ItemDetailsView listener) {
        this.listener = listener;
    }

    /**
     * Routes the colour to the style field that matches the circle id. An unknown id leaves the
     * style untouched but still calls showItem.
     */
    private void applyColor(int id, int color) {
        switch (id) {
            case R.id.verse_color:
                settings.tintColor = color;
                break;
            case R.id.background_shadow_color:
                settings.shadowColor = color;
                break;
            case R.id.background_color:
                settings.backgroundColor = color;
                break;
            case R.id.background_color_1:
                settings.gradientColors[0] = color;
                break;
            case R.id.background_color_2:
                settings.gradientColors[1] = color;
                break;
            case R.id.background_color_3:
                settings.gradientColors[2] = color;
                break;
            case R.id.border_color:
                settings.outlineColor = color;
                break;
            case R.id.text_shadow_color:
                settings.textShadowColor = color;
                break;
        }
        listener.showItem(settings);
    }

    private void showEffectsList() {
        colorPicker.setVisibility(GONE);
        effectsList.setVisibility(VISIBLE);
        // The scroll is posted because the list was GONE and has not been laid out again yet. A
        // ScrollView clamps scrollTo to its current content height, so scrolling at once could
        // land short.
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, scrollPosition);
            }
        });
    }

    private void showColorPicker(CircleView circle, boolean showAlpha) {
        // Saved before the list is hidden, while getScrollY still describes the list.
        scrollPosition = getScrollY();
        activeCircle = circle;
        // The picker starts from the circle's current colour. The hex field is hidden, and the
        // alpha control follows showAlpha, which every caller passes as true.
        colorPicker.setColor(circle.getBackgroundColor());
        colorPicker.showAlpha(showAlpha);
        colorPicker.showHex(false);
        colorPicker.setVisibility(VISIBLE);
        effectsList.setVisibility(GONE);
    }

    /**
     * Inflates this Effects Layout and sets up its controls.
     *
     * @param context Context.
     */
    @SuppressLint("RestrictedApi")
    private void init(Context context) {
        // main layout
        LayoutInflater.from(context).inflate(R.layout.effects_layout, this, true);
        // Binding must come after inflation so the annotated fields and handlers find their views
        // in the inflated tree.
        ButterKnife.bind(this, this);

        // Popup for slider value display
        valueLabel = new AppCompatTextView(context);
        valueLabel.setGravity(Gravity.CENTER);
        // Copies this view's padding and adds 10 dp at the bottom, which raises the text inside
        // the 48 dp square.
        valueLabel.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                getPaddingBottom() + ScreenUtils.dpToPx(10));
        valueLabel.setBackgroundResource(R.drawable.ic_mode_comment_black_48dp);
        valueLabel.setSupportBackgroundTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        // The popup is 48 by 48 dp and not focusable, so showing it does not take focus from the
        // slider being dragged.
        popup = new PopupWindow(valueLabel, ScreenUtils.dpToPx(48), ScreenUtils.dpToPx(48), false);
        popup.setContentView(valueLabel);

        // Expandable items
        View wrapperView = findViewById(R.id.widget_size_layout);
        // Every body starts collapsed. The map key is the header id that onItemClicked receives,
        // not the body's own id.
        wrapperView.setVisibility(View.GONE);
        wrapperViews.put(R.id.widget_size_wrapper, wrapperView);

        wrapperView = findViewById(R.id.verse_style_layout);
        wrapperView.setVisibility(View.GONE);
        wrapperViews.put(R.id.verse_style_wrapper, wrapperView);

        wrapperView = findViewById(R.id.border_style_layout);
        wrapperView.setVisibility(View.GONE);
        wrapperViews.put(R.id.border_style_wrapper, wrapperView);

        wrapperView = findViewById(R.id.corner_style_layout);
        wrapperView.setVisibility(View.GONE);
        wrapperViews.put(R.id.corner_style_wrapper, wrapperView);

        wrapperView = findViewById(R.id.background_style_layout);
        wrapperView.setVisibility(View.GONE);
        wrapperViews.put(R.id.background_style_wrapper, wrapperView);

        Configuration config = getResources().getConfiguration();
        // Layout options
        sbWidgetSizeWidth.setOnSeekBarChangeListener(seekListener);
        // The width and height bars take their max from the configuration at inflation time, so
        // their range follows the screen size at that moment.
        sbWidgetSizeWidth.setMax(ShapeStyle.getUsableWidth(config));
        sbWidgetSizeHeight.setOnSeekBarChangeListener(seekListener);
        sbWidgetSizeHeight.setMax(ShapeStyle.getUsableHeight(config));
        sbWidgetPadH.setMax(10);
        sbWidgetPadH.setOnSeekBarChangeListener(seekListener);
        sbWidgetPadV.setMax(10);
        sbWidgetPadV.setOnSeekBarChangeListener(seekListener);

        // Text options
        cvVerseColor.setSelected(true);
        cbVerseEmphasisBold.setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        cbVerseEmphasisItalic.setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        ((AppCompatRadioButton) rgVerseAlignStyle.findViewById(R.id.verse_align_none)).setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        ((AppCompatRadioButton) rgVerseAlignStyle.findViewById(R.id.verse_align_left)).setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        ((AppCompatRadioButton) rgVerseAlignStyle.findViewById(R.id.verse_align_center)).setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        ((AppCompatRadioButton) rgVerseAlignStyle.findViewById(R.id.verse_align_right)).setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        rgVerseAlignStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Converts the checked id to its child index, and that index becomes the stored
                // code. The XML child order therefore defines the codes, for example the third
                // alignment button gives 2.
                int pos = group.indexOfChild(group.findViewById(checkedId));
                updateVerseAlignStyle(pos);
            }
        });
        sbVerseDropCap.setOnSeekBarChangeListener(seekListener);
        sbVerseDropCap.setMax(100);

        // Text shadow options
        sbTextShadowRadius.setOnSeekBarChangeListener(seekListener);
        sbTextShadowRadius.setMax(25);
        cvTextShadowColor.setSelected(true);
        cvBackgroundShadowColor.setSelected(true);
        sbTextShadowX.setOnSeekBarChangeListener(seekListener);
        sbTextShadowX.setMax(10);
        sbTextShadowY.setOnSeekBarChangeListener(seekListener);
        sbTextShadowY.setMax(10);

        // Border options
        cvBorderColor.setSelected(true);
        sbBorderThickness.setOnSeekBarChangeListener(seekListener);
        sbBorderThickness.setMax(10);
        sbDashWidth.setOnSeekBarChangeListener(seekListener);
        sbDashWidth.setMax(100);
        sbDashGap.setOnSeekBarChangeListener(seekListener);
        sbDashGap.setMax(100);
        rgBorderStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int pos = group.indexOfChild(group.findViewById(checkedId));
                updateBorderStyle(pos);
            }
        });

        // Corner options
        sbCorner1.setOnSeekBarChangeListener(seekListener);
        sbCorner1.setMax(100);
        sbCorner2.setOnSeekBarChangeListener(seekListener);
        sbCorner2.setMax(100);
        sbCorner3.setOnSeekBarChangeListener(seekListener);
        sbCorner3.setMax(100);
        sbCorner4.setOnSeekBarChangeListener(seekListener);
        sbCorner4.setMax(100);
        rgCornerStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int pos = group.indexOfChild(group.findViewById(checkedId));
                updateCornerStyle(pos);
            }
        });

        // Background options
        ViewUtils.tintImage(ivBackgroundImage, Color.GRAY, Color.WHITE);
        cvBackgroundColor.setSelected(true);
        cvBackgroundColor1.setSelected(true);
        cvBackgroundColor2.setSelected(true);
        cvBackgroundColor3.setSelected(true);
        // Kept in a local so the background group's listener can replay it with the gradient
        // group's current choice.
        final RadioGroup.OnCheckedChangeListener gradientListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A gradient shape counts only while the background style is gradient, so loading
                // a single-colour style does not turn it into a gradient.
                if (rgBackgroundStyle.getCheckedRadioButtonId() != R.id.background_style_gradient) return;
                int pos = group.indexOfChild(group.findViewById(checkedId));
                updateGradientStyle(pos);
            }
        };
        rgGradientStyle.setOnCheckedChangeListener(gradientListener);
        rgBackgroundStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing gradient reruns the gradient shape handler, which sets up the gradient
                // controls and sets useGradient to 1. Any other choice shows the single circle,
                // hides the three, disables every gradient control and sets useGradient to 0.
                if (checkedId == R.id.background_style_gradient)
                    gradientListener.onCheckedChanged(rgGradientStyle, rgGradientStyle.getCheckedRadioButtonId());
                else updateBackgroundControls(false, View.VISIBLE, View.GONE,
                        false, false, false);
            }
        });
        sbGradientRadius.setOnSeekBarChangeListener(seekListener);
        sbGradientRadius.setMax(100);
        sbGradientCenterX.setOnSeekBarChangeListener(seekListener);
        sbGradientCenterX.setMax(100);
        sbGradientCenterY.setOnSeekBarChangeListener(seekListener);
        sbGradientCenterY.setMax(100);
        ((AppCompatRadioButton) rgOrientationStyle.findViewById(R.id.orientation_style_lr)).setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        ((AppCompatRadioButton) rgOrientationStyle.findViewById(R.id.orientation_style_tl_br)).setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        ((AppCompatRadioButton) rgOrientationStyle.findViewById(R.id.orientation_style_tb)).setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        ((AppCompatRadioButton) rgOrientationStyle.findViewById(R.id.orientation_style_tr_bl)).setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        ((AppCompatRadioButton) rgOrientationStyle.findViewById(R.id.orientation_style_rl)).setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        ((AppCompatRadioButton) rgOrientationStyle.findViewById(R.id.orientation_style_br_tl)).setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        ((AppCompatRadioButton) rgOrientationStyle.findViewById(R.id.orientation_style_bt)).setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        ((AppCompatRadioButton) rgOrientationStyle.findViewById(R.id.orientation_style_bl_tr)).setSupportButtonTintList(ColorStateUtil.tintStateList(Color.GRAY, Color.WHITE));
        rgOrientationStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int pos = group.indexOfChild(group.findViewById(checkedId));
                updateOrientationStyle(pos);
            }
        });

        // Background shadow options
        sbBackgroundShadowRadius.setOnSeekBarChangeListener(seekListener);
        sbBackgroundShadowRadius.setMax(50);
        sbBackgroundShadowX.setOnSeekBarChangeListener(seekListener);
        sbBackgroundShadowX.setMax(100);
        sbBackgroundShadowY.setOnSeekBarChangeListener(seekListener);
        sbBackgroundShadowY.setMax(100);

        // circle items
        titleCircles.put(R.id.verse_color_title, cvVerseColor);
        titleCircles.put(R.id.text_shadow_color_title, cvTextShadowColor);
        titleCircles.put(R.id.border_color_title, cvBorderColor);
        titleCircles.put(R.id.background_color_title, cvBackgroundColor);
        titleCircles.put(R.id.background_shadow_color_title, cvBackgroundShadowColor);
    }

    private void updateBackgroundImageIcon() {
        ivBackgroundImage.setImageResource(settings.hasImageFile() ? R.drawable.ic_remove_circle_outline_black_36dp
                : R.drawable.ic_add_circle_outline_black_36dp);
        // The tint is applied again each time the drawable is swapped.
        ViewUtils.tintImage(ivBackgroundImage, Color.GRAY, Color.WHITE);
    }

    /**
     * gradient selects the plural label and the gradient group. singleColor and multiColor are
     * View visibility constants for the one circle and the three circles. orientationEnabled,
     * radiusEnabled and centerEnabled enable orientation, radius and both center bars. This also
     * sets useGradient (1 or 0) and refreshes the preview.
     */
    private void updateBackgroundControls(boolean gradient, int singleColor, int multiColor, boolean orientationEnabled, boolean radiusEnabled, boolean centerEnabled) {
        tvBackgroundColor.setText(gradient ? R.string.effect_background_colors
                : R.string.effect_background_color);
        cvBackgroundColor.setVisibility(singleColor);
        cvBackgroundColor1.setVisibility(multiColor);
        cvBackgroundColor2.setVisibility(multiColor);
        cvBackgroundColor3.setVisibility(multiColor);
        rgGradientStyle.setEnabled(gradient);
        // Both the group and, through ViewUtils, its contents follow the gradient flag, so the
        // shape choice greys out for a single-colour background.
        ViewUtils.setGroupEnabled(rgGradientStyle, gradient);
        tvOrientation.setEnabled(orientationEnabled);
        ViewUtils.setGroupEnabled(rgOrientationStyle, orientationEnabled);
        tvGradientRadius.setEnabled(radiusEnabled);
        sbGradientRadius.setEnabled(radiusEnabled);
        tvGradientCenterX.setEnabled(centerEnabled);
        sbGradientCenterX.setEnabled(centerEnabled);
        tvGradientCenterY.setEnabled(centerEnabled);
        sbGradientCenterY.setEnabled(centerEnabled);
        settings.useGradient = gradient ? 1 : 0;
        listener.showItem(settings);
    }

    private void updateBorderStyle(int style) {
        // Only style 1 uses the dash bars. Other styles keep their dash values but disable the
        // dash controls.
        boolean dashed = style == 1;
        tvDashWidth.setEnabled(dashed);
        sbDashWidth.setEnabled(dashed);
        tvDashGap.setEnabled(dashed);
        sbDashGap.setEnabled(dashed);
        settings.setBorderStyle(style);
        listener.showItem(settings);
    }

    private void updateCornerStyle(int style) {
        boolean perCorner = style == 1;
        int vis = perCorner ? VISIBLE : GONE;
        // In per-corner mode (1) the first bar becomes top left and the other three appear.
        // Otherwise only one bar, labelled Radius, stays visible.
        tvCorner1.setText(perCorner ? "Top Left" : "Radius");
        tvCorner2.setVisibility(vis);
        sbCorner2.setVisibility(vis);
        tvCorner3.setVisibility(vis);
        sbCorner3.setVisibility(vis);
        tvCorner4.setVisibility(vis);
        sbCorner4.setVisibility(vis);
        // Reloads the first bar for the new mode before the mode is stored, and seekListener does
        // not write it back because fromUser is false. For example, switching to per-corner with
        // cornerRadii[0] set to 8 moves the bar to 8.
        sbCorner1.setProgress(perCorner ? settings.cornerRadii[0] : settings.cornerRadius);
        settings.setRadiusMode(style);
        listener.showItem(settings);
    }

    private void updateGradientStyle(int style) {
        boolean radiusEnabled, centerEnabled, orientationEnabled;
        // Style 0 enables orientation only, 1 enables radius and center, and 2 enables center
        // only. Any other index, such as -1 when no button is checked, returns with nothing
        // changed.
        switch (style) {
            default:
                return;
            case 0:
                radiusEnabled = centerEnabled = false;
                orientationEnabled = true;
                break;

            case 1:
                orientationEnabled = false;
                radiusEnabled = centerEnabled = true;
                break;

            case 2:
                radiusEnabled = orientationEnabled = false;
                centerEnabled = true;
                break;
        }
        // updateBackgroundControls already calls showItem with useGradient set to 1. The listener
        // is therefore called once before and once after the shape mode is stored.
        updateBackgroundControls(true, View.GONE, View.VISIBLE,
                orientationEnabled, radiusEnabled, centerEnabled);
        settings.setShapeMode(style);
        listener.showItem(settings);
    }

    private void updateOrientationStyle(int style) {
        settings.setOrientation(style);
        listener.showItem(settings);
    }

    private void updateVerseAlignStyle(int style) {
        settings.setLayout(style);
        listener.showItem(settings);
    }

    /**
     * Posted 2000 ms after each user slider move and cancelled by the next move, so the popup
     * hides 2 s after the last move.
     */
    private Runnable hidePopupTask = new Runnable() {
        @Override
        public void run() {
            popup.dismiss();
        }
    };
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // The bar the popup was last shown for. A move on a different bar dismisses the popup
        // first so it can be anchored again, because a PopupWindow that is already showing ignores
        // another showAsDropDown.
        SeekBar lastSeekBar;

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls, such as those in onItemPicked and updateCornerStyle,
            // stop here without changing the style.
            if (!fromUser) return;

            removeCallbacks(hidePopupTask);
            if (seekBar != lastSeekBar) popup.dismiss();
            valueLabel.setText(String.valueOf(progress));
            // The offsets place the popup to the left of and above the bar. With a 96 px popup and
            // a 40 px bar, x is (int) -57.6 = -57 and y is -60.
            popup.showAsDropDown(seekBar, (int) (-0.6d * popup.getWidth()),
                    (int) (-1.50d * seekBar.getHeight()));
            lastSeekBar = seekBar;
            postDelayed(hidePopupTask, 2000);

            switch (seekBar.getId()) {
                case R.id.widget_size_width:
                    settings.setContentWidth(progress);
                    break;
                case R.id.widget_size_height:
                    settings.setContentHeight(progress);
                    break;
                case R.id.widget_pad_h:
                    settings.marginRight = progress;
                    break;
                case R.id.widget_pad_v:
                    settings.marginLeft = progress;
                    break;
                case R.id.text_shadow_radius:
                    settings.textShadowRadius = progress;
                    break;
                case R.id.text_shadow_x:
                    settings.textShadowX = progress;
                    break;
                case R.id.text_shadow_y:
                    settings.textShadowY = progress;
                    break;
                case R.id.background_shadow_radius:
                    settings.shadowRadius = progress;
                    break;
                case R.id.background_shadow_x:
                    settings.shadowOffsetX = progress;
                    break;
                case R.id.background_shadow_y:
                    settings.shadowOffsetY = progress;
                    break;
                case R.id.border_thickness:
                    settings.borderWidth = progress;
                    break;
                case R.id.dash_width:
                    settings.borderDashWidth = progress;
                    break;
                case R.id.dash_gap:
                    settings.borderDashGap = progress;
                    break;
                case R.id.corner_1:
                    // In per-corner mode the first bar writes both values of pair 0 and 1;
                    // otherwise it writes the single radius. Bars 2 to 4 always write pairs 2-3,
                    // 6-7 and 4-5.
                    if (settings.radiusMode == 1) {
                        settings.cornerRadii[0] = progress;
                        settings.cornerRadii[1] = progress;
                    } else {
                        settings.cornerRadius = progress;
                    }
                    break;
                case R.id.corner_2:
                    settings.cornerRadii[2] = progress;
                    settings.cornerRadii[3] = progress;
                    break;
                case R.id.corner_3:
                    settings.cornerRadii[6] = progress;
                    settings.cornerRadii[7] = progress;
                    break;
                case R.id.corner_4:
                    settings.cornerRadii[4] = progress;
                    settings.cornerRadii[5] = progress;
                    break;
                case R.id.verse_drop_cap:
                    settings.scaleFactor = progress;
                    break;
                case R.id.gradient_radius:
                    settings.sizePercent = progress;
                    break;
                case R.id.gradient_center_x:
                    settings.scaleX = progress;
                    break;
                case R.id.gradient_center_y:
                    settings.scaleY = progress;
                    break;
                // A bar with no case returns here, so showItem is not called for it.
                default:
                    return;
            }
            listener.showItem(settings);
        }
    };
}
