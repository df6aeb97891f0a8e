/*
 * Stand-in for Google's Maps v1 add-on: moves and zooms a MapView (no animation).
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.moveTo(mapView.getMapCenter(), Math.max(1, Math.min(21, zoomLevel)));
		return mapView.getZoomLevel();
	}
}
