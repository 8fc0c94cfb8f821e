package com.solrovia.vine.asynctask;

/**
 * One trending tag from the backend.
 */
public class Trends {

	private String tag;

	public Trends() {
	}

	public String getTag() {
		return tag;
	}

}
