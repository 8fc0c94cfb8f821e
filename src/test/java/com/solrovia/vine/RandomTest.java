/*
 * Exercises the Random feed screen, the app's activity and not java.util.Random. It covers loading
 * page one, downloading the clip to external storage or streaming it, stepping with next and
 * previous, and the continue setting. It also covers near-me and tag searches and the offline and
 * failure dialogs. Tests reach Random through the intent another screen started. open waits until
 * a title shows or the screen finishes. FIRST and open are shared with FavoriteTest, and the
 * database helper is closed after each test.
 */
package com.solrovia.vine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvator.vineflow.R;
import com.solrovia.vine.model.RequestModel;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RandomTest {
	/**
	 * Title of the first vine on page one; FavoriteTest checks for it too.
	 */
	static final String FIRST = "Morning coffee by the Douro #coffee";
	/**
	 * This id names the first vine's clip at /media/<id>.mp4, and hold() uses it to target that
	 * vine's detail request.
	 */
	static final long FIRST_ID = 2137248096453562412L;
	static final String TOKEN = "9001-9feb0d9aae664c2114cf85946fbb6a44", SECRET = "8d49d2955c40abc9f66d3d1bdbcd3b4655b4ed2e";

	/** Opens Random as the given screen started it; waits until it shows a vine or closes. */
	static Random open(Activity from) {
		Random random = Robolectric.buildActivity(Random.class, shadowOf(from).getNextStartedActivity()).setup().get();
		// Either condition ends the wait. A search with no hits finishes the screen before any
		// title is set.
		Wait.until(() -> random.isFinishing() || random.title.getText().length() > 0);
		return random;
	}

	@After
	public void closeDatabase() {
		OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).close();
		OpenHelperManager.setHelper(null);
	}

	@Test
	public void randomTileDownloadsOrStreamsPageOneAndStepsThroughIt() throws Exception {
		StandIns.start();
		// With storage mounted, Random downloads the clip to vineflow/video.mp4 and plays it by
		// path. Once unmounted, it streams by URI instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		landing.findViewById(R.id.random_layout).performClick();
		Random random = open(landing);
		ShadowVideoView video = shadowOf(random.videoView);
		Wait.until(() -> video.getVideoPath() != null);

		assertEquals(FIRST, random.title.getText().toString());
		assertEquals("Mara Lumen (mara_lumen)", random.username.getText().toString());
		assertEquals("Porto", random.location.getText().toString());
		File file = new File(Environment.getExternalStorageDirectory(), "vineflow/video.mp4");
		assertEquals(file.getAbsolutePath(), video.getVideoPath());
		// The served bytes must equal the saved file's bytes, so the download was written whole.
		byte[] served = new URL(StandIns.start() + "/media/2137248096453562412.mp4").openStream().readAllBytes();
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));
		assertTrue(random.videoView.isPlaying());

		// Each tap on the video toggles between pause and play.
		random.videoView.performClick();
		assertFalse(random.videoView.isPlaying());
		random.videoView.performClick();
		assertTrue(random.videoView.isPlaying());

		// At the first vine, previous only toasts and stays put.
		random.findViewById(R.id.previuos).performClick();
		assertEquals("No previous vines", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		random.findViewById(R.id.next).performClick();
		assertEquals("雪の中の柴犬 #cute #pets", random.title.getText().toString());
		Wait.until(() -> video.getVideoURIString() != null);
		// The streamed URI is the second vine's media URL under the base address that
		// StandIns.start() returns.
		assertEquals(StandIns.start() + "/media/2137027828384710699.mp4", video.getVideoURIString());
		random.findViewById(R.id.previuos).performClick();
		assertEquals(FIRST, random.title.getText().toString());
	}

	@Test
	public void nextWhileLoadingKeepsEachVineItsOwnClip() throws Exception {
		// Holding the first vine's detail request lets next be tapped while that vine still loads.
		// The shared nextWhileLoading does the checking.
		StandIns.hold("detail?id=" + FIRST_ID);
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		landing.findViewById(R.id.random_layout).performClick();
		Random random = open(landing);
		WatchNearByFriendsTest.nextWhileLoading(() -> random.ve, random.vineEntries, random.videoView, random.findViewById(R.id.next));
	}

	@Test
	public void continueSettingPlaysTheNextVineWhenOneEndsOtherwiseTheSameAgain() throws Exception {
		StandIns.start();
		// Registers a 6000 ms clip so a prepared MediaPlayer can be handed to the completion
		// listener. The last assertion expects this same player to be STARTED again.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("vine.mp4"), new ShadowMediaPlayer.MediaInfo(6000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource("vine.mp4");
		player.prepare();
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		landing.findViewById(R.id.settings_layout).performClick();
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(landing).getNextStartedActivity()).setup().get();
		CheckBox box = (CheckBox) settings.findViewById(R.id.continue_check);
		// The first click turns continue on; the click before the second Random turns it off
		// again. Each new Random reads the setting.
		box.performClick();
		landing.findViewById(R.id.random_layout).performClick();
		Random random = open(landing);
		// With continue on, a finished clip moves to the next vine and toasts.
		shadowOf(random.videoView).getOnCompletionListener().onCompletion(player);
		assertEquals("Playing next vine", ShadowToast.getTextOfLatestToast());
		assertEquals("雪の中の柴犬 #cute #pets", random.title.getText().toString());

		box.performClick();
		landing.findViewById(R.id.random_layout).performClick();
		Random again = open(landing);
		// With continue off, a finished clip keeps the same vine and restarts the player.
		shadowOf(again.videoView).getOnCompletionListener().onCompletion(player);
		assertEquals(FIRST, again.title.getText().toString());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
	}

	@Test
	public void nearMeShowsTheSyncedPlaceAndOnlyVinesWithinTheMiles() {
		StandIns.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("twitter_oauth", 0).edit()
				.putString("access_token", TOKEN).putString("access_token_secret", SECRET).putLong("user_id", 9001).commit();
		// Without a resume, no place has been synced yet, so the dialog reads "NA". The resume
		// then stores PLACE_PREF.
		ActivityController<Landing> controller = Robolectric.buildActivity(Landing.class).create().start();
		Landing landing = controller.get();
		landing.findViewById(R.id.near_layout).performClick();
		assertEquals("NA", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.location_text)).getText().toString());
		controller.resume();
		Wait.until(() -> landing.usrPref.contains(Constants.PLACE_PREF));

		landing.findViewById(R.id.near_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Lisbon, PT", ((TextView) dialog.findViewById(R.id.location_text)).getText().toString());
		((EditText) dialog.findViewById(R.id.edit_radius)).setText("50");
		dialog.findViewById(R.id.location_button).performClick();
		// Only peeks, so open() below can still take this intent.
		String request = shadowOf(landing).peekNextStartedActivity().getStringExtra("SEND_REQUEST");
		RequestModel model = new Gson().fromJson(request, RequestModel.class);
		// A delta of 0 means the request must carry the synced point's exact float values.
		assertEquals(38.7223f, model.getLat(), 0f);
		assertEquals(-9.1393f, model.getLng(), 0f);
		Random random = open(landing);
		// With a 50-mile radius, exactly 10 vines come back.
		assertEquals(10, random.vineEntries.size());
		assertEquals("Puppy in a raincoat #cute", random.title.getText().toString());

		landing.findViewById(R.id.near_layout).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_radius)).setText("1.5");
		dialog.findViewById(R.id.location_button).performClick();
		assertEquals("Please correct the miles", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(landing).getNextStartedActivity());
	}

	@Test
	public void searchShowsOnlyTheMatchingVinesAndRandomsTagsSearchToo() {
		StandIns.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("twitter_oauth", 0).edit()
				.putString("access_token", TOKEN).putString("access_token_secret", SECRET).putLong("user_id", 9001).commit();
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		EditText box = (EditText) landing.findViewById(R.id.search_edit);
		box.setText("#cute");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Random random = open(landing);

		Set<String> titles = new LinkedHashSet<String>();
		// Steps through up to 12 vines and stops once the end-of-list toast shows. The set drops
		// repeats, since the title stays the same once next runs out.
		for (int i = 0; i < 12 && !"No more vines found".equals(ShadowToast.getTextOfLatestToast()); i++) {
			titles.add(random.title.getText().toString());
			random.findViewById(R.id.next).performClick();
		}
		assertEquals(9, titles.size());
		for (String title : titles) {
			assertTrue(title, title.contains("#cute"));
		}

		// A tag tile on Random starts another Random itself; here every vine in it carries #pets.
		random.findViewById(R.id.tag_9).performClick();
		Random pets = open(random);
		assertEquals(7, pets.vineEntries.size());
		assertTrue(pets.title.getText().toString().contains("#pets"));
	}

	@Test
	public void searchNeedsTwitterAndFindingNothingClosesTheScreen() {
		StandIns.start();
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		EditText landingBox = (EditText) landing.findViewById(R.id.search_edit);
		// Signed out, Landing's search only toasts and starts nothing.
		landingBox.setText("cute");
		landingBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Twitter log in is required to search Vines", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(landing).getNextStartedActivity());

		landing.findViewById(R.id.random_layout).performClick();
		Random random = open(landing);
		EditText box = (EditText) random.findViewById(R.id.search_edit);
		((VineApplication) RuntimeEnvironment.getApplication()).loadTwiiter(TOKEN, SECRET, 9001);
		box.setText("#zebra");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// "#zebra" finds nothing, so the new Random finishes itself and explains why in a toast.
		Random nothing = open(random);
		assertTrue(nothing.isFinishing());
		assertEquals("We did not find any vines at this time, Please try again", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineAndBackendFailuresShowTheirDialogsAndRetryLoads() {
		StandIns.start();
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		landing.findViewById(R.id.random_layout).performClick();
		Intent request = shadowOf(landing).getNextStartedActivity();
		ConnectivityManager connectivity = (ConnectivityManager) landing.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The network is removed before Random is built so its first load hits the offline dialog.
		// The saved NetworkInfo lets the test restore it.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Random random = Robolectric.buildActivity(Random.class, request).setup().get();
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection Error, Please check your internet", shadowOf(offline).getMessage().toString());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// With the backend down, the retry reaches the server and gets the failure dialog instead.
		// The finally block turns the outage off even if an assertion throws.
		StandIns.down(true);
		try {
			offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != offline);
			AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Oops...There is something went wrong, Please try again", shadowOf(failed).getMessage().toString());
			StandIns.down(false);
			failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} finally {
			StandIns.down(false);
		}
		// After the backend comes back, the second retry loads page one, and FIRST shows.
		Wait.until(() -> random.title.getText().length() > 0);
		assertEquals(FIRST, random.title.getText().toString());
	}
}
