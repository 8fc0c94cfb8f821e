/*
 * Walks a vine from Random into favorites and back. Favorite first shows its empty text. The fav
 * button saves the vine once and refuses a duplicate, and the list refreshes when the screen
 * resumes. A row opens a single-vine Random, and its delete button empties the list again.
 * Favorites live in the ORMLite database behind DatabaseHelper, and the @After closes and drops
 * that helper.
 */
package com.solrovia.vine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvator.vineflow.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

	@After
	public void closeDatabase() {
		// Closing the helper and clearing it from OpenHelperManager means the next test opens the
		// database anew rather than reusing this one.
		OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).close();
		OpenHelperManager.setHelper(null);
	}

	@Test
	public void favButtonSavesTheVineAndFavoriteListsOpensAndDeletesIt() {
		StandIns.start();
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		landing.findViewById(R.id.fav_layout).performClick();
		ActivityController<Favorite> controller = Robolectric.buildActivity(Favorite.class,
				shadowOf(landing).getNextStartedActivity()).setup();
		Favorite favorite = controller.get();
		ViewGroup rows = (ViewGroup) favorite.findViewById(R.id.favourite_linear);
		// An empty list gives nothing to wait on, so the test idles before checking it.
		Wait.idle(300);
		assertEquals(View.VISIBLE, favorite.findViewById(R.id.empty_text).getVisibility());
		assertEquals(0, rows.getChildCount());

		landing.findViewById(R.id.random_layout).performClick();
		Random random = RandomTest.open(landing);
		random.findViewById(R.id.fav).performClick();
		assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
		random.findViewById(R.id.fav).performClick();
		assertEquals("Already in favorites", ShadowToast.getTextOfLatestToast());

		// A pause and resume makes Favorite reload its rows, which picks up the vine saved from
		// the other screen.
		controller.pause().resume();
		Wait.until(() -> rows.getChildCount() == 1);
		assertEquals(View.GONE, favorite.findViewById(R.id.empty_text).getVisibility());
		View row = rows.getChildAt(0);
		assertEquals(RandomTest.FIRST,
				((TextView) row.findViewById(R.id.video_listing_item_title)).getText().toString());
		assertEquals("mara_lumen", ((TextView) row.findViewById(R.id.user_name)).getText().toString());

		row.performClick();
		// Opened from a row, Random holds only that one vine, so next has nothing to step to and
		// toasts.
		Random single = RandomTest.open(favorite);
		assertEquals(RandomTest.FIRST, single.title.getText().toString());
		single.findViewById(R.id.next).performClick();
		assertEquals("No more vines found", ShadowToast.getTextOfLatestToast());

		row.findViewById(R.id.delete_fav).performClick();
		// Deleting the last row brings back the empty text.
		Wait.until(() -> favorite.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
		assertEquals(0, rows.getChildCount());
	}
}
