/*
 * Fires the tracking URLs for one ad event in the background. The TrackingType chosen at
 * construction selects which of the ad's URL lists to walk, and each URL goes to
 * APIManager.fetchFromUrlFireNForget in list order. A null ad does nothing, and any exception ends
 * the walk and is only logged, so later URLs in that list are skipped.
 */
package com.torviren.ad.task;

import android.os.AsyncTask;
import android.util.Log;

import com.torviren.ad.http.APIManager;
import com.torviren.ad.model.BFIOInterstitalAd;

public class TrackingTask extends AsyncTask<String, Void, Void> {

	/**
	 * Each constant selects the matching URL list getter on the ad.
	 */
	public enum TrackingType {
		clickThrough, clickTracking, impression, start, firstQuartile, midPoint, thirdQuartile, complete
	}

	BFIOInterstitalAd ad;
	TrackingType trackingType;

	public TrackingTask(BFIOInterstitalAd ad, TrackingType trackingType) {
		this.ad = ad;
		this.trackingType = trackingType;
	}

	@Override
	protected Void doInBackground(String... arg0) {

		try {
			if (ad != null) {

				// A null trackingType makes this switch throw, which lands in the catch below and
				// logs "Failed".
				switch (trackingType) {
				case clickThrough:
					Log.d("TrackingTask", TrackingType.clickThrough.toString());
					for (String url : ad.getClickThrough()) {
						APIManager.fetchFromUrlFireNForget(url);
					}
					break;

				case clickTracking:
					Log.d("TrackingTask", TrackingType.clickTracking.toString());
					for (String url : ad.getClickTracking()) {
						APIManager.fetchFromUrlFireNForget(url);
					}
					break;

				case impression:
					Log.d("TrackingTask", TrackingType.impression.toString());
					for (String url : ad.getImpression()) {
						APIManager.fetchFromUrlFireNForget(url);
					}
					break;
					
				case start:
					Log.d("TrackingTask", TrackingType.start.toString());
					for (String url : ad.getStart()) {
						APIManager.fetchFromUrlFireNForget(url);
					}
					break;		
					
				case firstQuartile:
					Log.d("TrackingTask", TrackingType.firstQuartile.toString());
					for (String url : ad.getFirstQuartile()) {
						APIManager.fetchFromUrlFireNForget(url);
					}
					break;
					
				case midPoint:
					Log.d("TrackingTask", TrackingType.midPoint.toString());
					for (String url : ad.getMidPoint()) {
						APIManager.fetchFromUrlFireNForget(url);
					}
					break;
					
				case thirdQuartile:
					Log.d("TrackingTask", TrackingType.thirdQuartile.toString());
					for (String url : ad.getThirdQuartile()) {
						APIManager.fetchFromUrlFireNForget(url);
					}
					break;
					
				case complete:
					Log.d("TrackingTask", TrackingType.complete.toString());
					for (String url : ad.getComplete()) {
						APIManager.fetchFromUrlFireNForget(url);
					}
					break;			
				default:
					break;
				}
			}
		} catch (Exception e) {
			Log.d("TrackingTask", "Failed");
		}

		return null;
	}
}
