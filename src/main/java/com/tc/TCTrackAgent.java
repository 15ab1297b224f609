/*
 * Analytics calls that only write one line to logcat under the tag TCTrackAgent; nothing is sent
 * or stored, and every method is static, so callers need no setup.
 */
package com.tc;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics services (Google Analytics, Flurry, TalkingData): every event is
 * written to the log instead of being sent.
 */
public class TCTrackAgent {

	private static final String TAG = "TCTrackAgent";

	public static void initGoogleAgent(Context context, int trackerXmlResId) {
		// getResourceEntryName throws Resources.NotFoundException for an id the app does not
		// define.
		Log.i(TAG, "init tracker " + context.getResources().getResourceEntryName(trackerXmlResId));
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void onEvent(String eventId, String key, String value) {
		Log.i(TAG, "event " + eventId + " " + key + "=" + value);
	}

	public static void onEvent(String eventId, Map<String, String> params) {
		Log.i(TAG, "event " + eventId + " " + params);
	}

	public static void onGoogleAgentEvent(String category, String action) {
		// A null label leaves the label part out of the line.
		onGoogleAgentEvent(category, action, null);
	}

	public static void onGoogleAgentEvent(String category, String action, String label) {
		// Category Map and action open log ga event Map/open; with the label x the line ends
		// Map/open/x.
		Log.i(TAG, "ga event " + category + "/" + action + (label == null ? "" : "/" + label));
	}

	public static void onGoogleAgentScreen(String screenName) {
		Log.i(TAG, "ga screen " + screenName);
	}

	public static void onFlurryEvent(String eventId) {
		Log.i(TAG, "flurry " + eventId);
	}

	public static void onFlurryEvent(String eventId, Map<String, String> params) {
		Log.i(TAG, "flurry " + eventId + " " + params);
	}
}
