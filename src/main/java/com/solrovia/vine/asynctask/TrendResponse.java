/*
 * BooleanResponse that also carries a list of twitter4j trends. The list starts empty, so readers
 * get an empty list until setResult replaces it.
 */
package com.solrovia.vine.asynctask;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Trend;

public class TrendResponse extends BooleanResponse {

	public TrendResponse() {
		super();
	}

	public TrendResponse(com.solrovia.vine.asynctask.Error error) {
		super(error);
	}

	private List<Trend> result = new ArrayList<Trend>();

	public List<Trend> getResult() {
		return result;
	}

	public void setResult(List<Trend> result) {
		this.result = result;
	}

}
