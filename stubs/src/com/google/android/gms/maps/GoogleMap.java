/*
 * Stand-in for the maps library's map (a renderer): it keeps the map type and the camera, and a
 * camera move tells the listener, as a pan would.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 2;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition camera;
	private OnCameraChangeListener listener;

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target, update.zoom);
		if (listener != null) {
			listener.onCameraChange(camera);
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		this.listener = listener;
	}
}
