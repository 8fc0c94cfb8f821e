/*
 * Wraps a single Results value behind a getter.
 */
package com.solrovia.vine.model;

public class Query {

	Results results;

	public Results getResults() {
		return results;
	}

}
