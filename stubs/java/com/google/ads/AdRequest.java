// Stand-in for the AdMob ad request (com.google.ads.AdRequest). It carries nothing.
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}

}
