package com.pelnobex.campusm.object;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.GuideWeb;
import com.pelnobex.campusm.fragment.LocationPicker;

import java.util.HashMap;

/**
 * Reads the campusm:// links of the app's pages into actions: the screen that shows each, with its
 * arguments.
 */
public class ActionBroker {
	private static final String LEGACY_RESOURCE = "campusm://resource";
	/**
	 * Used only to reach cmApp, for the database and the current profile.
	 */
	private final Context context;

	public ActionBroker(Context context) {
		this.context = context;
	}

	public static class ActionInstance {
		private final String description;
		private final Class<? extends Fragment> screen;
		/**
		 * Filled by the parser that builds the action, then handed over as the fragment's
		 * arguments.
		 */
		private final Bundle extras = new Bundle();

		public ActionInstance(String description, Class<? extends Fragment> screen) {
			this.description = description;
			this.screen = screen;
		}

		public String getDescription() {
			return description;
		}

		public Class<? extends Fragment> getScreen() {
			return screen;
		}

		public Bundle getExtras() {
			return extras;
		}
	}

	/** campusm://&lt;action&gt;?&lt;params&gt; for an action the app has a screen for, else null. */
	public ActionInstance parseUrlAction(String url) {
		Uri uri = Uri.parse(url);
		// Only the locationPicker host is recognised; any other host gives null.
		if ("locationPicker".equals(uri.getHost())) {
			ActionInstance action = new ActionInstance("locationPicker", LocationPicker.class);
			// cbid is stored even when the link has none, as null.
			action.extras.putString(LocationPicker.TAG_EXTRA_PARAMS, uri.getQueryParameter("cbid"));
			String lat = uri.getQueryParameter("lat");
			String lng = uri.getQueryParameter("lng");
			// A start location needs both lat and lng, and with either one missing neither is set:
			// lat=50.7&lng=-3.5, for example, gives those two doubles. A value that is not a
			// number throws NumberFormatException to the caller.
			if (lat != null && lng != null) {
				action.extras.putDouble(LocationPicker.TAG_EXTRA_LOCATION_LAT, Double.parseDouble(lat));
				action.extras.putDouble(LocationPicker.TAG_EXTRA_LOCATION_LNG, Double.parseDouble(lng));
				// zoom is read only when a start location was given.
				String zoom = uri.getQueryParameter("zoom");
				if (zoom != null) {
					action.extras.putFloat(LocationPicker.TAG_EXTRA_LOCATION_ZOOM, Float.parseFloat(zoom));
				}
			}
			return action;
		}
		return null;
	}

	/** campusm://resource&lt;item number&gt;: the profile's guide page of that number, else null. */
	public ActionInstance parseUrlActionLegacy(String url) {
		if (!url.startsWith(LEGACY_RESOURCE)) {
			return null;
		}
		String itemNo = url.substring(LEGACY_RESOURCE.length());
		cmApp app = (cmApp) context.getApplicationContext();
		HashMap<String, String> page = app.dh.getGuidePage(itemNo, app.profileId);
		// An item number the profile has no page for gives null.
		if (page == null) {
			return null;
		}
		ActionInstance action = new ActionInstance("guide", GuideWeb.class);
		action.extras.putString("itemNo", itemNo);
		action.extras.putString("title", page.get("title"));
		action.extras.putString("itemHTML", page.get("html"));
		action.extras.putString("itemCSS", page.get("css"));
		return action;
	}
}
