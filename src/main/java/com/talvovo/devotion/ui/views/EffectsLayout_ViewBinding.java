/*
 * Wires an EffectsLayout to its views in one constructor pass. First every field is looked up by
 * id and cast to its expected type. Then five id arrays route clicks and check changes to the
 * target's handler methods, and last the background image gets its own click handler. The field
 * lookups must come first, because that last listener is set through target.ivBackgroundImage.
 * Each handler receives the view that fired it, so one handler serves many ids and must tell them
 * apart by that view.
 */
package com.talvovo.devotion.ui.views;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rarepebble.colorpicker.ColorPickerLayout;
import com.talvovo.devotion.R;

/**
 * Binds the EffectsLayout fields and handlers by id, as ButterKnife.bind finds it by name. Each
 * lookup throws if the layout lacks the id or holds another type there.
 */
public final class EffectsLayout_ViewBinding implements Unbinder {
    /**
     * The eight colour circles. All of them route to onBackColorClicked, the verse, text-shadow
     * and border colours as well as the background ones.
     */
    private static final int[] CIRCLE_IDS = {
            R.id.verse_color,
            R.id.text_shadow_color,
            R.id.border_color,
            R.id.background_color,
            R.id.background_color_1,
            R.id.background_color_2,
            R.id.background_color_3,
            R.id.background_shadow_color
    };
    /**
     * Title rows of five colour settings, routed to onColorClicked; background_color_title is also
     * bound to tvBackgroundColor, and border_color_title to tvBorderColor.
     */
    private static final int[] COLOR_TITLE_IDS = {
            R.id.verse_color_title,
            R.id.text_shadow_color_title,
            R.id.border_color_title,
            R.id.background_color_title,
            R.id.background_shadow_color_title
    };
    /**
     * Header rows of the five sections, each sending its click to onItemClicked.
     */
    private static final int[] WRAPPER_IDS = {
            R.id.widget_size_wrapper,
            R.id.verse_style_wrapper,
            R.id.border_style_wrapper,
            R.id.corner_style_wrapper,
            R.id.background_style_wrapper
    };
    /**
     * The body layouts of the same five sections, listed in the same order as the headers and
     * routed to onCollapsePrevent.
     */
    private static final int[] BODY_IDS = {
            R.id.widget_size_layout,
            R.id.verse_style_layout,
            R.id.border_style_layout,
            R.id.corner_style_layout,
            R.id.background_style_layout
    };
    /**
     * Check boxes whose check changes go to onCheckedChanged; all three are also bound to fields
     * below.
     */
    private static final int[] CHECKBOX_IDS = {
            R.id.verse_emphasis_bold,
            R.id.verse_emphasis_italic,
            R.id.border_color_auto
    };

