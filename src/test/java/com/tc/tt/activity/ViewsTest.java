/*
 * Drives three custom views under Robolectric and reads back their visible state: the progress
 * dialog a web screen shows between page start and page finish, the border children of a filter
 * table cell, and the two stacked images of a tint view. Each test changes one input (page events,
 * selection or touch) and checks that the view switches its state and then restores it.
 */
package com.tc.tt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The progress dialog, the filter table cell and the tint image view. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void progressDialogShowsItsMessageWhileThePageLoads() {
		WebView web = WebViewActivityTest.of(WebViewActivityTest.open("http://x.example/p"));
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://x.example/p", null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog is created by the page-start callback itself, so the latest dialog is the one
		// that belongs to this page.
		assertTrue(dialog instanceof DQProgressDialog && dialog.isShowing());
		ViewGroup row = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("正在获取...", ((TextView) row.getChildAt(1)).getText().toString());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://x.example/p");
		assertFalse(dialog.isShowing());
	}

	/**
	 * Encodes the visibility of children 1 to 4 as one character each, "|" for visible and "-"
	 * otherwise. For example, "-|||" means only the first of the four is hidden.
	 */
	private static String borders(ViewGroup cell) {
		String v = "";
		for (int i = 1; i <= 4; i++) {
			v += cell.getChildAt(i).getVisibility() == View.VISIBLE ? "|" : "-";
		}
		return v;
	}

	@Test
	public void filterCellHidesItsBordersWhenSelected() {
		DQFilterTableCellView cell = new DQFilterTableCellView(RuntimeEnvironment.getApplication());
		// With the left divider off, child 1 is hidden and the other three stay shown. This gives
		// the "-|||" baseline that deselecting restores.
		cell.setShowLeftDivider(false);
		assertEquals("-|||", borders(cell));
		cell.setSelected(true);
		assertEquals("----", borders(cell));
		cell.setSelected(false);
		assertEquals("-|||", borders(cell));
	}

	/**
	 * Sends one synthetic touch at (5,5) and returns "normalVisibility/tintVisibility". With
	 * VISIBLE as 0 and GONE as 8, a tinted result reads "8/0".
	 */
	private static String touch(DQTintImageView image, int action) {
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
		return image.findViewById(R.id.tint_iv_normal).getVisibility() + "/" + image.findViewById(R.id.tint_iv_red_tint).getVisibility();
	}

	@Test
	public void tintShowsWhilePressedAndKeepsSetTint() {
		DQTintImageView image = new DQTintImageView(RuntimeEnvironment.getApplication());
		image.setImageResource(R.drawable.dq_icon);
		String normal = View.VISIBLE + "/" + View.GONE, tinted = View.GONE + "/" + View.VISIBLE;
		assertEquals(tinted, touch(image, MotionEvent.ACTION_DOWN));
		assertEquals(normal, touch(image, MotionEvent.ACTION_UP));
		// After setTint(true), ACTION_UP no longer brings back the normal image, so the tint
		// stays.
		image.setTint(true);
		assertEquals(tinted, touch(image, MotionEvent.ACTION_DOWN));
		assertEquals(tinted, touch(image, MotionEvent.ACTION_UP));
	}
}
