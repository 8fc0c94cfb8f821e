/*
 * Tracks the device position by subscribing to every location provider and keeping the best fix
 * seen so far. The constructor seeds the fix from the first provider with a last-known location
 * and registers this object for updates. onLocationChanged replaces the fix only when
 * isBetterLocation prefers the new one, then tells the responder and wakes any thread blocked in
 * waitForLocation. setExplicitLocation overrides the fix directly, and stopLocationListener ends
 * the subscription.
 */
package com.solrovia.geo;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

import java.util.List;

public class LocationHelper  implements LocationListener {
	/**
	 * 60000 ms; used both as the minimum time between provider updates and as the one-minute
	 * freshness threshold in isBetterLocation.
	 */
	private static final int UPDATE_FREQUENCY = 60 * 1000;
	
	private String defaultLocation = "";
	
	private Location location = null;
	private final Object waiter = new Object();
	private LocationHelperListener responder = null;
	LocationManager lm = null;

	public LocationHelper(Context ctx, LocationHelperListener resp) {
		responder = resp;
		lm = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_COARSE);
		List<String> prov = lm.getAllProviders();
		for (String provider : prov) {
			// Only the first non-null last-known fix is kept; later providers are still subscribed
			// below.
			if (location == null) {
				location = lm.getLastKnownLocation(provider);
			}
			// Updates arrive at most every 60000 ms and only after a move of at least 100 metres.
			lm.requestLocationUpdates(provider, UPDATE_FREQUENCY, 100, this);
		}
	}

	public void stopLocationListener() {
		// Any failure while unregistering is swallowed, so this can be called more than once.
		try {
			lm.removeUpdates(this);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the fix directly, skipping isBetterLocation; the responder is not told and waiting
	 * threads are not woken. The name becomes the provider string.
	 */
	public void setExplicitLocation(double lat, double lon, String name) {
		location = new Location(name);
		location.setLatitude(lat);
		location.setLongitude(lon);
	}

	public void setExplicitLocation(GeoPoint p, String name) {
		// GeoPoint holds microdegrees, e.g. 51500000 / 1000000.0 = 51.5 degrees.
		setExplicitLocation(p.getLatitudeE6() / 1000000.0,
				p.getLongitudeE6() / 1000000.0, name);
	}

	public boolean hasLocation() {
		return location != null;
	}

	/**
	 * Returns when onLocationChanged calls notifyAll or after maxTime ms; 0 means no timeout. It
	 * does not say which happened, so callers check hasLocation afterwards.
	 */
	public void waitForLocation(long maxTime) {
		synchronized (waiter) {
			try {
				if (0 == maxTime) {
					waiter.wait();
				} else {
					waiter.wait(maxTime);
				}
			} catch (InterruptedException e) {
				// Kept set, so the caller can still see that it was cancelled.
				Thread.currentThread().interrupt();
			}
		}
	}

	public Location getLocation() {
		return location;
	}

	public double getLattitude() {
		// 999.0 lies outside any valid coordinate, marking "no fix yet"; the longitude getter uses
		// the same value.
		return (location == null) ? 999.0 : location.getLatitude();
	}

	public double getLongtitude() {
		return (location == null) ? 999.0 : location.getLongitude();
	}

	/**
	 * Example: a fix 30 s newer with accuracy 50 m against a current 20 m is less accurate by 30,
	 * but newer, within 200 and from the same provider, so it is accepted.
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean retVal = false;

		if (currentBestLocation == null) {
			retVal = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > UPDATE_FREQUENCY;
			boolean isSignificantlyOlder = timeDelta < -UPDATE_FREQUENCY;
			boolean isNewer = timeDelta > 0;

			// If it's been more than one minute since the current location,
			// use the new location
			if (isSignificantlyNewer) {
				retVal = true;
				// If the new location is more than one minute older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				retVal = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					retVal = true;
				} else if (isNewer && !isLessAccurate) {
					retVal = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					retVal = true;
				}
			}
		}
		return retVal;
	}

	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	@Override
	public synchronized void onLocationChanged(Location loc) {
		// A null fix clears the stored one and goes to locationReceived rather than
		// locationChanged.
		if (null == loc) {
			location = loc;
			if (null != responder)
				responder.locationReceived(loc);
			synchronized (waiter) {
				waiter.notifyAll();
			}
		} else {
			if (isBetterLocation(loc, location)) {
				Location oldl = location;
				location = loc;
				if (null != responder)
					responder.locationChanged(oldl, loc);
				// notifyAll needs the waiter monitor, which waitForLocation also holds while
				// waiting.
				synchronized (waiter) {
					waiter.notifyAll();
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void setDefaultLocation(String defaultLocation) {
		this.defaultLocation = defaultLocation;
	}

	public String getDefaultLocation() {
		return defaultLocation;
	}
}
