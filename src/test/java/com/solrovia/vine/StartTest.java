package com.solrovia.vine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvator.vineflow.R;
import com.solrovia.vine.model.VineEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static final long FIRST = 2137248096453562412L;

	@Test
	public void opensOnLatestVinesAndPagesUntilAShortPage() {
		Start start = open(false);
		ListView list = (ListView) start.findViewById(R.id.vine_list);
		assertEquals("Latest Vines", text(start.getWindow().getDecorView(), R.id.header_text));
		assertEquals(30, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("Morning coffee by the Douro #coffee", text(row, R.id.video_listing_item_title));
		assertEquals("mara_lumen", text(row, R.id.user_name));
		// The age label must read like "5 mins ago" or "1 hr ago": a count, then min, hr or day
		// with an optional plural s, then "ago".
		assertTrue(text(row, R.id.video_listing_item_updated).matches("\\d+ (min|hr|day)s? ago"));
		ImageView picture = (ImageView) row.findViewById(R.id.video_listing_user_image);
		// The poster's picture arrives asynchronously, so the test polls for it.
		Wait.until(() -> picture.getDrawable() != null);
		// The Long from the list unboxes against the long constant, so == compares values, not
		// references.
		assertTrue(ids(list).get(0) == FIRST);
		// Only rows on screen exist as children, so the adapter builds a fresh row for a vine
		// further down, found by its id.
		View described = list.getAdapter().getView(ids(list).indexOf(2135501051397087268L), null, list);
		assertEquals("Adopted on Tuesday.", text(described, R.id.video_listing_item_title));

		// Selecting the last of the 30 rows asks for the next page. A count of 45 means that page
		// held 15 vines, fewer than a full 30.
		list.setSelection(29);
		Wait.until(() -> list.getCount() == 45);
		// The set keeps 45 ids only if no vine from the first page was added a second time.
		assertEquals(45, new HashSet<Long>(ids(list)).size());
		assertTrue(ids(list).get(0) == FIRST);
		assertTrue(ids(list).contains(2130730651354058766L));

		// Read before scrolling to the end of the short page, to show that the scroll asks for no
		// further page.
		int page = start.pageNumber;
		list.setSelection(44);
		// There is no condition to wait for, so a fixed idle gives any wrongly started load time
		// to show.
		Wait.idle(300);
		assertEquals(44, list.getLastVisiblePosition());
		assertEquals(page, start.pageNumber);
		assertEquals(45, list.getCount());
	}

	@Test
	public void aRowOpensWatchWithThatVine() {
		Start start = open(false);
		((ListView) start.findViewById(R.id.vine_list)).getChildAt(0).performClick();

		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(Watch.class.getName(), intent.getComponent().getClassName());
		// The clicked row's vine travels to Watch as Gson JSON in the CategoryPrefs extra.
		VineEntry ve = new Gson().fromJson(intent.getStringExtra("CategoryPrefs"), VineEntry.class);
		assertTrue(ve.getId() == FIRST);
		// Robolectric only records the intent, so Watch is built from it by hand.
		Watch watch = Robolectric.buildActivity(Watch.class, intent).setup().get();
		assertEquals("Morning coffee by the Douro #coffee", watch.title.getText().toString());
	}

	@Test
	public void rightMenuSearchesTheKeywordInTheChosenLanguage() {
		Start start = open(true);
		shadowOf(start).clickMenuItem(R.id.menu_search);
		View menu = start.findViewById(R.id.menu_frame_right);
		assertEquals(View.VISIBLE, menu.getVisibility());

		((EditText) start.findViewById(R.id.search_editbox)).setText("cute");
		AutoCompleteTextView lang = (AutoCompleteTextView) start.findViewById(R.id.lang_edit_text);
		// The language box opens its suggestions only when it has focus in a visible window, which
		// open arranges.
		lang.requestFocus();
		lang.setText("Ja");
		Wait.until(lang::isPopupShowing);
		ListAdapter names = lang.getAdapter();
		// "Ja" narrows the language list to exactly one name.
		assertEquals(1, names.getCount());
		assertEquals("Japanese", names.getItem(0));
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
		assertEquals("Japanese", lang.getText().toString());

		// 0 because the right menu is already open. The search closes it again.
		ListView list = load(start, 0, R.id.search_button);
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals("Search Results", text(start.getWindow().getDecorView(), R.id.header_text));
		assertEquals(3, list.getCount());
	}

	@Test
	public void aTypedCodeIsSentAsTypedAndEachTagSearchesItsKeyword() {
		Start start = open(true);
		((EditText) start.findViewById(R.id.search_editbox)).setText("cute");
		((TextView) start.findViewById(R.id.lang_edit_text)).setText("en");
		// "en" is typed directly, not picked from the suggestions, and the search still returns 6
		// vines.
		assertEquals(6, load(start, R.id.menu_search, R.id.search_button).getCount());

		((TextView) start.findViewById(R.id.lang_edit_text)).setText("");
		int[] tags = {R.id.tag_1, R.id.tag_2, R.id.tag_3, R.id.tag_4, R.id.tag_5, R.id.tag_6, R.id.tag_7, R.id.tag_8};
		List<Integer> counts = new ArrayList<Integer>();
		// Each search closes the right menu, so every tag reopens it through the search item.
		for (int tag : tags) {
			counts.add(load(start, R.id.menu_search, tag).getCount());
		}
		// firstpost sports pets travel fashion magic nature howto
		assertEquals(Arrays.asList(3, 5, 7, 7, 5, 5, 5, 5), counts);
	}

	@Test
	public void loggedOutSearchShowsTheErrorDialog() {
		Start start = open(false);
		shadowOf(start).clickMenuItem(R.id.menu_search);
		((EditText) start.findViewById(R.id.search_editbox)).setText("cute");
		start.findViewById(R.id.search_button).performClick();
		// Captured while the progress dialog is still the latest, because the error alert takes
		// its place.
		Dialog searching = progress();
		// ProgressDialog extends AlertDialog, so the wait ends only when a different alert, the
		// error, is the latest.
		Wait.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals("Oops...There is something went wrong, Please try again",
				shadowOf(error).getMessage().toString());
		assertFalse(searching.isShowing());
	}

	@Test
	public void leftMenuGoesBackToLatestAndSendsStoreAndFeedbackIntents() {
		Start start = open(true);
		// A tag search comes first, so that the first left-menu entry visibly switches back to the
		// latest listing.
		load(start, R.id.menu_search, R.id.tag_3);
		View menu = start.findViewById(R.id.menu_frame);

		shadowOf(start).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, menu.getVisibility());
		ListView list = load(start, 0, R.id.menu_1);
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals("Latest Vines", text(start.getWindow().getDecorView(), R.id.header_text));
		assertEquals(30, list.getCount());
		assertTrue(ids(list).get(0) == FIRST);

		shadowOf(start).clickMenuItem(android.R.id.home);
		start.findViewById(R.id.menu_2).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		Intent store = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.melvator.vineflow", store.getDataString());

		shadowOf(start).clickMenuItem(android.R.id.home);
		start.findViewById(R.id.menu_3).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		Intent chooser = shadowOf(start).getNextStartedActivity();
		// The third entry wraps an email intent in a chooser, and the inner intent carries the
		// type and the recipient.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// A device with no store app: the tap only closes the menu.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric throws for an intent that no activity handles. This
		// passes only if Start keeps that failure from escaping the click.
		shadowOf(start).clickMenuItem(android.R.id.home);
		start.findViewById(R.id.menu_2).performClick();
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void aSearchWhileAPageStillLoadsShowsOnlyTheSearchResults() {
		Start start = open(true);
		// Hidden again, so the action bar's spinner draws no frames while the page is held.
		start.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(false);
		ListView list = (ListView) start.findViewById(R.id.vine_list);
		StandIns.hold("/vf/vines/get");
		try {
			list.setSelection(29);
			// Waits until the page request is actually being held.
			Wait.until(StandIns::holding);
			((EditText) start.findViewById(R.id.search_editbox)).setText("cute");
			((TextView) start.findViewById(R.id.lang_edit_text)).setText("en");
			assertEquals(6, load(start, R.id.menu_search, R.id.search_button).getCount());
			StandIns.release();
			// Once the held page is let through, its vines must not join the 6 search results.
			Wait.idle(500);
			assertEquals(6, list.getAdapter().getCount());
		} finally {
			// Released again in finally, so that a failed assertion leaves no held request for
			// later tests.
			StandIns.release();
		}
	}

	@Test
	public void progressDialogsShowWhileLoadingAndCloseAfter() {
		Start start = open(true);
		for (int id : new int[] {R.id.menu_1, R.id.tag_2}) {
			// Picks the menu that holds each view: home opens the left menu for menu_1, and the
			// search item opens the right menu for tag_2.
			shadowOf(start).clickMenuItem(id == R.id.menu_1 ? android.R.id.home : R.id.menu_search);
			start.findViewById(id).performClick();
			ProgressDialog dialog = (ProgressDialog) progress();
			assertTrue(dialog.isShowing());
			assertEquals(id == R.id.menu_1 ? "Loading vines..." : "Searching vines...",
					shadowOf(dialog).getMessage().toString());
			Wait.until(() -> !dialog.isShowing());
		}
		// The last load was the tag_2 search, and its 5 vines match the count the tag test expects
		// for the second tag.
		assertEquals(5, ((ListView) start.findViewById(R.id.vine_list)).getCount());
	}

	/** Opens Start as the README's start does and waits for its first page. */
	private static Start open(boolean loggedIn) {
		StandIns.start();
		if (loggedIn) {
			((VineApplication) RuntimeEnvironment.getApplication()).loadTwiiter(
					"9001-9feb0d9aae664c2114cf85946fbb6a44", "8d865bb6439b1a6df13beb58ca7398cbc10a8e13", 9001);
		}
		Start start = Robolectric.buildActivity(Start.class).setup().windowFocusChanged(true).get();
		// Robolectric leaves the window hidden to its views; shown, as on a device, the language
		// box opens its own suggestions.
		start.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		// The first page is in once the launch's progress dialog has closed. progress fails if no
		// dialog was ever shown.
		Wait.until(() -> !progress().isShowing());
		return start;
	}

	/** Opens a side menu by its action bar item (0: already open), clicks a view and waits for the load. */
	private static ListView load(Start start, int menuItem, int id) {
		if (menuItem != 0) {
			shadowOf(start).clickMenuItem(menuItem);
		}
		start.findViewById(id).performClick();
		// Assumes the click has already shown a new progress dialog. Otherwise the latest dialog
		// could be an old, closed one, and the wait would end at once.
		Wait.until(() -> !progress().isShowing());
		return (ListView) start.findViewById(R.id.vine_list);
	}

	private static Dialog progress() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return d;
	}

	private static List<Long> ids(ListView list) {
		List<Long> ids = new ArrayList<Long>();
		// getItemAtPosition reaches every adapter item, not only the rows on screen.
		for (int i = 0; i < list.getCount(); i++) {
			ids.add(((VineEntry) list.getItemAtPosition(i)).getId());
		}
		return ids;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
