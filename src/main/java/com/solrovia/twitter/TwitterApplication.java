/*
 * Runs a Twitter OAuth login with twitter4j and keeps the resulting access token in private
 * preferences. authorize() builds a client and fetches a request token on a background task, then
 * shows its authorization page in a WebView dialog. When the page redirects to the callback URL,
 * the dialog closes, the verifier is read, and a second task trades it for an access token. The
 * token is saved before the listener's onComplete gets the screen name, and every failure goes to
 * onError.
 */
package com.solrovia.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrovia.vine.VineApplication;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterApplication {

	/**
	 * The same URL is sent with the request token and matched by prefix in the web client, so the
	 * two must agree.
	 */
	private static final String CALLBACK_URL = "vineflow://twitter-callback";
	private static final String PREFS_NAME = "twitter_oauth";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_SECRET = "access_token_secret";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_SCREEN_NAME = "screen_name";

	private Context context;
	private String consumerKey;
	private String consumerSecret;
	private SharedPreferences prefs;
	private TwitterAuthListener listener;
	private Twitter twitter;
	/**
	 * Pending flow state, set when the request token arrives and cleared once it is handed to the
	 * access-token task.
	 */
	private RequestToken requestToken;
	private Dialog dialog;

	public TwitterApplication(Context context, String consumerKey, String consumerSecret) {
		this.context = context;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void setListener(TwitterAuthListener listener) {
		this.listener = listener;
	}

	/**
	 * Login is judged only by a stored token; the secret is not checked.
	 */
	public boolean isLoggedIn() {
		return prefs.getString(KEY_TOKEN, null) != null;
	}

	public void resetAccessToken() {
		prefs.edit()
				.remove(KEY_TOKEN)
				.remove(KEY_SECRET)
				.remove(KEY_USER_ID)
				.remove(KEY_SCREEN_NAME)
				.commit();
		// Also drops the in-memory key on the application object, so both stores agree.
		VineApplication.getApplication(context).twitterKey = null;
	}

	public void load(VineApplication application) {
		if (isLoggedIn()) {
			// A missing user id reads as 0.
			application.loadTwiiter(prefs.getString(KEY_TOKEN, null),
					prefs.getString(KEY_SECRET, null),
					prefs.getLong(KEY_USER_ID, 0));
		}
	}

	public void authorize() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(consumerKey);
		builder.setOAuthConsumerSecret(consumerSecret);
		twitter = new TwitterFactory(builder.build()).getInstance();
		// Clears any earlier token, so a callback from an older page while the new request runs is
		// treated as denied.
		requestToken = null;
		new RequestTokenTask(twitter).execute();
	}

	private void showDialog(String url) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new OAuthWebViewClient());
		dialog.setContentView(webView);
		webView.loadUrl(url);
		dialog.show();
	}

	private void dismissDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Nulling the field makes a second call a no-op.
			dialog = null;
		}
	}

	private void handleCallback(String url) {
		dismissDialog();
		String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		// A missing or empty verifier, or no pending flow, ends as "Authorization denied" with no
		// network call.
		if (verifier == null || verifier.length() == 0 || twitter == null || requestToken == null) {
			notifyError("Authorization denied");
			return;
		}
		new AccessTokenTask(twitter, requestToken, verifier).execute();
		// The task keeps its own copy, so clearing here makes a repeated callback report denial
		// instead of a second exchange.
		requestToken = null;
	}

	private void saveAccessToken(AccessToken accessToken) {
		prefs.edit()
				.putString(KEY_TOKEN, accessToken.getToken())
				.putString(KEY_SECRET, accessToken.getTokenSecret())
				.putLong(KEY_USER_ID, accessToken.getUserId())
				.putString(KEY_SCREEN_NAME, accessToken.getScreenName())
				.commit();
	}

	private void notifyError(String reason) {
		if (listener != null) {
			listener.onError(reason);
		}
	}

	private static String reason(Exception e) {
		// Falls back to toString when there is no message, which gives at least the exception
		// class.
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	private class OAuthWebViewClient extends WebViewClient {

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A prefix match lets the callback carry its query string; returning true stops the
			// WebView from loading the custom scheme.
			if (url != null && url.startsWith(CALLBACK_URL)) {
				handleCallback(url);
				return true;
			}
			return false;
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The newer overload forwards to the string one, so both API levels share one path.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}
	}

	private class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {

		private Twitter client;
		private String error;

		RequestTokenTask(Twitter client) {
			this.client = client;
		}

		@Override
		protected RequestToken doInBackground(Void... params) {
			try {
				return client.getOAuthRequestToken(CALLBACK_URL);
			} catch (Exception e) {
				// Kept on the task and read in onPostExecute on the main thread.
				error = reason(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(RequestToken token) {
			if (token == null) {
				notifyError(error != null ? error : "No request token");
				return;
			}
			requestToken = token;
			try {
				showDialog(token.getAuthorizationURL());
			} catch (Exception e) {
				dismissDialog();
				// Any failure building or showing the dialog is reported instead of thrown.
				notifyError(reason(e));
			}
		}
	}

	private class AccessTokenTask extends AsyncTask<Void, Void, AccessToken> {

		private Twitter client;
		private RequestToken token;
		private String verifier;
		private String error;

		AccessTokenTask(Twitter client, RequestToken token, String verifier) {
			this.client = client;
			this.token = token;
			this.verifier = verifier;
		}

		@Override
		protected AccessToken doInBackground(Void... params) {
			try {
				return client.getOAuthAccessToken(token, verifier);
			} catch (Exception e) {
				error = reason(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(AccessToken accessToken) {
			if (accessToken == null) {
				notifyError(error != null ? error : "No access token");
				return;
			}
			// Saved first, so the listener already sees isLoggedIn() as true.
			saveAccessToken(accessToken);
			if (listener != null) {
				listener.onComplete(accessToken.getScreenName());
			}
		}
	}

}
