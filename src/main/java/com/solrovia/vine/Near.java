/*
 * Declares one callback that takes an Integer distance.
 */
package com.solrovia.vine;

public interface Near {
	
	public void searchNear(Integer distance);

}