    public EffectsLayout_ViewBinding(final EffectsLayout target, View source) {
        // The quoted text only names the member in the exception raised when the lookup fails.
        target.effectsList = Utils.findRequiredViewAsType(source, R.id.effects_list, "field 'effectsList'", LinearLayout.class);
        target.colorPicker = Utils.findRequiredViewAsType(source, R.id.color_picker, "field 'colorPicker'", ColorPickerLayout.class);
        target.cbBorderColorAuto = Utils.findRequiredViewAsType(source, R.id.border_color_auto, "field 'cbBorderColorAuto'", AppCompatCheckBox.class);
        // These eight CircleView fields match the eight CIRCLE_IDS one for one, so each swatch can
        // be reached both as a field and through onBackColorClicked.
        target.cvTextShadowColor = Utils.findRequiredViewAsType(source, R.id.text_shadow_color, "field 'cvTextShadowColor'", CircleView.class);
        target.cvBackgroundColor = Utils.findRequiredViewAsType(source, R.id.background_color, "field 'cvBackgroundColor'", CircleView.class);
        target.cvBackgroundColor1 = Utils.findRequiredViewAsType(source, R.id.background_color_1, "field 'cvBackgroundColor1'", CircleView.class);
        target.cvBackgroundColor2 = Utils.findRequiredViewAsType(source, R.id.background_color_2, "field 'cvBackgroundColor2'", CircleView.class);
        target.cvBackgroundColor3 = Utils.findRequiredViewAsType(source, R.id.background_color_3, "field 'cvBackgroundColor3'", CircleView.class);
        target.cvBorderColor = Utils.findRequiredViewAsType(source, R.id.border_color, "field 'cvBorderColor'", CircleView.class);
        target.cvVerseColor = Utils.findRequiredViewAsType(source, R.id.verse_color, "field 'cvVerseColor'", CircleView.class);
        target.cvBackgroundShadowColor = Utils.findRequiredViewAsType(source, R.id.background_shadow_color, "field 'cvBackgroundShadowColor'", CircleView.class);
        target.tvBackgroundColor = Utils.findRequiredViewAsType(source, R.id.background_color_title, "field 'tvBackgroundColor'", TextView.class);
        // The six RadioGroups are bound as fields only; this constructor sets no listener on them.
        target.rgGradientStyle = Utils.findRequiredViewAsType(source, R.id.gradient_style, "field 'rgGradientStyle'", RadioGroup.class);
        target.rgBackgroundStyle = Utils.findRequiredViewAsType(source, R.id.background_style, "field 'rgBackgroundStyle'", RadioGroup.class);
        target.rgOrientationStyle = Utils.findRequiredViewAsType(source, R.id.orientation_style, "field 'rgOrientationStyle'", RadioGroup.class);
        target.tvOrientation = Utils.findRequiredViewAsType(source, R.id.orientation_title, "field 'tvOrientation'", TextView.class);
        target.rgBorderStyle = Utils.findRequiredViewAsType(source, R.id.border_style, "field 'rgBorderStyle'", RadioGroup.class);
        target.rgCornerStyle = Utils.findRequiredViewAsType(source, R.id.corner_style, "field 'rgCornerStyle'", RadioGroup.class);
        target.cbVerseEmphasisBold = Utils.findRequiredViewAsType(source, R.id.verse_emphasis_bold, "field 'cbVerseEmphasisBold'", AppCompatCheckBox.class);
        target.cbVerseEmphasisItalic = Utils.findRequiredViewAsType(source, R.id.verse_emphasis_italic, "field 'cbVerseEmphasisItalic'", AppCompatCheckBox.class);
        target.rgVerseAlignStyle = Utils.findRequiredViewAsType(source, R.id.verse_align_style, "field 'rgVerseAlignStyle'", RadioGroup.class);
        // The SeekBars are likewise bound as fields only, with no change listener set here.
        target.sbVerseDropCap = Utils.findRequiredViewAsType(source, R.id.verse_drop_cap, "field 'sbVerseDropCap'", SeekBar.class);
        target.sbWidgetSizeWidth = Utils.findRequiredViewAsType(source, R.id.widget_size_width, "field 'sbWidgetSizeWidth'", SeekBar.class);
        target.sbWidgetSizeHeight = Utils.findRequiredViewAsType(source, R.id.widget_size_height, "field 'sbWidgetSizeHeight'", SeekBar.class);
        target.sbWidgetPadH = Utils.findRequiredViewAsType(source, R.id.widget_pad_h, "field 'sbWidgetPadH'", SeekBar.class);
        target.sbWidgetPadV = Utils.findRequiredViewAsType(source, R.id.widget_pad_v, "field 'sbWidgetPadV'", SeekBar.class);
        target.sbTextShadowRadius = Utils.findRequiredViewAsType(source, R.id.text_shadow_radius, "field 'sbTextShadowRadius'", SeekBar.class);
        target.sbTextShadowX = Utils.findRequiredViewAsType(source, R.id.text_shadow_x, "field 'sbTextShadowX'", SeekBar.class);
        target.sbTextShadowY = Utils.findRequiredViewAsType(source, R.id.text_shadow_y, "field 'sbTextShadowY'", SeekBar.class);
        target.sbBorderThickness = Utils.findRequiredViewAsType(source, R.id.border_thickness, "field 'sbBorderThickness'", SeekBar.class);
        target.sbDashWidth = Utils.findRequiredViewAsType(source, R.id.dash_width, "field 'sbDashWidth'", SeekBar.class);
        target.sbDashGap = Utils.findRequiredViewAsType(source, R.id.dash_gap, "field 'sbDashGap'", SeekBar.class);
        target.sbCorner1 = Utils.findRequiredViewAsType(source, R.id.corner_1, "field 'sbCorner1'", SeekBar.class);
        target.sbCorner2 = Utils.findRequiredViewAsType(source, R.id.corner_2, "field 'sbCorner2'", SeekBar.class);
        target.sbCorner3 = Utils.findRequiredViewAsType(source, R.id.corner_3, "field 'sbCorner3'", SeekBar.class);
        target.sbCorner4 = Utils.findRequiredViewAsType(source, R.id.corner_4, "field 'sbCorner4'", SeekBar.class);
        target.sbGradientRadius = Utils.findRequiredViewAsType(source, R.id.gradient_radius, "field 'sbGradientRadius'", SeekBar.class);
        target.sbGradientCenterX = Utils.findRequiredViewAsType(source, R.id.gradient_center_x, "field 'sbGradientCenterX'", SeekBar.class);
        target.sbGradientCenterY = Utils.findRequiredViewAsType(source, R.id.gradient_center_y, "field 'sbGradientCenterY'", SeekBar.class);
        // Bound here so that the listener at the end of the constructor can be attached through
        // this field.
        target.ivBackgroundImage = Utils.findRequiredViewAsType(source, R.id.background_image, "field 'ivBackgroundImage'", AppCompatImageView.class);
        target.sbBackgroundShadowRadius = Utils.findRequiredViewAsType(source, R.id.background_shadow_radius, "field 'sbBackgroundShadowRadius'", SeekBar.class);
        target.sbBackgroundShadowX = Utils.findRequiredViewAsType(source, R.id.background_shadow_x, "field 'sbBackgroundShadowX'", SeekBar.class);
        target.sbBackgroundShadowY = Utils.findRequiredViewAsType(source, R.id.background_shadow_y, "field 'sbBackgroundShadowY'", SeekBar.class);
        target.tvBorderThickness = Utils.findRequiredViewAsType(source, R.id.border_thickness_title, "field 'tvBorderThickness'", TextView.class);
        target.tvBorderColor = Utils.findRequiredViewAsType(source, R.id.border_color_title, "field 'tvBorderColor'", TextView.class);
        target.tvDashWidth = Utils.findRequiredViewAsType(source, R.id.dash_width_title, "field 'tvDashWidth'", TextView.class);
        target.tvDashGap = Utils.findRequiredViewAsType(source, R.id.dash_gap_title, "field 'tvDashGap'", TextView.class);
        target.tvCorner1 = Utils.findRequiredViewAsType(source, R.id.corner_1_title, "field 'tvCorner1'", TextView.class);
        target.tvCorner2 = Utils.findRequiredViewAsType(source, R.id.corner_2_title, "field 'tvCorner2'", TextView.class);
        target.tvCorner3 = Utils.findRequiredViewAsType(source, R.id.corner_3_title, "field 'tvCorner3'", TextView.class);
        target.tvCorner4 = Utils.findRequiredViewAsType(source, R.id.corner_4_title, "field 'tvCorner4'", TextView.class);
        target.tvGradientRadius = Utils.findRequiredViewAsType(source, R.id.gradient_radius_title, "field 'tvGradientRadius'", TextView.class);
        target.tvGradientCenterX = Utils.findRequiredViewAsType(source, R.id.gradient_center_x_title, "field 'tvGradientCenterX'", TextView.class);
        target.tvGradientCenterY = Utils.findRequiredViewAsType(source, R.id.gradient_center_y_title, "field 'tvGradientCenterY'", TextView.class);

        for (int id : CIRCLE_IDS) {
            // A fresh debouncing listener is made for each id, and each one calls the same
            // handler; if the lookup fails, the message names onBackColorClicked.
            Utils.findRequiredView(source, id, "method 'onBackColorClicked'").setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View clicked) {
                    // The argument is the clicked circle itself, for example background_color_2,
                    // so the handler can branch on its id.
                    target.onBackColorClicked(clicked);
                }
            });
        }
        for (int id : COLOR_TITLE_IDS) {
            // Title clicks go to onColorClicked, a different handler from the circles'
            // onBackColorClicked, even when both belong to the same colour setting.
            Utils.findRequiredView(source, id, "method 'onColorClicked'").setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View clicked) {
                    target.onColorClicked(clicked);
                }
            });
        }
        for (int id : WRAPPER_IDS) {
            Utils.findRequiredView(source, id, "method 'onItemClicked'").setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View clicked) {
                    target.onItemClicked(clicked);
                }
            });
        }
        for (int id : BODY_IDS) {
            // Setting a click listener makes each body clickable, so a tap inside a body is taken
            // by it and sent to onCollapsePrevent instead of reaching an enclosing clickable view.
            Utils.findRequiredView(source, id, "method 'onCollapsePrevent'").setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View clicked) {
                    target.onCollapsePrevent(clicked);
                }
            });
        }
        for (int id : CHECKBOX_IDS) {
            // The check boxes are looked up as CompoundButton, their common type. This listener is
            // not debounced, and it also fires when setChecked changes the state from code.
            Utils.findRequiredViewAsType(source, id, "method 'onCheckedChanged'", CompoundButton.class)
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean checked) {
                            target.onCheckedChanged(button, checked);
                        }
                    });
        }
        // The background image's click goes to onBackgroundImageAction. The listener is set after
        // all fields are bound, so it uses the field instead of a second lookup.
        target.ivBackgroundImage.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onBackgroundImageAction(clicked);
            }
        });
    }

    /**
     * The fields and listeners set in the constructor are left in place.
     */
    @Override
    public void unbind() {
        // Nothing to release.
    }
}
