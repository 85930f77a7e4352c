/*
 * Plain holder for one recent profile: its id, the time it was used and its description, which
 * RecentManager writes as one row of the recent table.
 */
package com.pelnobex.campusm.recent;

public class RecentProfile {
	private String profileID;
	private long date;
	private String desc;

	public String getProfileID() {
		return profileID;
	}

	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
