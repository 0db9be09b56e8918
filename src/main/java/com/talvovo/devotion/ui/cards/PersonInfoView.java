/*
 * Row with a title and a content text, built in code rather than from XML attributes. A tap on the
 * content text is passed to the Callback with this row as the view, so the callback can read the
 * id that the caller set with setId.
 */
package com.talvovo.devotion.ui.cards;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvovo.devotion.R;

public class PersonInfoView extends LinearLayout {

    private Callback callback;

    @BindView(R.id.title)
    TextView tvTitle;
    @BindView(R.id.content)
    TextView tvContent;

    public PersonInfoView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.person_info_view, this, true);
        ButterKnife.bind(this, this);
    }

    @OnClick(R.id.content)
    void onClicked(View view) {
        if (callback != null)
            callback.onClick(this);
    }

    public void setCallback(Callback action) {
        callback = action;
    }

    public void setContent(String content) {
        tvContent.setText(content);
    }

    /**
     * Disabling only clears the content background. The click handler stays attached, so callers
     * decide in the callback whether a click counts.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            tvContent.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setTitle(int resourceId) {
        tvTitle.setText(resourceId);
    }

    public interface Callback {
        void onClick(View view);
    }
}
