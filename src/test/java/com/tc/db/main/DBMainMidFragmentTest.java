/*
 * Exercises DBMainMidFragment against a site written to a temporary folder. setUp writes the site
 * description, a text file and an audio file, loads them with DBData, binds a real DBService
 * instance and adds the fragment to a bare TCFragmentActivity. It then lets two seconds of
 * main-looper time pass so delayed work runs. Each test drives the screen through clicks and
 * simulated location fixes, then reads back the map's pin views, the popup, the service and the
 * LocationManager shadow. A StubServer stays open for the whole test and is closed in tearDown.
 */
package com.tc.db.main;

import static com.tc.TCTestUtil.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tc.TCFragmentActivity;
import com.tc.db.DBData;
import com.tc.db.DBData.Point;
import com.tc.db.DBService;
import com.tc.db.R;
import com.tc.db.activity.DBPOIActivity;
import com.tc.stub.DbRoutes;
import com.tc.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DBMainMidFragmentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StubServer stub;
	private TCFragmentActivity activity;
	private DBMainMidFragment fragment;
	private DBData data;
	private DBService service;

	@Before
	public void setUp() throws Exception {
		stub = StubServer.start();
		// The site has four points: three attractions and one toilet. Route East visits a1, a2 and
		// a3, and route West visits a3 then a1. The bounds span latitude 30.0 to 30.1 and
		// longitude 120.0 to 120.2 over 1000 by 800 map pixels. a1 has rating 7 from 12 ratings,
		// one album thumb and one audio file.
		write("site.json", "{name:'Site', location:true, poiTypes:['attract','wc'],"
				+ "map:{width:1000, height:800, north:30.1, west:120.0, south:30.0, east:120.2},"
				+ "points:[{id:'a1', x:100, y:100, type:'attract', title:'Gate', rating:7, ratecount:12,"
				+ " album:[{thumbs:'http://img.stub.example/8x8/00ff00.png'}], urls:['texts/a1.txt'], audios:['audio/a1.mp3']},"
				+ "{id:'a2', x:400, y:300, type:'attract', title:'Tower', urls:['texts/a1.txt']},"
				+ "{id:'a3', x:700, y:500, type:'attract', title:'Lake', urls:['texts/a1.txt']},"
				+ "{id:'w1', x:500, y:600, type:'wc', title:'WC', urls:['texts/a1.txt']}],"
				+ "routes:[{name:'East', contents:[{routePoints:['a1','a2','a3']}]}, {name:'West', contents:[{routePoints:['a3','a1']}]}]}");
		// The blank line ends the first paragraph, which is the part the popup shows.
		write("texts/a1.txt", "The old gate.\nBuilt 1600.\n\nRebuilt 1900.");
		// The file only has to exist; its playback length comes from the media info below.
		write("audio/a1.mp3", "mp3");
		data = DBData.load(folder.getRoot().getPath());
		// Every source reports a duration of 60000 ms and no preparation delay, so playback starts
		// without real decoding.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.setupService(DBService.class);
		// Binding DBService from anywhere in the app now connects to this same instance, so tests
		// can ask it directly what is playing.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, DBService.class), service.onBind(null));
		activity = Robolectric.buildActivity(TCFragmentActivity.class).setup().get();
		fragment = new DBMainMidFragment();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		fragment.setDBData(data);
		// Two seconds cover the fragment's delayed start and pin update, so the pins exist when a
		// test begins.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@After
	public void tearDown() throws Exception {
		// Closed after every test, so the next setUp can start a fresh server.
		stub.close();
	}

	private void write(String path, String text) throws Exception {
		File file = new File(folder.getRoot(), path);
		// mkdirs creates the texts and audio folders on first use.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private View view(int id) {
		// Searches the current activity, which one test replaces.
		return activity.findViewById(id);
	}

	/** Pin views by point id (a route stop wins over a plain pin). */
	private Map<String, View> pins() {
		Map<String, View> pins = new HashMap<String, View>();
		ViewGroup map = (ViewGroup) view(R.id.db_main_map);
		for (int i = 0; i < map.getChildCount(); i++) {
			// Only children tagged with a Point count as pins; other map children are skipped.
			if (map.getChildAt(i).getTag() instanceof Point)
				pins.put(((Point) map.getChildAt(i).getTag()).id, map.getChildAt(i));
		}
		return pins;
	}

	private String marker(View pin) {
		TextView num = (TextView) pin.findViewById(R.id.db_poi_number);
		// Reads as the number text, a bar, then the background drawable's resource name; for
		// example, " 1|db_poi_blue_bg" for a numbered middle stop.
		return num.getText() + "|" + resName(shadowOf(num.getBackground()).getCreatedFromResId());
	}

	private static String resName(int id) {
		// Turns a resource id back into its entry name, so assertions compare names instead of
		// generated ids.
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
	}

	@Test
	public void routeStopsAndFilteredPinsAreMarked() {
		Map<String, View> pins = pins();
		// Four pins: the three East stops plus the toilet, which is pinned by its type.
		assertEquals(4, pins.size());
		// East is the first route and is shown by default. a1 starts it without a number, a2 is
		// its only middle stop and carries " 1" (with a leading space), and a3 ends it.
		assertEquals("|db_poi_start_green", marker(pins.get("a1")));
		assertEquals(" 1|db_poi_blue_bg", marker(pins.get("a2")));
		assertEquals("|db_poi_end_red", marker(pins.get("a3")));
		// A point not on the route shows its type's marker.
		assertEquals("|db_poi_wc", marker(pins.get("w1")));
		assertEquals("East", ((TextView) view(R.id.db_main_mid_head_title_area_title)).getText().toString());
	}

	@Test
	public void routeSelectorSwitchesRouteAndTitle() {
		view(R.id.db_main_mid_head_title_area).performClick();
		ViewGroup selector = (ViewGroup) view(R.id.db_main_route_selector);
		assertEquals(View.VISIBLE, selector.getVisibility());
		// With two routes there is one entry: the selector lists only the route not shown.
		assertEquals(1, selector.getChildCount());
		selector.getChildAt(0).performClick();
		// One second lets the route change and the pin update complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(View.GONE, selector.getVisibility());
		assertEquals("West", ((TextView) view(R.id.db_main_mid_head_title_area_title)).getText().toString());
		Map<String, View> pins = pins();
		// Three pins: a3 and a1 from West plus the toilet. a2 is no longer on the route and loses
		// its pin.
		assertEquals(3, pins.size());
		// West runs from a3 to a1, so the start and end markers swap and no stop is numbered.
		assertEquals("|db_poi_start_green", marker(pins.get("a3")));
		assertEquals("|db_poi_end_red", marker(pins.get("a1")));
	}

	@Test
	public void pinOpensPopupWithWhoCameAndDetail() throws Exception {
		// A stored token and a stub comment for a1 give the popup one visitor to show.
		service.tcApplication.getTCSinaWeibo().saveToken("token", "1");
		stub.routeSet(DbRoutes.class).comment("a1", "7", "http://img.stub.example/5x5/ff0000.png");
		pins().get("a1").performClick();

		assertEquals(View.VISIBLE, view(R.id.db_popview_name).getVisibility());
		assertEquals("Gate", ((TextView) view(R.id.db_popview_name)).getText().toString());
		// The rating of 7 is halved to 3.5 stars.
		assertEquals(3.5f, ((RatingBar) view(R.id.db_popview_rate)).getRating(), 0);
		// The count text is built from ratecount 12.
		assertEquals("12人评价", ((TextView) view(R.id.db_popview_count)).getText().toString());
		// Only the text before the blank line in texts/a1.txt is shown.
		assertEquals("The old gate.\nBuilt 1600.", ((TextView) view(R.id.db_popview_content)).getText().toString());
		final View user0 = view(R.id.db_popview_user0).findViewById(R.id.db_popview_user_img);
		// Waits until the first visitor's image is a bitmap 5 pixels wide, which means the
		// download has finished off the main thread.
		waitFor(() -> ((BitmapDrawable) ((ImageView) user0).getDrawable()).getBitmap().getWidth() == 5);

		view(R.id.db_popview_more).performClick();
		// The started intent is replayed into a real DBPOIActivity to check that it carries the
		// point.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		DBPOIActivity poi = Robolectric.buildActivity(DBPOIActivity.class, intent).setup().get();
		assertEquals("Gate", ((TextView) poi.findViewById(R.id.db_poi_activity_title)).getText().toString());
	}

	@Test
	public void audioPlaysAndStopsThroughTheService() {
		View pin = pins().get("a1");
		pin.performClick();
		View audio = view(R.id.db_popview_audio);
		audio.performClick();
		// The popup's audio button goes through the bound service, which now plays a1.
		assertTrue(service.isThisPointPlaying(data.getPoint("a1")));
		assertTrue(audio.isSelected());
		// The pin shows its wave while its point plays.
		assertEquals(View.VISIBLE, pin.findViewById(R.id.db_poi_audio_wave).getVisibility());

		// A second click on the same button stops playback and hides the wave, which keeps its
		// space.
		audio.performClick();
		assertFalse(service.isThisPointPlaying(data.getPoint("a1")));
		assertEquals(View.INVISIBLE, pin.findViewById(R.id.db_poi_audio_wave).getVisibility());
	}

	@Test
	public void locationOutsideTheSiteStopsTracking() {
		// Turns tracking on; its requests go to the GPS provider.
		view(R.id.db_main_location).performClick();
		LocationManager lm = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
		// 30.05, 120.1 lies inside the site's bounds, so no warning appears and the vision field
		// is shown.
		shadowOf(lm).simulateLocation(location(30.05, 120.1));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ViewGroup map = (ViewGroup) view(R.id.db_main_map);
		View vision = null;
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof DBMapVisionFieldView)
				vision = map.getChildAt(i);
		}
		assertEquals(View.VISIBLE, vision.getVisibility());
		assertEquals("db_location_blue", resName(shadowOf(((ImageView) view(R.id.db_main_location)).getDrawable()).getCreatedFromResId()));

		// Latitude 31.0 is north of 30.1, outside the site, so the fragment warns, removes its GPS
		// requests and greys the button.
		shadowOf(lm).simulateLocation(location(31.0, 120.1));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("定位只在景区内有效", shadowOf(dialog).getMessage().toString());
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals("db_location_grey", resName(shadowOf(((ImageView) view(R.id.db_main_location)).getDrawable()).getCreatedFromResId()));
	}

	@Test
	public void leavingBeforeTheServiceConnectsOrAFixArrivesLeavesNothingBehind() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Binding DBService now never connects, so the fragments below run without their service.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, DBService.class));
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// A baseline count, so the final check sees only requests left by these two fragments.
		int requests = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size();
		// A fresh activity, not the one from setUp.
		activity = Robolectric.buildActivity(TCFragmentActivity.class).setup().get();
		// left before its delayed start
		DBMainMidFragment early = new DBMainMidFragment();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, early).commitNow();
		early.setDBData(data);
		// Removed at once, before its delayed start runs.
		activity.getFragmentManager().beginTransaction().remove(early).commitNow();
		// started, but the service never connects: a pin still opens its popup
		DBMainMidFragment unconnected = new DBMainMidFragment();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, unconnected).commitNow();
		unconnected.setDBData(data);
		// 600 ms is enough for the delayed start, as the pin that then opens its popup without a
		// service shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		pins().get("a1").performClick();
		assertEquals("Gate", ((TextView) view(R.id.db_popview_name)).getText().toString());
		// left before the pins' delayed update
		activity.getFragmentManager().beginTransaction().remove(unconnected).commitNow();
		// One second of looper time lets any pending update fire after removal. The unchanged
		// count then shows that no GPS listener was left registered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(requests, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}

	private static Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Stamped with the current time, so the fix is recent.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void zoomChangesTheTransform() {
		View a1 = pins().get("a1"), a2 = pins().get("a2");
		// The horizontal distance between a1 and a2 on screen; in map pixels it is 300 (x 400
		// minus 100).
		int before = ((AbsoluteLayout.LayoutParams) a2.getLayoutParams()).x - ((AbsoluteLayout.LayoutParams) a1.getLayoutParams()).x;
		view(R.id.db_main_zoom_in).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		int after = ((AbsoluteLayout.LayoutParams) a2.getLayoutParams()).x - ((AbsoluteLayout.LayoutParams) a1.getLayoutParams()).x;
		// Zooming in doubles the scale, so the gap doubles, for example from 150 to 300; 2 pixels
		// of slack absorb rounding.
		assertEquals(2 * before, after, 2);
	}
}
