/*
 * Holds a city and country code behind read-only getters.
 */
package com.solrovia.vine.model;

public class Result {

	String city;
	String countrycode;

	public String getCity() {
		return city;
	}

	public String getCountrycode() {
		return countrycode;
	}

}
