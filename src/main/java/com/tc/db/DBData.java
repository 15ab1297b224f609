/*
 * Parses one site folder's site.json into plain data objects: the map's pixel size and corner
 * coordinates, POI types, points with their album, text and audio paths, and routes. Routes are
 * read after all points because their stops are ids looked up with getPoint, so each stop is the
 * same Point object as in points. A successful load also becomes the shared instance. gps2MapPoint
 * and isInMap place GPS fixes on the map, and the tile methods give where the map pictures are
 * stored.
 */
package com.tc.db;

import com.tc.TCUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One site guide, read from its folder: site.json (name, location support, map size and corner
 * coordinates, POI types, points, routes) beside the map tiles under tiles/ and the points' text and
 * audio files, which site.json names by their path in the folder.
 */
public class DBData {

	public static final String SITE_FILE = "site.json";
	/**
	 * Tile file of zoom level, column and row: level 0 is the full-size map, each level above halves it.
	 */
	private static final String TILE_FORMATER = "%d/%d_%d.png";

	/**
	 * Set only by a load that succeeds, so a failed load keeps the previous site.
	 */
	private static DBData instance;

	public String name;
	public boolean isLoactionSupport;
	public DBMap map;
	public ArrayList<String> poiTypes;
	public ArrayList<Point> points;
	public ArrayList<Route> routes;
	/**
	 * The folder the site was read from; tile paths are built on it.
	 */
	private String root;

	public static class DBMap {
		public int width;
		public int height;
		// corner coordinates: north and west are the top left, south and east the bottom right
		double north, west, south, east;
	}

	public static class Point {
		public String id;
		public int x;
		public int y;
		public String type;
		public String title;
		public ArrayList<Album> album = new ArrayList<Album>();
		/** On a ten-point scale. */
		public int rating;
		public int ratecount;
		/** Paths of the point's text files. */
		public ArrayList<String> urls = new ArrayList<String>();
		/** Paths of the point's audio files. */
		public ArrayList<String> audios = new ArrayList<String>();
		public ArrayList<User> commentedFriends;

		@Override
		public boolean equals(Object o) {
			// Points are equal by id alone, which DBService.isThisPointPlaying relies on; after
			// load an id is never null, because getString requires it.
			return o instanceof Point && id.equals(((Point) o).id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}
	}

	public static class Album {
		public String thumbs;
	}

	public static class User {
		public String profile_image_url;
	}

	public static class Route {
		public String name;
		public ArrayList<RouteContent> contents = new ArrayList<RouteContent>();
	}

	public static class RouteContent {
		public ArrayList<Point> routePoints = new ArrayList<Point>();
	}

	/**
	 * The site loaded last, for screens that are handed only a point id.
	 */
	public static DBData getInstance() {
		return instance;
	}

	/**
	 * Reads the site in the folder root; null when its site.json is missing or malformed.
	 */
	public static DBData load(String root) {
		String json = TCUtil.file2String(root + "/" + SITE_FILE);
		if (json == null)
			return null;
		try {
			JSONObject site = new JSONObject(json);
			DBData data = new DBData();
			data.root = root;
			data.name = site.getString("name");
			// Keys read with opt are optional and default to false or 0; keys read with get are
			// required, and a missing one throws JSONException, so the whole load returns null.
			data.isLoactionSupport = site.optBoolean("location");
			JSONObject map = site.getJSONObject("map");
			data.map = new DBMap();
			data.map.width = map.getInt("width");
			data.map.height = map.getInt("height");
			data.map.north = map.getDouble("north");
			data.map.west = map.getDouble("west");
			data.map.south = map.getDouble("south");
			data.map.east = map.getDouble("east");
			data.poiTypes = new ArrayList<String>();
			JSONArray types = site.getJSONArray("poiTypes");
			for (int i = 0; i < types.length(); i++)
				data.poiTypes.add(types.getString(i));
			data.points = new ArrayList<Point>();
			JSONArray points = site.getJSONArray("points");
			for (int i = 0; i < points.length(); i++) {
				JSONObject p = points.getJSONObject(i);
				Point point = new Point();
				point.id = p.getString("id");
				point.x = p.getInt("x");
				point.y = p.getInt("y");
				point.type = p.getString("type");
				point.title = p.getString("title");
				point.rating = p.optInt("rating");
				point.ratecount = p.optInt("ratecount");
				JSONArray list = p.optJSONArray("album");
				// The list != null test in the condition skips a point that has no album.
				for (int j = 0; list != null && j < list.length(); j++) {
					Album album = new Album();
					album.thumbs = list.getJSONObject(j).getString("thumbs");
					point.album.add(album);
				}
				list = p.optJSONArray("urls");
				for (int j = 0; list != null && j < list.length(); j++)
					point.urls.add(root + "/" + list.getString(j));
				list = p.optJSONArray("audios");
				for (int j = 0; list != null && j < list.length(); j++)
					point.audios.add(root + "/" + list.getString(j));
				data.points.add(point);
			}
			// route stops name points by id
			data.routes = new ArrayList<Route>();
			JSONArray routes = site.optJSONArray("routes");
			for (int i = 0; routes != null && i < routes.length(); i++) {
				JSONObject r = routes.getJSONObject(i);
				Route route = new Route();
				route.name = r.getString("name");
				JSONArray contents = r.getJSONArray("contents");
				for (int j = 0; j < contents.length(); j++) {
					RouteContent content = new RouteContent();
					JSONArray ids = contents.getJSONObject(j).getJSONArray("routePoints");
					for (int k = 0; k < ids.length(); k++) {
						// A stop that names an unknown id fails the whole load.
						Point point = data.getPoint(ids.getString(k));
						if (point == null)
							throw new JSONException("no point " + ids.getString(k));
						content.routePoints.add(point);
					}
					route.contents.add(content);
				}
				data.routes.add(route);
			}
			instance = data;
			return data;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public Point getPoint(String id) {
		// Linear scan that returns the first match; null when no point has the id.
		for (Point point : points) {
			if (point.id.equals(id))
				return point;
		}
		return null;
	}

	public String getTileRoot() {
		// Used with TILE_FORMATER, level 1, column 2 and row 3 is the file tiles/1/2_3.png under
		// root.
		return root + "/tiles/";
	}

	public String getTileFormater() {
		return TILE_FORMATER;
	}

	/**
	 * Map pixel of a GPS position, linear between the map's corner coordinates.
	 */
	public android.graphics.Point gps2MapPoint(double latitude, double longitude) {
		// With west 100, east 101 and width 1000, longitude 100.25 gives x 250; with north 31,
		// south 30 and height 800, latitude 30.5 gives y 400. Unlike a cast, floor sends a fix
		// just west or north of the map to -1 rather than 0, so isInMap rejects it.
		return new android.graphics.Point(
				(int) Math.floor((longitude - map.west) / (map.east - map.west) * map.width),
				(int) Math.floor((map.north - latitude) / (map.north - map.south) * map.height));
	}

	public boolean isInMap(android.graphics.Point point) {
		// The upper bounds are exclusive: x must be below width and y below height.
		return point.x >= 0 && point.x < map.width && point.y >= 0 && point.y < map.height;
	}

	/**
	 * The text file's first chapter: its text up to the first blank line; "" when it cannot be read.
	 */
	public String getFirstChapter(String url) {
		String text = TCUtil.file2String(url);
		// trim drops leading blank lines, and the split limit of 2 stops at the first blank line,
		// which may contain spaces: A, newline, B, blank line, C gives A and B. An empty file
		// yields an empty string.
		return text == null ? "" : text.trim().split("\\n\\s*\\n", 2)[0];
	}
}
