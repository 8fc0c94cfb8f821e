/*
 * Checks following a vine's poster from Random and NearBy while signed in through seeded
 * preferences. While the request runs, a progress dialog shows; a toast then reports the result. A
 * successful follow makes that poster's vines show up in the Friends feed. The tests also cover
 * following after signing out and with a token the server refuses. setUp seeds the token before
 * any Landing is built, and tearDown releases the ORMLite helper.
 */
package com.solrovia.vine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvator.vineflow.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {

	/** Taps a Landing tile and opens the Random screen it starts, once its vines are in. */
	private static Random open(Landing landing, int tile) {
		landing.findViewById(tile).performClick();
		Random random = Robolectric.buildActivity(Random.class, shadowOf(landing).getNextStartedActivity()).setup().get();
		// random.ve being set means the screen has a current vine, so the tests may use next,
		// follow and vineEntries.
		Wait.until(() -> random.ve != null);
		return random;
	}

	/** The start after an earlier sign-in: Landing will read the kept token. */
	@Before
	public void setUp() {
		StandIns.start();
		StandIns.reset();
		// Seeding these preferences before Landing is built means Landing reads them as an earlier
		// sign-in.
		RuntimeEnvironment.getApplication().getSharedPreferences("twitter_oauth", Context.MODE_PRIVATE).edit()
				.putString("access_token", "9001-9feb0d9aae664c2114cf85946fbb6a44")
				.putString("access_token_secret", "8d49d2955c40abc9f66d3d1bdbcd3b4655b4ed2e").putLong("user_id", 9001).commit();
	}

	@After
	public void tearDown() {
		StandIns.reset();
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void followingFromRandomBringsThePostersVinesIntoFriends() {
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		Random random = open(landing, R.id.random_layout);
		// One step past the first vine shows the poster that this test follows.
		random.findViewById(R.id.next).performClick();
		assertEquals("Kenji Aoba (kenji_aoba)", ((TextView) random.findViewById(R.id.from_name)).getText().toString());

		random.findViewById(R.id.follow_text).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Sending follow request...", shadowOf((ProgressDialog) progress).getMessage().toString());
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Followed request success", ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());

		Random friends = open(landing, R.id.friends_layout);
		// After the follow, the Friends feed has 21 entries, and 5 of them are from the followed
		// poster.
		assertEquals(21, friends.vineEntries.size());
		assertEquals(5, friends.vineEntries.stream().filter(e -> "kenji_aoba".equals(e.getFrom_user())).count());
	}

	@Test
	public void nearByFollowsTooAndRandomAsksToLogInOrTellsOfARefusal() {
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		// NearBy is built without any intent. It picks its current vine on its own, and next moves
		// it to the followed poster.
		NearBy nearBy = Robolectric.buildActivity(NearBy.class).setup().get();
		Wait.until(() -> nearBy.ve != null);
		nearBy.findViewById(R.id.next).performClick();
		assertEquals("kenji_aoba", nearBy.ve.getFrom_user());
		nearBy.findViewById(R.id.follow_text).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Followed request success", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(5, open(landing, R.id.friends_layout).vineEntries.stream().filter(e -> "kenji_aoba".equals(e.getFrom_user())).count());

		// While signed in, the login tile signs out. The NearBy that is already open still sends
		// its follow and gets a failure. A Random opened afterwards refuses locally, before any
		// request.
		landing.findViewById(R.id.login_layout).performClick(); // log out
		nearBy.findViewById(R.id.follow_text).performClick();
		Wait.until(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Followed request failed", ShadowToast.getTextOfLatestToast());
		Random random = open(landing, R.id.random_layout);
		random.findViewById(R.id.follow_text).performClick();
		assertEquals("Please log in to follow", ShadowToast.getTextOfLatestToast());

		// a token Twitter no longer accepts
		VineApplication app = (VineApplication) RuntimeEnvironment.getApplication();
		// Installs a token the server does not accept. The count of 4 is the earlier success, the
		// failure, "Please log in to follow" and this failure.
		app.loadTwiiter("9001-0000", "8d49d2955c40abc9f66d3d1bdbcd3b4655b4ed2e", 9001);
		random.findViewById(R.id.follow_text).performClick();
		Wait.until(() -> ShadowToast.shownToastCount() == 4);
		assertEquals("Followed request failed", ShadowToast.getTextOfLatestToast());
	}
}
