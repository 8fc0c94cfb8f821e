/*
 * Maps four interstitial action strings from BFIOActivity to abstract callbacks a subclass
 * implements. A null intent, a null action or any other action is ignored.
 */
package com.torviren.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BFIOBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent == null ? null : intent.getAction();
		if (action == null) {
			return;
		}
		if (action.equals(BFIOActivity.ACTION_INTERSTITIAL_SHOW)) {
			onInterstitialStarted();
		} else if (action.equals(BFIOActivity.ACTION_INTERSTITIAL_DISMISS)) {
			onInterstitialDismissed();
		} else if (action.equals(BFIOActivity.ACTION_INTERSTITIAL_COMPLETED)) {
			onInterstitialCompleted();
		} else if (action.equals(BFIOActivity.ACTION_INTERSTITIAL_CLICKED)) {
			onInterstitialClicked();
		}
	}

	/**
	 * Package-private abstract methods can only be implemented by subclasses in this same package.
	 */
	abstract void onInterstitialStarted();

	abstract void onInterstitialDismissed();

	abstract void onInterstitialCompleted();

	abstract void onInterstitialClicked();

}
