/*
 * Callbacks through which LocationHelper reports received or changed fixes.
 */
package com.solrovia.geo;

import android.location.Location;

public interface LocationHelperListener {
	public void locationChanged(Location old, Location location);
	public void locationReceived(Location location);
}
