/*
 * Runs the splash-screen startup. It checks external storage, restores the shared cmApp state and
 * registers for push messages, then takes one of three paths. With no stored person id, it fetches
 * the profile list on a background thread and, on success, opens the profile-group picker. With a
 * person id but no finished upgrade, doUpgrade runs in the background, followed by image
 * pre-seeding and then the home screen; otherwise startup data is loaded and FragmentHolder opens
 * directly. Background threads post their results back through Runnable fields with runOnUiThread,
 * and they all share the one m_ProgressDialog, which is only closed through dismissProgressDialog.
 */
package com.pelnobex.campusm.startup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Window;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.exeterevents.R;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class Main extends Activity {
	/**
	 * Holds the most recently started background task; each startup path overwrites it just before
	 * starting its own thread.
	 */
	private Runnable loadDataRunnable;
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Set only in onCreate from the launch intent and read only by ReturnRunHomepage, which
	 * forwards both values to FragmentHolder.
	 */
	private boolean doNFC = false;
	private String nfcurl = null;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//No titlebar
		setContentView(R.layout.activity_splash);

		// Check if we've got an nfc notification from the launch intent so it can be passed on to the application.
		Bundle extras = getIntent().getExtras();
		// The flag is read only when the key is present, and nfcurl is kept only when the flag is
		// true, so a launch without NFC leaves doNFC false and nfcurl null.
		if(extras != null && extras.containsKey("nfcnotification")) {
			boolean isNFC = extras.getBoolean("nfcnotification");
			if(isNFC) {
				doNFC = true;
				nfcurl = extras.getString("nfcurl");
			}
		}

		//Check for an SDcard
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// Without mounted external storage, only this alert is shown and the rest of startup
			// is skipped; pressing OK finishes the activity.
			new AlertDialog.Builder(this).setTitle(DataHelper.getDatabaseString("SD Card Required")).setMessage(DataHelper.getDatabaseString("This application requires an SD card to be present. Please try again when you have one installed in your device."))
			.setPositiveButton(DataHelper.getDatabaseString("OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id)
				{

					finish();
				}
			}).show();
		}
		else
		{
	
			cmApp app = (cmApp)this.getApplication();
			
			Utils.logHeap(this.getClass());
			
			//Enable webview debugging if we're able to
			if(cmApp.DEBUG && Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
			
			// The maximum heap in MiB: above 31 counts as a big-memory device.
			double maxMem = (Runtime.getRuntime().maxMemory())/(1024.0*1024.0);
			
			// Worked example: a maxMemory of 33554432 bytes divides to 32.0 MiB, which is above
			// 31, so isBigMem is set; 16777216 bytes gives 16.0 and leaves the flag unchanged.
			if (maxMem > 31) {
				app.isBigMem=true;
			}

			//Restore app state
			app.loadState();

			// checkDevice and checkManifest throw when the device or manifest can't use GCM; the
			// catch logs the error and lets startup go on without push registration.
			try {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);

				// Registration is requested when either GCM's stored id or the app's own
				// deviceToken is empty, so losing either one triggers a new request.
				if (GCMRegistrar.getRegistrationId(this).equals("") || app.deviceToken == null || app.deviceToken.equals("")) {
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			//Config option to wipe stored user data once on first run
			if ("Y".equals(app.defaults.getProperty("wipeOnFirstRun")))
			{
				// firstRunWipeSinceUpgradeER makes the wipe run once: it is set to true and saved
				// right after the fields are cleared.
				if (app.firstRunWipeSinceUpgradeER == false)
				{
					app.personId = null;
					app.password = null;
					app.profileId = null;
					app.firstName = null;
					app.surname = null;
					app.email = null;
					app.optOut = null;
					app.adverts = null;
					app.availableFeeds = null;
					app.availableFeedsLUD = -1;
					app.feeds = null;
					app.appIcon = null;
					app.appName = null;
					app.androidMarketplaceUrl = null;
					app.hasUsedLDAPProfile = false;
					app.profilesLastUpdated = null;

					app.doneUpgrade = false;

					app.menu = null;
					app.hpNews = null;
					app.adverts = null;
					app.currentResources = null;
					app.latestResources = null;
					app.webUIComponents = null;
					app.services = null;
					app.webUIToolbars = null;
					app.positionsFavourites = null;
					app.loccats = null;
					app.aroundsel = null;
					app.searchsel = null;
					app.locationMaps = null;
					app.setAlerts(null);
					app.profileGroups = null;
					app.doneStartup = null;
					app.profileDoneStartup = null;

					if (app.serviceUsernames!=null) {
						SharedPreferences settings = getSharedPreferences("cmPrefs", MODE_PRIVATE);
						SharedPreferences.Editor e = settings.edit();
						// Each service-username key is removed both from the cmPrefs preferences
						// and from the in-memory map; commit writes the removals synchronously
						// before the map is dropped.
						Iterator<Map.Entry<String, Object>> it = app.serviceUsernames.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String,Object> pairs = it.next();

							e.remove(pairs.getKey());
							it.remove(); // avoids a ConcurrentModificationException
						}
						e.commit();
					}
					app.serviceUsernames = null;

					// Saving here persists the cleared fields together with the flag, so the next
					// launch sees the wipe as done.
					app.firstRunWipeSinceUpgradeER = true;
					app.saveState();

					System.gc();
				}
			}
			// Startup time is in whole seconds.
			app.startupTime = System.currentTimeMillis()/1000;
			// These empty-collection defaults come after the wipe, which nulls several of them, so
			// later code can use each collection without a null check.
			if (app.locationMaps == null) {
				app.locationMaps = new HashMap<String, ArrayList<HashMap<String, Object>>>();
			}

			if (app.searchsel == null) {
				app.searchsel = new HashMap<String, String>();
			}
			if (app.aroundsel == null) {
				app.aroundsel = new HashMap<String, String>();
			}
			if (app.availableFeeds == null)
			{
				app.availableFeeds = new ArrayList<String>();
			}
			if (app.serviceUsernames == null)
			{
				app.serviceUsernames = new HashMap<String, Object>();
			}
			if (app.doneStartup == null)
			{
				app.doneStartup = new HashMap<String, Boolean>();
			}
			if (app.profileDoneStartup == null)
			{
				app.profileDoneStartup = new HashMap<String, Boolean>();
			}
			if(app.userAppRoles == null) {
				app.userAppRoles = new ArrayList<String>();
			}
			// A session hit is recorded only when a profile is already chosen.
			if (app.profileId != null && !("".equals(app.profileId))) {
				app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);
			}

			// A missing or empty roles timestamp falls back to the configured defaultLastUpdated
			// property.
			if (app.rolesLastUpdated == null || app.rolesLastUpdated.equals("")) 
			{
				app.rolesLastUpdated = app.defaults.getProperty("defaultLastUpdated");
			}

			// No person id means first use or a signed-out user: the cache is cleared and the
			// current version code is stored under _appVersion, which is -1 if the package lookup
			// fails.
			if (app.personId == null || app.personId.equals("")) {
				app.deleteCacheDir();
				SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
				e.putInt("_appVersion", getAppVersion());
				e.commit();
				if (NetworkHelper.isNetworkConnected(this)==true) {
					// The profile fetch runs off the UI thread. Its result reaches the UI through
					// runOnUiThread, which queues behind this onCreate call, so the dialog created
					// just below already exists when the result handler dismisses it.
					loadDataRunnable = new Runnable(){
						@Override
						public void run(){
							getListProfileList(true);
						}

					};
					Thread thread =  new Thread(null, loadDataRunnable, "getRegInfo");
					thread.start();

					//Build and display the dialog
					m_ProgressDialog = ProgressDialog.show(Main.this,
							DataHelper.getDatabaseString("Please wait..."), DataHelper.getDatabaseString("Loading ..."), true);
				}
				else {
					new AlertDialog.Builder(this).setTitle(DataHelper.getDatabaseString("Network Connection Required")).setMessage(DataHelper.getDatabaseString("You need to be connected to the internet for the first use of this application. Please try again when you are connected."))
					.setPositiveButton(DataHelper.getDatabaseString("OK"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id)
						{

							finish();
						}
					}).show();
				}
			}
			else {
				// When the upgrade hasn't been done, the spinner is shown before the thread
				// starts, and doUpgrade's UI callbacks later replace it.
				if (app.doneUpgrade == false) {
					//Make sure we have an internet connection
					if (NetworkHelper.isNetworkConnected(this)==true) {
						//Build and display the dialog
						m_ProgressDialog = ProgressDialog.show(Main.this,
								DataHelper.getDatabaseString("Please wait..."), DataHelper.getDatabaseString("Loading ..."), true);

						loadDataRunnable = new Runnable(){
							@Override
							public void run(){
								doUpgrade();
							}
						};

						Thread thread =  new Thread(null, loadDataRunnable, "upgradeBackground");
						thread.setPriority(Thread.NORM_PRIORITY);
						thread.start();
					}
					else {
						new AlertDialog.Builder(this).setTitle(DataHelper.getDatabaseString("Network Connection Required")).setMessage(DataHelper.getDatabaseString("Can't upgrade whilst not connected to the internet. Please try again when connected."))
						.setPositiveButton(DataHelper.getDatabaseString("OK"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id)
							{

								finish();
							}
						}).show();
					}
				}
				else {
					// Without cached profile groups, they are fetched at minimum priority. The
					// fetch result is ignored and startupWithProfileActions is posted either way,
					// falling back on stored data.
					if(app.profileGroups == null)
					{
						//Make sure we have a connection
						if (NetworkHelper.isNetworkConnected(this)==true) {
							loadDataRunnable = new Runnable(){
								@Override
								public void run(){
									app.doGetListProfiles(null);
									runOnUiThread(startupWithProfileActions);
								}
							};

							Thread thread =  new Thread(null, loadDataRunnable, "getProfileData");
							thread.setPriority(Thread.MIN_PRIORITY);
							thread.start();
						}
						else {
							// Offline the groups can't be fetched: go on with what is stored, as when the fetch fails
							runOnUiThread(startupWithProfileActions);
						}
					}
					else {
						// Called on the UI thread, runOnUiThread runs the runnable at once instead
						// of queueing it.
						runOnUiThread(startupWithProfileActions);
					}
				}
			}
		}
	}

	/**
	 * Returns the package's versionCode, or -1 when the package lookup throws
	 * NameNotFoundException.
	 */
	private int getAppVersion() {
		int appVersion = -1;

		PackageManager manager = getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
			appVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return appVersion;
	}

	/**
	 * Runs on the UI thread. It loads startupData for the current profile and switches the
	 * language pack to match. It then shows a spinner for signed-in users, fills missing
	 * last-updated timestamps and moves on to the home page.
	 */
	private Runnable startupWithProfileActions = new Runnable() {
		@Override
		public void run() {
			cmApp app = (cmApp)getApplication();
			app.startupData = app.dh.getStartupData(app.profileId);

			//Need to switch language pack here
			app.switchLanguagePack();

			//Now do actions like startup
			if (app.personId != null && !app.personId.equals("")) {
				// The condition amounts to "no dialog, or one that isn't showing", which keeps a
				// second spinner from stacking over a visible one.
				if((m_ProgressDialog != null && m_ProgressDialog.isShowing() == false) || m_ProgressDialog == null) {
					//Build and display the dialog
					m_ProgressDialog = ProgressDialog.show(Main.this,
							DataHelper.getDatabaseString("Please wait..."), DataHelper.getDatabaseString("Loading ..."), true);
				}
			}


			// Example: a latestMapsLastUpdated of "" or an absent key is replaced by the
			// defaultLastUpdated property, while a non-empty stored value is kept.
			if (app.startupData.get("latestLocationsLastUpdated") == null || app.startupData.get("latestLocationsLastUpdated").equals("")) 
			{
				app.startupData.put("latestLocationsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
			}
			if (app.startupData.get("latestMapsLastUpdated") == null || app.startupData.get("latestMapsLastUpdated").equals("")) 
			{
				app.startupData.put("latestMapsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
			}
			if (app.startupData.get("latestPocketGuideLastUpdated") == null || app.startupData.get("latestPocketGuideLastUpdated").equals("")) 
			{
				app.startupData.put("latestPocketGuideLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
			}

			// This code already runs on the UI thread, so ReturnRunHomepage runs immediately and
			// dismisses the spinner shown above.
			runOnUiThread(ReturnRunHomepage);
		}
	};

	/**
	 * Runs on the preSeedImages thread. The shared dialog is passed along so pre-seeding can
	 * report into it, and the home page opens only after the tutorial has been shown.
	 */
	public void doPreSeed() {
		cmApp app = (cmApp) getApplication();
		app.doPreSeedImages(Main.this, m_ProgressDialog);

		if (!cmApp.hasShowTutorialPage) {
			synchronized (cmApp.class) {
				// Blocks this background thread on the cmApp class monitor, which the tutorial page
				// notifies after setting the flag, until the flag is true. The flag is checked again
				// under the lock, so a tutorial shown since the check above isn't waited for.
				try { while (!cmApp.hasShowTutorialPage) cmApp.class.wait(); } catch (InterruptedException e) { e.printStackTrace(); } // wait until notified that the tutorial page has been shown
			}
		}

		// Posting to the UI thread is required because ReturnRunHomepage touches the dialog and
		// starts an activity.
		runOnUiThread(ReturnRunHomepage);
	}

	private Runnable ReturnShowSplash = new Runnable() {
		@Override
		public void run() {
			cmApp app = (cmApp) getApplication();
			String splashURL = app.getSplashURLByProfileID(app.profileId);
			if ((splashURL!=null) && (!"".equals(splashURL))) {
			}
		}
	};

	/**
	 * Swaps the spinner for a non-cancelable horizontal progress dialog starting at 0, then starts
	 * pre-seeding on its own thread so the UI thread stays free to draw progress.
	 */
	private Runnable ReturnShowHomeScreen = new Runnable() {
		@Override
		public void run() {
			dismissProgressDialog();
			m_ProgressDialog = new ProgressDialog(Main.this);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setTitle(DataHelper.getDatabaseString("Please wait..."));
			m_ProgressDialog.setMessage(DataHelper.getDatabaseString("Configuring app..."));
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.setProgress(0);
			m_ProgressDialog.show();

			Runnable preseedRunnable = new Runnable(){
				@Override
				public void run(){
					doPreSeed();
				}

			};
			Thread preloadthread =  new Thread(null, preseedRunnable, "preSeedImages");
			preloadthread.start();
		}
	};

	/**
	 * When the profile list can't be fetched, only the spinner is closed and the activity stays on
	 * the splash screen.
	 */
	private Runnable ReturnRunReg = new Runnable() {
		@Override
		public void run() {
			dismissProgressDialog();
		}
	};

	/**
	 * Called after a successful profile-list fetch. It normalises each group's profiles entry and
	 * opens the profile-group picker, telling it the launch came from here.
	 */
	private Runnable ReturnRunRegSwitch = new Runnable() {
		@Override
		public void run() {
			dismissProgressDialog();
			cmApp app = (cmApp)getApplication();

			// add missing 'profiles' array if only a single value exists in the group based entry
			for (int i=0; i<app.profileGroups.size(); i++) {
				HashMap<String,Object> pg = (HashMap<String, Object>) app.profileGroups.get(i);
				// Worked example: a profiles value of {"profile": X} becomes the list [X]; any
				// other non-list value becomes an empty list; a value that is already a list is
				// left as it is.
				if (!(pg.get("profiles") instanceof ArrayList)) {
					ArrayList<Object> tmp = new ArrayList<Object>();
					if (pg.get("profiles") instanceof HashMap) {
						tmp.add(((HashMap<String,Object>) pg.get("profiles")).get("profile"));
					}
					pg.put("profiles", tmp);
				}
			}

			if (app.profileGroups != null) {
				Intent i = new Intent(Main.this, SelectProfileGroup.class);
				i.putExtra("frommain", 1);
				startActivity(i);
				// finish removes the splash screen from the back stack, so Back from the picker
				// doesn't return here.
				finish();
			}
		}
	};

	/**
	 * Last step of every successful path: it closes any spinner, clears the ALERT and FLOC menu
	 * items, and opens FragmentHolder.
	 */
	private Runnable ReturnRunHomepage = new Runnable() {
		@Override
		public void run() {
			dismissProgressDialog();

			// A failure while removing menu items is logged and ignored, so navigation to the home
			// screen still happens.
			try {
				cmApp app = (cmApp)getApplication();
				app.dh.removeMenuItems("ALERT", null);
				app.dh.removeMenuItems("FLOC", null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			//Move on to nextActivity
			Intent i = new Intent(Main.this, FragmentHolder.class);
			// The NFC extras captured from the launch intent are passed on unchanged.
			if(doNFC) {
				i.putExtra("nfcnotification", true);
				i.putExtra("nfcurl", nfcurl);
			}
			startActivity(i);
			finish();
		}
	};

	/**
	 * Fetches the profile list through the application; on success ReturnRunRegSwitch is posted,
	 * on failure ReturnRunReg. With doReturn false, nothing is posted, which lets doUpgrade
	 * refresh the list without leaving its own flow.
	 */
	private void getListProfileList(Boolean doReturn) {
		cmApp app = (cmApp)getApplication();

		if (app.doGetListProfiles(this)) {
			if (doReturn) {
				runOnUiThread(ReturnRunRegSwitch);
			}
		}
		else {
			if (doReturn) {
				runOnUiThread(ReturnRunReg);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Each resume records this activity in the static field, so application code can reach the
		// foreground activity.
		cmApp.currentActivity = this;
	}

	/**
	 * Builds a validateUserServiceRequest XML document holding the stored personId and password
	 * and posts it to the baseURL property plus "/validateUser". It returns true only when a
	 * returnStatus is present with a type other than "E". Error dialogs go through runOnUiThread,
	 * so it can be called from a background thread.
	 */
	private boolean validate() {


		boolean result = false;

		try
		{
			Document document = DocumentHelper.createDocument();

			Namespace ns = new Namespace("", "http://service.example/schema");
			QName qn = new QName("validateUserServiceRequest",ns);

			Element root = document.addElement(qn);

			cmApp app = (cmApp)getApplication();

			NetworkHelper.createdom4jElementWithContent(root, "personId", app.personId);
			NetworkHelper.createdom4jElementWithContent(root, "password", app.password);

			ServiceConnect sc = new ServiceConnect();
			sc.app = app;
			sc.dom4jpayload = document;
			sc.url = app.defaults.getProperty("baseURL")+"/validateUser";

			// try to call service
			final HashMap<String, Object> serviceResults = sc.callService();

			if (serviceResults == null)
			{
				result = false;
			}
			if (serviceResults.get("returnStatus")!=null) {
				final HashMap<String, Object> returnStatusTable = (HashMap<String, Object>)serviceResults.get("returnStatus");
				// Type "E" marks a rejection: the service's desc text is shown, and OK finishes
				// the activity.
				if (returnStatusTable.get("type").equals("E")) {
					result = false;
					//show error message to user
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							dismissProgressDialog();
							AlertDialog alertDialog = new AlertDialog.Builder(Main.this).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).create();
							alertDialog.setTitle("Error");
							alertDialog.setMessage((String)returnStatusTable.get("desc"));
							alertDialog.show();

						}
					});
				} else {
					result = true;
				}
			}
		}
		catch (final Exception e)
		{
			//show error message to user
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					dismissProgressDialog();
					AlertDialog alertDialog = new AlertDialog.Builder(Main.this).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
					alertDialog.setTitle("Error");
					alertDialog.setMessage(e.getMessage());
					alertDialog.show();
				}
			});
		}
		return result;
	}

	/**
	 * Runs on the upgradeBackground thread. If the server reports a current profile, that profile
	 * is set up and startup runs. Otherwise the user is signed out and sent to profile selection.
	 */
	private void doUpgrade() {
		cmApp app = (cmApp)getApplication();
		String userProfileId = app.doGetCurrentProfile(this);

		if (userProfileId!=null) {
			app.profileId = userProfileId;
			// The resolved profile is recorded as a recent profile stamped with the current time
			// in milliseconds.
			RecentProfile recentProfile = new RecentProfile();
			recentProfile.setProfileID(app.profileId);
			recentProfile.setDate(System.currentTimeMillis());
			recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
			app.getRecentManager().insertRecentProfile(recentProfile);
			app.startupData = app.dh.getStartupData(app.profileId);

			//Need to call so set facilitiy specific data properly
			app.updateLocsOnProfileChange();
			getListProfileList(false);

			//Need to call this to switch language pack
			app.switchLanguagePack();

			runOnUiThread(ReturnShowSplash);

			// These defaults repeat the ones in startupWithProfileActions, because this path never
			// runs that runnable.
			if (app.startupData.get("latestLocationsLastUpdated") == null || app.startupData.get("latestLocationsLastUpdated").equals("")) 
			{
				app.startupData.put("latestLocationsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
			}
			if (app.startupData.get("latestMapsLastUpdated") == null || app.startupData.get("latestMapsLastUpdated").equals("")) 
			{
				app.startupData.put("latestMapsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
			}
			if (app.startupData.get("latestPocketGuideLastUpdated") == null || app.startupData.get("latestPocketGuideLastUpdated").equals("")) 
			{
				app.startupData.put("latestPocketGuideLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
			}

			// The tutorial is started before the startup work, so it shows while doStartup runs.
			// doPreSeed later blocks until hasShowTutorialPage becomes true.
			Intent i = new Intent(this, TutorialPage.class);
			startActivity(i);
			
			app.doStartup(this,false,true);
			// The chain continues through ReturnShowHomeScreen, then doPreSeed, then
			// ReturnRunHomepage.
			runOnUiThread(ReturnShowHomeScreen);
		}
		else {
			//Error - not logged in. Clear down and prompt for sign in
			app.personId = null;
            app.userAppRoles = null;
			app.profileId = null;
			app.password = null;
			app.startupData = null;

			SharedPreferences settings = getSharedPreferences("cmPrefs", MODE_PRIVATE);
			SharedPreferences.Editor e = settings.edit();
			// Each service-username key is removed from cmPrefs as well as from the map before the
			// map is replaced with an empty one.
			Iterator<Map.Entry<String, Object>> it = app.serviceUsernames.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> pairs = it.next();

				e.remove(pairs.getKey());
				it.remove(); // avoids a ConcurrentModificationException
			}
			e.commit();
			app.serviceUsernames = new HashMap<String, Object>();

			app.saveState();
			getListProfileList(true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * A ProgressDialog's context is a wrapper around the activity that created it, so the base
	 * context is unwrapped to check whether that activity is finishing. Dismissing a dialog whose
	 * activity is finishing is skipped. The field is always cleared, so a second call does nothing
	 * and the check in startupWithProfileActions sees no dialog.
	 */
	private void dismissProgressDialog() {
		if (m_ProgressDialog!=null) {
			Context context = ((ContextWrapper) m_ProgressDialog.getContext()).getBaseContext();
			if (context!=null) {
				if (context instanceof Activity) {
					if (((Activity) context).isFinishing()) {
		      // Do Nothing. Activity no longer exists
					} else {
						m_ProgressDialog.dismiss();
					}
				} else {
					m_ProgressDialog.dismiss();
				}
			} else {
				m_ProgressDialog.dismiss();
			}
			m_ProgressDialog = null;
		}
	}
}
