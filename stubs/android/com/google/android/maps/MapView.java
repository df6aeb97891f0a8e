/*
 * Stand-in for Google's Maps v1 add-on, a renderer and a Google service: a view that keeps the
 * centre, the zoom and the overlays, draws the overlays on a plain background (no tiles) and hands
 * a tap to the overlays. Pixels follow the Web Mercator projection with 256-pixel tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 1;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			Point result = out != null ? out : new Point();
			result.x = (int) Math.round(worldX(in) - worldX(center) + getWidth() / 2);
			result.y = (int) Math.round(worldY(in) - worldY(center) + getHeight() / 2);
			return result;
		}

		public GeoPoint fromPixels(int x, int y) {
			double worldX = x - getWidth() / 2 + worldX(center);
			double worldY = y - getHeight() / 2 + worldY(center);
			double longitude = worldX / worldSize() * 360 - 180;
			double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize()))));
			return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
		}
	};

	/**
	 * Works in any Activity, unlike the Maps add-on, which throws outside a MapActivity.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * Ignored: no zoom buttons appear, unlike the Maps add-on, which shows them when this is true.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	void moveTo(GeoPoint point, int zoom) {
		center = point;
		zoomLevel = zoom;
		invalidate();
	}

	private double worldSize() {
		return 256.0 * (1 << zoomLevel);
	}

	private double worldX(GeoPoint point) {
		return (point.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
	}

	private double worldY(GeoPoint point) {
		double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE8E4D8);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false, getDrawingTime());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a lift is read, as a tap; unlike the Maps add-on, dragging never pans the map.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this)) {
					return true;
				}
			}
		}
		return true;
	}
}
