package com.solrovia.vine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The backend's feed reply, parsed by Gson.
 */
public class SearchResult {

	// Stays empty when the reply has no entries.
	private List<VineEntry> entries = new ArrayList<VineEntry>();
	private int total;
	private boolean limitReached;

	public List<VineEntry> getEntries() {
		return entries;
	}

	public int getTotal() {
		return total;
	}

	public boolean isLimitReached() {
		return limitReached;
	}

}
