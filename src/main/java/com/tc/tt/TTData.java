/*
 * Holds the guide list as a lazily created singleton. init stores the application context, and the
 * first getInstance reads the asset file whole, parses it as a JSON array and turns each object
 * into a TTGuide with its albums. Later calls return the same instance and list, and lookups by id
 * scan that list. If reading or parsing fails, the error is printed and the guides parsed so far
 * are kept, which may be none.
 */
package com.tc.tt;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The guides of every area, read once from the data file shipped in assets (TT_GUIDES_FILE).
 */
public class TTData {

	/** Folder on storage whose copy of a page wins over the one in assets. */
	public static final String TT_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tongtian/";
	private static final String TT_GUIDES_FILE = "tongtian/guides.json";

	private static Context appContext;
	private static TTData instance;

	private ArrayList<TTGuide> guides = new ArrayList<TTGuide>();

	/**
	 * Called by every TT screen before it reads the data.
	 */
	static void init(Context context) {
		// getApplicationContext is taken again, so even an activity passed in is not kept by the
		// static field.
		appContext = context.getApplicationContext();
	}

	public static TTData getInstance() {
		// init must have run first, because the constructor reads the assets through appContext.
		if (instance == null) {
			instance = new TTData(appContext);
		}
		return instance;
	}

	private TTData(Context context) {
		try {
			InputStream in = context.getAssets().open(TT_GUIDES_FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1, so a file of any size is collected
			// whole.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The bytes are decoded as UTF-8, and the top level of the file must be an array.
			JSONArray array = new JSONArray(out.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				guides.add(new TTGuide(array.getJSONObject(i)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<TTGuide> getAllGuides() {
		return guides;
	}

	/**
	 * null when no guide has this id.
	 */
	public TTGuide getGuideById(int id) {
		// Linear scan in file order; if two guides share an id, the first one is returned.
		for (TTGuide guide : guides) {
			if (guide.id == id) {
				return guide;
			}
		}
		return null;
	}

	public static class TTGuide {
		public int id, areaid, price, favcount, checkincount;
		public String category, name;
		public double la, lo;
		/** Metres from the last location fix, set by the screen that sorts by it. */
		public double distance;
		private ArrayList<TTGuideAlbum> albums = new ArrayList<TTGuideAlbum>();

		/**
		 * Every key read here is required. A missing one throws JSONException, which the TTData
		 * constructor catches, so neither this guide nor any after it is loaded.
		 */
		TTGuide(JSONObject json) throws JSONException {
			id = json.getInt("id");
			areaid = json.getInt("areaid");
			category = json.getString("category");
			name = json.getString("name");
			price = json.getInt("price");
			favcount = json.getInt("favcount");
			checkincount = json.getInt("checkincount");
			la = json.getDouble("la");
			lo = json.getDouble("lo");
			JSONArray albumArray = json.getJSONArray("albums");
			// Only thumburl is read from each album entry.
			for (int i = 0; i < albumArray.length(); i++) {
				TTGuideAlbum album = new TTGuideAlbum();
				album.thumburl = albumArray.getJSONObject(i).getString("thumburl");
				albums.add(album);
			}
		}

		public ArrayList<TTGuideAlbum> getGuideAlbums() {
			return albums;
		}
	}

	public static class TTGuideAlbum {
		public String thumburl;
	}
}
