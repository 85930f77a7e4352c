/*
 * Lets the user choose which of the profile's feeds are shown. The list holds every stored feed in
 * multiple-choice mode, ticked where the feed's code appears in cmApp.feeds. Each tap rebuilds
 * cmApp.feeds from the ticked rows.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every feed of the profile, ticked where it is shown; ticking one shows it, unticking hides it.
 */
public class NewsManager extends ListFragment {
	private cmApp app;
	private ArrayList<Object> allFeeds;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		app = (cmApp) getActivity().getApplication();
		allFeeds = app.dh.getFeeds(app.profileId);
		setListAdapter(new SimpleAdapter(getActivity(), (List) allFeeds, android.R.layout.simple_list_item_multiple_choice, new String[] { "desc" }, new int[] { android.R.id.text1 }));
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		for (int i = 0; i < allFeeds.size(); i++) {
			for (Object shown : app.feeds) {
				// Feeds are matched by code, because the shown list and the stored list hold
				// different map objects.
				if (((HashMap) shown).get("code").equals(((HashMap) allFeeds.get(i)).get("code"))) {
					getListView().setItemChecked(i, true);
				}
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Cleared and refilled from the ticks, so the shown feeds take the stored order of all
		// feeds, e.g. ticking feeds 3 then 1 gives 1, 3. The change stays in memory until
		// saveState runs.
		app.feeds.clear();
		for (int i = 0; i < allFeeds.size(); i++) {
			if (l.isItemChecked(i)) {
				app.feeds.add(allFeeds.get(i));
			}
		}
	}
}
