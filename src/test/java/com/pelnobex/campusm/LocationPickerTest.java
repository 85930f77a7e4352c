/*
 * Tests the map screen that a guide page opens through a campusm locationPicker link. It covers
 * where the map centres, the map type toggle, and what the page's callback receives when the
 * picker closes. The Geocoder is shadowed, so every reverse lookup returns one fixed address. The
 * helpers open a picker with GuideWebTest.follow and read its map from the child
 * SupportMapFragment. Results go back to the page as a javascript: URL named after the link's
 * cbid, which closeAndSend reads once the page reports it has loaded.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.exeterevents.R;
import com.pelnobex.campusm.fragment.GuideWeb;
import com.pelnobex.campusm.fragment.LocationPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationPickerTest.CampusGeocoder.class)
public class LocationPickerTest {
	/** The host's geocoder: every point is on campus. */
	@Implements(Geocoder.class)
	public static class CampusGeocoder {
		/**
		 * maxResults and the coordinates are ignored. The single address always has two lines and
		 * a postcode, which the expected callback text below is built from.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.UK);
			address.setAddressLine(0, "Northcote House");
			address.setAddressLine(1, "Exeter");
			address.setPostalCode("EX4 4QJ");
			return Collections.singletonList(address);
		}
	}

	/**
	 * Returns whatever the holder shows after follow's steps. A ClassCastException here means the
	 * link did not open a picker in that time.
	 */
	private static LocationPicker open(AppDriver driver, GuideWeb guide, String url) throws Exception {
		GuideWebTest.follow(driver, guide, url);
		return (LocationPicker) GuideWebTest.shown((FragmentHolder) driver.current);
	}

	private static GoogleMap map(LocationPicker picker) {
		// The map sits in a child fragment of the picker, so the picker's own child fragment
		// manager is asked, not the holder's.
		return ((SupportMapFragment) picker.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static void assertCentre(double latitude, double longitude, LocationPicker picker) {
		// A tolerance of 1e-9 degrees lets only floating-point rounding differ.
		assertEquals(latitude, map(picker).getCameraPosition().target.latitude, 1e-9);
		assertEquals(longitude, map(picker).getCameraPosition().target.longitude, 1e-9);
	}

	/** Closes the picker with the bar's button, and returns what the guide's page is sent when it loads again. */
	private static String closeAndSend(AppDriver driver, FragmentHolder holder, GuideWeb guide, int button) throws Exception {
		// Done and discard are in the action bar's custom view, not in the picker's layout, so
		// they are found through the holder.
		holder.getSupportActionBar().getCustomView().findViewById(button).performClick();
		// Closing pops the picker. The guide must be resumed again before its WebView is used.
		driver.until(() -> GuideWebTest.shown(holder) == guide && guide.isResumed());
		WebView page = guide.getView().findViewById(R.id.webview);
		// Reporting the page finished, even with a null URL, triggers the send. The last loaded
		// URL is then the call meant for the page.
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void centresOnThePointElseTheDeviceElseTheFixedCentre() throws Exception {
		AppDriver driver = new AppDriver();
		GuideWeb guide = GuideWebTest.openGuide(driver);
		FragmentHolder holder = (FragmentHolder) driver.current;
		// With lat and lng in the link, the camera centres exactly on them.
		LocationPicker picker = open(driver, guide, "campusm://locationPicker?cbid=meetingPoint&lat=50.7352&lng=-3.5339");
		assertCentre(50.7352, -3.5339, picker);
		ToggleButton satellite = picker.getView().findViewById(R.id.satButton);
		assertEquals("Satellite", satellite.getText());
		// The toggle switches to the hybrid map and relabels itself to offer the way back. A
		// second click restores the normal map.
		satellite.performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(picker).getMapType());
		assertEquals("Standard", satellite.getText());
		satellite.performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(picker).getMapType());
		holder.onBackPressed();

		// The static current location is cleared so that a fix left from earlier can't take over.
		// With no point in the link, the picker should fall back to its fixed centre.
		cmApp.currentLocation = null;
		picker = open(driver, guide, "campusm://locationPicker?cbid=meetingPoint");
		assertCentre(51.5075155, -0.1280828, picker);
		holder.onBackPressed();

		// Once fine location is granted and the GPS provider has a last known fix, that fix wins
		// over the fixed centre.
		Location device = new Location(LocationManager.GPS_PROVIDER);
		device.setLatitude(50.72);
		device.setLongitude(-3.52);
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(AppDriver.app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, device);
		picker = open(driver, guide, "campusm://locationPicker?cbid=meetingPoint");
		assertCentre(50.72, -3.52, picker);
	}

	@Test
	public void doneHandsTheAddressBackAndCancelSaysSo() throws Exception {
		AppDriver driver = new AppDriver();
		GuideWeb guide = GuideWebTest.openGuide(driver);
		FragmentHolder holder = (FragmentHolder) driver.current;
		final LocationPicker picker = open(driver, guide, "campusm://locationPicker?cbid=meetingPoint&lat=50.7352&lng=-3.5339");
		// Moving the camera makes the picker look up the new centre. The wait ends when the bottom
		// text shows the first two address lines joined by a comma.
		map(picker).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.736, -3.534), 14));
		final TextView address = picker.getView().findViewById(R.id.bottomText);
		driver.until(() -> "Northcote House, Exeter".contentEquals(address.getText()));

		// The active network is kept here so it can be restored after the offline check.
		ConnectivityManager connectivity = AppDriver.app().getSystemService(ConnectivityManager.class);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, done is refused with a dialog and the picker stays shown. The
		// dialog is dismissed before the next click.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		holder.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		assertTrue(driver.texts().contains("You cannot pick a location while offline"));
		assertTrue(GuideWebTest.shown(holder) == picker);
		AppDriver.dialog().dismiss();

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Worked case: callback meetingPoint, status complete, then the camera's centre
		// 50.736,-3.534 rather than the link's 50.7352,-3.5339. A JSON object with the joined
		// address lines and the postcode follows.
		assertEquals("javascript:meetingPoint(\"complete\",50.736,-3.534,{\"address\":\"Northcote House, Exeter\",\"postcode\":\"EX4 4QJ\"});",
				closeAndSend(driver, holder, guide, R.id.actionbar_done));
		// After closing, the holder's action bar no longer shows its custom done/discard view.
		assertEquals(0, holder.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);

		open(driver, guide, "campusm://locationPicker?cbid=meetingPoint");
		// Discard reports cancel, with no coordinates or address.
		assertEquals("javascript:meetingPoint(\"cancel\");", closeAndSend(driver, holder, guide, R.id.actionbar_discard));

		// Done before any pan has been looked up: there is no address to hand back
		open(driver, guide, "campusm://locationPicker?cbid=meetingPoint");
		// Without an address, done sends the same cancel call as discard.
		assertEquals("javascript:meetingPoint(\"cancel\");", closeAndSend(driver, holder, guide, R.id.actionbar_done));

		// Closed at once, before the crosshair's delayed realignment
		WebView page = guide.getView().findViewById(R.id.webview);
		// The link is fed directly, and the picker is discarded as soon as it shows, without
		// follow's steps. The 30 steps after it let the pending delayed work run against the
		// closed picker, and the guide must still be shown.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "campusm://locationPicker?cbid=meetingPoint");
		driver.until(() -> GuideWebTest.shown(holder) instanceof LocationPicker);
		holder.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_discard).performClick();
		for (int i = 0; i < 30; i++) {
			driver.step();
		}
		assertTrue(GuideWebTest.shown(holder) == guide);
	}
}
