/*
 * Stores each profile's startup content in SQLite and reads it back as maps of strings.
 * storeStartup clears the profile's rows, then writes the server's startup answer into the menu,
 * feeds, feeditems and pages tables, and into content rows of (kind, name, value) for the named
 * values. The getters query those tables by profile, mostly in stored order. A static map of
 * language strings, set through setLanguage, translates text for getDatabaseString.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.pelnobex.campusm.connection.ServiceConnect.list;

/**
 * The app's store: each profile's startup content as the server sent it, the recent profiles and
 * the insight hits. Named values (startup data, device header and footer, CSS, JS, language
 * strings, images, a page's scripts) are rows of content, by kind.
 */
public class DataHelper extends SQLiteOpenHelper {
	/**
	 * Static, so one language serves the whole process; until setLanguage is called it is empty,
	 * and every text comes back untranslated.
	 */
	private static HashMap<String, String> language = new HashMap<String, String>();

	public DataHelper(Context context) {
		// Version 1; onCreate builds the tables when the database is first created.
		super(context, "campusm.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// content rows carry the kinds startup, lang, css, js, image, device:<name> and
		// pagejs:<itemNo>.
		db.execSQL("CREATE TABLE content (profileId TEXT, kind TEXT, name TEXT, value TEXT)");
		// desc is bracketed because DESC is an SQL keyword.
		db.execSQL("CREATE TABLE menu (profileId TEXT, position INTEGER, type TEXT, [desc] TEXT, itemNo TEXT)");
		db.execSQL("CREATE TABLE feeds (profileId TEXT, position INTEGER, code TEXT, [desc] TEXT)");
		db.execSQL("CREATE TABLE feeditems (profileId TEXT, feed TEXT, title TEXT, link TEXT)");
		db.execSQL("CREATE TABLE pages (profileId TEXT, itemNo TEXT, title TEXT, html TEXT, css TEXT)");
		// profileId as the primary key lets RecentManager's INSERT OR REPLACE keep one row per
		// profile.
		db.execSQL("CREATE TABLE recent (profileId TEXT PRIMARY KEY, date INTEGER, [desc] TEXT)");
		db.execSQL("CREATE TABLE hits (type TEXT, value TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The current language's string for text, else text itself. */
	public static String getDatabaseString(String text) {
		String translated = language.get(text);
		return translated == null ? text : translated;
	}

	public static void setLanguage(HashMap<String, String> strings) {
		// The given map is kept as it is, so later changes to it show in getDatabaseString.
		language = strings;
	}

	/** Replaces the profile's startup content with what the server's startup service answered. */
	public void storeStartup(String profileId, HashMap<String, Object> startup) {
		SQLiteDatabase db = getWritableDatabase();
		// All of this runs in one transaction: if any step throws, endTransaction rolls back, and
		// the profile's old content, deletes included, stays.
		db.beginTransaction();
		try {
			// recent and hits are not profile content, so they are left alone.
			for (String table : new String[] { "content", "menu", "feeds", "feeditems", "pages" }) {
				db.delete(table, "profileId=?", new String[] { profileId });
			}
			for (Map.Entry<String, Object> entry : startup.entrySet()) {
				// Only the answer's plain text values become startup data; its lists and maps are
				// read below by key.
				if (entry.getValue() instanceof String) {
					insert(db, "content", profileId, "startup", entry.getKey(), entry.getValue());
				}
			}
			// position counts from 1 in answer order, so the third menu item gets 3, for example;
			// getMenu and getFeeds sort by it.
			int position = 0;
			for (Object item : list(startup.get("menu"))) {
				HashMap<String, Object> menuItem = (HashMap<String, Object>) item;
				insert(db, "menu", profileId, ++position, menuItem.get("type"), menuItem.get("desc"), menuItem.get("itemNo"));
			}
			position = 0;
			for (Object item : list(startup.get("feeds"))) {
				HashMap<String, Object> feed = (HashMap<String, Object>) item;
				insert(db, "feeds", profileId, ++position, feed.get("code"), feed.get("desc"));
				// Items are stored under the feed's code, so two feeds sharing a code also share
				// their items.
				for (Object feedItem : list(feed.get("items"))) {
					insert(db, "feeditems", profileId, feed.get("code"), ((HashMap<String, Object>) feedItem).get("title"), ((HashMap<String, Object>) feedItem).get("link"));
				}
			}
			for (Object item : list(startup.get("pages"))) {
				HashMap<String, Object> page = (HashMap<String, Object>) item;
				insert(db, "pages", profileId, page.get("itemNo"), page.get("title"), page.get("html"), page.get("css"));
				for (Object url : list(page.get("js"))) {
					// Each script URL of a page is stored as a name with a null value;
					// getJSURLForItemNo reads back only the names.
					insert(db, "content", profileId, "pagejs:" + page.get("itemNo"), url, null);
				}
			}
			for (Object item : list(startup.get("devices"))) {
				HashMap<String, Object> device = (HashMap<String, Object>) item;
				// Each device gets two rows, named header and footer, which getContentForDevice
				// returns as one map.
				insert(db, "content", profileId, "device:" + device.get("name"), "header", device.get("header"));
				insert(db, "content", profileId, "device:" + device.get("name"), "footer", device.get("footer"));
			}
			storeNamed(db, profileId, "css", startup.get("styles"), "url", "content");
			storeNamed(db, profileId, "js", startup.get("scripts"), "url", "content");
			// Each language string maps a text to its translated value.
			storeNamed(db, profileId, "lang", startup.get("languageStrings"), "text", "value");
			for (Object url : list(startup.get("images"))) {
				insert(db, "content", profileId, "image", url, null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * nameKey and valueKey pick which children of each entry become the name and the value, for
	 * example url and content for styles.
	 */
	private static void storeNamed(SQLiteDatabase db, String profileId, String kind, Object entries, String nameKey, String valueKey) {
		for (Object item : list(entries)) {
			HashMap<String, Object> entry = (HashMap<String, Object>) item;
			insert(db, "content", profileId, kind, entry.get(nameKey), entry.get(valueKey));
		}
	}

	private static void insert(SQLiteDatabase db, String table, Object... values) {
		// There is one mark per value, so five values give ?,?,?,?,? for example. Because no
		// column names are given, the values have to come in the table's column order.
		StringBuilder marks = new StringBuilder("?");
		for (int i = 1; i < values.length; i++) {
			marks.append(",?");
		}
		db.execSQL("INSERT INTO " + table + " VALUES (" + marks + ")", values);
	}

	/**
	 * Each row maps every column name to its value as a string; a query with no rows gives an
	 * empty list.
	 */
	private ArrayList<HashMap<String, String>> rows(String sql, String... args) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		Cursor cursor = getReadableDatabase().rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	/** The profile's named values of one kind, in the order they were stored. */
	private HashMap<String, String> content(String profileId, String kind) {
		// LinkedHashMap keeps rowid order; a name stored twice keeps its first place and takes the
		// later value.
		HashMap<String, String> values = new LinkedHashMap<String, String>();
		for (HashMap<String, String> row : rows("SELECT name, value FROM content WHERE profileId=? AND kind=? ORDER BY rowid", profileId, kind)) {
			values.put(row.get("name"), row.get("value"));
		}
		return values;
	}

	public HashMap<String, String> getStartupData(String profileId) {
		return content(profileId, "startup");
	}

	public HashMap<String, String> getLanguageStrings(String profileId) {
		return content(profileId, "lang");
	}

	public ArrayList<String> getImages(String profileId) {
		// Only the names matter here, since images are stored as URLs with null values.
		return new ArrayList<String>(content(profileId, "image").keySet());
	}

	/** The header and footer that wrap pages on the given device. */
	public HashMap<String, String> getContentForDevice(String device, String profileId) {
		return content(profileId, "device:" + device);
	}

	public String getCssForURL(String url, String profileId) {
		// Reads all the profile's css rows to find one URL; a URL that was not stored gives null.
		return content(profileId, "css").get(url);
	}

	public String getJSForURL(String url, String profileId) {
		return content(profileId, "js").get(url);
	}

	public ArrayList<String> getJSURLForItemNo(String itemNo, String profileId) {
		return new ArrayList<String>(content(profileId, "pagejs:" + itemNo).keySet());
	}

	public ArrayList<HashMap<String, String>> getMenu(String profileId) {
		return rows("SELECT type, [desc], itemNo FROM menu WHERE profileId=? ORDER BY position", profileId);
	}

	/** Removes the menu items of a type, from the given profile's menu or, with null, from every menu. */
	public void removeMenuItems(String type, String profileId) {
		// A null profileId makes the delete cover every profile.
		if (profileId == null) {
			getWritableDatabase().delete("menu", "type=?", new String[] { type });
		} else {
			getWritableDatabase().delete("menu", "type=? AND profileId=?", new String[] { type, profileId });
		}
	}

	/** Every feed of the profile, in its stored order, each with its code and desc. */
	public ArrayList<Object> getFeeds(String profileId) {
		// The rows are copied into an ArrayList<Object> so the result fits cmApp.feeds; each call
		// builds new maps.
		return new ArrayList<Object>(rows("SELECT code, [desc] FROM feeds WHERE profileId=? ORDER BY position", profileId));
	}

	public ArrayList<HashMap<String, String>> getFeedItems(String code, String profileId) {
		return rows("SELECT title, link FROM feeditems WHERE profileId=? AND feed=? ORDER BY rowid", profileId, code);
	}

	/** Moves the feed to the 1-based position, the feeds after it moving down one. */
	public void reorderFeeds(String code, int position, String profileId) {
		ArrayList<String> codes = new ArrayList<String>();
		for (Object feed : getFeeds(profileId)) {
			codes.add(((HashMap<String, String>) feed).get("code"));
		}
		// A code that is not among the feeds leaves the order unchanged. With codes a, b, c, for
		// example, moving c to position 1 gives c, a, b. position must be from 1 to the feed
		// count, or add throws.
		if (codes.remove(code)) {
			codes.add(position - 1, code);
			for (int i = 0; i < codes.size(); i++) {
				// Every feed's position is rewritten, so positions run from 1 to the count without
				// gaps.
				getWritableDatabase().execSQL("UPDATE feeds SET position=? WHERE profileId=? AND code=?", new Object[] { i + 1, profileId, codes.get(i) });
			}
		}
	}

	/** The guide page's title, html and css, or null where the profile has no such page. */
	public HashMap<String, String> getGuidePage(String itemNo, String profileId) {
		ArrayList<HashMap<String, String>> pages = rows("SELECT itemNo, title, html, css FROM pages WHERE profileId=? AND itemNo=?", profileId, itemNo);
		// If an item number is stored twice, only the first match is used.
		return pages.isEmpty() ? null : pages.get(0);
	}

	public void addHit(String type, String value) {
		// The time is in milliseconds since the epoch, taken when the hit is added.
		getWritableDatabase().execSQL("INSERT INTO hits VALUES (?,?,?)", new Object[] { type, value, System.currentTimeMillis() });
	}
}
