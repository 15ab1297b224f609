/*
 * Walks the app from the cover screen as a user would, printing each screen reached, and stops
 * when no new screen starts or after four steps. Each step idles one second of looper time, prints
 * the screen, clears a welcome pager if one is shown, and builds the next started activity from
 * its intent. The stub server is shared for the whole class and closed after it.
 */
package com.tc.tt.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tc.stub.StubServer;
import com.tc.tt.activity.activity.DQCoverActivity;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start command (not part of the test run): the host starts DQCoverActivity with the stub
 * server up, follows the program to the screen it reaches (taking the welcome pager's last page on a
 * first run) and prints each screen it passes: the activity and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private static StubServer stub;

	/** Up before the application is created, which asks the time service first. */
	@BeforeClass
	public static void startStub() throws Exception {
		stub = StubServer.start();
	}

	@AfterClass
	public static void closeStub() throws Exception {
		stub.close();
	}

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity screen = Robolectric.buildActivity(DQCoverActivity.class).setup().get();
		// At most four screens are followed, so a loop between screens cannot run forever.
		for (int step = 0; step < 4; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			print(screen);
			View root = screen.findViewById(android.R.id.content);
			// A pager as the content's first child is the welcome pager: it is moved to its last
			// page, and every child is clicked so the one with a listener starts the next screen.
			if (((ViewGroup) root).getChildAt(0) instanceof ViewPager) {
				ViewPager pager = (ViewPager) ((ViewGroup) root).getChildAt(0);
				pager.setCurrentItem(pager.getAdapter().getCount() - 1);
				shadowOf(Looper.getMainLooper()).idle();
				for (int i = 0; i < pager.getChildCount(); i++) {
					pager.getChildAt(i).performClick();
				}
			}
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null) {
				break;
			}
			// The next screen's class comes from the component name of the started intent, and
			// that intent is passed on so its extras and data reach the screen.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
	}

	private static void print(Activity screen) {
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		// Prints one line per screen: its simple class name, "(finished)" when it is finishing,
		// then its texts in brackets.
		System.out.println("SCREEN " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : "")
				+ ": " + texts);
	}

	/**
	 * Skips any view that is not shown, together with its subtree, and collects non-empty TextView
	 * texts in depth-first order.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append('[').append(((TextView) view).getText()).append("] ");
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
