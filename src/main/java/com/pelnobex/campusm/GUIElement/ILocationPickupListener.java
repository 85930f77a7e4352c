package com.pelnobex.campusm.GUIElement;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Told what the location picker picked. It travels in the picker's arguments, so it is Parcelable;
 * it is handed on within the app and writes nothing.
 */
public abstract class ILocationPickupListener implements Parcelable {
	public abstract void onPickupLocation(Address address, String cbid);

	public abstract void onCancelLocationPickup(String cbid);

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
