/*
 * Turns an ad-server JSON response into a BFIOInterstitalAd. parseJSON reads Result, Duration and
 * CloseDelay through helpers that fall back to FAIL, 0 and 5 when a field is missing or malformed.
 * Only when the result is OK and the duration positive does it read the nine URL arrays; a missing
 * array then throws JSONException to the caller, as does text that is not a JSON object.
 */
package com.torviren.ad.http;

import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.model.BFIOInterstitalAd.ResultType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtils {

	public static BFIOInterstitalAd parseJSON(String response) throws JSONException {

		JSONObject rec = new JSONObject(response);

		ResultType resultType = getResultType(rec);
		int duration = getDuration(rec);
		int delay = getClose(rec);

		BFIOInterstitalAd adResponse;

		if (resultType == ResultType.OK && duration > 0) {

			// Argument order must match the constructor, since every list has the same type.
			adResponse = new BFIOInterstitalAd(resultType, duration, delay,
					parseStringArray(rec.getJSONArray("MediaFiles")),
					parseStringArray(rec.getJSONArray("Impression")),
					parseStringArray(rec.getJSONArray("ClickThrough")),
					parseStringArray(rec.getJSONArray("ClickTracking")),
					parseStringArray(rec.getJSONArray("Start")),
					parseStringArray(rec.getJSONArray("FirstQuartile")),
					parseStringArray(rec.getJSONArray("MidPoint")),
					parseStringArray(rec.getJSONArray("ThirdQuartile")),
					parseStringArray(rec.getJSONArray("Complete")));
		} else {
			adResponse = new BFIOInterstitalAd(resultType, duration, delay);
		}

		return adResponse;
	}

	public static List<String> parseStringArray(JSONArray array) throws JSONException {
		List<String> result = new ArrayList<String>();

		// An element error stops the loop and returns the strings collected so far.
		try {
			for (int i = 0; i < array.length(); i++) {
				result.add(array.getString(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static int getDuration(JSONObject rec) throws JSONException {
		int duration = 0;
		try {
			duration = rec.getInt("Duration");
		} catch (Exception e) {			
		}
		return duration;
	}

	public static ResultType getResultType(JSONObject rec) throws JSONException {
		ResultType resultType = ResultType.FAIL;
		try {
			// valueOf needs the exact enum name, so "ok" or "Ok" falls back to FAIL.
			resultType = ResultType.valueOf(rec.getString("Result"));
		} catch (Exception e) {			
		}
		return resultType;
	}
	
	public static int getClose(JSONObject rec) throws JSONException {
		int delay = 5;
		try {
			delay = rec.getInt("CloseDelay");
		} catch (Exception e) {			
		}
		return delay;
	}
}
