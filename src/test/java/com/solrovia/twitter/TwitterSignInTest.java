/*
 * Drives Landing's Twitter sign-in through the dialog's WebView under Robolectric, then checks the
 * login label, the gated tiles, the kept token and a restart. The signIn helper acts as the
 * browser would: it opens the authorization URL itself with redirects off and hands the 302
 * Location to the WebView's client. The tests share state through the "twitter_oauth" preferences
 * and VineApplication.twitterKey. Signing out, a refused approval and a bad verifier must each
 * leave both of these empty.
 */
package com.solrovia.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvator.vineflow.R;
import com.solrovia.vine.Landing;
import com.solrovia.vine.NearByDialog;
import com.solrovia.vine.Random;
import com.solrovia.vine.VineApplication;
import com.solrovia.vine.Wait;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.UnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class TwitterSignInTest {

	/**
	 * The access token key expected after a sign-in. The log-out test also seeds it straight into
	 * preferences.
	 */
	private static final String TOKEN = "9001-9feb0d9aae664c2114cf85946fbb6a44";

	/**
	 * Taps "Log IN" and does what the dialog's browser would: opens the authorization URL (plus
	 * extra) and hands the page it is sent to, changed by edit, to the WebView's client.
	 */
	private static void signIn(Landing landing, String extra, UnaryOperator<String> edit) throws Exception {
		// Keeps the dialog shown before the tap so the wait can tell a newly opened dialog from an
		// old one. This matters on the second signIn call in the refusal test, where an earlier
		// dialog already exists.
		Dialog before = ShadowDialog.getLatestDialog();
		landing.findViewById(R.id.login_layout).performClick();
		Wait.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Takes the WebView to be the first child of the dialog's content view; any other layout
		// breaks this cast.
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// extra is appended as-is to the last loaded URL, so it must begin with "&" when that URL
		// already has a query, as "&deny=1" does.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + extra).openConnection();
		// With redirects off, the 302 and its Location header stay readable instead of being
		// followed.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// The callback URL, after the caller's edit, goes straight to shouldOverrideUrlLoading.
		// The dialog must be closed afterwards whether the sign-in succeeded or failed.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, edit.apply(page.getHeaderField("Location")));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void logInOpensTheGatedTilesAndIsKeptAcrossARestart() throws Exception {
		StandIns.start();
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		TextView label = (TextView) landing.findViewById(R.id.login_textView);
		signIn(landing, "", url -> url);
		// The label changes only after the token exchange finishes, so the test waits for it
		// instead of asserting at once.
		Wait.until(() -> "Log out".equals(label.getText().toString()));
		VineApplication app = (VineApplication) RuntimeEnvironment.getApplication();
		assertEquals(TOKEN, app.twitterKey.getKey());
		assertEquals(9001, app.twitterKey.getUserId());

		// Once signed in, the gated tiles work. Friends starts Random with a FRIENDS request, and
		// tag_3 carries "cute" as a quoted JSON value. Near opens a NearByDialog and no login
		// toast appears.
		landing.findViewById(R.id.friends_layout).performClick();
		Intent friends = shadowOf(landing).getNextStartedActivity();
		assertEquals(Random.class.getName(), friends.getComponent().getClassName());
		assertTrue(friends.getStringExtra("SEND_REQUEST").contains("FRIENDS"));
		landing.findViewById(R.id.tag_3).performClick();
		assertTrue(shadowOf(landing).getNextStartedActivity().getStringExtra("SEND_REQUEST").contains("\"cute\""));
		landing.findViewById(R.id.near_layout).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof NearByDialog);
		assertNull(ShadowToast.getTextOfLatestToast());

		// a restart: the process is gone, a new Landing reads the kept sign-in
		app.twitterKey = null;
		Landing again = Robolectric.buildActivity(Landing.class).setup().get();
		assertEquals("Log Out", ((TextView) again.findViewById(R.id.login_textView)).getText().toString());
		assertEquals(TOKEN, app.twitterKey.getKey());
		assertEquals(9001, app.twitterKey.getUserId());
	}

	@Test
	public void aRefusedOrFailedSignInSaysFailedAndStaysLoggedOut() throws Exception {
		StandIns.start();
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		TextView label = (TextView) landing.findViewById(R.id.login_textView);
		// The "&deny=1" query leads to a refused sign-in, which must end in a "Failed" toast and
		// an unchanged label.
		signIn(landing, "&deny=1", url -> url);
		Wait.until(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		assertEquals("Log IN", label.getText().toString());

		// approved, but the verifier that comes back is not the one Twitter gave: no access token
		signIn(landing, "", url -> url.replaceAll("oauth_verifier=\\w+", "oauth_verifier=0"));
		// The count is 2 because the first failure's toast is still counted.
		Wait.until(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		assertEquals("Log IN", label.getText().toString());
		// A failed exchange must not leave a key behind in the application.
		assertNull(((VineApplication) RuntimeEnvironment.getApplication()).twitterKey);
	}

	@Test
	public void logOutForgetsTheTokenAndTheGatedTilesAskToLogInAgain() {
		StandIns.start();
		// Seeds the keys Landing reads at start, so the screen opens signed in without going
		// through the browser flow.
		SharedPreferences kept = RuntimeEnvironment.getApplication().getSharedPreferences("twitter_oauth", Context.MODE_PRIVATE);
		kept.edit().putString("access_token", TOKEN).putString("access_token_secret", "8d49d2955c40abc9f66d3d1bdbcd3b4655b4ed2e")
				.putLong("user_id", 9001).putString("screen_name", "pixel_wren").commit();
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		TextView label = (TextView) landing.findViewById(R.id.login_textView);
		assertEquals("Log Out", label.getText().toString());

		// With a token present, the login tile signs out instead of opening the dialog. The token
		// leaves both the preferences and the application.
		landing.findViewById(R.id.login_layout).performClick();
		assertEquals("Log IN", label.getText().toString());
		assertNull(kept.getString("access_token", null));
		assertNull(((VineApplication) RuntimeEnvironment.getApplication()).twitterKey);
		landing.findViewById(R.id.friends_layout).performClick();
		assertEquals("Twitter log in is required to see Vines from Friends", ShadowToast.getTextOfLatestToast());
		landing.findViewById(R.id.near_layout).performClick();
		assertEquals("Twitter log in is required to see Vines Near me", ShadowToast.getTextOfLatestToast());
		landing.findViewById(R.id.tag_3).performClick();
		assertEquals("Twitter log in is required to search Vines", ShadowToast.getTextOfLatestToast());
		// None of the three gated taps started an activity; each one only showed its toast.
		assertNull(shadowOf(landing).getNextStartedActivity());
		// A freshly built Landing also reads "Log IN", which shows the kept state was cleared and
		// not just the label.
		assertEquals("Log IN", ((TextView) Robolectric.buildActivity(Landing.class).setup().get().findViewById(R.id.login_textView)).getText().toString());
	}
}
