/*
 * Tests the news screen reached from the home list. It covers browsing from feeds to items to a
 * story page, reordering feeds, and choosing which feeds are shown. News hosts its current
 * sub-screen in the fvList container of its child fragment manager. shown() looks there, while
 * GuideWebTest.shown finds News itself or the screen that replaced it. Changes are checked in the
 * app's in-memory feeds, in the feeds its database helper stores, and in what a later start or
 * loadState reads back.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.mobeta.android.dslv.DragSortListView;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.exeterevents.R;
import com.pelnobex.campusm.fragment.News;
import com.pelnobex.campusm.fragment.NewsItems;
import com.pelnobex.campusm.fragment.NewsList;
import com.pelnobex.campusm.fragment.NewsManager;
import com.pelnobex.campusm.fragment.WebPage;
import com.pelnobex.campusm.startup.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * These are set by openNews. Every helper below needs it to have run first.
	 */
	private AppDriver driver;
	private FragmentHolder holder;
	private News news;

	private News openNews() throws Exception {
		driver = new AppDriver();
		holder = StartupTest.signUp(driver, "Students", "Undergraduate");
		driver.tap(((ListFragment) GuideWebTest.shown(holder)).getListView(), "News");
		// The sub-screen is null until News adds it, so it is checked before isResumed.
		driver.until(() -> GuideWebTest.shown(holder) instanceof News && shown() != null && shown().isResumed());
		return news = (News) GuideWebTest.shown(holder);
	}

	private Fragment shown() {
		// Casts to News, so call it only while News is shown in the holder. It returns null before
		// the sub-screen is added.
		return ((News) GuideWebTest.shown(holder)).getChildFragmentManager().findFragmentById(R.id.fvList);
	}

	private DragSortListView feedList() {
		// Valid only while the feed list is the sub-screen. Its list is draggable so feeds can be
		// reordered.
		return shown().getView().findViewById(R.id.list);
	}

	/** Chooses a menu item as the action bar would. */
	private void choose(Fragment fragment, int item) throws Exception {
		// The PopupMenu only supplies an empty Menu. The fragment fills it through its own
		// onCreateOptionsMenu, the item is run as if tapped, and the step lets any screen change
		// take effect.
		Menu menu = new PopupMenu(holder, fragment.getView()).getMenu();
		fragment.onCreateOptionsMenu(menu, holder.getMenuInflater());
		menu.performIdentifierAction(item, 0);
		driver.step();
	}

	private static List<Object> codes(List<Object> feeds) {
		List<Object> codes = new ArrayList<Object>();
		for (Object feed : feeds) {
			// Each feed is expected to be a HashMap with a code entry. Lists of codes keep the
			// order checks short.
			codes.add(((HashMap) feed).get("code"));
		}
		return codes;
	}

	@Test
	public void listsFeedsThenItemsThenTheItem() throws Exception {
		openNews();
		assertEquals("News", holder.getTitle());
		// Waiting for all three titles means the feed list has loaded.
		driver.until(() -> driver.texts().containsAll(List.of("University News", "Sport", "Events")));
		driver.tap(feedList(), "Sport");
		// Tapping a feed replaces News in the holder with that feed's items, titled after the
		// feed.
		driver.until(() -> GuideWebTest.shown(holder) instanceof NewsItems && "Sport".equals(holder.getTitle()));
		ListView items = ((NewsItems) GuideWebTest.shown(holder)).getListView();
		driver.tap(items, "Varsity match on Saturday");
		driver.until(() -> GuideWebTest.shown(holder) instanceof WebPage);
		assertEquals("http://localhost:18765/files/varsity.html", GuideWebTest.shown(holder).getArguments().getString("url"));
	}

	@Test
	public void orderHoldsOnTheNextStart() throws Exception {
		openNews();
		// Order mode enables dragging. The handles only show once rows are redrawn, hence the
		// wait.
		choose(shown(), R.id.action_order);
		assertTrue(feedList().isDragEnabled());
		driver.until(() -> feedList().getChildAt(0).findViewById(R.id.drag_handle).getVisibility() == View.VISIBLE);
		// Moving the third feed to the top turns UNI, SPORT, EVENTS into EVENTS, UNI, SPORT. The
		// change is in memory and in the stored feeds for "101" at once, before done is tapped.
		feedList().moveItem(2, 0);
		assertEquals(List.of("EVENTS", "UNI", "SPORT"), codes(AppDriver.app().feeds));
		assertEquals(List.of("EVENTS", "UNI", "SPORT"), codes(AppDriver.app().dh.getFeeds("101")));
		holder.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		assertFalse(feedList().isDragEnabled());
		driver.until(() -> feedList().getChildAt(0).findViewById(R.id.drag_handle).getVisibility() == View.GONE);

		// Clearing the in-memory list and relaunching Main makes the app read the order back from
		// storage.
		AppDriver.app().feeds = null;
		driver.launch(new Intent(AppDriver.app(), Main.class));
		driver.until(FragmentHolder.class);
		assertEquals(List.of("EVENTS", "UNI", "SPORT"), codes(AppDriver.app().feeds));
	}

	@Test
	public void editChoosesTheFeedsShown() throws Exception {
		openNews();
		// Edit is a menu item of News itself, not of the list sub-screen.
		choose(news, R.id.action_edit);
		driver.until(() -> shown() instanceof NewsManager && shown().isResumed());
		ListView all = ((NewsManager) shown()).getListView();
		assertEquals(3, all.getCheckedItemCount());
		// Unchecking Sport changes the in-memory list at once, and the others keep their order.
		driver.tap(all, "Sport");
		assertEquals(List.of("UNI", "EVENTS"), codes(AppDriver.app().feeds));
		holder.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		driver.until(() -> shown() instanceof NewsList && shown().isResumed());
		driver.until(() -> driver.texts().contains("Events") && !driver.texts().contains("Sport"));
		// Rereading saved state proves the choice was stored and not only held in memory.
		AppDriver.app().loadState();
		assertEquals(List.of("UNI", "EVENTS"), codes(AppDriver.app().feeds));

		choose(news, R.id.action_edit);
		driver.until(() -> shown() instanceof NewsManager && shown().isResumed());
		// Discard from the editor is expected to return to the feed list too.
		holder.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_discard).performClick();
		driver.until(() -> shown() instanceof NewsList && shown().isResumed());
	}
}
