/*
 * Loads images and backgrounds into TCImageView from a stub server whose URLs name each image by
 * size and hex colour. The tests check caching across views, that the reply for a URL the view has
 * left is dropped, and cropping and rounded corners when the view is drawn. Listener calls are
 * counted in AtomicIntegers because they can arrive on another thread. waitFor polls done() until
 * the first call arrives.
 */
package com.tc.view;

import static com.tc.TCTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tc.TCStatusListener;
import com.tc.net.httpclient.TCHttpCache;
import com.tc.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCImageViewTest {

	private StubServer stub;

	@Before
	public void setUp() throws Exception {
		stub = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		stub.close();
	}

	private static int pixel(TCImageView view, int x, int y) {
		// Requires the current drawable to be a BitmapDrawable.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y);
	}

	private static Callable<Boolean> done(final AtomicInteger calls) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// True once at least one callback has arrived.
				return calls.get() > 0;
			}
		};
	}

	private static TCStatusListener counter(final AtomicInteger calls) {
		return new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				// Counts every callback whether or not it succeeded, since status is ignored.
				calls.incrementAndGet();
			}
		};
	}

	@Test
	public void imageAndBackgroundComeFromTheServerOnceThenFromTheCache() throws Exception {
		String url = "http://img.stub.example/4x3/ff0000.png";
		TCImageView view = new TCImageView(RuntimeEnvironment.getApplication());
		AtomicInteger loaded = new AtomicInteger();
		view.setImageURL(url, counter(loaded));
		waitFor(done(loaded));
		assertEquals(Color.RED, pixel(view, 3, 2));
		// The first load both reaches the server and fills the shared cache under the full URL.
		assertNotNull(TCHttpCache.sharedCache().get(url));

		AtomicInteger bgLoaded = new AtomicInteger();
		view.setBackgroundURL("http://img.stub.example/2x2/00ff00.png", counter(bgLoaded));
		waitFor(done(bgLoaded));
		assertEquals(Color.GREEN, ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(1, 1));

		// A second view with the same URL is served by the cache at once, without a request.
		TCImageView again = new TCImageView(RuntimeEnvironment.getApplication());
		AtomicInteger fromCache = new AtomicInteger();
		again.setImageURL(url, counter(fromCache));
		// A cache hit calls the listener inside setImageURL itself, so the count is already 1 with
		// no wait. The server still saw only one request for the URL.
		assertEquals(1, fromCache.get());
		assertEquals(Color.RED, pixel(again, 0, 0));
		assertEquals(1, stub.requestsTo("4x3/ff0000").size());
	}

	@Test
	public void replyForAReplacedUrlIsIgnored() throws Exception {
		TCImageView view = new TCImageView(RuntimeEnvironment.getApplication());
		AtomicInteger oldLoaded = new AtomicInteger();
		AtomicInteger newLoaded = new AtomicInteger();
		view.setImageURL("http://img.stub.example/2x2/ff0000.png", counter(oldLoaded));
		// another view loading the URL that this one leaves still gets its image
		TCImageView other = new TCImageView(RuntimeEnvironment.getApplication());
		AtomicInteger otherLoaded = new AtomicInteger();
		other.setImageURL("http://img.stub.example/3x3/0000ff.png", counter(otherLoaded));
		// Switching this view to the URL the other view is loading, and then away again, must not
		// cancel the other view's request.
		view.setImageURL("http://img.stub.example/3x3/0000ff.png", null);
		view.setImageURL("http://img.stub.example/2x2/0000ff.png", counter(newLoaded));
		waitFor(done(newLoaded));
		// The sleep gives the old replies time to arrive. Waiting again and then checking the old
		// counter shows they were ignored, not merely late.
		Thread.sleep(300);
		waitFor(done(newLoaded));
		assertEquals(0, oldLoaded.get());
		assertEquals(Color.BLUE, pixel(view, 0, 0));
		waitFor(done(otherLoaded));
	}

	@Test
	public void cropGivesTheViewSizeAndCornersAreCut() throws Exception {
		TCImageView view = new TCImageView(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new ViewGroup.LayoutParams(10, 20));
		// With crop on, the decoded 40x40 image is scaled to the 10x20 layout size.
		view.setCropToView(true);
		view.setCornerRadius(5);
		AtomicInteger loaded = new AtomicInteger();
		view.setImageURL("http://img.stub.example/40x40/0000ff.png", counter(loaded));
		waitFor(done(loaded));
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(10, bitmap.getWidth());
		assertEquals(20, bitmap.getHeight());

		view.layout(0, 0, 10, 20);
		Bitmap drawn = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		// Radius 5 cuts the corners. The top-left pixel is transparent, the centre shows the image
		// and the bottom-right pixel is at least partly transparent.
		assertEquals(Color.TRANSPARENT, drawn.getPixel(0, 0));
		assertEquals(Color.BLUE, drawn.getPixel(5, 10));
		assertTrue(Color.alpha(drawn.getPixel(9, 19)) < 255);

		// a scaled image inside padding keeps its whole rounded area
		TCImageView padded = new TCImageView(RuntimeEnvironment.getApplication());
		padded.setScaleType(ImageView.ScaleType.FIT_XY);
		padded.setPadding(2, 2, 2, 2);
		padded.setCornerRadius(2);
		Bitmap small = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		small.eraseColor(Color.BLUE);
		padded.setImageBitmap(small);
		// A 20x20 layout with padding 2 leaves a 16x16 content box. FIT_XY stretches the 4x4
		// bitmap into it, so the centre at (10,10) is blue and x=1 in the padding stays
		// transparent.
		padded.layout(0, 0, 20, 20);
		drawn = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		padded.draw(new Canvas(drawn));
		assertEquals(Color.BLUE, drawn.getPixel(10, 10));
		assertEquals(Color.TRANSPARENT, drawn.getPixel(1, 10));
	}
}
