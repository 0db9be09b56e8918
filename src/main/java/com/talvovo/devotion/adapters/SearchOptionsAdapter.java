/*
 * Drives a spinner with exactly one entry: the closed spinner shows a short summary of the current
 * search options, and the open dropdown is a panel for editing them. The panel's two radio groups,
 * case checkbox and row of color circles each write their choice straight into
 * AppPrefs.SearchPrefs and then call the options listener. The summary reads those preferences
 * back each time it is drawn. The listener must be set through setOptionsListener before the panel
 * is used, since every handler calls it without a null check.
 */
package com.talvovo.devotion.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.storage.providers.VersesProvider;
import com.talvovo.devotion.ui.views.CircleView;
import com.talvovo.devotion.util.OrientationUtils;
import com.talvovo.devotion.util.ScreenUtils;
import com.talvovo.devotion.util.ThemeUtils;

public class SearchOptionsAdapter extends BaseAdapter {

    /**
     * Called once after each change has been written to the preferences, with this adapter as
     * sender.
     */
    public interface OnOptionsChangedListener {
        void onOptionsChanged(SearchOptionsAdapter sender);
    }

    private final int iconColor;
    private OnOptionsChangedListener optionsListener;

    /**
     * Stores the checked button's position among the group's children as the operator, so the
     * order of buttons in the layout decides the stored value; checking the second button stores
     * 1.
     */
    private RadioGroup.OnCheckedChangeListener matchAllAnyListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int index = group.indexOfChild(group.findViewById(checkedId));
                    AppPrefs.SearchPrefs.setOperator(index);
                    optionsListener.onOptionsChanged(SearchOptionsAdapter.this);
                }
            };
    /**
     * Same pattern as the operator group, storing the checked button's child position as the match
     * mode.
     */
    private RadioGroup.OnCheckedChangeListener matchContainsExactListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int index = group.indexOfChild(group.findViewById(checkedId));
                    AppPrefs.SearchPrefs.setMatchMode(index);
                    optionsListener.onOptionsChanged(SearchOptionsAdapter.this);
                }
            };
    private CompoundButton.OnCheckedChangeListener caseSensitiveListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppPrefs.SearchPrefs.setCaseSensitive(isChecked);
                    optionsListener.onOptionsChanged(SearchOptionsAdapter.this);
                }
            };
    /**
     * Acts as a single-choice group over the color row: the tapped circle is checked and its
     * background color saved as the highlight, and every other checked sibling is cleared. Each
     * child of the row is cast to CircleView, so the row must hold nothing else.
     */
    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewGroup parent = (ViewGroup) view.getParent();
            CircleView checkedCircle;
            for (int i = 0; i < parent.getChildCount(); i++) {
                checkedCircle = (CircleView) parent.getChildAt(i);
                if (view == checkedCircle) {
                    checkedCircle.setChecked(true);
                    AppPrefs.SearchPrefs.setHighlightColor(checkedCircle.getBackgroundColor());
                    continue;
                }
                if (checkedCircle.isChecked()) checkedCircle.setChecked(false);
            }
            // The listener is told once, after the whole row has been updated.
            optionsListener.onOptionsChanged(SearchOptionsAdapter.this);
        }
    };

    public SearchOptionsAdapter(Context context) {
        super();
        iconColor = ThemeUtils.getThemeColor(context, R.attr.colorIcon);
    }

    /**
     * Builds one square circle of the given size, filled with the color resource. It starts
     * checked only when its resolved ARGB value equals the saved highlight exactly, so a saved
     * color outside this palette leaves every circle unchecked.
     */
    private void addColorCircle(ViewGroup parent, int size, int padding, int resId,
                                int selectedColor) {
        Context context = parent.getContext();
        int color = ContextCompat.getColor(context, resId);
        CircleView circleView = new CircleView(context);
        circleView.setOnClickListener(colorClickListener);
        circleView.setId(View.generateViewId());
        circleView.setPadding(padding, padding, padding, padding);
        circleView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        circleView.setBackgroundColor(color);
        if (color == selectedColor) {
            circleView.setChecked(true);
        }
        parent.addView(circleView);
    }

    /**
     * The dropdown view is reused, so circles are built only for a freshly inflated panel; on a
     * reused panel the checked circle is whichever one the last tap left checked.
     */
    private void populateColors(View parentView) {
        LinearLayout colorsList = parentView.findViewById(R.id.search_option_colors);
        if (colorsList.getChildCount() > 0) {
            return; // circles already in place
        }

        // Each circle is 48dp square with 8dp padding on every side, converted to pixels for the
        // current screen.
        int circleSize = ScreenUtils.dpToPx(48.0F);
        int circlePadding = ScreenUtils.dpToPx(8.0F);
        int selectedColor = AppPrefs.SearchPrefs.getHighlightColor();

        // The call order sets the order of the sixteen colors in the row.
        addColorCircle(colorsList, circleSize, circlePadding, R.color.red_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.pink_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.purple_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.purple_deep_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.indigo_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.blue_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.blue_light_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.cyan_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.green_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.green_light_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.lime_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.yellow_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.amber_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.orange_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.orange_deep_400, selectedColor);
        addColorCircle(colorsList, circleSize, circlePadding, R.color.brown_400, selectedColor);
    }

    /**
     * Restores each control from the saved preferences and only then attaches its handler. On a
     * freshly inflated panel no handler is attached yet, so restoring the saved choice neither
     * writes preferences nor notifies the listener. The stored operator and match mode are used as
     * child positions, so they must lie within each group's button count.
     */
    private void bindMatchOptions(View parentView) {
        RadioGroup operatorRadioGroup = parentView.findViewById(R.id.search_match_all_any);
        RadioButton operatorRadioButton =
                (RadioButton) operatorRadioGroup.getChildAt(AppPrefs.SearchPrefs.getOperator());
        operatorRadioButton.setChecked(true);
        operatorRadioGroup.setOnCheckedChangeListener(matchAllAnyListener);

        RadioGroup matchModeRadioGroup = parentView.findViewById(R.id.search_match_contains_exact);
        RadioButton matchModeRadioButton =
                (RadioButton) matchModeRadioGroup.getChildAt(AppPrefs.SearchPrefs.getMatchMode());
        matchModeRadioButton.setChecked(true);
        matchModeRadioGroup.setOnCheckedChangeListener(matchContainsExactListener);

        CheckBox caseSensitiveCheckBox = parentView.findViewById(R.id.search_match_case);
        caseSensitiveCheckBox.setChecked(AppPrefs.SearchPrefs.isCaseSensitive());
        caseSensitiveCheckBox.setOnCheckedChangeListener(caseSensitiveListener);
    }

    public void setOptionsListener(OnOptionsChangedListener listener) {
        optionsListener = listener;
    }

    /**
     * One entry only: the spinner always sits on position 0, and that one position stands for the
     * whole options panel.
     */
    @Override
    public int getCount() {
        return 1;
    }

    /**
     * No data lies behind the entry, so the position itself serves as both item and id.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates the panel only when no view is reused, but rebinds the controls every time so they
     * show the current preferences.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.search_item_options, parent, false);
        }
        bindMatchOptions(view);
        populateColors(view);
        return view;
    }

    /**
     * Draws the closed spinner as a one-line summary; the styling is applied only to a newly
     * inflated view, and a reused view keeps it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            textView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1,
                    parent, false);
            textView.setTextColor(iconColor);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setPadding(0, 0, 0, 0);
        } else {
            textView = (TextView) convertView;
        }

        // An operator value of 1 is shown as any; every other value is shown as all.
        boolean matchAny = VersesProvider
                .CaseMode.operatorValue(AppPrefs.SearchPrefs.getOperator()) == 1;
        boolean matchExact = VersesProvider.CaseMode.isExact(AppPrefs.SearchPrefs.getMatchMode());
        boolean caseSensitive = VersesProvider.CaseMode.isCaseSensitive(AppPrefs.SearchPrefs.getCaseMode());

        StringBuilder builder = new StringBuilder();
        // Landscape or large screens get full words, other screens one-letter codes. For example,
        // any terms, contains mode and case-sensitive gives "Any/Contains/Case" or "Y/C/C", while
        // all terms with exact mode and no case gives "All/Exact" or "A/E".
        if (OrientationUtils.isLandscape() || OrientationUtils.isLargeScreen()) {
            builder.append(
                    matchAny ? "Any" : "All");
            builder.append("/");
            if (matchExact) {
                builder.append("Exact");
            } else {
                builder.append("Contains");
            }
            // The case part, with its separator, appears only when matching is case-sensitive.
            if (caseSensitive) {
                builder.append("/");
                builder.append("Case");
            }
        } else {
            builder.append(
                    matchAny ? "Y" : "A");
            builder.append("/");
            if (matchExact) {
                builder.append("E");
            } else {
                builder.append("C");
            }
            if (caseSensitive) {
                builder.append("/");
                builder.append("C");
            }
        }

        textView.setText(builder);
        return textView;
    }

}
