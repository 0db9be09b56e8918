package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.style.ShapeStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of presets. Tapping a row loads its style and hands it to the effects listener, which
 * makes it the current style of every page. The row stays checked until another style is picked.
 */
public abstract class PresetLayoutBase extends ListView implements ItemSelectionListener {
	private final PresetAdapter adapter = new PresetAdapter();
	private ItemDetailsView effectsListener;
	private ShapeStyle loaded;

	public PresetLayoutBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A preset that cannot be read leaves the current style as it is.
				ShapeStyle style = adapter.getItem(position).loadPreset();
				if (style != null) {
					loaded = style;
					adapter.selectedPosition = position;
					adapter.notifyDataSetChanged();
					effectsListener.showItem(style);
				}
			}
		});
	}

	protected void setItems(List<PresetItem> items) {
		adapter.items.clear();
		adapter.items.addAll(items);
		adapter.selectedPosition = -1;
		adapter.notifyDataSetChanged();
	}

	public void setEffectsListener(ItemDetailsView listener) {
		this.effectsListener = listener;
	}

	@Override
	public void onItemPicked(ShapeStyle item) {
		// Any other style than the one loaded here clears the checked row.
		if (item != loaded && adapter.selectedPosition >= 0) {
			adapter.selectedPosition = -1;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * One stored preset, titled for the list and read only when picked.
	 */
	public static abstract class PresetItem {
		private final String title;

		PresetItem(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public abstract ShapeStyle loadPreset();
	}

	private static class PresetAdapter extends BaseAdapter {
		final List<PresetItem> items = new ArrayList<>();
		int selectedPosition = -1;

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public PresetItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.widget_verse_configure_list_item_radio, parent, false);
				convertView.findViewById(R.id.progress).setVisibility(GONE);
			}
			TextView title = convertView.findViewById(android.R.id.text1);
			title.setText(getItem(position).getTitle());
			((CheckableLinearLayout) convertView).setChecked(position == selectedPosition);
			return convertView;
		}
	}
}
