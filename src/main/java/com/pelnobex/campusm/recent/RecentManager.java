package com.pelnobex.campusm.recent;

import com.pelnobex.campusm.util.DataHelper;

/**
 * Keeps the profiles used lately, one row a profile with the last time it was used.
 */
public class RecentManager {
	private final DataHelper dh;

	public RecentManager(DataHelper dh) {
		this.dh = dh;
	}

	public void insertRecentProfile(RecentProfile profile) {
		dh.getWritableDatabase().execSQL("INSERT OR REPLACE INTO recent VALUES (?,?,?)",
				new Object[] { profile.getProfileID(), profile.getDate(), profile.getDesc() });
	}
}
