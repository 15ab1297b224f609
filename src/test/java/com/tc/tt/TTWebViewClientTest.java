package com.tc.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.tc.tt.activity.R;
import com.tc.tt.activity.TTGuideAreaActivity;
import com.tc.tt.activity.TTGuideBookActivity;
import com.tc.tt.activity.TTGuideDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTWebViewClientTest {

	@Test
	public void appLinksOpenTheirScreensAndSuffixesAreReported() {
		TTGuideAreaActivity activity = Robolectric.setupActivity(TTGuideAreaActivity.class);
		WebView web = (WebView) activity.findViewById(R.id.tt_guide_area_webview);
		// -1 marks that no slide has been reported yet.
		final int[] slide = {-1};
		TTWebViewClient client = new TTWebViewClient(activity) {
			@Override
			protected void onEventSlides(int index) {
				slide[0] = index;
			}
		};

		// This one link both reports slide 4 and starts the detail screen for guide 3.
		assertTrue(client.shouldOverrideUrlLoading(web, "app://guide/3/slides/4"));
		assertEquals(4, slide[0]);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(TTGuideDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(3, detail.getIntExtra("TTGuideDetailActivity_Intent_Guide_ID", 0));
		// Building the detail screen from that intent shows that guide id 3 loads the expected
		// title.
		TTGuideDetailActivity detailScreen = Robolectric.buildActivity(TTGuideDetailActivity.class, detail).setup().get();
		assertEquals("九华山", ((TextView) detailScreen.findViewById(R.id.tc_action_bar_title)).getText().toString());

		assertTrue(client.shouldOverrideUrlLoading(web, "app://guide/1/guidebook/9"));
		Intent book = shadowOf(activity).getNextStartedActivity();
		assertEquals(TTGuideBookActivity.class.getName(), book.getComponent().getClassName());
		assertEquals(1, book.getIntExtra("SG_ID", 0));
		assertEquals(9, book.getIntExtra("GUIDEBOOK_ID", 0));

		// This form carries only the guidebook id, so no SG_ID extra is set.
		assertTrue(client.shouldOverrideUrlLoading(web, "app://tongtian/guidebooks/12"));
		book = shadowOf(activity).getNextStartedActivity();
		assertEquals(TTGuideBookActivity.class.getName(), book.getComponent().getClassName());
		assertEquals(12, book.getIntExtra("GUIDEBOOK_ID", 0));
		assertFalse(book.hasExtra("SG_ID"));

		assertFalse(client.shouldOverrideUrlLoading(web, "http://www.example.com/"));
		// no index after the segment: an ordinary link, nothing reported
		assertFalse(client.shouldOverrideUrlLoading(web, "http://www.example.com/category/hotels"));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://www.example.com/slides/"));
		// The slide is still 4 from the first link, so none of the three http URLs reported a
		// slide.
		assertEquals(4, slide[0]);
	}
}
