/*
 * Holds process-wide state for the app: application data, a location helper, the shared list of
 * loaded vine entries, ad config, a Twitter key and the last known coordinates. On creation it
 * builds the application data, loads languages from lang.txt and starts a location listener whose
 * callbacks overwrite lat and lng with each fix. Other components reach this object through
 * getApplication, which casts the context's application context.
 */
package com.solrovia.vine;

import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.solrovia.geo.LocationHelper;
import com.solrovia.geo.LocationHelperListener;
import com.solrovia.vine.model.AdConfigResponse;
import com.solrovia.vine.model.TwitterKey;
import com.solrovia.vine.model.VineEntry;

import java.util.ArrayList;
import java.util.List;

public class VineApplication extends Application {

	private ApplicationData	applicationData;

	public LocationHelper	locHelper;

	/**
	 * Shared entry list; Watch walks it by id to find the next clip and picks random entries from
	 * it.
	 */
	public List<VineEntry>	vineEntries	= new ArrayList<VineEntry>();

	public AdConfigResponse	ad;

	public TwitterKey	twitterKey;
	/**
	 * Stay null until the helper or a listener callback supplies a value.
	 */
	public Double	lat;
	public Double	lng;

	@Override
	public void onCreate ()
	{
		init();
		super.onCreate();
	}
	
	public void init() {
		this.applicationData = new ApplicationData();
		//Lets load all the default languages
		Languages.load(getApplicationContext(), "lang.txt");
		startLocationListener();
	}

	private void startLocationListener() {
		locHelper = new LocationHelper(this, new LocationHelperListener() {

			@Override
			public void locationReceived(Location l) {
				lat = l.getLatitude();
				lng = l.getLongitude();
			}

			@Override
			public void locationChanged(Location oldl, Location l) {
				lat = l.getLatitude();
				lng = l.getLongitude();
			}
		});

		// 999 means no known position yet
		if (locHelper.getLattitude() != 999) {
			lat = locHelper.getLattitude();
		}

		if (locHelper.getLongtitude() != 999) {
			lng = locHelper.getLongtitude();
		}
	}

	/***
	 * Returns application data, initialising it if needed
	 * 
	 * @return
	 */
	public ApplicationData getApplicationData() {
		// Re-running init here also reloads languages and creates a new LocationHelper, not just
		// the data object.
		if(this.applicationData==null){
			init();			
		}
		return this.applicationData;
	}

	public static VineApplication getApplication(Context c) {
		// Throws ClassCastException if the context's application is not a VineApplication.
		return (VineApplication) c.getApplicationContext();
	}

	public void loadTwiiter(String key, String secret, long userId) {
		this.twitterKey = new TwitterKey(key, secret, userId);
	}

}
