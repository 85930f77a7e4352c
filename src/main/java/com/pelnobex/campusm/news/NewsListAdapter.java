/*
 * Draws one row per shown feed, putting the feed's desc into feed_desc and showing the drag handle
 * only in edit mode. Rows are reused from convertView, so each call sets both the text and the
 * handle's visibility.
 */
package com.pelnobex.campusm.news;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnobex.campusm.exeterevents.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the shown feeds, by name; in edit mode each shows its drag handle.
 */
public class NewsListAdapter extends ArrayAdapter<Object> {
	private final Activity activity;
	private final int resource;
	private boolean editMode = false;

	public NewsListAdapter(Context context, int resource, Activity activity, ArrayList<Object> feeds) {
		super(context, resource, feeds);
		this.activity = activity;
		this.resource = resource;
	}

	public void setEditMode(boolean editMode) {
		// This takes effect as rows are drawn; rows already on screen change only once the list is
		// redrawn, for example after notifyDataSetChanged.
		this.editMode = editMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(resource, parent, false);
		((TextView) row.findViewById(R.id.feed_desc)).setText((String) ((HashMap) getItem(position)).get("desc"));
		// Set on every call, reused rows included, so a recycled row never keeps the other mode's
		// handle.
		row.findViewById(R.id.drag_handle).setVisibility(editMode ? View.VISIBLE : View.GONE);
		return row;
	}
}
