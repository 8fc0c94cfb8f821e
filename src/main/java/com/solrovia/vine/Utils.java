package com.solrovia.vine;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.util.Date;

public class Utils {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	// Runs the task on the shared pool, so several tasks can run at the same time.
	@SafeVarargs
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isLandScape(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	// How long before now the given date is, e.g. "5 mins ago". A date in the future counts as
	// "just now".
	public static String getDatedifference(Date from, Date now) {
		if (from == null || now == null) {
			return "";
		}
		long diff = now.getTime() - from.getTime();
		if (diff < MINUTE) {
			return "just now";
		} else if (diff < HOUR) {
			return ago(diff / MINUTE, "min");
		} else if (diff < DAY) {
			return ago(diff / HOUR, "hr");
		} else {
			return ago(diff / DAY, "day");
		}
	}

	private static String ago(long count, String unit) {
		return count + " " + unit + (count == 1 ? "" : "s") + " ago";
	}

}
