/*
 * Draws a location marker, kept as a map pixel, by turning it into a screen point through its
 * TCLMapView parent at every draw, so the marker's place follows the map's current view.
 */
package com.tc.db.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.tc.TCUtil;
import com.tc.tcltilemap.TCLMapView;

/**
 * The user's place on a TCLMapView: a dot in a light circle, drawn at a map pixel.
 */
public class DBMapVisionFieldView extends View {

	private Point location;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DBMapVisionFieldView(Context context) {
		super(context);
	}

	public void setLocation(int x, int y) {
		location = new Point(x, y);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (location == null)
			return;
		// The parent must be a TCLMapView, or this cast fails.
		Point point = ((TCLMapView) getParent()).getTCLLayersMapView().toScreenPoint(location);
		int radius = TCUtil.dp2px(getContext(), 30);
		// The outer circle is drawn first so the smaller dot drawn after it sits on top; at
		// density 2 the radius is 60 px and the dot 12 px.
		paint.setColor(0x402080FF);
		canvas.drawCircle(point.x, point.y, radius, paint);
		paint.setColor(0xFF2080FF);
		canvas.drawCircle(point.x, point.y, radius / 5, paint);
	}
}
