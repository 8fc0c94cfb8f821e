package com.solrovia.vine.asynctask;

import java.util.ArrayList;
import java.util.List;

/**
 * The backend's trends reply, parsed by Gson.
 */
public class TrendResponseNew extends Response {

	// Stays empty when the reply has no entries.
	private List<Trends> entries = new ArrayList<Trends>();

	public TrendResponseNew() {
		super(null);
	}

	public TrendResponseNew(Error error) {
		super(error);
	}

	public List<Trends> getEntries() {
		return entries;
	}

}
