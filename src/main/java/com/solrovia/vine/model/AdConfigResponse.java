/*
 * Holds one ad configuration: an app key, a list of ad sites, status strings, flags enabling
 * interstitial and banner ads, frequency values, a sender id, error details and the time it was
 * last accessed. Apart from reload(), every method is a plain getter or setter. reload() tells
 * whether the stored config is older than the reload interval, so lastAcessTime must be set before
 * it is called.
 */
package com.solrovia.vine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdConfigResponse {

	private String app_key;

	/**
	 * Starts as an empty list, so getSites never returns null unless setSites(null) is called.
	 */
	private List<AdSiteResponse> sites = new ArrayList<AdSiteResponse>();
	
	private String adStatus;
	
	private Boolean interstitial_enabled;
	
	private Boolean banner_enabled;
	
	private Integer ad_frequency;
	
	private String api_status;
	
	private Date lastAcessTime;
	
	private Integer reload_frequency;
	
	private String senderId;
	
	private String error_details;
	

	public String getApp_key() {
		return app_key;
	}

	public void setApp_key(String app_key) {
		this.app_key = app_key;
	}

	public List<AdSiteResponse> getSites() {
		return sites;
	}

	public void setSites(List<AdSiteResponse> sites) {
		this.sites = sites;
	}

	public String getAdStatus() {
		return adStatus;
	}

	public void setAdStatus(String adStatus) {
		this.adStatus = adStatus;
	}

	public Boolean isInterstitial_enabled() {
		return interstitial_enabled;
	}

	public void setInterstitial_enabled(Boolean interstitial_enabled) {
		this.interstitial_enabled = interstitial_enabled;
	}

	public Boolean isBanner_enabled() {
		return banner_enabled;
	}

	public void setBanner_enabled(Boolean banner_enabled) {
		this.banner_enabled = banner_enabled;
	}

	public Integer getAd_frequency() {
		return ad_frequency;
	}

	public void setAd_frequency(Integer ad_frequency) {
		this.ad_frequency = ad_frequency;
	}

	public String getApi_status() {
		return api_status;
	}

	public void setApi_status(String api_status) {
		this.api_status = api_status;
	}

	public String getError_details() {
		return error_details;
	}

	public void setError_details(String error_details) {
		this.error_details = error_details;
	}

	public Boolean getInterstitial_enabled() {
		return interstitial_enabled;
	}

	public Boolean getBanner_enabled() {
		return banner_enabled;
	}

	public Date getLastAcessTime() {
		return lastAcessTime;
	}

	public void setLastAcessTime(Date lastAcessTime) {
		this.lastAcessTime = lastAcessTime;
	}
	
	/**
	 * Returns true only when the whole seconds elapsed since lastAcessTime are strictly greater
	 * than the reload interval; a null lastAcessTime throws NullPointerException here.
	 */
	public boolean reload(){
		boolean reload = false;
		
		// Used when reload_frequency is unset, so the default interval is 60 seconds.
		int seconds = 60;
		if(this.reload_frequency != null)
			seconds = this.reload_frequency;
		
		// Integer division drops partial seconds: with reload_frequency 30 and 45500 ms elapsed,
		// 45 > 30 gives true, while exactly 60000 ms under the default gives 60 > 60, which is
		// false.
		if((System.currentTimeMillis() - this.lastAcessTime.getTime())/1000 > seconds )
			reload = true;
		return reload;
	}

	public Integer getReload_frequency() {
		return reload_frequency;
	}

	public void setReload_frequency(Integer reload_frequency) {
		this.reload_frequency = reload_frequency;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}
	
	
	
}
