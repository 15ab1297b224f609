/*
 * Stateless static helpers used across the app: view measuring, dp-to-pixel rounding, location
 * provider choice, file and folder work, distance between coordinates, readable sizes, a phone
 * number check and bitmap-to-PNG bytes. The file helpers mostly report failure by returning false
 * or null after logging, so callers must check the result.
 */
package com.tc;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;

public class TCUtil {

	/**
	 * Measures a view that may not be laid out yet, so getMeasuredWidth/Height give its wanted size.
	 */
	public static void measureView(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// A view that was never added to a parent has no layout params, so it is measured as wrap
		// content.
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Only a fixed positive size measures exactly; MATCH_PARENT, WRAP_CONTENT and 0 all
		// measure unbounded, so a match-parent view reports its content size.
		int widthSpec = lp.width > 0 ? View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = lp.height > 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
	}

	public static int dp2px(Context context, int dp) {
		return dp2px(context, (double) dp);
	}

	public static int dp2px(Context context, double dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
	}

	/**
	 * The most accurate enabled location provider, or null when none is on.
	 */
	public static String getBestProvider(LocationManager locationManager) {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// true limits the choice to enabled providers, which is why the result is null when none
		// is on.
		return locationManager.getBestProvider(criteria, true);
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Writes the stream to the file (folders made as needed) and closes the stream; false on failure.
	 */
	public static boolean inputStream2File(InputStream inputStream, String path) {
		File file = new File(path);
		// Parent folders are made first because new FileOutputStream fails when they are absent.
		file.getParentFile().mkdirs();
		// try-with-resources closes both the given stream and the file stream, on failure as well.
		try (InputStream in = inputStream; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// Removes the partly written file so a failed copy does not leave a truncated file
			// behind.
			file.delete();
			return false;
		}
	}

	/**
	 * The file's text as UTF-8, or null when it cannot be read.
	 */
	public static String file2String(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * URL of a page under root: the copy on storage when there is one, else the one in assets.
	 */
	public static String getAssetSdcardHtmlPath(AssetManager assets, String root, String path) {
		if (isFileExist(root + path)) {
			return "file://" + root + path;
		}
		return "file:///android_asset/" + path;
	}

	/**
	 * Great-circle distance in metres between two latitude/longitude points.
	 */
	public static double getDistance(double la1, double lo1, double la2, double lo2) {
		double radLa1 = Math.toRadians(la1);
		double radLa2 = Math.toRadians(la2);
		double a = radLa1 - radLa2;
		double b = Math.toRadians(lo1) - Math.toRadians(lo2);
		// Haversine form: s is the central angle in radians, and multiplying it by the sphere's
		// radius in metres gives the arc length.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLa1) * Math.cos(radLa2) * Math.pow(Math.sin(b / 2), 2)));
		return s * 6378137.0;
	}

	public static long getDirSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		// listFiles returns null for a path that is not a folder or cannot be read, which counts
		// as size 0.
		if (files != null) {
			for (File file : files) {
				size += file.isDirectory() ? getDirSize(file) : file.length();
			}
		}
		return size;
	}

	/**
	 * A byte count for people: 0B, 512B, 1.5K, 2.25M, 1.01G.
	 */
	public static String getFileSize(long size) {
		DecimalFormat format = new DecimalFormat("#.##");
		// 1536 gives 1.5K and 2359296 gives 2.25M; the #.## pattern drops trailing zeros, so 2048
		// gives 2K.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return format.format(size / 1024.0) + "K";
		} else if (size < 1024 * 1024 * 1024) {
			return format.format(size / (1024.0 * 1024)) + "M";
		}
		return format.format(size / (1024.0 * 1024 * 1024)) + "G";
	}

	/**
	 * Deletes what the folder holds, then the folder itself.
	 */
	public static void deleteDir(String path) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Children are deleted first because File.delete fails on a folder that is not
				// empty; the delete results are not checked.
				if (file.isDirectory()) {
					deleteDir(file.getAbsolutePath());
				} else {
					file.delete();
				}
			}
		}
		dir.delete();
	}

	/**
	 * A mainland China mobile number: 11 digits starting with 1 and 3 to 9.
	 */
	public static boolean isPhoneNumberAvailable(String phone) {
		// matches requires the whole string to fit, so spaces or a country prefix make the check
		// fail.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
