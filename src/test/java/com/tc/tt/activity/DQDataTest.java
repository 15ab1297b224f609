/*
 * Exercises the DQData singleton: its history, PK and favourite lists and their persistence across
 * release(), favourite sync with DqRoutes, coupon counts, the filter-dictionary refresh, and which
 * filter choices survive a reload. setUp marks external storage as mounted and releases the
 * singleton, so each test begins with nothing in memory. release() is also how the tests force a
 * reload, so lists read afterwards must come from what was saved.
 */
package com.tc.tt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.tc.TCStatusListener;
import com.tc.TCTestUtil;
import com.tc.TCUtil;
import com.tc.stub.DqRoutes;
import com.tc.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** DQData's local lists, their sync with the server, coupons, the filter dictionary and start place. */
@RunWith(RobolectricTestRunner.class)
public class DQDataTest {

	/**
	 * This is the uid DqRoutes keys on for the phone number login() uses: "phone" followed by the
	 * number.
	 */
	private static final String UID = "phone13800000000";
	private DQData data;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		data = DQData.getInstance();
		data.release();
	}

	private void login() {
		DQUserInfo.loginByPhone(RuntimeEnvironment.getApplication(), "13800000000");
	}

	private static List<String> ids(List<DQData.DQProduct> products) {
		List<String> ids = new ArrayList<String>();
		for (DQData.DQProduct p : products) {
			ids.add(p.id);
		}
		return ids;
	}

	@Test
	public void listsKeepTheirRulesAndPersist() {
		// Adds p0 to p50 (51 products) and then p10 again. Capped at 50 and newest first, the list
		// becomes p50 down to p1. Re-adding p10 moves it to the front without duplicating it,
		// giving p10, p50, p49 and so on, still 50 entries with p0 gone.
		for (int i = 0; i <= 50; i++) {
			data.addInHistory(data.new DQProduct("p" + i, "trip " + i, "100"));
		}
		data.addInHistory(data.new DQProduct("p10", "trip 10", "100"));
		data.addInPKList(data.new DQProduct("k1", "a", "1"));
		// The second k1 is ignored, so the PK list keeps k1 then k2 in insertion order.
		data.addInPKList(data.new DQProduct("k1", "a", "1"));
		data.addInPKList(data.new DQProduct("k2", "b", "2"));
		data.addInFavList(data.new DQProduct("f1", null, null));

		data.release();
		List<String> history = ids(data.getHistory());
		assertEquals(50, history.size());
		assertEquals(Arrays.asList("p10", "p50", "p49"), history.subList(0, 3));
		assertEquals(history.indexOf("p10"), history.lastIndexOf("p10"));
		assertFalse(history.contains("p0"));
		assertEquals(Arrays.asList("k1", "k2"), ids(data.getPKList()));
		assertEquals(Arrays.asList("f1"), ids(data.getFavList()));
	}

	@Test
	public void favouritesArePulledAndPushedForTheUser() throws Exception {
		try (StubServer stub = StubServer.start()) {
			DqRoutes server = stub.routeSet(DqRoutes.class);
			// Added locally before login. After updateFav the list is exactly 10002, so the
			// server's list replaces the local one rather than merging with it.
			data.addInFavList(data.new DQProduct("10001", null, null));
			login();
			server.favoritesOf(UID).add("10002");
			data.updateFav();
			TCTestUtil.waitFor(() -> ids(data.getFavList()).equals(Arrays.asList("10002")));

			data.addInFavList(data.new DQProduct("10003", null, null));
			TCTestUtil.waitFor(() -> server.favoritesOf(UID).contains("10003"));
			data.removeInFavList(data.new DQProduct("10002", null, null));
			TCTestUtil.waitFor(() -> !server.favoritesOf(UID).contains("10002"));
			// Exactly two requests reached the favorites path: the add of 10003 and the removal of
			// 10002.
			assertEquals(2, stub.requestsTo("/duoqu/v4.0/favorites").size());
			assertEquals(Arrays.asList("10003"), ids(data.getFavList()));
		}
	}

	@Test
	public void couponInfoNeedsALogin() throws Exception {
		final Boolean[] status = new Boolean[1];
		TCStatusListener listener = new TCStatusListener() {
			@Override
			public void onTCStatus(boolean isOk, Object userdata) {
				status[0] = isOk;
			}
		};
		try (StubServer stub = StubServer.start()) {
			stub.routeSet(DqRoutes.class).setVouchers(UID, false, 3);
			data.getCouponInfo(listener);
			// While logged out, the listener is called before getCouponInfo returns, with false,
			// and the new-coupon flag is left set.
			assertFalse(status[0]);
			assertTrue(data.hasNewCoupon());
			login();
			// Reset so that waitFor only sees the second call, which completes asynchronously.
			status[0] = null;
			data.getCouponInfo(listener);
			TCTestUtil.waitFor(() -> status[0] != null);
			assertTrue(status[0]);
			assertFalse(data.hasNewCoupon());
			assertEquals(3, data.getCouponCount());
		}
	}

	@Test
	public void newerDictionaryReplacesTheAssetsOne() throws Exception {
		String dict = DQApplication.appFileRoot + "filterDict";
		try (StubServer stub = StubServer.start()) {
			// A timestamp newer than the bundled dictionary's, so the app fetches the dictionary
			// and saves it to the dict file.
			stub.routeSet(DqRoutes.class).setDictTimestamp("20990101000000");
			DQData.DQFilter filter = data.getDQFilter();
			filter.setmBudget(5000);
			// the worker only saves the new dictionary; the filter is refilled on the main thread
			ThreadPoolExecutor worker = (ThreadPoolExecutor) DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR;
			long end = System.currentTimeMillis() + 10000;
			while ((!TCUtil.file2String(dict).contains("20990101000000") || worker.getActiveCount() > 0) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			// The worker has finished, yet the budget is still 5000, so saving the dictionary does
			// not touch the filter.
			assertEquals(5000, filter.getmBudget());
			// The refill then runs on the main thread and sets the budget back to 20000.
			TCTestUtil.waitFor(() -> filter.getmBudget() == 20000);
		}
	}

	@Test
	public void onlyTheStartPlaceIsRemembered() {
		DQData.DQFilter filter = data.getDQFilter();
		filter.setmStartPalaces(new ArrayList<DQData.DQFilter.DQFilterPalace>(filter.startPalaces.subList(2, 3)));
		filter.setmBudget(5000);
		data.release();
		filter = data.getDQFilter();
		assertEquals("CAN", filter.getmStartPalaces().get(0).key);
		assertEquals(1, filter.getmStartPalaces().size());
		// After the reload the budget is back at 20000, so of these two choices only the start
		// place was saved.
		assertEquals(20000, filter.getmBudget());
	}
}
