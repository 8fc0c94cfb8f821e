/*
 * Result of a vine fetch: the entries of one page plus search, total, paging and limit fields,
 * with the inherited error left null on success. VineListingFragment reads the error and the entry
 * list.
 */
package com.solrovia.vine.asynctask;

import com.solrovia.vine.model.SearchResult;
import com.solrovia.vine.model.VineEntry;

import java.util.ArrayList;
import java.util.List;

public class VineResponse extends Response {

    SearchResult searchResult;

    public SearchResult getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(SearchResult searchResult) {
        this.searchResult = searchResult;
    }

    public VineResponse() {
        super(null);
    }

    public VineResponse(Error error) {
        super(error);
    }

    /**
     * Starts as an empty list, so an error response built with either constructor still answers
     * getResult().size() with 0.
     */
    List<VineEntry> result = new ArrayList<VineEntry>();

    public List<VineEntry> getResult() {
        return result;
    }

    public void setResult(List<VineEntry> result) {
        this.result = result;
    }

    /**
     * total, maxID and limitReached are plain holders with getters and setters.
     */
    int total;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    Long maxID;

    public Long getMaxID() {
        return maxID;
    }

    public void setMaxID(Long maxID) {
        this.maxID = maxID;
    }

    boolean limitReached;
    int secondsToEnable;

    public boolean isLimitReached() {
        return limitReached;
    }

    public void setLimitReached(boolean limitReached) {
        this.limitReached = limitReached;
    }

}
