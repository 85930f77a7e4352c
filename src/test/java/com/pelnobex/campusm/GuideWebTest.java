/*
 * Drives the campus guide page end to end under Robolectric. Each test signs up through
 * StartupTest, taps the guide row of the home list and waits through AppDriver until GuideWeb is
 * resumed in the holder's content slot. Links are fed straight into the page's WebViewClient, as a
 * tap in the WebView would feed them, and the driver is then stepped so that whatever the link
 * started is brought up. shown, openGuide and follow are public and static, and the other screen
 * tests reuse them.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.webkit.WebView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.fragment.GuideWeb;
import com.pelnobex.campusm.fragment.LocationPicker;
import com.pelnobex.campusm.fragment.WebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GuideWebTest {
	/**
	 * Looks in the activity's root content container, where the holder places its screens. It is
	 * null while nothing is there, so callers test it with instanceof before casting.
	 */
	public static Fragment shown(FragmentHolder holder) {
		return holder.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Signs up and opens the guide page from the home list. */
	public static GuideWeb openGuide(AppDriver driver) throws Exception {
		// Sign-up with these two choices lands on the holder with a list fragment shown, hence the
		// cast on the next line.
		FragmentHolder holder = StartupTest.signUp(driver, "Students", "Undergraduate");
		driver.tap(((ListFragment) shown(holder)).getListView(), "Campus Guide");
		// The wait is on isResumed as well as the type, so callers don't touch the fragment's view
		// before it exists.
		driver.until(() -> shown(holder) instanceof GuideWeb && shown(holder).isResumed());
		return (GuideWeb) shown(holder);
	}

	/** Follows a link of the page as the WebView would, then runs the app. */
	public static void follow(AppDriver driver, GuideWeb guide, String url) throws Exception {
		WebView webview = guide.getView().findViewById(com.pelnobex.campusm.exeterevents.R.id.webview);
		// The hook's return value is ignored: the test judges only by what the app shows or starts
		// afterwards.
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, url);
		// This loop has no condition, unlike until. It runs a fixed 30 steps, each idling the
		// looper clock 20 ms, so about 600 ms of app time pass. That is enough for a posted
		// fragment change or an outside intent to be picked up.
		for (int i = 0; i < 30; i++) {
			driver.step();
		}
	}

	@Test
	public void showsPageBetweenHeaderAndFooter() throws Exception {
		AppDriver driver = new AppDriver();
		GuideWeb guide = openGuide(driver);
		FragmentHolder holder = (FragmentHolder) driver.current;
		assertEquals("Campus Guide", holder.getSupportActionBar().getTitle());
		// The page is expected as data loaded with a base URL, so relative links in it resolve
		// against the local server. It is wrapped with a style block and a JavaScript callback
		// that writes its status into document.title.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) guide.getView().findViewById(com.pelnobex.campusm.exeterevents.R.id.webview)).getLastLoadDataWithBaseURL();
		assertEquals("http://localhost:18765", page.baseUrl);
		assertTrue(page.data.startsWith("<html><body class=\"android\"><STYLE type=\"text/css\">body { font-family: sans-serif; }</STYLE>"
				+ "<script type=\"text/javascript\">function meetingPoint(status) { document.title = status; }</script><h1>Campus Guide</h1>"));
		assertTrue(page.data.endsWith("</body></html>"));
		// Exactly one hits row of type page for this title is expected after a single opening.
		assertEquals(1L, DatabaseUtils.queryNumEntries(AppDriver.app().dh.getReadableDatabase(), "hits", "type='page' AND value='Campus Guide'"));
	}

	@Test
	public void linksOpenTheirScreens() throws Exception {
		AppDriver driver = new AppDriver();
		GuideWeb guide = openGuide(driver);
		FragmentHolder holder = (FragmentHolder) driver.current;

		// The callback name in cbid and the starting point in lat and lng are expected in the
		// picker's arguments, along with a listener for the result.
		follow(driver, guide, "campusm://locationPicker?cbid=meetingPoint&lat=50.7352&lng=-3.5339");
		LocationPicker picker = (LocationPicker) shown(holder);
		assertEquals("meetingPoint", picker.getArguments().getString(LocationPicker.TAG_EXTRA_PARAMS));
		assertEquals(50.7352, picker.getArguments().getDouble(LocationPicker.TAG_EXTRA_LOCATION_LAT), 0);
		assertTrue(picker.getArguments().getParcelable(LocationPicker.ARG_LOCATION_PICKUP_LISTENER) != null);
		// Popping after each check returns to the guide, so the next link is followed from the
		// same page.
		holder.getSupportFragmentManager().popBackStackImmediate();

		follow(driver, guide, "resource://13");
		assertEquals("Opening Hours", shown(holder).getArguments().getString("title"));
		holder.getSupportFragmentManager().popBackStackImmediate();

		// A web link whose path is not a document opens inside the app as a WebPage.
		follow(driver, guide, "http://localhost:18765/files/about.html");
		assertEquals("http://localhost:18765/files/about.html", ((WebPage) shown(holder)).getArguments().getString("url"));
		holder.getSupportFragmentManager().popBackStackImmediate();

		// These three links leave the app. AppDriver.step files intents without a component into
		// outside in the order they were started, which the index checks below rely on.
		follow(driver, guide, "tel:01392000000");
		follow(driver, guide, "mailto:info@example.ac.uk");
		follow(driver, guide, "http://localhost:18765/files/guide.pdf");
		// The PDF is fetched on a background thread, so the test waits for the third intent rather
		// than relying on follow's fixed steps.
		driver.until(() -> driver.outside.size() == 3);
		assertEquals(Intent.ACTION_DIAL, driver.outside.get(0).getAction());
		// The mail intent arrives wrapped, carried in EXTRA_INTENT of the outside intent.
		Intent mail = driver.outside.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:info@example.ac.uk", mail.getDataString());
		// The type is the content type that download returned for the fetched file.
		assertEquals("application/pdf", driver.outside.get(2).getType());
		// download saves under the last path segment of the URL, in the Download folder of the
		// app's external files directory.
		assertTrue(new File(holder.getExternalFilesDir("Download"), "guide.pdf").isFile());
		assertTrue(shown(holder) == guide);

		// An unknown campusm action leaves the guide in place. The first log line under the
		// guide's tag names the link.
		follow(driver, guide, "campusm://timetable?week=3");
		assertTrue(shown(holder) == guide);
		assertTrue(ShadowLog.getLogsForTag("POCKETGUIDE_WEB").get(0).msg.contains("campusm://timetable"));
	}

	@Test
	public void backGoesBackInThePageFirst() throws Exception {
		AppDriver driver = new AppDriver();
		GuideWeb guide = openGuide(driver);
		FragmentHolder holder = (FragmentHolder) driver.current;
		ShadowWebView webview = shadowOf((WebView) guide.getView().findViewById(com.pelnobex.campusm.exeterevents.R.id.webview));
		// While the WebView reports history, back is expected to go back in the page once and
		// leave the guide shown.
		webview.setCanGoBack(true);
		holder.onBackPressed();
		assertEquals(1, webview.getGoBackInvocations());
		assertTrue(shown(holder) == guide);
		// Without history, back pops the guide. One step lets the change run, after which the home
		// list shows and the guide's view is gone.
		webview.setCanGoBack(false);
		holder.onBackPressed();
		driver.step();
		assertTrue(shown(holder) instanceof FragmentHolder.Home);
		assertNull(guide.getView());
	}
}
