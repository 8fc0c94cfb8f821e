/*
 * Holds a list of twitter4j Trend objects behind a getter.
 */
package com.solrovia.vine.model;

import java.util.List;

import twitter4j.Trend;

public class TrendTResponse {

	private List<Trend> trends;

	public List<Trend> getTrends() {
		return trends;
	}

}
