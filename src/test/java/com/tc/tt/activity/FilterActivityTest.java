/*
 * Drives DQFilterActivity over the shared DQData filter. The time, days and hotel tables are read
 * as cells, and clicking a cell toggles it. The seek bar sets the budget shown in the tip, and OK
 * writes the choices into DQFilter and finishes with RESULT_OK. Reset asks in a dialog before
 * restoring defaults, and the search box checks a product id against StubServer before opening its
 * detail page. setUp releases DQData so each test starts from the default filter, then idles the
 * looper 600 ms so the tables are filled.
 */
package com.tc.tt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tc.TCTestUtil;
import com.tc.stub.StubServer;
import com.tc.tt.activity.activity.DQFilterActivity;
import com.tc.tt.activity.activity.DQWebViewActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The filter screen's cells, budget, reset, OK and product search. */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

	private DQFilterActivity screen;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DQData.getInstance().release();
		screen = Robolectric.buildActivity(DQFilterActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private List<View> cells(int table) {
		List<View> cells = new ArrayList<View>();
		// Flattens the table's rows into cells in row order, so index 0 is the first row's first
		// cell.
		ViewGroup t = (ViewGroup) screen.findViewById(table);
		for (int r = 0; r < t.getChildCount(); r++) {
			for (int c = 0; c < ((ViewGroup) t.getChildAt(r)).getChildCount(); c++) {
				cells.add(((ViewGroup) t.getChildAt(r)).getChildAt(c));
			}
		}
		return cells;
	}

	private String text(View v) {
		// A cell is either a TextView or a group whose first child is the TextView.
		return ((TextView) (v instanceof TextView ? v : ((ViewGroup) v).getChildAt(0))).getText().toString();
	}

	@Test
	public void cellsBudgetAndOkWriteTheFilter() {
		DQData.DQFilter filter = DQData.getInstance().getDQFilter();
		List<View> time = cells(R.id.filter_time_table);
		// There is one time cell per time span, with the "any" cell at index 0.
		assertEquals(filter.timeSpans.size(), time.size());
		assertEquals("不限", text(time.get(0)));
		assertEquals("6月", text(time.get(1)));
		assertEquals(8, cells(R.id.filter_days_table).size());
		assertTrue(time.get(0).isSelected());
		// Choosing months one at a time, up to the second-to-last, clears the "any" cell each
		// time.
		for (int i = 1; i < time.size() - 1; i++) {
			time.get(i).performClick();
			assertFalse(time.get(0).isSelected());
		}
		// every month chosen is "all"
		time.get(time.size() - 1).performClick();
		// Selecting the last month as well selects the "any" cell again and clears every month.
		assertTrue(time.get(0).isSelected());
		assertFalse(time.get(1).isSelected());
		// After these clicks, cells 1 and 2 are selected and a second click clears 2, leaving only
		// the first month, which OK saves as 2015-06.
		time.get(1).performClick();
		time.get(2).performClick();
		time.get(2).performClick();
		// The fourth hotel cell, saved with key "4".
		cells(R.id.filter_hotel_table).get(3).performClick();

		TextView tip = (TextView) screen.findViewById(R.id.filter_budget_tip);
		assertEquals("¥20,000", tip.getText().toString());
		SeekBar budget = (SeekBar) screen.findViewById(R.id.filter_budget_seekbar);
		// Progress 52 maps to 10,000, as both the tip and the saved budget show.
		budget.setProgress(52);
		assertEquals("¥10,000", tip.getText().toString());

		screen.findViewById(R.id.filter_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		assertEquals(1, filter.getmTimeSpans().size());
		assertEquals("2015-06", filter.getmTimeSpans().get(0).key);
		assertEquals(10000, filter.getmBudget());
		assertEquals("4", filter.getmHotelStars().get(0).key);
		// Any change from the defaults makes isDefaultFilter false.
		assertFalse(filter.isDefaultFilter());
	}

	@Test
	public void resetAsksFirst() {
		List<View> hotels = cells(R.id.filter_hotel_table);
		hotels.get(2).performClick();
		SeekBar budget = (SeekBar) screen.findViewById(R.id.filter_budget_seekbar);
		budget.setProgress(10);
		screen.findViewById(R.id.filter_reset).performClick();
		// Reset only opens the dialog; the selection is unchanged until the positive button is
		// pressed.
		assertTrue(hotels.get(2).isSelected());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idled so that work posted by the button's handler runs before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(hotels.get(0).isSelected());
		assertFalse(hotels.get(2).isSelected());
		// Progress returns to 100, the position of the default budget.
		assertEquals(100, budget.getProgress());
	}

	@Test
	public void productSearchOpensKnownIdsOnly() throws Exception {
		EditText box = (EditText) screen.findViewById(R.id.filter_search_et);
		// With an empty box, searching only shows a toast.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入有效搜索内容！", ShadowToast.getTextOfLatestToast());

		try (StubServer stub = StubServer.start()) {
			box.setText("99999");
			// OK with text in the box searches too; an unknown id shows the dialog and the screen
			// stays open.
			screen.findViewById(R.id.filter_ok).performClick();
			TCTestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("您输入的编号不正确，请重新输入", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(screen.isFinishing());

			// The spaces are trimmed, so the detail URL carries 10002.
			box.setText(" 10002 ");
			box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			final Intent[] page = new Intent[1];
			TCTestUtil.waitFor(() -> (page[0] = shadowOf(screen).getNextStartedActivity()) != null);
			assertEquals(DQWebViewActivity.class.getName(), page[0].getComponent().getClassName());
			assertEquals("http://b2b.example/duoqu/v4.0/productdetail?id=10002", page[0].getStringExtra("WEBVIEW_URL"));
			assertTrue(screen.isFinishing());
			// One status check was made for each of the two searches.
			assertEquals(2, stub.requestsTo("checkprodstatus").size());
		}
	}
}
