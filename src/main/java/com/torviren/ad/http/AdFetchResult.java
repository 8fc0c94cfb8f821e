/*
 * Carries the outcome of an ad fetch as an error code and an ad response, each with a getter and
 * setter; nothing here requires exactly one to be set.
 */
package com.torviren.ad.http;

import com.torviren.ad.BFIOErrorCode;
import com.torviren.ad.model.BFIOInterstitalAd;

public class AdFetchResult {

	private BFIOErrorCode error;
	private BFIOInterstitalAd adResponse;

	public BFIOErrorCode getError() {
		return error;
	}

	public void setError(BFIOErrorCode error) {
		this.error = error;
	}

	public BFIOInterstitalAd getAdResponse() {
		return adResponse;
	}

	public void setAdResponse(BFIOInterstitalAd adResponse) {
		this.adResponse = adResponse;
	}

}
