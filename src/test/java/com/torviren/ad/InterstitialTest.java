package com.torviren.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.solrovia.vine.Wait;
import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.task.AdFetchTask;
import com.torviren.ad.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	/** Records the SDK's callbacks and, like Landing, shows a received ad at once. */
	static class Host implements BFIOInterstitial.InterstitialListener {
		/**
		 * Each Host builds its own activity, so its list of started activities starts empty.
		 */
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final BFIOInterstitial interstitial = new BFIOInterstitial(activity, this);
		final List<String> events = new ArrayList<String>();
		BFIOInterstitalAd ad;

		public void onReceiveInterstitial(BFIOInterstitalAd ad) {
			this.ad = ad;
			// Showing the ad starts BFIOActivity from the host activity, and show then picks up
			// that intent.
			interstitial.showInterstitial(ad);
		}
		public void onInterstitialStarted() { events.add("started"); }
		public void onInterstitialDismissed() { events.add("dismissed"); }
		public void onInterstitialCompleted() { events.add("completed"); }
		public void onInterstitialClicked() { events.add("clicked"); }
		public void onInterstitialFailed(BFIOErrorCode errorCode) { events.add("failed " + errorCode); }

		/** Requests the ad of the config's site and opens the BFIOActivity that showInterstitial started. */
		BFIOActivity show() {
			// Cleared so that the wait below sees this request's reply, not an earlier ad.
			ad = null;
			interstitial.requestInterstitial("app-7d40b9", "site-5e21c7");
			Wait.until(() -> ad != null);
			Intent shown = shadowOf(activity).getNextStartedActivity();
			assertEquals(BFIOActivity.class.getName(), shown.getComponent().getClassName());
			// Robolectric only records the intent, so the ad screen is built from it here.
			return Robolectric.buildActivity(BFIOActivity.class, shown).setup().get();
		}

		void until(String event) {
			Wait.until(() -> events.contains(event));
		}
	}

	@Test
	public void adPlaysFullScreenCountsDownShowsCloseAfterTheDelayAndClosingReachesTheListener() {
		String base = StandIns.start();
		StandIns.reset();
		Host host = new Host();
		BFIOActivity screen = host.show();
		ShadowVideoView video = shadowOf(screen.videoView);
		assertEquals(base + "/media/ad.mp4", video.getVideoURIString());
		assertTrue(screen.videoView.isPlaying());
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// The countdown starts only once the clip is prepared, which the test triggers itself. The
		// 8 seconds is the ad's Duration.
		video.getOnPreparedListener().onPrepared(null);
		Wait.until(() -> texts(screen.getWindow().getDecorView()).contains("Closing in 8 seconds"));
		// CloseDelay is 3 s; the button comes a second after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3800));
		assertEquals(View.GONE, screen.closeButton.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, screen.closeButton.getVisibility());

		screen.closeButton.performClick();
		host.until("dismissed");
		assertTrue(screen.isFinishing());

		// A playback error ends the ad the same way.
		BFIOActivity failing = host.show();
		shadowOf(failing.videoView).getOnErrorListener().onError(null, 1, 0);
		// The second dismissal brings the event list to two entries.
		Wait.until(() -> host.events.size() == 2);
		assertEquals(Arrays.asList("dismissed", "dismissed"), host.events);
		assertTrue(failing.isFinishing());
	}

	@Test
	public void trackingReachesTheAdServerOnceForEachEventAndATouchOpensTheClickThrough() throws Exception {
		String base = StandIns.start();
		StandIns.reset();
		Host host = new Host();
		BFIOActivity screen = host.show();
		ShadowVideoView video = shadowOf(screen.videoView);
		video.getOnPreparedListener().onPrepared(null);
		// Preparing the clip reports both the impression and the start.
		Wait.until(() -> StandIns.hits("impression") == 1 && StandIns.hits("start") == 1);
		// The tracker reads the position once a second.
		screen.videoView.seekTo(2000);
		Wait.until(() -> StandIns.hits("firstQuartile") == 1);
		screen.videoView.seekTo(4000);
		Wait.until(() -> StandIns.hits("midPoint") == 1);
		screen.videoView.seekTo(6000);
		Wait.until(() -> StandIns.hits("thirdQuartile") == 1);
		screen.videoView.seekTo(8000);
		video.getOnCompletionListener().onCompletion(null);
		host.until("completed");
		Wait.until(() -> StandIns.hits("complete") == 1);
		assertTrue(screen.isFinishing());
		// Waiting longer than the tracker's one-second period shows that no event is sent twice.
		Thread.sleep(1500);
		for (String event : new String[] {"impression", "start", "firstQuartile", "midPoint", "thirdQuartile", "complete"}) {
			assertEquals(event, 1, StandIns.hits(event));
		}
		assertEquals(0, StandIns.hits("clickTracking"));

		BFIOActivity again = host.show();
		shadowOf(again.videoView).getOnPreparedListener().onPrepared(null);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (5, 5) on the video counts as a click.
		again.videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Intent view = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The ad reply's click-through URL is opened with ACTION_VIEW.
		assertEquals(base + "/click", view.getDataString());
		host.until("clicked");
		Wait.until(() -> StandIns.hits("clickTracking") == 1);
		assertTrue(again.isFinishing());
		// After half a second, the click is still tracked only once.
		Thread.sleep(500);
		assertEquals(1, StandIns.hits("clickTracking"));
	}

	@Test
	public void eachFailureEndsInOnInterstitialFailed() {
		String base = StandIns.start();
		Host host = new Host();
		host.interstitial.requestInterstitial(null, "site-5e21c7");
		// A missing app id fails at once, since this is checked without waiting.
		assertEquals(Arrays.asList("failed ID_NOT_FOUND"), host.events);

		// Unknown site ids make the server reply with Result FAIL, which arrives as NO_FILL.
		host.interstitial.requestInterstitial("app-7d40b9", "site-unknown");
		Wait.until(() -> host.events.size() == 2);

		// A reply that is not an ad: the advertiser's HTML page.
		Utils.execute(new AdFetchTask(host, host.activity, base + "/click"));
		Wait.until(() -> host.events.size() == 3);

		ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the request ends in SERVER_ERROR.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.interstitial.requestInterstitial("app-7d40b9", "site-5e21c7");
		Wait.until(() -> host.events.size() == 4);
		assertEquals(Arrays.asList("failed ID_NOT_FOUND", "failed NO_FILL", "failed INTERNAL_ERROR", "failed SERVER_ERROR"), host.events);
		// None of the failures delivered an ad.
		assertEquals(null, host.ad);
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Buttons extend TextView, so their labels are collected too.
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			// Children are visited depth first, in layout order.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}
}
