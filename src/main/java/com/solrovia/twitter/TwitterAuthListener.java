/*
 * Callbacks for the Twitter login: a screen name on success, or a reason.
 */
package com.solrovia.twitter;

public interface TwitterAuthListener {

	public void onComplete(String value);

	public void onError(String value);

}
