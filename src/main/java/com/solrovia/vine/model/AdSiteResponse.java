/*
 * Describes one ad site by a key, a type string and an app id, filled either by the three-argument
 * constructor or by the empty constructor plus setters.
 */
package com.solrovia.vine.model;

public class AdSiteResponse {
	
	private String site_key;
	
	private String type;
	
	private String bfio_appId;
	
	public AdSiteResponse(String site_key, String type,String bfio_appId) {
		this.site_key = site_key;
		this.type = type;
		this.bfio_appId = bfio_appId;
	}
	
	/**
	 * Leaves every field null until the setters run.
	 */
	public AdSiteResponse(){
		
	}

	public String getSite_key() {
		return site_key;
	}

	public void setSite_key(String site_key) {
		this.site_key = site_key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBfio_appId() {
		return bfio_appId;
	}

	public void setBfio_appId(String bfio_appId) {
		this.bfio_appId = bfio_appId;
	}

}
