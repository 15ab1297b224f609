/*
 * Shows a site's tiled map with POI markers, a route title bar with a drop-down route selector,
 * zoom, locate and camera buttons, and a pop-up bubble for a tapped marker. The host must call
 * setDBData. It picks the first route, then 500 ms later initialises the map layers and binds
 * DBService so audio play and pause events redraw the markers. The map's draw callback hides the
 * markers (status 0) or re-lays them at their current screen positions (status 1).
 * updatePOIOverlay builds the marker views once after each refresh and only repositions them on
 * later calls, and showPopView places the bubble above the marker stored in popview's tag. Header
 * button clicks go to a DBMainMidOnClickListner supplied by the host, and most actions also log a
 * TCTrackAgent event.
 */
package com.tc.db.main;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tc.TCApplication;
import com.tc.TCFragment;
import com.tc.TCService.TCServiceBinder;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.db.DBData;
import com.tc.db.DBData.Point;
import com.tc.db.DBService;
import com.tc.db.DBService.DBAudioListener;
import com.tc.db.R;
import com.tc.db.activity.DBPOIActivity;
import com.tc.db.api.DBApiClient;
import com.tc.tcltilemap.TCLLayersMapView.OnTCLLayersMapViewDrawListener;
import com.tc.tcltilemap.TCLMapView;
import com.tc.view.TCCompass;
import com.tc.view.TCProgressbarImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One onClick, switching on view id, serves the header, map buttons and the bubble's parts;
 * onTouch is attached only to the two header buttons, to dim them while pressed.
 */
