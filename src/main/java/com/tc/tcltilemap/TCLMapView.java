/*
 * Wraps one TCLLayersMapView and forwards every map call to it, keeping no map state of its own.
 * Because the tile view is added first, any view added afterwards is drawn above it, which is how
 * overlays land on top of the tiles.
 */
package com.tc.tcltilemap;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

import com.tc.tcltilemap.TCLLayersMapView.OnTCLLayersMapViewDrawListener;

/**
 * A tiled map: its TCLLayersMapView draws the tiles, and views added with AbsoluteLayout params lie on
 * top at screen positions (see TCLLayersMapView.toScreenPoint).
 */
public class TCLMapView extends AbsoluteLayout {

	private TCLLayersMapView layersMapView;

	public TCLMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		layersMapView = new TCLLayersMapView(context);
		// Added in the constructor, so it is child 0 and lies under every later child.
		// MATCH_PARENT at 0,0 makes it cover the whole layout.
		addView(layersMapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
	}

	/**
	 * Shows the map of width x height pixels whose tiles are root + String.format(formater, level,
	 * column, row).
	 */
	public void initTCLLayers(String root, String formater, int width, int height,
			OnTCLLayersMapViewDrawListener listener) {
		layersMapView.initTCLLayers(root, formater, width, height, listener);
	}

	public void asyRefreshLayers() {
		layersMapView.asyRefreshLayers();
	}

	/**
	 * Doubles (in) or halves the scale.
	 */
	public void zoom(boolean in) {
		// The new scale is derived from the current one: at 1.0, zoom(true) asks for 2.0 and
		// zoom(false) for 0.5. Calls compound, so two zoom-ins from 1.0 give 4.0.
		layersMapView.zoomChangeLayers(layersMapView.getScale() * (in ? 2 : 0.5f));
	}

	/**
	 * Centres the view on the map point, as far as the map's edges allow.
	 */
	public void moveToPoint(Point mapPoint) {
		layersMapView.moveToPoint(mapPoint);
	}

	public void destroyTCLLayers() {
		layersMapView.destroyTCLLayers();
	}

	public TCLLayersMapView getTCLLayersMapView() {
		return layersMapView;
	}
}
