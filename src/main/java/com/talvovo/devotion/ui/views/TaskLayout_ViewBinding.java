/*
 * Binds the four TaskLayout buttons from the inflated view. Each is looked up by id, cast to
 * FloatingActionButton, stored in its field and given a click listener that forwards to
 * onTaskClick. DebouncingOnClickListener ignores clicks that follow a handled one too closely.
 * unbind keeps no references and does nothing.
 */
package com.talvovo.devotion.ui.views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talvovo.devotion.R;

public final class TaskLayout_ViewBinding implements Unbinder {
	public TaskLayout_ViewBinding(final TaskLayout target, View source) {
		View view;
		// findRequiredView fails with an error naming this field and method when the id is
		// missing, so each of these four ids must exist in the inflated layout.
		view = Utils.findRequiredView(source, R.id.share, "field 'share' and method 'onTaskClick'");
		target.share = Utils.castView(view, R.id.share, "field 'share'", FloatingActionButton.class);
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onTaskClick(clicked);
			}
		});
		view = Utils.findRequiredView(source, R.id.read_versions, "field 'readVersions' and method 'onTaskClick'");
		target.readVersions = Utils.castView(view, R.id.read_versions, "field 'readVersions'", FloatingActionButton.class);
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onTaskClick(clicked);
			}
		});
		view = Utils.findRequiredView(source, R.id.read_chapter, "field 'readChapter' and method 'onTaskClick'");
		target.readChapter = Utils.castView(view, R.id.read_chapter, "field 'readChapter'", FloatingActionButton.class);
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onTaskClick(clicked);
			}
		});
		view = Utils.findRequiredView(source, R.id.read_site, "field 'readSite' and method 'onTaskClick'");
		target.readSite = Utils.castView(view, R.id.read_site, "field 'readSite'", FloatingActionButton.class);
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onTaskClick(clicked);
			}
		});
	}

	@Override
	public void unbind() {
	}
}
