package com.solrovia.vine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvator.vineflow.R;
import com.solrovia.vine.http.APIManager;
import com.solrovia.vine.model.RequestModel;
import com.solrovia.vine.model.ScreenType;
import com.solrovia.vine.model.VineEntry;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class WatchNearByFriendsTest {

	/** The text of the ACTION_SEND that the screen just offered in its share chooser. */
	static String shared(Activity activity) {
		// Reading the next started activity consumes it, so each share is checked once.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * Next pressed while the shown vine's detail (held by the caller), then another's clip, still
	 * load: each vine keeps its own video URL, and the file ends with the clip shown last.
	 */
	static void nextWhileLoading(Supplier<VineEntry> shown, List<VineEntry> entries, VideoView video, View next) throws Exception {
		// The caller must already have held a detail request and built the screen, so this first
		// wait finds that request pending.
		try {
			Wait.until(StandIns::holding);
			// The vine after the one shown. The shown vine must not be the last in the list.
			VineEntry first = shown.get(), second = entries.get(entries.indexOf(first) + 1);
			next.performClick();
			// The screen moves to the second clip while the first vine's detail is still held.
			// String.valueOf turns a null URI into "null", so the check cannot throw.
			Wait.until(() -> String.valueOf(shadowOf(video).getVideoURIString()).contains(second.getId().toString()));
			StandIns.release();
			// Once released, the held reply fills in the first vine's URL, and the second vine
			// must keep its own URL.
			Wait.until(() -> first.getVideoURL() != null);
			assertEquals(StandIns.start() + "/media/" + second.getId() + ".mp4", second.getVideoURL());

			// With storage mounted, the screen saves the clip to a file and plays it by path,
			// which the later wait detects.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			VineEntry third = entries.get(entries.indexOf(second) + 1), fourth = entries.get(entries.indexOf(second) + 2);
			// Holding the third vine's media makes its download finish after the fourth vine's has
			// started, because of the two quick nexts.
			StandIns.hold("/media/" + third.getId());
			next.performClick();
			Wait.until(StandIns::holding);
			next.performClick();
			Wait.until(() -> shadowOf(video).getVideoPath() != null);
			StandIns.release();
			// Gives the released third download time to end before the saved file is compared with
			// the fourth vine's bytes.
			Wait.idle(500);
			File file = new File(Environment.getExternalStorageDirectory(), "vineflow/video.mp4");
			assertArrayEquals(new URL(fourth.getVideoURL()).openStream().readAllBytes(), Files.readAllBytes(file.toPath()));
		} finally {
			// Released in finally, so that no request stays held for the next test.
			StandIns.release();
		}
	}

	/** Puts the first page in the listing's shared list, as Start does, and opens Watch on its newest vine. */
	static Intent watchTheNewest() {
		StandIns.start();
		VineApplication application = (VineApplication) RuntimeEnvironment.getApplication();
		// Page 1 of 30 recent vines, fetched straight from the API.
		application.vineEntries.addAll(APIManager.getVineEntries("1", "30", "recent").getResult());
		// Sorted by VineEntry's own ordering. Index 0 becomes the vine that Watch opens.
		Collections.sort(application.vineEntries);
		return new Intent(application, Watch.class).putExtra("CategoryPrefs", new Gson().toJson(application.vineEntries.get(0)));
	}

	@After
	public void closeDatabase() {
		// Closes the ORMLite helper and clears the one that OpenHelperManager keeps statically, so
		// the next test's application opens its own.
		OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).close();
		OpenHelperManager.setHelper(null);
	}

	@Test
	public void watchPlaysTheGivenVineThenTheNextAndARandomOne() {
		VineApplication application = (VineApplication) RuntimeEnvironment.getApplication();
		Watch watch = Robolectric.buildActivity(Watch.class, watchTheNewest()).setup().get();
		Wait.until(() -> shadowOf(watch.videoView).getVideoURIString() != null);
		assertEquals(RandomTest.FIRST, watch.title.getText().toString());
		assertEquals(StandIns.start() + "/media/2137248096453562412.mp4", shadowOf(watch.videoView).getVideoURIString());
		// A tap on the playing video leaves it not playing.
		watch.videoView.performClick();
		assertFalse(watch.videoView.isPlaying());

		// The button with id watch_watchLater moves on to the next vine in the shared list.
		watch.findViewById(R.id.watch_watchLater).performClick();
		Wait.until(() -> shadowOf(watch.videoView).getVideoURIString().contains("2137027828384710699"));
		// Robolectric never prepares media, so the test fires the prepared callback itself before
		// checking the new title.
		shadowOf(watch.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals("雪の中の柴犬 #cute #pets", watch.title.getText().toString());
		watch.username.performClick();
		assertEquals(Uri.parse("http://www.twitter.com/kenji_aoba"), shadowOf(watch).getNextStartedActivity().getData());
		shadowOf(watch).clickMenuItem(R.id.menu_share);
		assertEquals("雪の中の柴犬 #cute #pets", shared(watch));

		// The button with id watch_share picks another vine. The test checks only that the vine
		// comes from the shared list and is then played.
		watch.findViewById(R.id.watch_share).performClick();
		VineEntry picked = watch.ve;
		assertTrue(application.vineEntries.contains(picked));
		Wait.until(() -> shadowOf(watch.videoView).getVideoURIString().contains(picked.getId().toString()));
	}

	@Test
	public void watchNextWhileLoadingKeepsEachVineItsOwnClip() throws Exception {
		Intent intent = watchTheNewest();
		// Held before Watch is built, so its first detail request waits at the server.
		StandIns.hold("detail?id=" + RandomTest.FIRST_ID);
		Watch watch = Robolectric.buildActivity(Watch.class, intent).setup().get();
		nextWhileLoading(() -> watch.ve, ((VineApplication) RuntimeEnvironment.getApplication()).vineEntries, watch.videoView, watch.findViewById(R.id.watch_watchLater));
	}

	@Test
	public void watchWithTheBackendDownSkipsEveryVineAndCloses() {
		Intent intent = watchTheNewest();
		StandIns.down(true);
		try {
			Watch watch = Robolectric.buildActivity(Watch.class, intent).setup().get();
			// With no vine loadable, the screen ends by finishing itself and showing a toast.
			Wait.until(watch::isFinishing);
			assertEquals("Please try to load more vines", ShadowToast.getTextOfLatestToast());
		} finally {
			StandIns.down(false);
		}
	}

	@Test
	public void nearByAndFriendsNextWhileLoadingKeepsEachVineItsOwnClip() throws Exception {
		StandIns.hold("detail?id=" + RandomTest.FIRST_ID);
		NearBy nearBy = Robolectric.buildActivity(NearBy.class).setup().get();
		nextWhileLoading(() -> nearBy.ve, nearBy.vineEntries, nearBy.videoView, nearBy.findViewById(R.id.next));

		((VineApplication) RuntimeEnvironment.getApplication()).loadTwiiter(RandomTest.TOKEN, RandomTest.SECRET, 9001);
		// The NearBy run left storage mounted. Unmounting it makes Friends stream its first clips
		// by URI, which nextWhileLoading checks before it mounts storage again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Friends needs the login above before it is built, and its first detail request is held
		// like NearBy's.
		StandIns.hold("detail?id=" + RandomTest.FIRST_ID);
		Friends friends = Robolectric.buildActivity(Friends.class).setup().get();
		nextWhileLoading(() -> friends.ve, friends.vineEntries, friends.videoView, friends.findViewById(R.id.next));
	}

	@Test
	public void tapsBeforeTheFirstVinesArriveDoNothing() {
		// Every request under this path is held, so no screen has a vine when the taps come.
		StandIns.hold("/vf/vines/");
		try {
			NearBy nearBy = Robolectric.buildActivity(NearBy.class).setup().get();
			Friends friends = Robolectric.buildActivity(Friends.class).setup().get();
			RequestModel model = new RequestModel();
			model.setScreenType(ScreenType.RANDOM);
			Intent intent = new Intent(nearBy, Random.class).putExtra("SEND_REQUEST", new Gson().toJson(model));
			Random random = Robolectric.buildActivity(Random.class, intent).setup().get();
			for (Activity screen : new Activity[] {nearBy, friends, random}) {
				screen.findViewById(R.id.from_name).performClick();
				shadowOf(screen).clickMenuItem(R.id.menu_share);
				// Without a vine, neither the name nor the share item may start an activity.
				assertNull(shadowOf(screen).getNextStartedActivity());
			}
			random.findViewById(R.id.share).performClick();
			assertNull(shadowOf(random).getNextStartedActivity());
			nearBy.findViewById(R.id.follow_text).performClick();
			// None of the taps showed any toast.
			assertNull(ShadowToast.getTextOfLatestToast());
		} finally {
			StandIns.release();
		}
	}

	@Test
	public void nearByPlaysTheRecentVinesWithNextAndShare() {
		StandIns.start();
		NearBy nearBy = Robolectric.buildActivity(NearBy.class).setup().get();
		Wait.until(() -> shadowOf(nearBy.videoView).getVideoURIString() != null);
		assertEquals(30, nearBy.vineEntries.size());
		assertEquals(RandomTest.FIRST, nearBy.title.getText().toString());
		nearBy.videoView.performClick();
		assertFalse(nearBy.videoView.isPlaying());

		// The next menu item and the next button each advance one vine, so the third vine is the
		// one shared.
		shadowOf(nearBy).clickMenuItem(R.id.menu_next);
		Wait.until(() -> shadowOf(nearBy.videoView).getVideoURIString().contains("2137027828384710699"));
		nearBy.findViewById(R.id.next).performClick();
		Wait.until(() -> shadowOf(nearBy.videoView).getVideoURIString().contains("2136807560315842602"));
		shadowOf(nearBy).clickMenuItem(R.id.menu_share);
		assertEquals("Roman temple at dusk #nature", shared(nearBy));
	}

	@Test
	public void friendsTileAndFriendsScreenPlayTheFollowedPostersVinesNewestFirst() {
		StandIns.start();
		// Stores the login in preferences instead of calling loadTwiiter. The Friends tile then
		// opens Random on the followed posters' vines.
		RuntimeEnvironment.getApplication().getSharedPreferences("twitter_oauth", 0).edit()
				.putString("access_token", RandomTest.TOKEN).putString("access_token_secret", RandomTest.SECRET).putLong("user_id", 9001).commit();
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		landing.findViewById(R.id.friends_layout).performClick();
		Random random = RandomTest.open(landing);
		assertEquals("Friend's Vines", ((TextView) random.findViewById(R.id.follow_text)).getText().toString());
		assertEquals(16, random.vineEntries.size());
		assertEquals(RandomTest.FIRST, random.title.getText().toString());

		Friends friends = Robolectric.buildActivity(Friends.class).setup().get();
		Wait.until(() -> shadowOf(friends.videoView).getVideoURIString() != null);
		assertEquals(RandomTest.FIRST, friends.title.getText().toString());
		friends.videoView.performClick();
		assertFalse(friends.videoView.isPlaying());
		// Friends holds the same vines, in the same order, as Random in friends mode.
		assertEquals(random.vineEntries, friends.vineEntries);
		// Each created_at must be strictly earlier than the one before it, so the 16 vines run
		// newest first.
		for (int i = 1; i < 16; i++) {
			assertTrue(friends.vineEntries.get(i).getCreated_at().before(friends.vineEntries.get(i - 1).getCreated_at()));
		}

		shadowOf(friends).clickMenuItem(R.id.menu_next);
		// Waits until the first clip is replaced. Index 1 is then shown, and its text is what gets
		// shared.
		Wait.until(() -> !shadowOf(friends.videoView).getVideoURIString().contains("2137248096453562412"));
		shadowOf(friends).clickMenuItem(R.id.menu_share);
		assertEquals(friends.vineEntries.get(1).getText(), shared(friends));
	}

	@Test
	public void randomSharesTheVineTextAndThePosterOpensTheProfile() {
		StandIns.start();
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		landing.findViewById(R.id.random_layout).performClick();
		Random random = RandomTest.open(landing);
		random.findViewById(R.id.share).performClick();
		assertEquals(RandomTest.FIRST, shared(random));
		// The poster details area and the user name both open the same profile page.
		random.findViewById(R.id.from_details).performClick();
		assertEquals(Uri.parse("http://www.twitter.com/mara_lumen"), shadowOf(random).getNextStartedActivity().getData());
		random.username.performClick();
		assertEquals(Uri.parse("http://www.twitter.com/mara_lumen"), shadowOf(random).getNextStartedActivity().getData());
	}
}
