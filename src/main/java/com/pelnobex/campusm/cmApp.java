/*
 * Holds the app-wide state that screens read through getApplication(): the user's identity and
 * profile, the server's startup content and the shown feeds. loadState and saveState move a set of
 * these fields to and from the cmPrefs preferences, storing the feed list as JSON. callService
 * builds an XML request for one named service of the server and returns its answer as maps, or
 * null on failure. The do* methods use it to fetch the profiles, the current profile and the
 * startup content, storing the startup content through DataHelper and switching the language
 * strings to match. The class also keeps the last known device location and offers helpers for the
 * cache directory and the profile list.
 */
package com.pelnobex.campusm;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.exeterevents.R;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class cmApp extends Application {
	/**
	 * Dbg reads this flag: while it is false, debug and verbose lines are dropped and only errors
	 * are logged.
	 */
	public static boolean DEBUG = false;
	public static final String INSIGHT_HIT_SESSION = "session";
	public static final String INSIGHT_HIT_PAGE = "page";
	public static Activity currentActivity;
	public static Location currentLocation;
	/** Set, under the cmApp class monitor that is then notified, once the tutorial page has been shown; Main's pre-seed waits for it. */
	public static Boolean hasShowTutorialPage = false;

	/**
	 * Loaded from the raw defaults resource in onCreate; callService reads baseURL from it.
	 */
	public Properties defaults = new Properties();
	public DataHelper dh;

	public boolean isBigMem, doneUpgrade, firstRunWipeSinceUpgradeER, hasUsedLDAPProfile;
	public String deviceToken, personId, password, profileId, firstName, surname, email, optOut;
	public String appIcon, appName, androidMarketplaceUrl, profilesLastUpdated, rolesLastUpdated;
	public long startupTime, availableFeedsLUD = -1;
	public ArrayList<String> availableFeeds, userAppRoles;
	/**
	 * feeds holds the shown feeds as maps with code and desc, in display order; it is the only
	 * list that saveState persists, and NewsManager edits it.
	 */
	public ArrayList<Object> feeds, profileGroups, alerts;
	public Object adverts, menu, hpNews, currentResources, latestResources, webUIComponents, services, webUIToolbars, positionsFavourites, loccats;
	public HashMap<String, String> startupData, aroundsel, searchsel;
	public HashMap<String, ArrayList<HashMap<String, Object>>> locationMaps;
	public HashMap<String, Boolean> doneStartup, profileDoneStartup;
	public HashMap<String, Object> serviceUsernames;
	private Runnable goHomeListener;

	@Override
	public void onCreate() {
		super.onCreate();
		// Each process starts with the tutorial marked as not yet shown.
		hasShowTutorialPage = false;
		try {
			InputStream in = getResources().openRawResource(R.raw.defaults);
			defaults.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		dh = new DataHelper(this);
	}

	/** Restores the stored user fields from the "cmPrefs" preferences. */
	public void loadState() {
		SharedPreferences prefs = getSharedPreferences("cmPrefs", MODE_PRIVATE);
		personId = prefs.getString("personId", null);
		password = prefs.getString("password", null);
		profileId = prefs.getString("profileId", null);
		firstName = prefs.getString("firstName", null);
		surname = prefs.getString("surname", null);
		email = prefs.getString("email", null);
		optOut = prefs.getString("optOut", null);
		deviceToken = prefs.getString("deviceToken", null);
		profilesLastUpdated = prefs.getString("profilesLastUpdated", null);
		rolesLastUpdated = prefs.getString("rolesLastUpdated", null);
		doneUpgrade = prefs.getBoolean("doneUpgrade", false);
		firstRunWipeSinceUpgradeER = prefs.getBoolean("firstRunWipeSinceUpgradeER", false);
		hasUsedLDAPProfile = prefs.getBoolean("hasUsedLDAPProfile", false);
		// The stored default "null" parses to a null list, so feeds stays null until doStartup
		// fills it.
		feeds = new Gson().fromJson(prefs.getString("feeds", "null"), new TypeToken<ArrayList<HashMap<String, String>>>() {
		}.getType());
	}

	public void saveState() {
		// All fields go in one edit, and commit writes them synchronously.
		getSharedPreferences("cmPrefs", MODE_PRIVATE).edit()
				.putString("personId", personId)
				.putString("password", password)
				.putString("profileId", profileId)
				.putString("firstName", firstName)
				.putString("surname", surname)
				.putString("email", email)
				.putString("optOut", optOut)
				.putString("deviceToken", deviceToken)
				.putString("profilesLastUpdated", profilesLastUpdated)
				.putString("rolesLastUpdated", rolesLastUpdated)
				.putBoolean("doneUpgrade", doneUpgrade)
				.putBoolean("firstRunWipeSinceUpgradeER", firstRunWipeSinceUpgradeER)
				.putBoolean("hasUsedLDAPProfile", hasUsedLDAPProfile)
				.putString("feeds", new Gson().toJson(feeds))
				.commit();
	}

	/**
	 * Calls a service of the campus server with the given name and value pairs. Returns its answer,
	 * or null when it can't be reached or answers an error.
	 */
	public HashMap<String, Object> callService(String service, String... fields) {
		try {
			Document document = DocumentHelper.createDocument();
			Element root = document.addElement(new QName(service + "Request", new Namespace("", "http://service.example/schema")));
			// fields alternate names and values: ("personId", p, "password", w), for example,
			// gives two child elements. An odd count throws at fields[i + 1], which the catch
			// turns into a null return.
			for (int i = 0; i < fields.length; i += 2) {
				NetworkHelper.createdom4jElementWithContent(root, fields[i], fields[i + 1]);
			}
			ServiceConnect sc = new ServiceConnect();
			sc.app = this;
			sc.dom4jpayload = document;
			// The service name is appended to baseURL, so the startup service, for example, is
			// posted to baseURL/startup.
			sc.url = defaults.getProperty("baseURL") + "/" + service;
			HashMap<String, Object> results = sc.callService();
			HashMap<String, Object> status = (HashMap<String, Object>) results.get("returnStatus");
			// An answer whose returnStatus has type E is logged with its desc and reported as
			// null, the same as a failed connection.
			if (status != null && "E".equals(status.get("type"))) {
				Dbg.e("cmApp", service + ": " + status.get("desc"));
				return null;
			}
			return results;
		} catch (Exception e) {
			Dbg.e("cmApp", service + ": " + e);
			return null;
		}
	}

	/** Fetches the profile groups, each with its profiles. */
	public boolean doGetListProfiles(Context context) {
		HashMap<String, Object> results = callService("listProfiles");
		if (results == null) {
			return false;
		}
		// list turns a lone group, or no groups at all, into a list as well.
		profileGroups = ServiceConnect.list(results.get("profileGroups"));
		profilesLastUpdated = (String) results.get("profilesLastUpdated");
		return true;
	}

	/** The person's current profile, or null when the server doesn't know the person. */
	public String doGetCurrentProfile(Context context) {
		HashMap<String, Object> results = callService("getCurrentProfile", "personId", personId, "password", password);
		// A failed call also gives null.
		return results == null ? null : (String) results.get("profileId");
	}

	/**
	 * Fetches and stores the profile's startup content. Unless keepFeeds, the shown feeds become all
	 * of the profile's; with upgrade, the upgrade is marked done.
	 */
	public boolean doStartup(Context context, boolean keepFeeds, boolean upgrade) {
		HashMap<String, Object> results = callService("startup", "personId", personId, "profileId", profileId);
		if (results == null) {
			return false;
		}
		// storeStartup replaces everything stored for the profile in one transaction, and the
		// cached values below are then rebuilt from it.
		dh.storeStartup(profileId, results);
		if (startupData == null) {
			startupData = new HashMap<String, String>();
		}
		// putAll merges, so keys from an earlier startup stay unless this answer has them too.
		startupData.putAll(dh.getStartupData(profileId));
		switchLanguagePack();
		// A null feeds list is always refilled, even with keepFeeds; this happens, for example, on
		// a first start when loadState found no stored feeds.
		if (!keepFeeds || feeds == null) {
			feeds = dh.getFeeds(profileId);
		}
		if (upgrade) {
			doneUpgrade = true;
		}
		// Saved last, so feeds and doneUpgrade are persisted only after the startup content has
		// been stored.
		saveState();
		return true;
	}

	public void switchLanguagePack() {
		DataHelper.setLanguage(dh.getLanguageStrings(profileId));
	}

	/** Downloads the startup's images into the cache, moving the dialog's progress as each arrives. */
	public void doPreSeedImages(Activity activity, final ProgressDialog dialog) {
		ArrayList<String> images = dh.getImages(profileId);
		// Progress runs from 0 to the image count, and each image counts whether or not its
		// download worked.
		dialog.setMax(images.size());
		for (int i = 0; i < images.size(); i++) {
			try {
				// Each image is cached as cacheDir/images/<last path segment>, so two URLs ending
				// in the same name write to one file.
				NetworkHelper.download(images.get(i), new File(getCacheDir(), "images/" + Uri.parse(images.get(i)).getLastPathSegment()));
			} catch (IOException e) {
				Dbg.e("cmApp", "Pre-seed failed: " + images.get(i) + ": " + e);
			}
			final int done = i + 1;
			// The dialog is changed on the UI thread, while the downloads run in the calling
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.setProgress(done);
				}
			});
		}
	}

	private HashMap<String, Object> getProfile(String id) {
		if (profileGroups != null) {
			// Searches every group's profiles in order and returns the first one with a matching
			// id; a null id, or no profile groups, gives null.
			for (Object group : profileGroups) {
				for (Object profile : ServiceConnect.list(((HashMap<String, Object>) group).get("profiles"))) {
					if (id != null && id.equals(((HashMap<String, Object>) profile).get("id"))) {
						return (HashMap<String, Object>) profile;
					}
				}
			}
		}
		return null;
	}

	public String getSplashURLByProfileID(String id) {
		HashMap<String, Object> profile = getProfile(id);
		return profile == null ? null : (String) profile.get("splashURL");
	}

	public String getProfileDescriptionByProfileID(String id) {
		HashMap<String, Object> profile = getProfile(id);
		return profile == null ? null : (String) profile.get("desc");
	}

	public RecentManager getRecentManager() {
		// A new RecentManager is made on each call, holding only the shared DataHelper.
		return new RecentManager(dh);
	}

	/** Clears the location data that belongs to the previous profile. */
	public void updateLocsOnProfileChange() {
		if (locationMaps != null) locationMaps.clear();
		if (aroundsel != null) aroundsel.clear();
		if (searchsel != null) searchsel.clear();
		positionsFavourites = null;
		loccats = null;
	}

	/** Takes the newest last known location of the enabled providers, where there is one. */
	public void updateCurrentLocation() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				// A provider's location replaces the current one only when its time is the same or
				// later, so the newest fix wins. The location kept from an earlier call takes part
				// in the comparison too.
				if (location != null && (currentLocation == null || location.getTime() >= currentLocation.getTime())) {
					currentLocation = location;
				}
			}
		} catch (SecurityException e) {
			Dbg.e("cmApp", "No location permission");
		}
	}

	public void addHitToInsight(String type, String value) {
		dh.addHit(type, value);
	}

	public void deleteCacheDir() {
		delete(getCacheDir());
	}

	/**
	 * Deletes depth first: each child's contents go before the child itself, because File.delete
	 * fails on a non-empty directory. The directory passed in is emptied but kept.
	 */
	private static void delete(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				delete(file);
				file.delete();
			}
		}
	}

	public void removeGoHomeListener() {
		goHomeListener = null;
	}

	public void setAlerts(ArrayList<Object> alerts) {
		this.alerts = alerts;
	}
}
