/*
 * Keeps the app's shared client state in one lazily created singleton: the browsing history, the
 * PK list and the favourites, stored as JSON arrays in one SharedPreferences file, plus coupon
 * flags and a filter model built from a dictionary file. initContext must run before any list,
 * preference or filter call, because every read and write goes through the stored application for
 * SharedPreferences and assets. Each list is read from preferences on first access and written
 * back whole after every change. Favourite edits are also sent to the server on a background pool,
 * and updateFav replaces the local favourites with the server's ids. The filter parses the
 * dictionary, restores saved start places, then fetches a newer dictionary and reparses it on the
 * main thread when the timestamp differs.
 */
package com.tc.tt.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DQData {

	private static final boolean IS_TEST = false;
	
	public static final String DQ_SHARE_PREFERENCE = "DQ_SHARE_PREFERENCE";
	
	public static final String TC_B2B_SERVER = "http://b2b.travelapp.example/";
	
	/**
	 * The key includes the app version name, so each new version name starts with no stored flag
	 * and isFristInstall reports true again.
	 */
	private static final String KEY_IS_FIRST_INSTALL = "KEY_IS_FIRST_INSTALL"+DQApplication.appVersionName;
	private static final String KEY_DQ_HISTORY = "KEY_DQ_HISTORY";
	private static final String KEY_DQ_PKLIST = "KEY_DQ_PKLIST";
	private static final String KEY_DQ_FAVLIST = "KEY_DQ_FAVLIST";
	
	/**
	 * Created on the first getInstance call, without locking, and never cleared here; release
	 * empties its caches but keeps the instance.
	 */
	private static DQData dqData;
	private DQApplication dqApplication;
	private DQFilter filter;
	/**
	 * For all three lists, null means not yet read from preferences; the getters fill them on
	 * demand, so release only forces a reread.
	 */
	private ArrayList<DQProduct> history;
	private ArrayList<DQProduct> pklist;
	private ArrayList<DQProduct> favlist;
	
	/**
	 * Both values start at true and 1 through reloadDefaultCoupon and keep those until a
	 * getCouponInfo request parses a response.
	 */
	private boolean hasNewCoupon;
	private int couponCount;
	
	public static DQData getInstance() {
		if (dqData == null) {
			dqData = new DQData();
		}
		return dqData;
	}
	
	/**
	 * Must be called before anything that touches preferences or assets. It also resets the coupon
	 * values, so a late second call drops counts fetched earlier.
	 */
	public void initContext(DQApplication dqApplication) {
		this.dqApplication = dqApplication;
		
		// reset coupon info to defaults
		reloadDefaultCoupon();
	}
	
	/**
	 * Drops the cached lists and filter so the next getter rebuilds them; stored preferences are
	 * untouched. A rebuilt filter reparses the dictionary and starts another server check.
	 */
	public synchronized void release() {
		filter = null;
		history = null;
		pklist = null;
		favlist = null;
	}
	
	/**
	 * The stored flag is read before any write, so the call that clears it still returns true and
	 * only later calls return false. commit writes synchronously on the calling thread.
	 */
	public boolean isFristInstall(boolean autoSet) {
		SharedPreferences sp = dqApplication.getSharedPreferences(DQData.DQ_SHARE_PREFERENCE, Context.MODE_PRIVATE);
		boolean isFirst = sp.getBoolean(KEY_IS_FIRST_INSTALL, true);
		if (autoSet) {
			Editor editor = sp.edit();
			editor.putBoolean(KEY_IS_FIRST_INSTALL, false);
			editor.commit();
		}
		return isFirst;
	}
	
	/**
	 * Does nothing when there is no uid. Otherwise a background request fetches the favourite ids
	 * and, on a parsed JSON array, replaces the whole local favourite list; on a null response or
	 * parse error the local list stays as it was. No caller is told the outcome.
	 */
	public void updateFav() {
		String uid = DQUserInfo.getUID(dqApplication);
		if (uid != null) {
			new AsyncTask<String, Void, Boolean>() {
				
				@Override
				protected Boolean doInBackground(String... params) {
					boolean ret = false;
					
					Map<String, Object> parameters = new TreeMap<>();
					parameters.put("appid", "YOUR_APP_ID");
					parameters.put("noncestr", DQApplication.getNoncestr());
					parameters.put("uid", params[0]);
					// sign is put last, so getSign receives a map holding only the other entries,
					// kept in key order because it is a TreeMap.
					parameters.put("sign", DQApplication.getSign(parameters));
					
					String urlString = DQData.TC_B2B_SERVER+"apis/duoqu/v2/myfavoriteIds?uid="+params[0];
					String result = TCNetUtil.httpPost2String(urlString, parameters, false);
					if (result != null) {
						try {
							JSONArray jsonArray = new JSONArray(result);
							ArrayList<DQProduct> favList = new ArrayList<>();
							for (int i=0; i<jsonArray.length(); i++) {
								String itemId = jsonArray.getString(i);
								// Server favourites carry only an id. toString skips null fields,
								// so each is saved as an object holding just its id.
								DQProduct dqProduct = new DQProduct(itemId, null, null);
								favList.add(dqProduct);
							}
							// replaced and saved while no edit or release runs on the list
							synchronized (DQData.this) {
								DQData.this.favlist = favList;
								saveDQProductListSP(favList, KEY_DQ_FAVLIST);
							}
							ret = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return ret;
				}
				
			}.executeOnExecutor(DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, uid);
		}
	}
	
	/**
	 * The listener always hears back once: at once with false on the caller's thread when there is
	 * no uid, otherwise on the main thread after the request, with true only when both fields
	 * parsed.
	 */
	public void getCouponInfo(final TCStatusListener statusListener) {
		String uid = DQUserInfo.getUID(dqApplication);
		if (uid != null) {
			new AsyncTask<String, Void, Boolean>() {
				
				@Override
				protected Boolean doInBackground(String... params) {
					boolean ret = false;
					
					Map<String, Object> parameters = new TreeMap<>();
					parameters.put("appid", "YOUR_APP_ID");
					parameters.put("noncestr", DQApplication.getNoncestr());
					parameters.put("uid", params[0]);
					parameters.put("sign", DQApplication.getSign(parameters));
					
					String urlString = DQData.TC_B2B_SERVER+"apis/duoqu/v2/vouchers";
					String result = TCNetUtil.httpGet2String(urlString, parameters, false);
					if (result != null) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							// Fields are set one at a time, so a response with "hasNew" but no
							// "count" updates hasNewCoupon, then fails and reports false.
							DQData.this.hasNewCoupon = jsonObject.getBoolean("hasNew");
							DQData.this.couponCount = jsonObject.getInt("count");
							ret = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return ret;
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					if (statusListener != null) {
						statusListener.onTCStatus(result, null);
					}
				}
				
			}.executeOnExecutor(DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, uid);
		} else {
			if (statusListener != null) {
				statusListener.onTCStatus(false, null);
			}
		}
	}
	
	public boolean hasNewCoupon() {
		return this.hasNewCoupon;
	}
	
	public int getCouponCount() {
		return this.couponCount;
	}
	
	public void reloadDefaultCoupon() {
		this.hasNewCoupon = true;
		this.couponCount = 1;
	}
	
	/**
	 * The first call builds the filter, which reads the dictionary file on the calling thread and
	 * starts a network update.
	 */
	public DQFilter getDQFilter() {
		if (filter == null) {
			filter = new DQFilter();
		}
		return filter;
	}

	public ArrayList<DQProduct> getHistory() {
		if (history == null) {
			history = readDQProductListSP(KEY_DQ_HISTORY);
		}
		return history;
	}
	/**
	 * Keeps the newest first. equals compares ids only, so an entry with the same id is moved to
	 * the front rather than duplicated. Example: a full list of 50 plus one new item gives 51, and
	 * the oldest is cut, leaving 50.
	 */
	public void addInHistory(DQProduct dqProduct) {
		getHistory();
		if (history.contains(dqProduct)) {
			history.remove(dqProduct);
		}
		history.add(0, dqProduct);
		if (history.size() > 50) {
			// The trim swaps in a new list, so a list reference obtained from an earlier
			// getHistory no longer sees later changes.
			ArrayList<DQProduct> newList = new ArrayList<>(history.subList(0, 50));
			history = newList;
		}
		saveDQProductListSP(history, KEY_DQ_HISTORY);
	}
	/**
	 * Preferences are rewritten only when an entry with that id was actually removed.
	 */
	public void removeInHistory(DQProduct dqProduct) {
		getHistory();
		if (history.remove(dqProduct)) {
			saveDQProductListSP(history, KEY_DQ_HISTORY);
		}
	}

	public ArrayList<DQProduct> getPKList() {
		if (pklist == null) {
			pklist = readDQProductListSP(KEY_DQ_PKLIST);
		}
		return pklist;
	}
	/**
	 * New items go at the end, with no size limit; an id already present is ignored and nothing is
	 * saved.
	 */
	public void addInPKList(DQProduct dqProduct) {
		getPKList();
		if (!pklist.contains(dqProduct)) {
			pklist.add(dqProduct);
			saveDQProductListSP(pklist, KEY_DQ_PKLIST);
		}
	}
	public void removeInPKList(DQProduct dqProduct) {
		getPKList();
		if (pklist.remove(dqProduct)) {
			saveDQProductListSP(pklist, KEY_DQ_PKLIST);
		}
	}
	
	/**
	 * Synchronized on this DQData, the lock updateFav also takes when it swaps the list.
	 */
	public synchronized ArrayList<DQProduct> getFavList() {
		if (favlist == null) {
			favlist = readDQProductListSP(KEY_DQ_FAVLIST);
		}
		return favlist;
	}
	/**
	 * The server request is sent even when the id was already in the local list; removeInFavList
	 * likewise sends "del" when nothing was removed locally.
	 */
	public synchronized void addInFavList(DQProduct dqProduct) {
		getFavList();
		if (!favlist.contains(dqProduct)) {
			favlist.add(dqProduct);
			saveDQProductListSP(favlist, KEY_DQ_FAVLIST);
		}
		
		// handle fav
		handleFav(dqProduct.id, "add");
	}
	public synchronized void removeInFavList(DQProduct dqProduct) {
		getFavList();
		if (favlist.remove(dqProduct)) {
			saveDQProductListSP(favlist, KEY_DQ_FAVLIST);
		}
		
		// handle fav
		handleFav(dqProduct.id, "del");
	}
	
	/**
	 * Background arguments go in the order uid, product id, action, matching params[0] to
	 * params[2]. Success only means the response parsed as a JSON object, and no caller receives
	 * the result.
	 */
	private void handleFav(String productId, String action) {
		String uid = DQUserInfo.getUID(dqApplication);
		if (uid != null) {
			new AsyncTask<String, Void, Boolean>() {
				
				@Override
				protected Boolean doInBackground(String... params) {
					boolean ret = false;
					
					Map<String, Object> parameters = new TreeMap<>();
					parameters.put("appid", "YOUR_APP_ID");
					parameters.put("noncestr", DQApplication.getNoncestr());
					parameters.put("uid", params[0]);
					parameters.put("pid", params[1]);
					parameters.put("action", params[2]);
					parameters.put("sign", DQApplication.getSign(parameters));
					
					String urlString = DQData.TC_B2B_SERVER+"duoqu/v4.0/favorites";
					String result = TCNetUtil.httpPost2String(urlString, parameters, false);
					if (result != null) {
						try {
							new JSONObject(result);
							ret = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return ret;
				}
				
			}.executeOnExecutor(DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, uid, productId, action);
		}
	}
	
	/**
	 * Returns an empty list when the key is absent or the stored text is not a JSON array. If one
	 * element fails to parse, the items read before it are kept and the rest are dropped.
	 */
	private ArrayList<DQProduct> readDQProductListSP(String list) {
		ArrayList<DQProduct> productList = new ArrayList<>();
		
		SharedPreferences sp = dqApplication.getSharedPreferences(DQData.DQ_SHARE_PREFERENCE, Context.MODE_PRIVATE);
		String hisString = sp.getString(list, null);
		try {
			if (hisString != null) {
				JSONArray jsonArray = new JSONArray(hisString);
				for (int i=0; i<jsonArray.length(); i++) {
					// Each element must be an object with an "id". saveDQProductListSP always
					// writes objects, so lists saved here read back this way.
					DQProduct dqProduct = new DQProduct(jsonArray.getJSONObject(i));
					productList.add(dqProduct);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return productList;
	}
	
	/**
	 * Unlike saveDQProductListSP, id-only products are emitted as bare id strings. Example: an
	 * id-only product "12" becomes "12", while one with a name becomes {"id":"12","name":…}.
	 */
	public JSONArray productList2JSONArray(ArrayList<DQProduct> productList) {
		JSONArray jsonArray = new JSONArray();
		for (DQProduct dqProduct : productList) {
			try {
				if (dqProduct.isJustAId()) {
					jsonArray.put(dqProduct.id);
				} else {
					JSONObject proJsonObject = new JSONObject(dqProduct.toString());
					jsonArray.put(proJsonObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}
	
	/**
	 * Serialises every item through its toString JSON and overwrites the whole stored list under
	 * the given key. An item whose text fails to parse is skipped.
	 */
	private void saveDQProductListSP(ArrayList<DQProduct> productList, String list) {
		JSONArray jsonArray = new JSONArray();
		for (DQProduct dqProduct : productList) {
			try {
				JSONObject proJsonObject = new JSONObject(dqProduct.toString());
				jsonArray.put(proJsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		SharedPreferences sp = dqApplication.getSharedPreferences(DQData.DQ_SHARE_PREFERENCE, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(list, jsonArray.toString());
		editor.commit();
	}

	/**
	 * An inner, non-static class, so each product is tied to a DQData instance; equality depends
	 * only on id.
	 */
	public class DQProduct {
		String id;
		String name;
		String price;
		
		public DQProduct(String id, String name, String price) {
			this.id = id;
			this.name = name;
			this.price = price;
		}
		
		/**
		 * "id" is required and throws if missing, while optString turns an absent name or price
		 * into an empty string. Products read back from storage therefore hold empty strings
		 * rather than nulls, and toString then writes them out as empty fields.
		 */
		public DQProduct(JSONObject dqProduct) throws JSONException {
			this.id = dqProduct.getString("id");
			this.name = dqProduct.optString("name");
			this.price = dqProduct.optString("price");
		}
		
		/**
		 * Null and empty strings count alike, so both server id-only products and ones read back
		 * from storage return true.
		 */
		public boolean isJustAId() {
			if (TextUtils.isEmpty(name) && TextUtils.isEmpty(price)) {
				return true;
			}
			return false;
		}
		
		@Override
		public String toString() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("id", id);
				if (name != null) {
					jsonObject.put("name", name);
				}
				if (price != null) {
					jsonObject.put("price", price);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject.toString();
		}
		
		/**
		 * Two products match when their ids are equal, whatever their name or price; contains and
		 * remove in the list methods rely on this.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null ) {
				return false;
			} else {
				DQProduct dpo = (DQProduct) o;
				return (this.id.equals(dpo.id));
			}
		}
	}

	public class DQFilter {

		private static final String KEY_DQ_FILTER = "KEY_DQ_FILTER";

		public class DQFilterKeyTitle {
			public String key;
			public String title;
			public DQFilterKeyTitle(String key, String title) {
				this.key = key;
				this.title = title;
			}
			public DQFilterKeyTitle(JSONObject jsonObject) throws JSONException {
				this.key = jsonObject.getString("key");
				this.title = jsonObject.getString("title");
			}
		}
		/**
		 * Priority comes from "showPriority" if present, otherwise from "priorityInGroup",
		 * otherwise it stays 0.
		 */
		public class DQFilterPriority extends DQFilterKeyTitle {
			public int priority;
			public DQFilterPriority(JSONObject jsonObject) throws JSONException {
				super(jsonObject);
				if (jsonObject.has("showPriority")) {
					priority = jsonObject.getInt("showPriority");
				} else if (jsonObject.has("priorityInGroup")){
					priority = jsonObject.getInt("priorityInGroup");
				}
			}
		}
		/**
		 * With ignoreDefault set, an entry whose group is empty, "default" or "undefined" throws
		 * NoSuchFieldException, and reload catches it to skip the entry.
		 */
		public class DQFilterPalace extends DQFilterPriority {
			public String group;
			public DQFilterPalace(JSONObject jsonObject, boolean ignoreDefault) throws JSONException, NoSuchFieldException {
				super(jsonObject);
				group = jsonObject.optString("group");
				if (ignoreDefault) {
					if (TextUtils.isEmpty(group) || "default".equals(group) || "undefined".equals(group) ) {
						throw new NoSuchFieldException("不约，叔叔我们不约!");
					}
				}
			}
		}
		public class DQFilterIcon extends DQFilterKeyTitle {
			public String icon;
			public DQFilterIcon(JSONObject jsonObject) throws JSONException {
				super(jsonObject);
				icon = jsonObject.getString("icon");
			}
		}
		public class DQFilterSortType extends DQFilterKeyTitle {
			public String simpleTitle;
			public DQFilterSortType(String key, String title, String simpleTitle) {
				super(key, title);
				this.simpleTitle = simpleTitle;
			}
		}

		/**
		 * Timestamp of the dictionary last parsed; updateFilterDict sends it as "t" and compares
		 * it with the server's value.
		 */
		private String timestamp;
		/**
		 * The public lists hold every option; the m-prefixed fields below hold the current
		 * selection as references to those same option objects.
		 */
		public ArrayList<DQFilterPalace> startPalaces = new ArrayList<>();
		public ArrayList<DQFilterPriority> timeSpans = new ArrayList<>();
		public ArrayList<DQFilterKeyTitle> hotelStars = new ArrayList<>();
		public ArrayList<DQFilterKeyTitle> flightTransits = new ArrayList<>();
		// destinations grouped by their group name, in dictionary order
		public LinkedHashMap<String, ArrayList<DQFilterPalace>> destinationPalaces = new LinkedHashMap<>();
		public ArrayList<DQFilterIcon> facilities = new ArrayList<>();
		public ArrayList<DQFilterIcon> events = new ArrayList<>();
		public ArrayList<DQFilterSortType> sortTyps = new ArrayList<>();
		public ArrayList<DQFilterKeyTitle> travelDays = new ArrayList<>();

		private ArrayList<DQFilterPalace> mStartPalaces = new ArrayList<>();
		private ArrayList<DQFilterPriority> mTimeSpans = new ArrayList<>();
		private int mBudget;
		private ArrayList<DQFilterKeyTitle> mHotelStars = new ArrayList<>();
		private DQFilterKeyTitle mFlightTransit;
		private ArrayList<DQFilterPalace> mDestinationPalaces = new ArrayList<>();
		private ArrayList<DQFilterIcon> mFacilities = new ArrayList<>();
		private ArrayList<DQFilterIcon> mEvents = new ArrayList<>();
		private DQFilterSortType mSortType;
		private ArrayList<DQFilterKeyTitle> mTravelDays = new ArrayList<>();

		/**
		 * reload must run first so that timestamp is set before updateFilterDict reads it on the
		 * background thread.
		 */
		public DQFilter() {
			reload();
			updateFilterDict();
		}

		/**
		 * Copies the bundled asset to the file root only when no dictionary file exists, so a file
		 * saved from the server takes precedence. A JSONException stops parsing at the failing
		 * section, leaving later lists as they were, but readSP still runs.
		 */
		public void reload() {
			String dicPath = DQApplication.appFileRoot+"filterDict";
			if (!TCUtil.isFileExist(dicPath)) {
				try {
					InputStream open = dqApplication.getAssets().open("filterDict");
					TCUtil.inputStream2File(open, dicPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				JSONObject dict = new JSONObject(TCUtil.file2String(dicPath));
				timestamp = dict.getString("timestamp");
				JSONArray array = dict.getJSONArray("start");
				// Start places are parsed with ignoreDefault false, so the catch below never skips
				// one of them.
				startPalaces.clear();
				for (int i=0; i<array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					try {
						DQFilterPalace dfp = new DQFilterPalace(jsonObject, false);
						startPalaces.add(dfp);
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					}
				}

				array = dict.getJSONArray("timespan");
				timeSpans.clear();
				for (int i=0; i<array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					DQFilterPriority dfp = new DQFilterPriority(jsonObject);
					timeSpans.add(dfp);
				}

				array = dict.getJSONArray("hotelStarLevel");
				hotelStars.clear();
				for (int i=0; i<array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					DQFilterKeyTitle dft = new DQFilterKeyTitle(jsonObject);
					hotelStars.add(dft);
				}

				array = dict.getJSONArray("flightTransit");
				flightTransits.clear();
				for (int i=0; i<array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					DQFilterKeyTitle dft = new DQFilterKeyTitle(jsonObject);
					flightTransits.add(dft);
				}

				array = dict.getJSONArray("to");
				destinationPalaces.clear();
				for (int i=0; i<array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					try {
						DQFilterPalace dfp = new DQFilterPalace(jsonObject, true);
						// A group's list is created at its first entry; the LinkedHashMap keeps
						// groups in the order they first appear in "to".
						ArrayList<DQFilterPalace> list = destinationPalaces.get(dfp.group);
						if (list == null) {
							ArrayList<DQFilterPalace> palaces = new ArrayList<>();
							palaces.add(dfp);
							destinationPalaces.put(dfp.group, palaces);
						} else {
							list.add(dfp);
						}
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					}
				}
				for (Entry<String, ArrayList<DQFilterPalace>> entry : destinationPalaces.entrySet()) {
					Collections.sort(entry.getValue(), new Comparator<DQFilterPalace>() {
						@Override
						public int compare(DQFilterPalace lhs, DQFilterPalace rhs) {
							// Sorts each group by descending priority: priorities 3, 9, 5 become
							// 9, 5, 3. Collections.sort is stable, so equal priorities keep their
							// file order.
							return lhs.priority > rhs.priority ? -1 : (lhs.priority < rhs.priority ) ? 1:0 ;
						} 
					}); 
				}

				array = dict.getJSONArray("allFacilities");
				facilities.clear();
				for (int i=0; i<array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					DQFilterIcon dft = new DQFilterIcon(jsonObject);
					facilities.add(dft);
				}

				array = dict.getJSONArray("allEvents");
				events.clear();
				for (int i=0; i<array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					DQFilterIcon dft = new DQFilterIcon(jsonObject);
					events.add(dft);
				}
				
				// Sort types and travel days are set in code rather than read from the dictionary;
				// the first entry of each is the default that loadDefaultWithSave picks.
				sortTyps.clear();
				DQFilterSortType item1 = new DQFilterSortType("tobuydesc", "最多人想买(PK榜)", "最多想买");
				sortTyps.add(item1);
				DQFilterSortType item2 = new DQFilterSortType("priceasc", "价格由低到高", "价格最低");
				sortTyps.add(item2);
				DQFilterSortType item3 = new DQFilterSortType("pricedesc", "价格由高到低", "价格最高");
				sortTyps.add(item3);
				
				travelDays.clear();
				DQFilterKeyTitle item11 = new DQFilterKeyTitle("D1", "不限");
				travelDays.add(item11);
				DQFilterKeyTitle item12 = new DQFilterKeyTitle("D2", "1-4天");
				travelDays.add(item12);
				DQFilterKeyTitle item13 = new DQFilterKeyTitle("D3", "5天");
				travelDays.add(item13);
				DQFilterKeyTitle item14 = new DQFilterKeyTitle("D4", "6天");
				travelDays.add(item14);
				DQFilterKeyTitle item15 = new DQFilterKeyTitle("D5", "7天");
				travelDays.add(item15);
				DQFilterKeyTitle item16 = new DQFilterKeyTitle("D6", "8天");
				travelDays.add(item16);
				DQFilterKeyTitle item17 = new DQFilterKeyTitle("D7", "9天");
				travelDays.add(item17);
				DQFilterKeyTitle item18 = new DQFilterKeyTitle("D8", "10天以上");
				travelDays.add(item18);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Runs after parsing because the default selection takes element 0 of each option
			// list; an empty list would throw there.
			readSP();
		}

		/**
		 * Builds the request filter from the current selections, sending only keys. mFlightTransit
		 * and mSortType are read without a null check, so loadDefaultWithSave must have run. With
		 * no destination selected it sends ["5"] and an empty DestinyGroup; otherwise DestinyGroup
		 * is the group of the first selected destination.
		 */
		@Override
		public String toString() {
			JSONObject filterJson = new JSONObject();
			try {
				// startPlace	出发地(多选)
				JSONArray startPlace = new JSONArray();
				for (DQFilterKeyTitle dft : mStartPalaces) {
					startPlace.put(dft.key);
				}
				filterJson.put("startPlace", startPlace);
				// period	日期范围(多选)
				JSONArray period = new JSONArray();
				for (DQFilterKeyTitle dft : mTimeSpans) {
					period.put(dft.key);
				}
				filterJson.put("period", period);
				// budget	预算
				filterJson.put("budget", mBudget);
				// hotelStarLevel	酒店星级
				JSONArray hotelStarLevel = new JSONArray();
				for (DQFilterKeyTitle dft : mHotelStars) {
					hotelStarLevel.put(dft.key);
				}
				filterJson.put("hotelStarLevel", hotelStarLevel);
				// flightTransit	交通条件
				filterJson.put("flightTransit", mFlightTransit.key);
				// destinyPlace	目的地(多选)	[5] when nothing is selected
				JSONArray destinyPlace = new JSONArray();
				if (mDestinationPalaces.isEmpty()) {
					destinyPlace.put("5");
					filterJson.put("DestinyGroup", "");
				} else {
					for (DQFilterKeyTitle dft : mDestinationPalaces) {
						destinyPlace.put(dft.key);
					}
					filterJson.put("DestinyGroup", mDestinationPalaces.get(0).group);
				}
				filterJson.put("destinyPlace", destinyPlace);
				// hotelPreference	酒店偏好(多选)
				JSONArray hotelPreference = new JSONArray();
				for (DQFilterKeyTitle dft : mFacilities) {
					hotelPreference.put(dft.key);
				}
				filterJson.put("hotelPreference", hotelPreference);
				// GamePreference	游乐项目偏好(多选)
				JSONArray GamePreference = new JSONArray();
				for (DQFilterKeyTitle dft : mEvents) {
					GamePreference.put(dft.key);
				}
				filterJson.put("GamePreference", GamePreference);
				// sortType	排序方式
				filterJson.put("sortType", mSortType.key);
				// TravelDays	旅行天数
				JSONArray TravelDays = new JSONArray();
				for (DQFilterKeyTitle dft : mTravelDays) {
					TravelDays.put(dft.key);
				}
				filterJson.put("TravelDays", TravelDays);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return filterJson.toString();
		}

		/**
		 * Resets every selection to its default, then restores only the start places. Saved keys
		 * are matched against the current options, so keys missing from a newer dictionary are
		 * dropped and the selection can end up empty. Absent or empty saved text keeps the
		 * defaults.
		 */
		private void readSP() {
			loadDefaultWithSave();

			SharedPreferences sp = dqApplication.getSharedPreferences(DQData.DQ_SHARE_PREFERENCE, Context.MODE_PRIVATE);
			String filterString = sp.getString(KEY_DQ_FILTER, null);
			if (TextUtils.isEmpty(filterString)) {
				return;
			}
			try {
				JSONObject filterJson = new JSONObject(filterString);
				mStartPalaces.clear();
				JSONArray startPlace = filterJson.getJSONArray("startPlace");
				ArrayList<String> ss = new ArrayList<>();
				for (int i=0; i<startPlace.length(); i++) {
					ss.add(startPlace.getString(i));
				}
				for (DQFilterPalace dfp : startPalaces) {
					if (ss.contains(dfp.key)) {
						mStartPalaces.add(dfp);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// load default field
				mStartPalaces.clear();
				// On malformed saved JSON the selection falls back to the first start place.
				mStartPalaces.add(startPalaces.get(0));
			}
		}

		/**
		 * Persists only the start-place keys; every other selection lives in memory and returns to
		 * its default on the next reload.
		 */
		private void saveSP() {
			SharedPreferences sp = dqApplication.getSharedPreferences(DQData.DQ_SHARE_PREFERENCE, Context.MODE_PRIVATE);
			Editor edit = sp.edit();
			JSONObject filterJson = new JSONObject();
			try {
				// startPlace	出发地(多选)
				JSONArray startPlace = new JSONArray();
				for (DQFilterKeyTitle dft : mStartPalaces) {
					startPlace.put(dft.key);
				}
				filterJson.put("startPlace", startPlace);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			edit.putString(KEY_DQ_FILTER, filterJson.toString());
			edit.commit();
		}

		/**
		 * Resets all selections and persists the default start place.
		 */
		public void loadDefault() {
			loadDefaultWithSave();
			saveSP();
		}

		/**
		 * The option classes do not override equals, so these checks compare object identity with
		 * the first option of each list, plus a budget of 20000. Start places, destinations,
		 * facilities, events and sort type are not checked. An empty selection list throws on
		 * get(0).
		 */
		public boolean isDefaultFilter() {
			if (mTimeSpans.get(0).equals(timeSpans.get(0)) && mBudget == 20000
					&& mHotelStars.get(0).equals(hotelStars.get(0)) && mFlightTransit.equals(flightTransits.get(0))
					&& mTravelDays.get(0).equals(travelDays.get(0))) {
				return true;
			}
			return false;
		}

		/**
		 * Sets every selection to its default and does not write preferences; loadDefault adds the
		 * save.
		 */
		private void loadDefaultWithSave() {
			// load default value
			mStartPalaces.clear();
			mStartPalaces.add(startPalaces.get(0));
			mTimeSpans.clear();
			mTimeSpans.add(timeSpans.get(0));
			mBudget = 20000;
			mHotelStars.clear();
			mHotelStars.add(hotelStars.get(0));
			mFlightTransit = flightTransits.get(0);
			mDestinationPalaces.clear();
			mFacilities.clear();
			mEvents.clear();
			mSortType = sortTyps.get(0);
			mTravelDays.clear();
			mTravelDays.add(travelDays.get(0));
		}

		// update if timestamp different
		private void updateFilterDict() {
			// The background step overwrites the dictionary file with the whole server response
			// only when errcode is 0 and the timestamp differs, so reload later reads the same
			// keys from it. reload runs in onPostExecute so the option lists are refilled on the
			// main thread.
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					boolean ret = false;
					Map<String, Object> parameters = new TreeMap<>();
					parameters.put("appid", "YOUR_APP_ID");
					parameters.put("noncestr", DQApplication.getNoncestr());
					parameters.put("t", timestamp);
					parameters.put("sign", DQApplication.getSign(parameters));
					String urlString = DQData.TC_B2B_SERVER+"apis/duoqu/v2/dict";
					String result = TCNetUtil.httpGet2String(urlString, parameters, false);
					// parse result
					if (result != null) {
						try {
							JSONObject dict = new JSONObject(result);
							int errCode = dict.getInt("errcode");
							if (errCode == 0) {
								String t = dict.getString("timestamp");
								if (!t.equals(timestamp)) {
									String dicPath = DQApplication.appFileRoot+"filterDict";
									// getBytes uses the platform default charset, which is UTF-8
									// on Android.
									TCUtil.inputStream2File(new ByteArrayInputStream(result.getBytes()), dicPath);
									ret = true;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return ret;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// the lists that the screens read are refilled on the main thread
					if (result) {
						reload();
					}
				}

			}.executeOnExecutor(DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		}

		/**
		 * Getters return the live selection lists, so changes a caller makes through them take
		 * effect at once but are not saved.
		 */
		public ArrayList<DQFilterPalace> getmStartPalaces() {
			return mStartPalaces;
		}

		/**
		 * The only setter that persists immediately; the other setters change the in-memory
		 * selection only.
		 */
		public void setmStartPalaces(ArrayList<DQFilterPalace> mStartPalaces) {
			this.mStartPalaces = mStartPalaces;
			saveSP();
		}

		public ArrayList<DQFilterPriority> getmTimeSpans() {
			return mTimeSpans;
		}

		/**
		 * Like the setters that follow, this replaces the selection in memory only and saves
		 * nothing.
		 */
		public void setmTimeSpans(ArrayList<DQFilterPriority> mTimeSpans) {
			this.mTimeSpans = mTimeSpans;
		}

		public int getmBudget() {
			return mBudget;
		}

		public void setmBudget(int mBudget) {
			this.mBudget = mBudget;
		}

		public ArrayList<DQFilterKeyTitle> getmHotelStars() {
			return mHotelStars;
		}

		public void setmHotelStars(ArrayList<DQFilterKeyTitle> mHotelStars) {
			this.mHotelStars = mHotelStars;
		}

		public DQFilterKeyTitle getmFlightTransit() {
			return mFlightTransit;
		}

		public void setmFlightTransit(DQFilterKeyTitle mFlightTransit) {
			this.mFlightTransit = mFlightTransit;
		}

		public ArrayList<DQFilterPalace> getmDestinationPalaces() {
			return mDestinationPalaces;
		}

		public void setmDestinationPalaces(ArrayList<DQFilterPalace> mDestinationPalaces) {
			this.mDestinationPalaces = mDestinationPalaces;
		}

		public ArrayList<DQFilterIcon> getmFacilities() {
			return mFacilities;
		}

		public void setmFacilities(ArrayList<DQFilterIcon> mFacilities) {
			this.mFacilities = mFacilities;
		}

		public ArrayList<DQFilterIcon> getmEvents() {
			return mEvents;
		}

		public void setmEvents(ArrayList<DQFilterIcon> mEvents) {
			this.mEvents = mEvents;
		}

		public DQFilterSortType getmSortType() {
			return mSortType;
		}

		public void setmSortType(DQFilterSortType mSortType) {
			this.mSortType = mSortType;
		}

		public ArrayList<DQFilterKeyTitle> getmTravelDays() {
			return mTravelDays;
		}

		public void setmTravelDays(ArrayList<DQFilterKeyTitle> mTravelDays) {
			this.mTravelDays = mTravelDays;
		}
	}

}
