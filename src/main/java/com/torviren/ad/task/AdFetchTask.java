/*
 * Fetches and parses an ad off the main thread and reports the outcome to an InterstitialListener.
 * doInBackground downloads JSON from the URL given at construction, parses it, and stores either
 * the ad or an error code in an AdFetchResult. onPostExecute then calls onReceiveInterstitial for
 * an OK ad and onInterstitialFailed otherwise.
 */
package com.torviren.ad.task;

import android.content.Context;
import android.os.AsyncTask;

import com.torviren.ad.BFIOErrorCode;
import com.torviren.ad.BFIOInterstitial;
import com.torviren.ad.http.APIManager;
import com.torviren.ad.http.AdFetchResult;
import com.torviren.ad.http.ParseUtils;
import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.utils.Utils;

public class AdFetchTask extends AsyncTask<String, Void, AdFetchResult> {

	BFIOInterstitial.InterstitialListener listener;
	Context context;
	String url;

	public AdFetchTask(BFIOInterstitial.InterstitialListener listener, Context context, String url) {
		this.listener = listener;
		this.context = context;
		this.url = url;
	}

	@Override
	protected AdFetchResult doInBackground(String... urls) {
		AdFetchResult result = new AdFetchResult();

		try {
			// Being offline is reported as SERVER_ERROR.
			if (Utils.isOnline(context)) {
				String response = APIManager.fetchFromUrl(url);
				BFIOInterstitalAd ad = ParseUtils.parseJSON(response);
				result.setAdResponse(ad);
			} else {
				result.setError(BFIOErrorCode.SERVER_ERROR);
			}

		} catch (Exception e) {
			// Any network or parse exception becomes INTERNAL_ERROR.
			result.setError(BFIOErrorCode.INTERNAL_ERROR);
		}

		return result;
	}

	@Override
	protected void onPostExecute(AdFetchResult result) {

		if (result.getError() == null) {

			switch (result.getAdResponse().getResult()) {
			// A well-formed response with a FAIL result means no ad was available.
			case FAIL:
				listener.onInterstitialFailed(BFIOErrorCode.NO_FILL);
				break;

			case OK:
				listener.onReceiveInterstitial(result.getAdResponse());
				break;

			default:
				break;
			}

		} else {
			listener.onInterstitialFailed(result.getError());
		}
	}

}
