package com.tc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tc.sns.TCQQ;
import com.tc.sns.TCSinaWeibo;
import com.tc.sns.TCTencentWeibo;
import com.tc.sns.TCWeiXin;

import java.util.concurrent.Callable;

/**
 * The com.tc library's tests run on this plain TCApplication (DQApplication belongs to the app's tests).
 */
public class TCTestApplication extends TCApplication {

	@Override
	protected String createFlurry() {
		return null;
	}

	@Override
	protected TCWeiXin createTCWeiXin() {
		return new TCWeiXin(this, "wx-test-app", "wx-test-secret");
	}

	@Override
	protected TCSinaWeibo createTCSinaWeibo() {
		return new TCSinaWeibo(this, "sina-test-key", "sina-test-secret");
	}

	@Override
	protected TCTencentWeibo createTCTencentWeibo() {
		return null;
	}

	@Override
	protected TCQQ createTCQQ() {
		return null;
	}

	@Override
	public boolean isEditorVersion() {
		return false;
	}

	/** Runs the main looper until the condition holds (background work and the stub server run meanwhile). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
