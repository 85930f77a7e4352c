/*
 * Lists the items of one shown feed, picked by its index in cmApp.feeds and read from the current
 * profile's stored feed items by the feed's code. A tap opens the item's link in screen 17 through
 * FragmentHolder.navigate, so the hosting activity has to be a FragmentHolder.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen 13: the items of one shown feed (arguments title, feedindex); an item opens its link.
 */
public class NewsItems extends ListFragment {
	private ArrayList<HashMap<String, String>> items;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		cmApp app = (cmApp) getActivity().getApplication();
		// feedindex counts within the shown feeds, not all of the profile's feeds, so it has to
		// match the list the caller took it from.
		HashMap feed = (HashMap) app.feeds.get(getArguments().getInt("feedindex"));
		items = app.dh.getFeedItems((String) feed.get("code"), app.profileId);
		setListAdapter(new SimpleAdapter(getActivity(), items, android.R.layout.simple_list_item_1, new String[] { "title" }, new int[] { android.R.id.text1 }));
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getArguments().getString("title"));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Bundle args = new Bundle();
		// The item's link becomes the url argument that screen 17 loads.
		args.putString("url", items.get(position).get("link"));
		((FragmentHolder) getActivity()).navigate(17, args);
	}
}
