/*
 * Lets the user pick a profile in two steps on one list: the groups first, then the chosen group's
 * profiles, with the profiles field telling which step is showing. Picking a profile calls the
 * server's registerPerson service on a worker thread under a progress dialog. Back on the UI
 * thread, it stores the returned personId and password with the new profileId, marks the upgrade
 * as not done, saves state and starts Main before finishing.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The profile groups, then the chosen group's profiles. Choosing a profile registers a new person
 * for it with the server and starts the app again, with the upgrade to that profile pending.
 */
public class SelectProfileGroup extends ListActivity {
	private cmApp app;
	/**
	 * Null while the groups are shown, and the chosen group's profiles after a group is picked;
	 * onListItemClick and onBackPressed use it to tell the two steps apart.
	 */
	private ArrayList<Object> profiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (cmApp) getApplication();
		showList(app.profileGroups, "Select your group");
	}

	private void showList(ArrayList<Object> entries, String title) {
		// Titles go through the language strings, so a translation shows where the profile
		// supplies one.
		setTitle(DataHelper.getDatabaseString(title));
		setListAdapter(new SimpleAdapter(this, (List) entries, android.R.layout.simple_list_item_1, new String[] { "desc" }, new int[] { android.R.id.text1 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HashMap<String, Object> entry = (HashMap<String, Object>) getListAdapter().getItem(position);
		if (profiles == null) {
			// list also covers a group whose answer held a lone profile as a map, or no profiles
			// at all.
			profiles = ServiceConnect.list(entry.get("profiles"));
			showList(profiles, "Select your profile");
		} else {
			register((String) entry.get("id"));
		}
	}

	@Override
	public void onBackPressed() {
		if (profiles != null) {
			// Back from the profiles returns to the groups instead of leaving the activity.
			profiles = null;
			showList(app.profileGroups, "Select your group");
		} else {
			super.onBackPressed();
		}
	}

	private void register(final String profileId) {
		final ProgressDialog dialog = ProgressDialog.show(this, DataHelper.getDatabaseString("Please wait..."), DataHelper.getDatabaseString("Loading ..."), true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The call runs off the UI thread; a null result means either that the server
				// could not be reached or that it answered with an error status.
				final HashMap<String, Object> results = app.callService("registerPerson", "profileId", profileId);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (results == null) {
							new AlertDialog.Builder(SelectProfileGroup.this).setMessage(DataHelper.getDatabaseString("Registration failed. Please try again."))
									.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
							return;
						}
						app.personId = (String) results.get("personId");
						app.password = (String) results.get("password");
						app.profileId = profileId;
						// Cleared so that the new profile's upgrade counts as pending; doStartup
						// called with upgrade sets it to true again.
						app.doneUpgrade = false;
						// The new person and profile are written to the preferences before Main
						// starts.
						app.saveState();
						startActivity(new Intent(SelectProfileGroup.this, Main.class));
						finish();
					}
				});
			}
		}).start();
	}
}
