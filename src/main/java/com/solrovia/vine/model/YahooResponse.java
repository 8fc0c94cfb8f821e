/*
 * Wraps a single Query value behind a plain getter and setter.
 */
package com.solrovia.vine.model;

public class YahooResponse {
	Query query;

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query query) {
		this.query = query;
	}
}
