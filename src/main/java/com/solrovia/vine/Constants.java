package com.solrovia.vine;

public class Constants {

	// Twitter application keys: placeholders, put the real ones here.
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	// Keys in the "UserPrefs" preferences.
	public static final String PLACE_PREF = "place";
	public static final String PLACE_PREF_LAT = "place_lat";
	public static final String PLACE_PREF_LONG = "place_long";
	public static final String CONTINUE_PREF = "continue_play";

}
