package com.solrovia.vine.model;

/**
 * The logged-in account's access token, its secret and user id.
 */
public class TwitterKey {

	private String key;
	private String secret;
	private long userId;

	public TwitterKey(String key, String secret, long userId) {
		this.key = key;
		this.secret = secret;
		this.userId = userId;
	}

	public String getKey() {
		return key;
	}

	public String getSecret() {
		return secret;
	}

	public long getUserId() {
		return userId;
	}

}
