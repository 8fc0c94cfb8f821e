/*
 * Checks the ad gate between Landing's feed tiles and the Random screen. The int "AD" in
 * "UserPrefs" counts feed opens. Once it has reached the configured ad_frequency, the next tap
 * resets it and plays a BFIOActivity before the chosen feed opens. Ad settings come through
 * StandIns.adConfig, built from CONFIG. If no ad can be had, the feed opens anyway; if ads are off
 * or unset, the feed opens at once and the counter stays as it was. The helpers read the counter,
 * and feed takes one started intent per call, so each call must match exactly one tap.
 */
package com.solrovia.vine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.melvator.vineflow.R;
import com.solrovia.vine.model.RequestModel;
import com.torviren.ad.BFIOActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AdGateTest {

	/**
	 * The format slots are adStatus, site_key and type, in that order, and ad_frequency is fixed
	 * at 3. For example, format(CONFIG, "DISABLED", "site-5e21c7", "INTERSTITAL") gives an ad
	 * config whose status is DISABLED.
	 */
	static final String CONFIG = "{\"adStatus\":\"%s\",\"ad_frequency\":3,\"sites\":[{\"site_key\":\"%s\",\"type\":\"%s\",\"bfio_appId\":\"app-7d40b9\"}]}";

	@Test
	public void feedTapsCountAndTheTapAfterReachingAdFrequencyPlaysTheAdThenOpensTheChosenFeed() {
		StandIns.start();
		StandIns.reset();
		RuntimeEnvironment.getApplication().getSharedPreferences("twitter_oauth", 0).edit()
				.putString("access_token", "9001-9feb0d9aae664c2114cf85946fbb6a44")
				.putString("access_token_secret", "8d49d2955c40abc9f66d3d1bdbcd3b4655b4ed2e")
				.putLong("user_id", 9001).putString("screen_name", "pixel_wren").commit();
		Landing landing = open();

		// Three feed opens before the gate fill the counter 0→1→2→3: random, friends (allowed by
		// the seeded token) and tag_1.
		landing.findViewById(R.id.random_layout).performClick();
		assertEquals("RANDOM null", feed(landing));
		assertEquals(1, counter(landing));
		landing.findViewById(R.id.friends_layout).performClick();
		assertEquals("FRIENDS null", feed(landing));
		assertEquals(2, counter(landing));
		landing.findViewById(R.id.tag_1).performClick();
		assertEquals("SEARCH firstpost", feed(landing));
		assertEquals(3, counter(landing));
		// The counter has reached ad_frequency 3: the next tap, on the trend cell "#pets", plays the ad first.
		ViewGroup grid = (ViewGroup) landing.findViewById(R.id.trending_gridveiew);
		// Grid cells hold two tags each, so child 1's text_1 is "#pets", the third tag in
		// Landing's trend order.
		grid.getChildAt(1).findViewById(R.id.text_1).performClick();
		// The counter resets at the tap itself, before the ad has played.
		assertEquals(0, counter(landing));
		Wait.until(() -> shadowOf(landing).peekNextStartedActivity() != null);
		Intent shown = shadowOf(landing).getNextStartedActivity();
		assertEquals(BFIOActivity.class.getName(), shown.getComponent().getClassName());
		BFIOActivity ad = Robolectric.buildActivity(BFIOActivity.class, shown).setup().get();
		VideoView video = find(ad.getWindow().getDecorView(), VideoView.class);
		// The ad's VideoView is driven by hand through prepare and completion. Only after
		// completion does Landing start the feed, so feed() then reads "SEARCH pets".
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals("SEARCH pets", feed(landing));

		EditText search = (EditText) landing.findViewById(R.id.search_edit);
		search.setText("#travel");
		// A search typed into the box also counts as a feed open: AD goes 0→1. The leading '#' is
		// dropped, so "#travel" becomes the keyword "travel".
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("SEARCH travel", feed(landing));
		assertEquals(1, counter(landing));
		landing.findViewById(R.id.tag_5).performClick();
		assertEquals("SEARCH fashion", feed(landing));
		assertEquals(2, counter(landing));
	}

	@Test
	public void whenNoAdCanBeHadTheChosenFeedOpensAllTheSame() {
		StandIns.start();
		// The first config has no INTERSTITAL site; with the second, the ad server answers FAIL.
		// Either way the feed must still open and the counter must go back to 0.
		for (String config : new String[] {
				String.format(CONFIG, "ENABLED", "site-5e21c7", "BANNER"), // no INTERSTITAL site
				String.format(CONFIG, "ENABLED", "site-unknown", "INTERSTITAL") }) { // the ad server answers FAIL
			StandIns.adConfig(config);
			Landing landing = open();
			// Setting AD to 3, equal to ad_frequency, makes this tap the one that would show an
			// ad.
			landing.getSharedPreferences("UserPrefs", 0).edit().putInt("AD", 3).commit();
			landing.findViewById(R.id.random_layout).performClick();
			assertEquals(config, "RANDOM null", feed(landing));
			assertEquals(0, counter(landing));
		}
		StandIns.reset();
	}

	@Test
	public void adsDisabledOrNoConfigOpenFeedsAtOnceAndLeaveTheCounter() {
		StandIns.start();
		// A null config stands for no ad config at all, which must act like DISABLED.
		for (String config : new String[] {String.format(CONFIG, "DISABLED", "site-5e21c7", "INTERSTITAL"), null}) {
			StandIns.adConfig(config);
			Landing landing = open();
			// At 2, below the frequency, the tap opens Random straight away. The counter must stay
			// at 2, since neither case counts opens.
			landing.getSharedPreferences("UserPrefs", 0).edit().putInt("AD", 2).commit();
			landing.findViewById(R.id.random_layout).performClick();
			Intent started = shadowOf(landing).getNextStartedActivity();
			assertEquals(Random.class.getName(), started.getComponent().getClassName());
			assertEquals(2, counter(landing));
		}
		// With ads off or unset, no ad object is ever created on the application.
		assertNull(((VineApplication) RuntimeEnvironment.getApplication()).ad);
		StandIns.reset();
	}

	/** Opens Landing and lets its trends and ad config load. */
	static Landing open() {
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		ViewGroup grid = (ViewGroup) landing.findViewById(R.id.trending_gridveiew);
		// A filled trend grid is the only load signal waited on here.
		Wait.until(() -> grid.getChildCount() > 0);
		return landing;
	}

	/** Waits for the feed Landing opens and tells its screen type and keyword. */
	static String feed(Landing landing) {
		Wait.until(() -> shadowOf(landing).peekNextStartedActivity() != null);
		Intent started = shadowOf(landing).getNextStartedActivity();
		assertEquals(Random.class.getName(), started.getComponent().getClassName());
		// SEND_REQUEST holds the RequestModel as JSON. RANDOM and FRIENDS carry no keyword, which
		// gives strings such as "RANDOM null".
		RequestModel model = new Gson().fromJson(started.getStringExtra("SEND_REQUEST"), RequestModel.class);
		return model.getScreenType() + " " + model.getSearchKeyword();
	}

	static int counter(Landing landing) {
		return landing.getSharedPreferences("UserPrefs", 0).getInt("AD", 0);
	}

	/**
	 * Depth-first search that returns the first view of the given type, starting with v itself, or
	 * null if none is found.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		// The instanceof check comes before each cast, so a leaf view never enters the loop.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}
}
