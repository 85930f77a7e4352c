/*
 * Robolectric tests that drive start-up through AppDriver: each launches Main with an Intent,
 * waits with until for an activity class or a condition, then checks screen texts, dialogs and
 * fields of the cmApp from AppDriver.app(). Each test builds its own AppDriver, and later launches
 * in a test see state set on cmApp and written with saveState. signUp runs the first-use path for
 * tests that need a signed-up profile.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.widget.ListView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.startup.TutorialPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/** First use: the groups, a group's profiles, sign-up, the upgrade and the home list. */
	public static FragmentHolder signUp(AppDriver driver, String group, String profile) throws Exception {
		driver.launch(new Intent(AppDriver.app(), Main.class));
		ListView groups = driver.until(SelectProfileGroup.class).getListView();
		// Both taps use the same ListView, which is expected to be refilled with the group's
		// profiles after the first tap; the home FragmentHolder is returned.
		driver.tap(groups, group);
		driver.tap(groups, profile);
		return driver.until(FragmentHolder.class);
	}

	@Test
	public void firstUseSignsUpUpgradesAndLandsHome() throws Exception {
		AppDriver driver = new AppDriver();
		driver.launch(new Intent(AppDriver.app(), Main.class));
		SelectProfileGroup select = driver.until(SelectProfileGroup.class);
		driver.tap(select.getListView(), "Students");
		// Waiting for both Students profiles before the back press makes sure the list goes back
		// to the groups before Visitors is tapped.
		driver.until(() -> driver.texts().contains("Undergraduate") && driver.texts().contains("Postgraduate"));
		select.onBackPressed();
		driver.tap(select.getListView(), "Visitors");
		driver.tap(select.getListView(), "Ymwelwyr (Cymraeg)");
		driver.until(TutorialPage.class);
		FragmentHolder home = driver.until(FragmentHolder.class);
		// Home texts appear after the holder, so the test waits for "Campus Guide" before checking
		// which entries this profile shows and hides.
		driver.until(() -> driver.texts().contains("Campus Guide"));
		assertTrue(driver.texts().contains("News"));
		assertFalse(driver.texts().contains("Alerts"));
		assertFalse(driver.texts().contains("Find a Location"));

		cmApp app = AppDriver.app();
		assertEquals("201", app.profileId);
		assertTrue(app.doneUpgrade);
		// The locations timestamp is expected to come from the startup answer, while the maps one
		// is expected to equal defaultLastUpdated from the defaults.
		assertEquals("2026-11-20 08:00:00", app.startupData.get("latestLocationsLastUpdated"));
		assertEquals(app.defaults.getProperty("defaultLastUpdated"), app.startupData.get("latestMapsLastUpdated"));
		assertEquals(1L, DatabaseUtils.queryNumEntries(app.dh.getReadableDatabase(), "recent", "profileId='201'"));
		assertTrue(new File(app.getCacheDir(), "images/campus.png").isFile());
		// The configuring dialog is picked out of all shown dialogs by its title, and the last
		// match wins; if none matches, configuring stays null and the checks below fail.
		ProgressDialog configuring = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && "Arhoswch...".equals(shadowOf((AlertDialog) dialog).getTitle())) {
				configuring = (ProgressDialog) dialog;
			}
		}
		assertEquals("Yn ffurfweddu'r ap...", shadowOf(configuring).getMessage());
		assertEquals(1, configuring.getMax());
		assertEquals(1, configuring.getProgress());
	}

	@Test
	public void refusesWithoutNetworkOrSdCard() throws Exception {
		AppDriver driver = new AppDriver();
		shadowOf(AppDriver.app().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		Main main = (Main) driver.launch(new Intent(AppDriver.app(), Main.class));
		assertTrue(driver.texts().contains("Network Connection Required"));
		((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.until(main::isFinishing);

		cmApp app = AppDriver.app();
		// With a saved personId and still no network, the launch is expected to show the upgrade
		// message rather than the network dialog.
		app.personId = "P1";
		app.saveState();
		driver.launch(new Intent(app, Main.class));
		assertTrue(driver.texts().contains("Can't upgrade whilst not connected to the internet. Please try again when connected."));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		main = (Main) driver.launch(new Intent(app, Main.class));
		assertTrue(driver.texts().contains("SD Card Required"));
		((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.until(main::isFinishing);
	}

	@Test
	public void unknownPersonIsClearedAndChoosesAgain() throws Exception {
		AppDriver driver = new AppDriver();
		cmApp app = AppDriver.app();
		// An unregistered personId is saved with a profile, and Main is expected to clear personId
		// and profileId both in memory and in saved state, as loadState confirms.
		app.personId = "P999";
		app.password = "wrong";
		app.profileId = "101";
		app.saveState();
		driver.launch(new Intent(app, Main.class));
		driver.until(SelectProfileGroup.class);
		assertNull(app.personId);
		app.loadState();
		assertNull(app.personId);
		assertNull(app.profileId);
	}

	@Test
	public void returnsStraightHomeAndWipesOnlyOnce() throws Exception {
		AppDriver driver = new AppDriver();
		signUp(driver, "Students", "Postgraduate");
		cmApp app = AppDriver.app();
		// These are cleared in memory only, not saved, so the NFC launch must restore profile 102
		// and reload the groups.
		app.personId = null;
		app.profileGroups = null;
		Intent nfc = new Intent(app, Main.class).putExtra("nfcnotification", true).putExtra("nfcurl", "http://localhost:18765/files/tag.html");
		driver.launch(nfc);
		FragmentHolder home = driver.until(FragmentHolder.class);
		assertEquals("102", app.profileId);
		assertTrue(app.profileGroups != null);
		driver.until(() -> "http://localhost:18765/files/tag.html".equals(home.getTitle()));

		// After the wipe sends the app back to group selection, state is written by hand, and the
		// next launch must go home keeping P1, so the wipe runs only once.
		app.defaults.setProperty("wipeOnFirstRun", "Y");
		driver.launch(new Intent(app, Main.class));
		driver.until(SelectProfileGroup.class);
		app.personId = "P1";
		app.profileId = "102";
		app.doneUpgrade = true;
		app.saveState();
		driver.launch(new Intent(app, Main.class));
		driver.until(FragmentHolder.class);
		assertEquals("P1", app.personId);

		// Back offline, the profile groups not kept: home opens from what is stored
		app.profileGroups = null;
		shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		driver.launch(new Intent(app, Main.class));
		driver.until(FragmentHolder.class);
	}
}
