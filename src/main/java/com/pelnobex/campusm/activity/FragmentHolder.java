/*
 * Hosts every screen in the activity's content area. On a fresh start, onCreate puts the Home list
 * there, and each later screen replaces the shown one through show, which adds the change to the
 * back stack so Back returns to the previous screen. Screens are reached in two ways: navigate
 * picks a fragment class by number, and performAction instantiates the screen class an
 * ActionBroker action names and hands it the action's extras as arguments. The action bar helpers
 * swap the title for a Done/Discard custom view and back again. Back is offered first to a shown
 * GuideWeb screen.
 */
package com.pelnobex.campusm.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.exeterevents.R;
import com.pelnobex.campusm.fragment.GuideWeb;
import com.pelnobex.campusm.fragment.News;
import com.pelnobex.campusm.fragment.NewsItems;
import com.pelnobex.campusm.fragment.WebPage;
import com.pelnobex.campusm.object.ActionBroker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts the app's screens: the home list of the profile's menu, and each screen opened from it on
 * the back stack.
 */
public class FragmentHolder extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start, because after a recreation the fragment manager restores Home and
		// the back stack itself, and adding again would put a second Home under it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Home()).commit();
			// An NFC launch opens its web page straight away on top of Home, so Back from that
			// page lands on the home list.
			if (getIntent().getBooleanExtra("nfcnotification", false)) {
				Bundle args = new Bundle();
				args.putString("url", getIntent().getStringExtra("nfcurl"));
				navigate(17, args);
			}
		}
	}

	/** The home list: the profile's menu items. */
	public static class Home extends ListFragment {
		private ArrayList<HashMap<String, String>> items;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			cmApp app = (cmApp) getActivity().getApplication();
			// Rows are the current profile's menu table rows in stored position order, each a map
			// with type, desc and itemNo keys.
			items = app.dh.getMenu(app.profileId);
			setListAdapter(new SimpleAdapter(getActivity(), items, android.R.layout.simple_list_item_1, new String[] { "desc" }, new int[] { android.R.id.text1 }));
		}

		@Override
		public void onResume() {
			super.onResume();
			getActivity().setTitle(R.string.app_name);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// Only the NEWS and GUIDE types open anything; a row of any other type does nothing on
			// click.
			HashMap<String, String> item = items.get(position);
			FragmentHolder holder = (FragmentHolder) getActivity();
			if ("NEWS".equals(item.get("type"))) {
				Bundle args = new Bundle();
				args.putString("desc", item.get("desc"));
				News news = new News();
				news.setArguments(args);
				holder.show(news);
			} else if ("GUIDE".equals(item.get("type"))) {
				holder.performAction(new ActionBroker(holder).parseUrlActionLegacy("campusm://resource" + item.get("itemNo")));
			}
		}
	}

	private void show(Fragment fragment) {
		// replace drops the shown fragment, and addToBackStack(null) records the change so that
		// Back undoes it and brings the previous screen back.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
	}

	/** Opens screen 13 (a feed's items: title, feedindex) or 17 (a web page: url). */
	public void navigate(int id, Bundle args) {
		Fragment fragment;
		if (id == 13) {
			fragment = new NewsItems();
		} else if (id == 17) {
			fragment = new WebPage();
		} else {
			// An unknown id is only logged, and the current screen stays.
			Dbg.e("FragmentHolder", "No screen " + id);
			return;
		}
		fragment.setArguments(args);
		show(fragment);
	}

	public void performAction(ActionBroker.ActionInstance action) {
		performAction(action, null);
	}

	/** Opens the action's screen; the caller, if any, becomes its target. */
	public void performAction(ActionBroker.ActionInstance action, Fragment caller) {
		try {
			// newInstance needs a public no-argument constructor on the screen class; a failure
			// while building or showing the screen is logged, and the current screen stays.
			Fragment fragment = action.getScreen().newInstance();
			fragment.setArguments(action.getExtras());
			if (caller != null) {
				// Request code 0; the opened screen can reach its caller through
				// getTargetFragment.
				fragment.setTargetFragment(caller, 0);
			}
			show(fragment);
		} catch (Exception e) {
			Dbg.e("FragmentHolder", "Can't open " + action.getDescription() + ": " + e);
		}
	}

	/** Replaces the action bar's title with Done and, where there is a discard listener, Discard. */
	public void setDoneDiscardActionBar(View.OnClickListener done, View.OnClickListener discard) {
		View bar = getLayoutInflater().inflate(R.layout.actionbar_done_discard, null);
		bar.findViewById(R.id.actionbar_done).setOnClickListener(done);
		// Without a discard listener the Discard button is hidden, which gives the Done-only bar
		// that setDoneActionBar asks for.
		if (discard == null) {
			bar.findViewById(R.id.actionbar_discard).setVisibility(View.GONE);
		} else {
			bar.findViewById(R.id.actionbar_discard).setOnClickListener(discard);
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(bar);
		actionBar.setDisplayShowCustomEnabled(true);
		// The title is hidden so that only the custom view shows; resetActionBar turns both flags
		// back.
		actionBar.setDisplayShowTitleEnabled(false);
	}

	public void setDoneActionBar(View.OnClickListener done) {
		setDoneDiscardActionBar(done, null);
	}

	public void resetActionBar() {
		resetActionBar(true);
	}

	/** Brings back the usual action bar, rebuilding its menu if asked. */
	public void resetActionBar(boolean invalidateMenu) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		if (invalidateMenu) {
			// This makes the activity build the options menu again through onCreateOptionsMenu.
			supportInvalidateOptionsMenu();
		}
	}

	/** Keeps the shown feeds, in their order, for the next start. */
	public void sendFeedsBackHome() {
		((cmApp) getApplication()).saveState();
	}

	@Override
	public void onBackPressed() {
		Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
		// A shown GuideWeb gets the Back press first; when its onBackPressed returns true it has
		// handled the press, and the back stack is not popped.
		if (shown instanceof GuideWeb && ((GuideWeb) shown).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}