public class DBMainMidFragment extends TCFragment implements OnClickListener,
		OnTouchListener {
	/**
	 * Fraction of TCApplication.screenWidth given to the route selector; a 1080 px wide screen
	 * gives 648 px.
	 */
	private static final float ROUTE_SELECTOR_WIDTH_PERCENT = 0.6f;

	private LinearLayout db_main_mid_head_title_area;
	private ImageView db_main_mid_head_title_area_arrow;
	private TextView db_main_mid_head_title_area_title;
	private LinearLayout db_main_route_selector;
	private TCLMapView db_main_map;
	private TCCompass db_main_compass;
	private ImageView db_main_location;
	private ImageView db_main_camera;
	private LinearLayout db_main_zoom_area;
	private ImageView db_main_zoom_in;
	private ImageView db_main_zoom_out;

	private ImageView db_main_mid_head_area_left_btn;
	private ImageView db_main_mid_head_area_right_btn;

	private Animation routeSelectorShowAnimation;
	private Animation routeSelectorDismissAnimation;

	private View.OnClickListener poiOnClickListener;

	private DBMapVisionFieldView visionFieldView;

	private DBMainMidOnClickListner mainMidOnClickListner;

	/**
	 * While true and poiOverlayItems is empty, the next updatePOIOverlay builds fresh marker
	 * views. setDBData and refreshPOIOverlay set it, and the build clears it.
	 */
	private boolean initpoiOverlayItems;
	/**
	 * Marker views currently added to the map. Each view's tag is its DBData.Point and its id is a
	 * route position or POI_INDEX_NONE, which getPOILayoutParams reads back.
	 */
	private ArrayList<View> poiOverlayItems;
	/**
	 * Point types to draw, starting as a copy of dbData.poiTypes; getFilter hands out this same
	 * list, and a later refreshPOIOverlay applies any change to it.
	 */
	private ArrayList<String> poiFilters;

	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * One-shot listener from onCreateView: it logs whether the first fix lies inside the map, then
	 * unregisters itself.
	 */
	private LocationListener startLocationListener;
	private DBData dbData;
	/**
	 * Index into dbData.routes of the selected route, or POI_INDEX_NONE when the data has no
	 * routes.
	 */
	private int routeIndex;

	/**
	 * True while locationListener is registered through the locate button; onClick toggles it, and
	 * a fix outside the map clears it.
	 */
	private boolean isLocating;

	/**
	 * These values serve both as routeIndex's "no route" value and as marker view ids: -1 for a
	 * plain POI, 0 for a route's first stop, -2 for its last, and 1..n-2 for the stops between, so
	 * the end id never clashes with a stop position.
	 */
	private static final int POI_INDEX_NONE = -1;
	private static final int POI_INDEX_START = 0;
	private static final int POI_INDEX_END = -2;

	/**
	 * Bubble view, inflated on the first marker build and reused. Its tag is the marker view last
	 * tapped, and that view's tag is the Point.
	 */
	private View popview;
	private TCProgressbarImageView db_popview_pic;
	private TextView db_popview_name;
	private View db_popview_audio;
	private RatingBar db_popview_rate;
	private TextView db_popview_count;
	private TextView db_popview_content;
	private View db_popview_user_area;
	/**
	 * When true, re-laying the markers also re-places the bubble, and comedFriendsListener
	 * refreshes the avatars only while it holds.
	 */
	private boolean isPopViewShowing;
	/**
	 * Six avatar slots, each tagged with its inner image view.
	 */
	private View[] db_popview_users;
	/**
	 * Bubble size as fractions of the screen; 1080×1920 gives 648×960 px.
	 */
	private static final float POPVIEW_WIDTH_PERCENT = 0.6f;
	private static final float POPVIEW_HEIGHT_PERCENT = 0.5f;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View midView = inflater.inflate(R.layout.db_activity_main_midview,
				null);

		db_main_mid_head_area_left_btn = (ImageView) midView
				.findViewById(R.id.db_main_mid_head_area_left_btn);
		// onTouch returns false, so these buttons still get their click after the alpha change.
		db_main_mid_head_area_left_btn.setOnTouchListener(this);
		db_main_mid_head_area_left_btn.setOnClickListener(this);
		db_main_mid_head_area_right_btn = (ImageView) midView
				.findViewById(R.id.db_main_mid_head_area_right_btn);
		db_main_mid_head_area_right_btn.setOnTouchListener(this);
		db_main_mid_head_area_right_btn.setOnClickListener(this);
		db_main_mid_head_title_area = (LinearLayout) midView
				.findViewById(R.id.db_main_mid_head_title_area);
		db_main_mid_head_title_area.setOnClickListener(this);
		db_main_mid_head_title_area_title = (TextView) midView
				.findViewById(R.id.db_main_mid_head_title_area_title);
		db_main_mid_head_title_area_arrow = (ImageView) midView
				.findViewById(R.id.db_main_mid_head_title_area_arrow);
		db_main_route_selector = (LinearLayout) midView
				.findViewById(R.id.db_main_route_selector);
		db_main_map = (TCLMapView) midView.findViewById(R.id.db_main_map);
		db_main_compass = (TCCompass) midView.findViewById(R.id.db_main_compass);
		db_main_location = (ImageView) midView
				.findViewById(R.id.db_main_location);
		db_main_location.setOnClickListener(this);
		db_main_camera = (ImageView) midView.findViewById(R.id.db_main_camera);
		db_main_camera.setOnClickListener(this);
		db_main_zoom_area = (LinearLayout) midView
				.findViewById(R.id.db_main_zoom_area);
		db_main_zoom_in = (ImageView) midView.findViewById(R.id.db_main_zoom_in);
		db_main_zoom_in.setOnClickListener(this);
		db_main_zoom_out = (ImageView) midView
				.findViewById(R.id.db_main_zoom_out);
		db_main_zoom_out.setOnClickListener(this);

		routeSelectorShowAnimation = AnimationUtils.loadAnimation(
				getActivity(), R.anim.db_route_selector_appear);
		routeSelectorDismissAnimation = AnimationUtils.loadAnimation(
				getActivity(), R.anim.db_route_selector_disappear);

		// Shared by every marker: it records the tapped marker in popview's tag, which showPopView
		// then reads.
		poiOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				popview.setTag(v);
				showPopView();
			}
		};

		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// Zero minimum time and distance ask for every update the provider gives, but the listener
		// drops itself after the first fix. onLocationChanged reads dbData, so setDBData must have
		// run before a fix arrives.
		locationManager.requestLocationUpdates(
				TCUtil.getBestProvider(locationManager), 0, 0,
				startLocationListener = new LocationListener() {

					@Override
					public void onStatusChanged(String provider, int status,
							Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}

					@Override
					public void onLocationChanged(Location location) {
						// Converts latitude and longitude to map pixel coordinates so isInMap can
						// test them against the map bounds.
						android.graphics.Point point = dbData.gps2MapPoint(
								location.getLatitude(), location.getLongitude());
						if (dbData.isInMap(point))
							TCTrackAgent.onEvent("StartWithInSite", "siteName", dbData.name);
						// Removing updates inside the callback makes it one-shot whatever the
						// outcome.
						locationManager.removeUpdates(this);
					}
				});

		return midView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks the map to refresh its layers each time the fragment resumes.
		db_main_map.asyRefreshLayers();
	}

	/**
	 * Null until onServiceConnected runs, which is why each use checks for null first.
	 */
	private DBService dbService;
	private DBAudioListener audioListener;
	/**
	 * Holds bindService's result, so onDestroyView unbinds only after a bind that succeeded and
	 * only once.
	 */
	private boolean isServiceBound;

	/**
	 * Requires the view to exist and dbData.poiTypes to be non-null. With three routes, routeIndex
	 * becomes 0 and the title later shows the first route's name; with none, the site name shows
	 * and the route arrow is hidden.
	 */
	public void setDBData(DBData dbData) {
		this.dbData = dbData;
		
		// 初始化 routeIndex
		if (dbData.routes == null || dbData.routes.size() == 0) {
			routeIndex = POI_INDEX_NONE;
		} else {
			routeIndex = 0;
		}

		// Locating starts off for each new data set.
		isLocating = false;

		// 初始化 地图
		new Handler() {
			// This body runs 500 ms after setDBData returns, by which time poiOverlayItems and
			// poiFilters, assigned at the end of setDBData, exist for refreshRoute to use.
			@Override
			public void handleMessage(android.os.Message msg) {
				// the view may be destroyed before this runs
				if (getView() == null)
					return;
				// Layers take the tile root, tile formatter and the map's pixel size. Draw status
				// 0 hides every marker and the bubble, 1 re-lays them, and other values are
				// ignored.
				db_main_map.initTCLLayers(DBMainMidFragment.this.dbData.getTileRoot(),
						DBMainMidFragment.this.dbData.getTileFormater(),
						DBMainMidFragment.this.dbData.map.width,
						DBMainMidFragment.this.dbData.map.height,
						new OnTCLLayersMapViewDrawListener() {
							@Override
							public void onTCLLayersMapViewDraw(int drawStatus) {
								if (drawStatus == 0) {
									dismissPOIOverlay();
								} else if (drawStatus == 1) {
									updatePOIOverlay();
								}
							}

							@Override
							public void onTCLLayersMapViewClick() {
								// A tap on the map away from a marker closes the bubble and clears
								// the flag, so later redraws do not reopen it.
								isPopViewShowing = false;
								popview.setVisibility(View.GONE);
								TCTrackAgent.onEvent("SiteGuideMapArea");
							}
						});
				db_main_map.asyRefreshLayers();
				// Sets the title and builds the markers for the starting route.
				refreshRoute();
				// 定位
				if (DBMainMidFragment.this.dbData.isLoactionSupport) {
					// Created only when location is supported; otherwise the locate button is
					// hidden, so onClick never registers a null listener.
					locationListener = new LocationListener() {

						@Override
						public void onStatusChanged(String provider,
								int status, Bundle extras) {
						}

						@Override
						public void onProviderEnabled(String provider) {
						}

						@Override
						public void onProviderDisabled(String provider) {
						}

						@Override
						public void onLocationChanged(Location location) {
							if (location != null) {
								android.graphics.Point point = DBMainMidFragment.this.dbData
										.gps2MapPoint(location.getLatitude(),
												location.getLongitude());
								if (DBMainMidFragment.this.dbData
										.isInMap(point)) {
									// The vision field stays hidden until the first fix inside the
									// map, then follows each fix in map pixel coordinates.
									visionFieldView.setVisibility(View.VISIBLE);
									visionFieldView.setLocation(point.x,
											point.y);
								} else {
									// A fix outside the map ends locating: updates stop, the icon
									// turns grey and a non-cancelable alert with only OK is shown.
									isLocating = false;
									locationManager
											.removeUpdates(locationListener);
									db_main_location
											.setImageResource(R.drawable.db_location_grey);
									new AlertDialog.Builder(getActivity())
											.setCancelable(false)
											.setTitle(
													android.R.string.dialog_alert_title)
											.setMessage("定位只在景区内有效")
											.setPositiveButton(
													android.R.string.ok, null)
											.show();
								}
							}
						}
					};
					// Added to the map view and kept hidden until a fix inside the map arrives.
					visionFieldView = new DBMapVisionFieldView(getActivity());
					db_main_map.addView(visionFieldView);
					visionFieldView.setVisibility(View.GONE);
				} else {
					db_main_location.setVisibility(View.GONE);
				}
				// BIND_AUTO_CREATE creates the service if it is not running; the audio listener is
				// attached in onServiceConnected.
				isServiceBound = getActivity().bindService(
						new Intent(getActivity(), DBService.class),
						serviceConnection, Context.BIND_AUTO_CREATE);
			};
		}.sendEmptyMessageDelayed(0, 500);
		// 初始化 POIOverlay 数据
		initpoiOverlayItems = true;
		poiOverlayItems = new ArrayList<View>();
		// ArrayList.clone gives a separate list, so changing filters leaves dbData.poiTypes
		// untouched.
		poiFilters = (ArrayList<String>) dbData.poiTypes.clone();
	}

	public int getRouteIndex() {
		return routeIndex;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getFilter() {
		return poiFilters;
	}

	/**
	 * Removes every marker and the bubble from the map and re-arms the build flag, so
	 * updatePOIOverlay rebuilds from dbData.points, the current filters and routeIndex.
	 */
	public void refreshPOIOverlay() {
		for (View poiview : poiOverlayItems) {
			db_main_map.removeView(poiview);
		}
		poiOverlayItems.clear();
		// The build adds popview to the map again, and a view that still has a parent cannot be
		// added, so it is removed here first.
		if (popview != null)
			db_main_map.removeView(popview);
		initpoiOverlayItems = true;
		updatePOIOverlay();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to TCServiceBinder, and getTCService returns the DBService
			// instance.
			dbService = (DBService) ((TCServiceBinder) service)
					.getTCService();
			// Play and pause both re-lay the markers, so the wave animation and playing background
			// follow the audio state.
			audioListener = new DBAudioListener() {

				@Override
				public void onPlay() {
					updatePOIOverlay();
				}

				@Override
				public void onPause() {
					updatePOIOverlay();
				}
			};
			dbService.addDBLAudioListener(audioListener);
		}
	};

	private void refreshRoute() {
		db_main_map.getTCLLayersMapView().zoomChangeLayers(0.001f);
		// Without routes the site name is shown, and the arrow is hidden because the selector
		// cannot open.
		if (routeIndex == POI_INDEX_NONE) {
			db_main_mid_head_title_area_title.setText(dbData.name);
			db_main_mid_head_title_area_arrow.setVisibility(View.GONE);
		} else {
			db_main_mid_head_title_area_title
					.setText(dbData.routes.get(routeIndex).name);
			db_main_mid_head_title_area_arrow.setVisibility(View.VISIBLE);
		}
		refreshPOIOverlay();
	}

	@Override
	public void onDestroyView() {
		// Teardown order: audio listener, both location listeners, unbind, then the map layers.
		super.onDestroyView();
		// The service may not have been bound or connected yet.
		if (dbService != null)
			dbService.removeDBLAudioListener(audioListener);
		// A start that no fix reached is stopped too.
		locationManager.removeUpdates(startLocationListener);

		// locationListener is registered only while isLocating is true.
		if (isLocating) {
			locationManager.removeUpdates(locationListener);
		}
		if (isServiceBound) {
			getActivity().unbindService(serviceConnection);
			isServiceBound = false;
		}
		db_main_map.destroyTCLLayers();
	}

	public void setDBLMainMidOnClickListner(
			DBMainMidOnClickListner mainMidOnClickListner) {
		this.mainMidOnClickListner = mainMidOnClickListner;
	}

	/**
	 * Reads the button's measured width after TCUtil.measureView is called on it.
	 */
	public int getLeftWidth() {
		TCUtil.measureView(db_main_mid_head_area_left_btn);
		return db_main_mid_head_area_left_btn.getMeasuredWidth();
	}

	public int getRightWidth() {
		TCUtil.measureView(db_main_mid_head_area_right_btn);
		return db_main_mid_head_area_right_btn.getMeasuredWidth();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.db_main_mid_head_area_left_btn) {
			if (mainMidOnClickListner != null) {
				mainMidOnClickListner.showLeftView();
			}
		} else if (id == R.id.db_main_mid_head_area_right_btn) {
			if (mainMidOnClickListner != null) {
				mainMidOnClickListner.showRightView();
				TCTrackAgent.onEvent("SiteGuideSearchBtn", "siteName", dbData.name);
			}
		} else if (id == R.id.db_main_mid_head_title_area) {
			// A tap on the title closes an open selector. Otherwise it opens one only when a route
			// exists, and the event is logged either way.
			if (db_main_route_selector.getVisibility() == View.VISIBLE) {
				db_main_route_selector.setVisibility(View.GONE);
				db_main_route_selector.startAnimation(routeSelectorDismissAnimation);
			} else {
				if (routeIndex != POI_INDEX_NONE) {
					initRouteSelector();
					db_main_route_selector.setVisibility(View.VISIBLE);
					db_main_route_selector.startAnimation(routeSelectorShowAnimation);
				}
			}
			TCTrackAgent.onEvent("SiteGuideChooseRoute", "siteName", dbData.name);
		} else if (id == R.id.db_main_zoom_in) {
			db_main_map.zoom(true);
			TCTrackAgent.onEvent("SiteGuideZoomINBtn", "siteName", dbData.name);
		} else if (id == R.id.db_main_zoom_out) {
			db_main_map.zoom(false);
			TCTrackAgent.onEvent("SiteGuideZoomOUTBtn", "siteName", dbData.name);
		} else if (id == R.id.db_main_location) {
			// Each tap flips locating; on, it registers locationListener with the best provider
			// and shows the blue icon.
			isLocating = !isLocating;
			if (isLocating) {
				locationManager.requestLocationUpdates(
						TCUtil.getBestProvider(locationManager), 0, 0,
						locationListener);
				db_main_location.setImageResource(R.drawable.db_location_blue);
			} else {
				locationManager.removeUpdates(locationListener);
				db_main_location.setImageResource(R.drawable.db_location_grey);
			}
			TCTrackAgent.onEvent("SiteGuideLocateMe", "siteName", dbData.name);
		} else if (id == R.id.db_popview_head
				|| id == R.id.db_popview_more
				|| id == R.id.db_popview_content) {
			// popview's tag gives the marker view, and its tag gives the Point. Head, more and
			// content all open DBPOIActivity with the point's id under INIT_POI_ID and differ only
			// in the logged event.
			View poiview = (View) popview.getTag();
			Point point = (Point) poiview.getTag();
			startActivity(new Intent(getActivity(), DBPOIActivity.class).
					putExtra("INIT_POI_ID", point.id));
			if (id == R.id.db_popview_more) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("siteName", dbData.name);
				map.put("poiName", point.title);
				TCTrackAgent.onEvent("POIPinMoreBtn", map);
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("siteName", dbData.name);
				map.put("poiName", point.title);
				TCTrackAgent.onEvent("POIPinBubble", map);
			}
		} else if (id == R.id.db_popview_audio) {
			View poiview = (View) popview.getTag();
			Point point = (Point) poiview.getTag();
			// Stops the point if it is playing and plays it otherwise, and the selected state
			// mirrors the choice. Without a bound service nothing plays, but markers are re-laid
			// and the event is still logged.
			if (dbService != null) {
				if (dbService.isThisPointPlaying(point)) {
					dbService.stop();
					db_popview_audio.setSelected(false);
				} else {
					dbService.play(point);
					db_popview_audio.setSelected(true);
				}
			}
			updatePOIOverlay();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("siteName", dbData.name);
			map.put("poiName", point.title);
			TCTrackAgent.onEvent("POIPinPlayBtn", map);
		} else if (id == R.id.db_main_camera) {
			if (mainMidOnClickListner != null) {
				mainMidOnClickListner.startCamera();
				TCTrackAgent.onEvent("SiteGuideCameraBtn", "siteName", dbData.name);
			}
		}  

	}

	/**
	 * Rebuilt on every opening, listing every route except the selected one. index counts the
	 * items shown; with four routes and route 1 selected, routes 0, 2 and 3 get index 1, 2 and 3
	 * and the head, mid and bottom backgrounds. With exactly two routes the single item gets the
	 * single background.
	 */
	private void initRouteSelector() {
		db_main_route_selector.removeAllViews();
		db_main_route_selector.getLayoutParams().width = (int) (TCApplication.screenWidth * ROUTE_SELECTOR_WIDTH_PERCENT);
		OnClickListener onClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag holds the route's list index; choosing one redraws the title and
				// markers, then closes the selector.
				routeIndex = (Integer) v.getTag();
				refreshRoute();
				db_main_route_selector.setVisibility(View.GONE);
				db_main_route_selector.startAnimation(routeSelectorDismissAnimation);
			}
		};
		int index = 0;
		for (int i = 0; i < dbData.routes.size(); i++) {
			if (i == routeIndex)
				continue;
			index++;
			TextView routeitem = new TextView(getActivity());
			routeitem.setTextColor(Color.WHITE);
			routeitem.setTextSize(20);
			routeitem.setText(dbData.routes.get(i).name);
			routeitem.setTag(i);
			routeitem.setGravity(Gravity.CENTER);
			routeitem.setOnClickListener(onClick);

			if (dbData.routes.size() == 2) {
				routeitem.setBackgroundResource(R.drawable.db_route_single_bg);
			} else {
				if (index == 1) {
					routeitem.setBackgroundResource(R.drawable.db_route_multi_head_bg);
				} else if (index + 1 == dbData.routes.size()) {
					routeitem.setBackgroundResource(R.drawable.db_route_multi_bottom_bg);
				} else {
					routeitem.setBackgroundResource(R.drawable.db_route_multi_mid_bg);
				}
			}
			db_main_route_selector.addView(routeitem);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView) v).setAlpha(150);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			((ImageView) v).setAlpha(255);
		}
		return false;
	}

	/**
	 * Hides the bubble and markers without removing them, so the next status-1 draw can show them
	 * again.
	 */
	private void dismissPOIOverlay() {
		popview.setVisibility(View.GONE);
		for (View view : poiOverlayItems) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Has two modes. With the build flag set and no markers, it creates views for the filtered
	 * points, route stops and the bubble. Otherwise it only re-lays the existing views at current
	 * screen positions.
	 */
	private void updatePOIOverlay() {
		if (poiOverlayItems.isEmpty() && initpoiOverlayItems) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (Point point : dbData.points) {
				if (poiFilters.contains(point.type)) {
					// With a route selected, plain "attract" points are skipped because the
					// route's own stops are drawn below instead.
					if (routeIndex != POI_INDEX_NONE && "attract".equals(point.type))
						continue;
					View poiMapVeiw = inflater
							.inflate(R.layout.db_map_poi, null);
					poiMapVeiw.setTag(point);
					poiMapVeiw.setId(POI_INDEX_NONE);
					poiMapVeiw.setOnClickListener(poiOnClickListener);
					LayoutParams params = getPOILayoutParams(poiMapVeiw, point,
							POI_INDEX_NONE);
					db_main_map.addView(poiMapVeiw, params);
					poiOverlayItems.add(poiMapVeiw);
				}
			}
			// Stops come from the first content of the selected route and are drawn only while
			// "attract" is in the filters.
			if (routeIndex != POI_INDEX_NONE && poiFilters.contains("attract")) {
				ArrayList<Point> routePoints = dbData.routes.get(routeIndex).contents
						.get(0).routePoints;
				for (int i = 0; i < routePoints.size(); i++) {
					Point point = routePoints.get(i);
					View poiMapVeiw = inflater
							.inflate(R.layout.db_map_poi, null);
					poiMapVeiw.setTag(point);
					// the view id carries the stop's position on the route, read back for its marker
					int id = 0;
					// A five-stop route gets ids 0, 1, 2, 3, -2: start, three numbered stops, end.
					if (i == 0) {
						id = POI_INDEX_START;
					} else if (i == routePoints.size() - 1) {
						id = POI_INDEX_END;
					} else {
						id = i;
					}
					poiMapVeiw.setId(id);
					poiMapVeiw.setOnClickListener(poiOnClickListener);
					LayoutParams params = getPOILayoutParams(poiMapVeiw, point,
							id);
					db_main_map.addView(poiMapVeiw, params);
					poiOverlayItems.add(poiMapVeiw);
				}
			}

			if (popview == null) {
				popview = getActivity().getLayoutInflater().inflate(
						R.layout.db_popview, null);
				popview.findViewById(R.id.db_popview_head).setOnClickListener(
						this);
				db_popview_pic = (TCProgressbarImageView) popview.findViewById(R.id.db_popview_pic);
				db_popview_name = (TextView) popview.findViewById(R.id.db_popview_name);
				db_popview_rate = (RatingBar) popview.findViewById(R.id.db_popview_rate);
				db_popview_count = (TextView) popview.findViewById(R.id.db_popview_count);
				db_popview_user_area = popview.findViewById(R.id.db_popview_user_area);
				// Slots are found by the id names db_popview_user0 to db_popview_user5 through
				// getIdentifier.
				db_popview_users = new View[6];
				for (int j = 0; j < db_popview_users.length; j++){
					db_popview_users[j] = popview.findViewById(getResources().getIdentifier(
							"db_popview_user" + j, "id", getActivity().getPackageName()));
					db_popview_users[j].setTag(db_popview_users[j].findViewById(R.id.db_popview_user_img));
				}
				db_popview_audio = popview.findViewById(R.id.db_popview_audio);
				db_popview_audio.setOnClickListener(this);
				popview.findViewById(R.id.db_popview_more).setOnClickListener(this);
				db_popview_content = (TextView) popview.findViewById(R.id.db_popview_content);
				db_popview_content.setMovementMethod(ScrollingMovementMethod.getInstance());
				db_popview_content.setOnClickListener(this);
			}
			// Added after the markers, so in the default child drawing order the bubble draws over
			// them; it starts hidden.
			db_main_map.addView(popview);
			popview.setVisibility(View.GONE);
			isPopViewShowing = false;

			// Centres on the first marker when no route is selected, or on the route's first stop
			// otherwise.
			Point toCenterDBpoint = null;
			if (routeIndex == POI_INDEX_NONE) {
				if (!poiOverlayItems.isEmpty()) {
					View view = poiOverlayItems.get(0);
					toCenterDBpoint = (Point) view.getTag();
				}
			} else {
				toCenterDBpoint = dbData.routes.get(routeIndex).contents.get(0)
						.routePoints.get(0);
			}
			if (toCenterDBpoint != null) {
				android.graphics.Point toCenterPoint = new android.graphics.Point(
						toCenterDBpoint.x, toCenterDBpoint.y);
				db_main_map.moveToPoint(toCenterPoint);
				db_main_map.asyRefreshLayers();
			}
			// Cleared so later calls take the re-lay branch until the next refresh.
			initpoiOverlayItems = false;

			// New views have no measured size when first placed, so their offsets are 0. This
			// pass, 500 ms later, re-lays them with their measured size.
			new Handler() {
				@Override
				public void handleMessage(
						android.os.Message msg) {
					if (getView() != null)
						updatePOIOverlay();
					
				};
			}.sendEmptyMessageDelayed(0, 500);
		} else {
			// Positions and audio state are recomputed from each view's Point and id.
			for (View view : poiOverlayItems) {
				Point point = (Point) view.getTag();
				LayoutParams params = getPOILayoutParams(view, point,
						view.getId());
				db_main_map.updateViewLayout(view, params);
				view.setVisibility(View.VISIBLE);
			}
			// Keeps an open bubble above its marker after the map moves.
			if (isPopViewShowing) {
				showPopView();
			}
		}

	}

	/**
	 * Finds the marker whose Point equals showPoint, opens its bubble, centres the map on it and
	 * re-lays 500 ms later. If no marker matches, for example because its type is filtered out,
	 * nothing happens.
	 */
	public void showPopView(Point showPoint) {
		for (View view : poiOverlayItems) {
			Point point = (Point) view.getTag();
			if (!point.equals(showPoint))
				continue;
			popview.setTag(view);
			showPopView();
			android.graphics.Point toCenterPoint = new android.graphics.Point(point.x, point.y);
			db_main_map.moveToPoint(toCenterPoint);
			db_main_map.asyRefreshLayers();
			new Handler() {
				public void handleMessage(
						android.os.Message msg) {
					if (getView() != null)
						updatePOIOverlay();
				}
			}.sendEmptyMessageDelayed(0, 500);
			break;
		}

	}

	private void showPopView() {
		View poiview = (View) popview.getTag();
		Point point = (Point) poiview.getTag();
		// Shows the first album entry's thumbnail, or clears the picture when the album is empty.
		if (!point.album.isEmpty())
			db_popview_pic.setImageURL(point.album.get(0).thumbs,
					null);
		else
			db_popview_pic.setImageDrawable(null);
		db_popview_name.setText(point.title);
		// A rating of 7 shows as 3.5 stars.
		db_popview_rate.setRating(point.rating / 2.0f);
		db_popview_count.setText(getString(
				R.string.db_popview_count_formater, point.ratecount));
		// Requires point.urls to have at least one entry.
		db_popview_content.setText(dbData
				.getFirstChapter(point.urls.get(0)));
		if (point.audios == null || point.audios.isEmpty()) {
			// INVISIBLE rather than GONE keeps the bubble's layout unchanged.
			db_popview_audio.setVisibility(View.INVISIBLE);
		} else {
			db_popview_audio.setVisibility(View.VISIBLE);
			if (dbService != null) {
				db_popview_audio.setSelected(dbService
						.isThisPointPlaying(point));
			}
		}
		updateWhoCame(point);

		android.graphics.Point poiPoint = dbPoint2MapPoint(point);
		int popviewWidth = (int) (TCApplication.screenWidth * POPVIEW_WIDTH_PERCENT);
		int popviewHeight = (int) (TCApplication.screenHeight * POPVIEW_HEIGHT_PERCENT);
		// Centres the bubble over the marker, shifted 5 dp left, with its bottom at the marker's
		// top. With a 648×960 bubble, a marker at screen (500, 1200) and 80 px tall gives left 500
		// − 324 − 5 dp and top 1200 − 960 − 80 = 160.
		LayoutParams popviewParams = new LayoutParams(popviewWidth, popviewHeight,
				poiPoint.x - (popviewWidth / 2) - TCUtil.dp2px(popview.getContext(), 5),
				poiPoint.y - popviewHeight - poiview.getMeasuredHeight());
		db_main_map.updateViewLayout(popview, popviewParams);
		popview.setVisibility(View.VISIBLE);
		isPopViewShowing = true;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("siteName", dbData.name);
		map.put("poiName", point.title);
		TCTrackAgent.onEvent("SiteGuidePin", map);
	}

	/**
	 * When authorised, resets all six slots to the default image, then fills up to six from
	 * commentedFriends or requests them asynchronously. When not authorised, the avatar area is
	 * hidden.
	 */
	private void updateWhoCame(Point point) {
		if (((TCApplication) popview.getContext().getApplicationContext()).getTCSinaWeibo().isAuthorised()) {
			for (int i = 0; i < db_popview_users.length; i++)
				((TCProgressbarImageView)db_popview_users[i].getTag()).setDefaultImageResource (R.drawable.db_popview_no_user);

			if (point.commentedFriends != null && !point.commentedFriends.isEmpty()) {
				for (int i = 0; i< point.commentedFriends.size() && i < db_popview_users.length; i++)
					((TCProgressbarImageView)db_popview_users[i].getTag()).setImageURL(point.commentedFriends.get(i).profile_image_url , null);
			} else {
				DBApiClient.getPOICommentedUsers(point, comedFriendsListener);
			}
			db_popview_user_area.setVisibility(View.VISIBLE);
		} else {
			db_popview_user_area.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignores success and the result object and re-runs updateWhoCame for the point whose bubble
	 * is open.
	 */
	private TCStatusListener comedFriendsListener = new TCStatusListener() {

		@Override
		public void onTCStatus(boolean success, Object object) {
			if (isPopViewShowing) {
				View poiview = (View) popview.getTag();
				Point point = (Point) poiview.getTag();
				updateWhoCame(point);
			}	
		}
	};

	/**
	 * Sets the marker's look and returns its position. Playing points show the wave and playing
	 * background. Route stops show green start, red end, or a number padded to " 3" below 10 and
	 * plain "12" from 10. Other types use the drawable named db_poi_ plus the type.
	 */
	private LayoutParams getPOILayoutParams(View poiMapVeiw, Point point,
			int poiIndex) {
		boolean isPlaying = false;
		if (dbService != null)
			isPlaying = dbService.isThisPointPlaying(point);
		View wave = poiMapVeiw.findViewById(R.id.db_poi_audio_wave);
		TextView num = (TextView) poiMapVeiw.findViewById(R.id.db_poi_number);
		num.setText("");
		if (isPlaying) {
			wave.setVisibility(View.VISIBLE);
			((AnimationDrawable) wave.getBackground()).start();
			num.setBackgroundResource(R.drawable.db_poi_playing);
		} else {
			wave.setVisibility(View.INVISIBLE);
			((AnimationDrawable) wave.getBackground()).stop();
			if ("attract".equals(point.type)) {
				if (routeIndex == POI_INDEX_NONE) {
					num.setBackgroundResource(R.drawable.db_poi_attract);
				} else {
					if (poiIndex == POI_INDEX_START) {
						num.setBackgroundResource(R.drawable.db_poi_start_green);
					} else if (poiIndex == POI_INDEX_END) {
						num.setBackgroundResource(R.drawable.db_poi_end_red);
					} else {
						if (poiIndex < 10)
							num.setText(" " + poiIndex);
						else
							num.setText(String.valueOf(poiIndex));
						num.setBackgroundResource(R.drawable.db_poi_blue_bg);
					}
				}
			} else {
				int resId = getResources().getIdentifier("db_poi_" + point.type,
						"drawable", getActivity().getPackageName());
				// When no drawable matches the name, getIdentifier returns 0, which leaves the
				// marker with no background.
				num.setBackgroundResource(resId);
			}
		}

		android.graphics.Point poiPoint = dbPoint2MapPoint(point);
		// Anchors the marker's bottom centre on the point; screen (400, 300) with a 40×60 marker
		// gives (380, 240).
		int width = poiMapVeiw.getMeasuredWidth() >> 1;
		int height = poiMapVeiw.getMeasuredHeight();
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, poiPoint.x - width, poiPoint.y
						- height);
		return params;
	}

	/**
	 * Converts the Point's map coordinates to screen coordinates through the layers view's
	 * toScreenPoint.
	 */
	private android.graphics.Point dbPoint2MapPoint(Point point) {
		android.graphics.Point poiPoint = new android.graphics.Point(point.x, point.y);

		return db_main_map.getTCLLayersMapView().toScreenPoint(poiPoint);
	}
	
	/**
	 * Implemented by the host to open its side views and camera when the matching buttons are
	 * tapped.
	 */
	public interface DBMainMidOnClickListner {

		public void showLeftView();

		public void showRightView();
		
		public void startCamera();
	}

}
