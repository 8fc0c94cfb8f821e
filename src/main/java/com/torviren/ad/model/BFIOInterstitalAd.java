/*
 * Holds one parsed interstitial ad: its result status, duration, close delay and lists of media
 * and tracking URLs. The three-argument constructor suits responses without content and leaves
 * every list empty. The full constructor stores the given list references in place of the empty
 * defaults. Getters hand back those same lists, so a caller's changes show up in the ad.
 */
package com.torviren.ad.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BFIOInterstitalAd implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Parsed by name from the Result field, so the constant names must match the server strings.
	 */
	public enum ResultType {
		FAIL, OK
	};

	public BFIOInterstitalAd(ResultType result, int duration, int delay) {
		this.result = result;
		this.duration = duration;
		this.delay = delay;
	}

	/**
	 * All nine lists share one type, so swapping two arguments still compiles and silently mixes
	 * event URLs.
	 */
	public BFIOInterstitalAd(ResultType result, int duration, int delay, List<String> mediaFiles, List<String> impression, List<String> clickThrough, List<String> clickTracking, List<String> start,
			List<String> firstQuartile, List<String> midPoint, List<String> thirdQuartile, List<String> complete) {
		this.result = result;
		this.delay = delay;
		this.duration = duration;
		this.mediaFiles = mediaFiles;
		this.impression = impression;
		this.clickThrough = clickThrough;
		this.clickTracking = clickTracking;
		this.start = start;
		this.firstQuartile = firstQuartile;
		this.midPoint = midPoint;
		this.thirdQuartile = thirdQuartile;
		this.complete = complete;
	}

	private ResultType result;
	
	private int duration;
	
	/**
	 * Taken from CloseDelay; ParseUtils supplies 5 when the field is absent.
	 */
	private int delay;

	/**
	 * These empty defaults are what the three-argument constructor leaves, so getters never return
	 * null there.
	 */
	private List<String> mediaFiles = new ArrayList<String>();

	private List<String> impression = new ArrayList<String>();

	private List<String> clickThrough = new ArrayList<String>();

	private List<String> clickTracking = new ArrayList<String>();

	private List<String> start = new ArrayList<String>();

	private List<String> firstQuartile = new ArrayList<String>();

	private List<String> midPoint = new ArrayList<String>();

	private List<String> thirdQuartile = new ArrayList<String>();

	private List<String> complete = new ArrayList<String>();

	public List<String> getMediaFiles() {
		return mediaFiles;
	}

	public List<String> getClickThrough() {
		return clickThrough;
	}

	public List<String> getClickTracking() {
		return clickTracking;
	}

	public List<String> getStart() {
		return start;
	}

	public List<String> getFirstQuartile() {
		return firstQuartile;
	}

	public List<String> getMidPoint() {
		return midPoint;
	}

	public List<String> getThirdQuartile() {
		return thirdQuartile;
	}

	public List<String> getComplete() {
		return complete;
	}

	public ResultType getResult() {
		return result;
	}

	public int getDuration() {
		return duration;
	}

	public List<String> getImpression() {
		return impression;
	}

	public int getDelay() {
		return delay;
	}
}
