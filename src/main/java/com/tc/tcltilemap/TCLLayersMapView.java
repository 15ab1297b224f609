/*
 * Draws a large tiled image as a layer that can be dragged and zoomed. The view keeps one scale
 * and one offset, and every change of position goes through clampOffset. onDraw picks a zoom level
 * from the scale and decodes only the tiles that touch the view. A drag moves the offset directly
 * and redraws the parent's children, and asyRefreshLayers posts a final redraw plus a "drawn"
 * notice. initTCLLayers must come first: until then onDraw draws nothing.
 */
package com.tc.tcltilemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * The tile layer of a TCLMapView: draws the map at a scale and offset, and turns a drag into a move
 * and a tap into a click. Zoom level n holds the map at 1 / 2^n of its full size in TILE_SIZE squares,
 * read from root + String.format(formater, level, column, row); a missing tile stays blank.
 */
public class TCLLayersMapView extends View {

	public static final int TILE_SIZE = 256;
	private static final float MAX_SCALE = 2f;

	private String root;
	private String formater;
	private int mapWidth;
	private int mapHeight;
	private OnTCLLayersMapViewDrawListener listener;

	// screen = map * scale + offset
	private float scale = 1f;
	private float offsetX;
	private float offsetY;

	/**
	 * Holds the decoded tiles of tilesLevel only, keyed by path. A null value records a file that
	 * failed to decode, so it is not read again.
	 */
	private HashMap<String, Bitmap> tiles = new HashMap<String, Bitmap>();
	private int tilesLevel;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private float downX, downY, lastX, lastY;
	private boolean dragging;

	/**
	 * drawStatus 0: the map is moving; 1: it is drawn at its new place.
	 */
	public interface OnTCLLayersMapViewDrawListener {
		public void onTCLLayersMapViewDraw(int drawStatus);

		public void onTCLLayersMapViewClick();
	}

	public TCLLayersMapView(Context context) {
		super(context);
	}

	void initTCLLayers(String root, String formater, int width, int height,
			OnTCLLayersMapViewDrawListener listener) {
		// Frees the tiles of any earlier map before the new root and size are taken; the scale is
		// kept.
		destroyTCLLayers();
		this.root = root;
		this.formater = formater;
		this.mapWidth = width;
		this.mapHeight = height;
		this.listener = listener;
		clampOffset();
	}

	float getScale() {
		return scale;
	}

	/**
	 * Sets the scale, kept between the one that shows the whole map and MAX_SCALE; the map point at
	 * the view's centre stays there.
	 */
	public void zoomChangeLayers(float newScale) {
		// The map point at the view's centre, taken before the scale changes. E.g. a view 1000
		// wide with offsetX -500 at scale 1 gives x 1000, which moveToPoint puts back at the
		// centre.
		float centerX = (getWidth() / 2f - offsetX) / scale;
		float centerY = (getHeight() / 2f - offsetY) / scale;
		scale = Math.max(minScale(), Math.min(MAX_SCALE, newScale));
		moveToPoint(new Point(Math.round(centerX), Math.round(centerY)));
		asyRefreshLayers();
	}

	private float minScale() {
		if (getWidth() == 0 || mapWidth == 0)
			return 0;
		// The smaller ratio fits the whole map, e.g. a 1080x1920 view and a 4096x2048 map give
		// min(0.26, 0.94) = 0.26. The result is 0 before layout or init, so then only MAX_SCALE
		// bounds the scale.
		return Math.min((float) getWidth() / mapWidth, (float) getHeight() / mapHeight);
	}

	void moveToPoint(Point mapPoint) {
		offsetX = getWidth() / 2f - mapPoint.x * scale;
		offsetY = getHeight() / 2f - mapPoint.y * scale;
		clampOffset();
	}

	public Point toScreenPoint(Point mapPoint) {
		return new Point(Math.round(mapPoint.x * scale + offsetX), Math.round(mapPoint.y * scale + offsetY));
	}

	// the map keeps covering the view; along a side where it is smaller it is centred
	private void clampOffset() {
		offsetX = clampAxis(offsetX, getWidth(), mapWidth * scale);
		offsetY = clampAxis(offsetY, getHeight(), mapHeight * scale);
	}

	private static float clampAxis(float offset, int viewSize, float mapSize) {
		if (mapSize <= viewSize)
			return (viewSize - mapSize) / 2;
		// E.g. a view of 1000 and a map of 800 give offset 100, centred. A map of 2000 keeps the
		// offset between -1000 and 0, so no blank edge shows.
		return Math.min(0, Math.max(viewSize - mapSize, offset));
	}

	/**
	 * Redraws the map and its overlays, then tells the listener the map is drawn.
	 */
	void asyRefreshLayers() {
		post(new Runnable() {
			@Override
			public void run() {
				redraw();
				if (listener != null)
					listener.onTCLLayersMapViewDraw(1);
			}
		});
	}

	private void redraw() {
		ViewGroup map = (ViewGroup) getParent();
		for (int i = 0; i < map.getChildCount(); i++)
			map.getChildAt(i).invalidate();
	}

	void destroyTCLLayers() {
		for (Bitmap tile : tiles.values()) {
			if (tile != null)
				tile.recycle();
		}
		tiles.clear();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		scale = Math.max(minScale(), scale);
		clampOffset();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (root == null)
			return;
		// the coarsest level that still has a tile pixel per screen pixel, down to the level that
		// fits the map in one tile
		int level = 0;
		// E.g. a 4096x2048 map at scale 0.25 steps past level 0 (0.5 ≤ 1) and level 1 (1 ≤ 1),
		// then stops at level 2 (2 > 1). That gives tileScale 1 and a 4 x 2 grid of tiles, each
		// covering 1024 map pixels.
		while (scale * (2 << level) <= 1 && Math.max(mapWidth, mapHeight) >> level > TILE_SIZE)
			level++;
		if (level != tilesLevel) {
			// Only one level is cached; switching level frees all of its bitmaps.
			destroyTCLLayers();
			tilesLevel = level;
		}
		float tileScale = (1 << level) * scale;
		int levelTile = TILE_SIZE << level;
		for (int col = 0; col * levelTile < mapWidth; col++) {
			for (int row = 0; row * levelTile < mapHeight; row++) {
				float left = offsetX + col * TILE_SIZE * tileScale;
				float top = offsetY + row * TILE_SIZE * tileScale;
				if (left > getWidth() || top > getHeight() || left + TILE_SIZE * tileScale < 0
						|| top + TILE_SIZE * tileScale < 0)
					continue;
				String path = root + String.format(formater, level, col, row);
				if (!tiles.containsKey(path))
					tiles.put(path, BitmapFactory.decodeFile(path));
				Bitmap tile = tiles.get(path);
				// Each tile is drawn at its own size, so a smaller edge tile is not stretched to a
				// full square.
				if (tile != null)
					canvas.drawBitmap(tile, null, new RectF(left, top, left + tile.getWidth() * tileScale,
							top + tile.getHeight() * tileScale), paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A move counts as a drag only past the system touch slop, so a small wobble still
			// ends as a click.
			if (!dragging && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
				dragging = true;
			if (dragging) {
				offsetX += x - lastX;
				offsetY += y - lastY;
				clampOffset();
				lastX = x;
				lastY = y;
				redraw();
				if (listener != null)
					listener.onTCLLayersMapViewDraw(0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging)
				asyRefreshLayers();
			else if (listener != null)
				listener.onTCLLayersMapViewClick();
			break;
		}
		// Always true, so the view keeps receiving the rest of the gesture.
		return true;
	}
}
