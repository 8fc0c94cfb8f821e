/*
 * Holds the parameters of one load request: screen type, keyword, optional coordinates and radius,
 * and a single entry. Boxed Float and Integer types let lat, lng and radius each stay null when
 * never set, unlike primitives that would default to 0. Every field has a plain getter and setter
 * with no checks.
 */
package com.solrovia.vine.model;

/**
 * What Random should load, sent as JSON under "SEND_REQUEST".
 */
public class RequestModel {

	private ScreenType screenType;
	private String searchKeyword;
	private Float lat;
	private Float lng;
	private Integer radius;
	// The single vine to play for ScreenType.SINGLE.
	private VineEntry ve;

	public ScreenType getScreenType() {
		return screenType;
	}

	public void setScreenType(ScreenType screenType) {
		this.screenType = screenType;
	}

	public String getSearchKeyword() {
		return searchKeyword;
	}

	public void setSearchKeyword(String searchKeyword) {
		this.searchKeyword = searchKeyword;
	}

	public Float getLat() {
		return lat;
	}

	public void setLat(Float lat) {
		this.lat = lat;
	}

	public Float getLng() {
		return lng;
	}

	public void setLng(Float lng) {
		this.lng = lng;
	}

	public Integer getRadius() {
		return radius;
	}

	public void setRadius(Integer radius) {
		this.radius = radius;
	}

	public VineEntry getVe() {
		return ve;
	}

	public void setVe(VineEntry ve) {
		this.ve = ve;
	}

}
