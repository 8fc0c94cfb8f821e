/*
 * Holds a city name, country code and coordinates, exposed only through getters.
 */
package com.solrovia.vine.model;

/**
 * The backend's location reply, parsed by Gson.
 */
public class GeoDetails {

	private String cityName;
	private String countryCode;
	private float latitude;
	private float longitude;

	public String getCityName() {
		return cityName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

}
