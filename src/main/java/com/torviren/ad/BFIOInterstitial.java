/*
 * Entry point an app uses to fetch and show video interstitials. The constructor registers a local
 * broadcast receiver on BFIOActivity's filter that forwards events to the current listener, so
 * onDestroy must be called to unregister it. requestInterstitial builds the ad-server URL from the
 * two IDs and runs an AdFetchTask that is given the listener. showInterstitial then starts
 * BFIOActivity with the ad as an intent extra.
 */
package com.torviren.ad;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.task.AdFetchTask;
import com.torviren.ad.utils.Utils;

public class BFIOInterstitial {

	BFIOInterstitalAd ad;
	private InterstitialListener listener;
	public static final String AD_INTENT = "com.torviren.ad.intent";
	Activity activity;
	private BFIOBroadcast customBroadCast;
	/**
	 * The server base comes from the system property bfio.adserver when it is set. The two %s
	 * slots take the app ID as aid and the ad ID as uid, in that order.
	 */
	private static String URL = System.getProperty("bfio.adserver", "http://203.0.113.10:3000") + "/getAd?aid=%s&uid=%s&p=ANDR_PHONE";
	AdFetchTask task;

	private String generateURL(String apID, String adID) {
		return String.format(URL, apID, adID);
	}

	public void onDestroy() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(
				customBroadCast);
	}

	public interface InterstitialListener {

		public void onReceiveInterstitial(BFIOInterstitalAd ad);

		public void onInterstitialStarted();

		public void onInterstitialDismissed();

		public void onInterstitialCompleted();

		public void onInterstitialClicked();

		public void onInterstitialFailed(BFIOErrorCode errorCode);

	}

	public BFIOInterstitial(Activity activity, InterstitialListener listener) {
		if (activity == null || listener == null) {
			throw new IllegalArgumentException("No argument should be null");
		}
		this.activity = activity;
		this.listener = listener;
		// Each callback reads the listener field when the event arrives, so a listener swapped in
		// by onOrientationChange receives later events.
		customBroadCast = new BFIOBroadcast() {
			@Override
			void onInterstitialStarted() {
				if (BFIOInterstitial.this.listener != null) {
					BFIOInterstitial.this.listener.onInterstitialStarted();
				}
			}

			@Override
			void onInterstitialDismissed() {
				if (BFIOInterstitial.this.listener != null) {
					BFIOInterstitial.this.listener.onInterstitialDismissed();
				}
			}

			@Override
			void onInterstitialCompleted() {
				if (BFIOInterstitial.this.listener != null) {
					BFIOInterstitial.this.listener.onInterstitialCompleted();
				}
			}

			@Override
			void onInterstitialClicked() {
				if (BFIOInterstitial.this.listener != null) {
					BFIOInterstitial.this.listener.onInterstitialClicked();
				}
			}
		};
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				customBroadCast, BFIOActivity.INTERSTITIAL_INTENT_FILTER);
	}
	
	/**
	 * Replaces only the broadcast target. An AdFetchTask that is already built keeps the listener
	 * it was given.
	 */
	public void onOrientationChange(InterstitialListener listener){
		this.listener = listener;
	}

	public void requestInterstitial(String appID, String adID) {
		// A missing ID fails at once with ID_NOT_FOUND and starts no request.
		if (appID == null || adID == null) {
			listener.onInterstitialFailed(BFIOErrorCode.ID_NOT_FOUND);
			return;
		}
		String url = generateURL(appID, adID);
		// Any earlier task is cancelled before a new one replaces it, so the field holds only the
		// latest request's task.
		if (task == null) {
			task = new AdFetchTask(listener, activity.getApplicationContext(),
					url);
		} else {
			task.cancel(true);
			task = null;
			task = new AdFetchTask(listener, activity.getApplicationContext(),
					url);
		}
		Utils.execute(task);
	}
	
	/**
	 * Same steps as requestInterstitial, but run on the activity's UI thread for callers on other
	 * threads.
	 */
	public void requestInterstitialUnity(final String appID, final String adID) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (appID == null || adID == null) {
					listener.onInterstitialFailed(BFIOErrorCode.ID_NOT_FOUND);
					return;
				}
				String url = generateURL(appID, adID);
				if (task == null) {
					task = new AdFetchTask(listener, activity.getApplicationContext(),
							url);
				} else {
					task.cancel(true);
					task = null;
					task = new AdFetchTask(listener, activity.getApplicationContext(),
							url);
				}
				Utils.execute(task);				
			}
		});
	}

	public void showInterstitial(BFIOInterstitalAd ad) {
		try {
			Intent i = new Intent(activity, BFIOActivity.class);
			// Sent as a Serializable extra. BaseAdActivity reads it back under AD_INTENT and
			// dismisses the ad if it is unusable.
			i.putExtra(AD_INTENT, ad);
			activity.startActivity(i);
		} catch (Exception e) {
			listener.onInterstitialFailed(BFIOErrorCode.INTERNAL_ERROR);
		}

	}

}
