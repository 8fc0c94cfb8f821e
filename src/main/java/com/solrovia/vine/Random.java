/*
 * Plays a list of short videos one at a time, fetched according to a RequestModel passed in as
 * JSON under the SEND_REQUEST extra. On resume an empty list starts VineReloadTask, which chooses
 * the request by screen type, stores the returned entries and shows the first one. Each shown
 * entry is then loaded by a DownloadAndPlay task: it fetches any missing video details, saves the
 * video to one shared file on external storage and starts the VideoView. Next, previous, playback
 * errors and completion move through the list by entry id, while tag buttons and the search box
 * relaunch this same activity with a new search request.
 */
package com.solrovia.vine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrovia.vine.asynctask.APIWorkerTask;
import com.solrovia.vine.asynctask.Error;
import com.solrovia.vine.asynctask.Error.ErrorType;
import com.solrovia.vine.asynctask.GenericAPITask;
import com.solrovia.vine.asynctask.VineResponse;
import com.solrovia.vine.fragments.DrawableManager;
import com.solrovia.vine.http.APIManager;
import com.solrovia.vine.model.RequestModel;
import com.solrovia.vine.model.ScreenType;
import com.solrovia.vine.model.TwitterKey;
import com.solrovia.vine.model.VineEntry;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvator.vineflow.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Serves as the click listener for the buttons, as the VideoView's prepared, completion and error
 * listener, and as the worker that GenericAPITask calls back when following a user.
 */
public class Random extends SherlockActivity implements
		View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener,APIWorkerTask {
	
	/**
	 * Decides which list is loaded; parsed in onCreate, and also mutated and re-serialized by the
	 * tag buttons.
	 */
	RequestModel model;
	VineReloadTask task;

	private AdView adView = null;
	private DatabaseHelper databaseHelper = null;

	protected VineApplication application;

	/**
	 * Obtains the ORMLite helper on the first call only; onDestroy releases it once, so the
	 * activity holds at most one reference.
	 */
	public DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * Passed as the page argument of the RANDOM request; nothing in this class changes it.
	 */
	private int pageNumber = 1;
	private Random instance;
	/**
	 * Taken from the last successful result and passed to SEARCH and NEARME requests; it is null
	 * before the first load.
	 */
	private Long maxId = null;
	/**
	 * Set false when a list loads and true once a video has been prepared.
	 */
	boolean canShow = false;
	/**
	 * Copied from the CONTINUE_PREF preference; when true, a finished video advances to the next
	 * entry instead of looping.
	 */
	boolean playNext = false;

	/**
	 * If the intent carries no SEND_REQUEST string, the activity finishes at once, so the rest of
	 * the class can rely on model being set. setupViews must run before setupSearchBox, because
	 * the search views only exist after setContentView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (VineApplication) getApplication();
		instance = this;
		maxId = null;
		getHelper();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setupViews();
		setupSearchBox();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getString("SEND_REQUEST") != null) {
			model = new Gson().fromJson(bundle.getString("SEND_REQUEST"),
					RequestModel.class);
			usrPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
			playNext = usrPref.getBoolean(Constants.CONTINUE_PREF, false);
		} else {
			finish();
		}
	}

	/**
	 * Progress slot in the action bar. It is null until the menu is inflated, which can happen
	 * after a download has already started, hence the null checks below.
	 */
	private MenuItem refresh;

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.watch, menu);

		refresh = menu.findItem(R.id.menu_progress);

		return true;
	}

	/**
	 * Removes the spinner; onPrepared calls this once the video is ready.
	 */
	public void refreshCompleted() {
		if (refresh != null) {
			refresh.setActionView(null);
		}
	}

	/**
	 * Shows indeterminate progress in the menu slot; DownloadAndPlay calls this before it starts.
	 */
	public void refreshStarted() {
		if (refresh != null) {
			refresh.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	EditText searchTextBox = null;

	/**
	 * Wires the search field and the nine tag buttons. Pressing the keyboard's search action
	 * builds a fresh SEARCH RequestModel with every '#' removed, so "#cute cats" becomes "cute
	 * cats". It then replaces this activity with a new one carrying that request.
	 */
	private void setupSearchBox() {
		searchTextBox = (EditText) findViewById(R.id.search_edit);
		searchTextBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent keyEvent) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// Searching needs the logged-in key. Without it only a toast is shown,
							// and the action still counts as handled, so the keyboard does not act
							// on it.
							if (application.twitterKey != null) {
								Bundle bundle = new Bundle();
								RequestModel model = new RequestModel();
								model.setScreenType(ScreenType.SEARCH);
								model.setSearchKeyword(searchTextBox.getText()
										.toString().replaceAll("#", ""));
								bundle.putString("SEND_REQUEST",
										new Gson().toJson(model));
								Intent intent = new Intent();
								intent.putExtras(bundle);
								intent.setClass(instance, Random.class);
								// Calling finish() before startActivity replaces this screen
								// rather than stacking a second player on top of it.
								finish();
								startActivity(intent);
							} else {
								Toast.makeText(Random.this,
										"Twitter log in is required to search Vines",
										Toast.LENGTH_LONG).show();
							}
							handled = true;
						}
						return handled;
					}
				});
		findViewById(R.id.search_grid).setOnClickListener(this);
		findViewByIdOnClick(R.id.tag_1);
		findViewByIdOnClick(R.id.tag_2);
		findViewByIdOnClick(R.id.tag_3);
		findViewByIdOnClick(R.id.tag_4);
		findViewByIdOnClick(R.id.tag_5);
		findViewByIdOnClick(R.id.tag_6);
		findViewByIdOnClick(R.id.tag_7);
		findViewByIdOnClick(R.id.tag_8);
		findViewByIdOnClick(R.id.tag_9);
	}

	/**
	 * Home closes the player. The search item toggles the search layout, and hiding it also hides
	 * the inner search box, so the box stays collapsed when the layout reopens.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			result = true;
			break;
		}
		case R.id.menu_search: {
			View v = findViewById(R.id.search_layout);
			if (v.getVisibility() == View.GONE) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
				findViewById(R.id.search_box).setVisibility(View.GONE);
			}
			result = true;
			break;
		}
		default: {
			result = super.onOptionsItemSelected(item);
			break;
		}

		}
		return result;
	}

	/**
	 * Read only in onCreate, for the continue preference.
	 */
	SharedPreferences usrPref;

	@Override
	protected void onResume() {
		// Only an empty list triggers a load, so returning to a screen that already has entries
		// keeps its place. Any earlier reload task is cancelled first, so an old load is not left
		// running next to the new one.
		if (vineEntries.isEmpty()) {
			if (task != null) {
				task.cancel(true);
				task = null;
			}
			task = new VineReloadTask();
			Utils.execute(task);
		}
		// A new ad request is made on every resume, in addition to the one in setupViews.
		adView.loadAd(new AdRequest());
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Fills the header from the current entry ve. background is true only for the first entry of a
	 * list: its thumbnail is shown behind the video until onPrepared hides it, while next and
	 * previous pass false. The thumbnail and profile image load through DrawableManager off the UI
	 * thread.
	 */
	private void initDetails(boolean background) {
		if(model.getScreenType()==ScreenType.FRIENDS) {
			((TextView)findViewById(R.id.follow_text)).setText("Friend's Vines");
		} else {
			((TextView)findViewById(R.id.follow_text)).setText("Follow");			
		}
		if (ve.getVideoImage() != null && background) {
			back_image.setVisibility(View.VISIBLE);
			DrawableManager.getInstance().fetchDrawableOnThread(
					ve.getVideoImage(), back_image);
		}
		findViewById(R.id.top_bar).setVisibility(View.VISIBLE);
		// The entry text is rendered as HTML.
		title.setText(Html.fromHtml(ve.getText()));
		DrawableManager.getInstance().fetchDrawableOnThread(
				ve.getProfile_image_url(), user_image);
		username.setText(ve.getFrom_user_name() + " (" + ve.getFrom_user()
				+ ")");
		// A null or blank location leaves the location field as it was.
		if (ve.getLocation() != null && !ve.getLocation().trim().equals(""))
			location.setText(ve.getLocation());
	}

	/**
	 * Inflates the layout, styles the action bar, registers this activity as the click listener on
	 * the controls and as the VideoView's media listener. The progress bar starts visible and is
	 * hidden in onPrepared.
	 */
	public void setupViews() {
		setContentView(R.layout.watch_vine);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#5e9981")));
		getSupportActionBar().setIcon(R.drawable.home_icon);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.from_details).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.fav).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.previuos).setOnClickListener(this);
		findViewById(R.id.follow_text).setOnClickListener(this);
		findViewById(R.id.previuos).setOnClickListener(this);
		findViewById(R.id.video_view_layout).setOnClickListener(this);
		videoView = (VideoView) findViewById(R.id.video_view);
		back_image = (ImageView) findViewById(R.id.image_view);
		title = (TextView) findViewById(R.id.watch_title);
		username = (TextView) findViewById(R.id.from_name);
		location = (TextView) findViewById(R.id.location);
		username.setOnClickListener(this);
		user_image = (ImageView) findViewById(R.id.from_image);
		user_image.setOnClickListener(this);
		videoProgressBar = (ProgressBar) findViewById(R.id.progress_bar_video);

		videoProgressBar.setVisibility(View.VISIBLE);

		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnClickListener(this);
		adView = (AdView) findViewById(R.id.ad);
		adView.loadAd(new AdRequest());
	}

	/**
	 * Cancels any running DownloadAndPlay before starting another, so only the latest request goes
	 * on to play. A cancelled AsyncTask receives onCancelled instead of onPostExecute, so it does
	 * not start playback.
	 */
	private void playVideoDownload(boolean playNext, boolean random) {
		if (videoPlayTask != null) {
			videoPlayTask.cancel(true);
			videoPlayTask = null;
		}
		videoPlayTask = new DownloadAndPlay(playNext, random);
		Utils.execute(videoPlayTask);
	}
	
	private void findViewByIdOnClick(int id){
		findViewById(id).setOnClickListener(this);		
	}

	/**
	 * Each of tags 1 to 9 sets the current model to SEARCH with a fixed keyword, keeping the
	 * model's other fields, and relaunches this activity with it; without a login it shows a toast
	 * instead. Tapping the video toggles between pause and play, and from_details falls through to
	 * from_name to open the uploader's profile page in a browser.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tag_1:
			if (application.twitterKey != null) {
				Bundle bundle = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("firstpost");
				bundle.putString("SEND_REQUEST", new Gson().toJson(model));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, Random.class);
				finish();
				startActivity(intent);
			} else {
				Toast.makeText(this, "Twitter log in is required to search Vines",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.tag_2:
			if (application.twitterKey != null) {
				Bundle bundle = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("popular");
				bundle.putString("SEND_REQUEST", new Gson().toJson(model));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, Random.class);
				finish();
				startActivity(intent);
			} else {
				Toast.makeText(this, "Twitter log in is required to search Vines",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.tag_3:
			if (application.twitterKey != null) {
				Bundle bundle = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("cute");
				bundle.putString("SEND_REQUEST", new Gson().toJson(model));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, Random.class);
				finish();
				startActivity(intent);
			} else {
				Toast.makeText(this, "Twitter log in is required to search Vines",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.tag_4:
			if (application.twitterKey != null) {
				Bundle bundle = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("howto");
				bundle.putString("SEND_REQUEST", new Gson().toJson(model));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, Random.class);
				finish();
				startActivity(intent);
			} else {
				Toast.makeText(this, "Twitter log in is required to search Vines",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.tag_5:
			if (application.twitterKey != null) {
				Bundle bundle = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("fashion");
				bundle.putString("SEND_REQUEST", new Gson().toJson(model));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, Random.class);
				finish();
				startActivity(intent);
			} else {
				Toast.makeText(this, "Twitter log in is required to search Vines",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.tag_6:
			if (application.twitterKey != null) {
				Bundle bundle = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("magic");
				bundle.putString("SEND_REQUEST", new Gson().toJson(model));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, Random.class);
				finish();
				startActivity(intent);
			} else {
				Toast.makeText(this, "Twitter log in is required to search Vines",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.tag_7:
			if (application.twitterKey != null) {
				Bundle bundle = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("sports");
				bundle.putString("SEND_REQUEST", new Gson().toJson(model));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, Random.class);
				finish();
				startActivity(intent);
			} else {
				Toast.makeText(this, "Twitter log in is required to search Vines",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.tag_8:
			if (application.twitterKey != null) {
				Bundle bundle = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("travel");
				bundle.putString("SEND_REQUEST", new Gson().toJson(model));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, Random.class);
				finish();
				startActivity(intent);
			} else {
				Toast.makeText(this, "Twitter log in is required to search Vines",
						Toast.LENGTH_LONG).show();
			}
			break;
		// Toggles the inner search box inside the search layout.
		case R.id.search_grid: {
			View layout = findViewById(R.id.search_box);
			if (layout.getVisibility() == View.GONE) {
				layout.setVisibility(View.VISIBLE);
			} else {
				layout.setVisibility(View.GONE);
			}
		}
			break;
		case R.id.tag_9:
			if (application.twitterKey != null) {
				Bundle bundle = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("pets");
				bundle.putString("SEND_REQUEST", new Gson().toJson(model));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, Random.class);
				finish();
				startActivity(intent);
			} else {
				Toast.makeText(this, "Twitter log in is required to search Vines",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.video_view:
		case R.id.video_view_layout:
			if (videoView.isPlaying()) {
				videoView.pause();
			} else {
				videoView.start();
			}
			break;
		case R.id.from_details:

		case R.id.from_name: {
			// Nothing is shown yet while the first list loads, or after it failed.
			if (ve == null) break;
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.twitter.com/" + ve.getFrom_user()));
			startActivity(browserIntent);
		}
			break;
		// Saves the current entry unless its id is already stored. Any exception, including a null
		// ve before the first entry has loaded, ends in the generic failure toast.
		case R.id.fav: {
			try {
				if (!getHelper().exists(ve.getId())) {
					getHelper().addToFav(ve);
					Toast.makeText(this, "Added to favorites",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "Already in favorites",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(this, "Something went wrong, please try again",
						Toast.LENGTH_SHORT).show();
			}
		}
			break;
		case R.id.previuos: {
			playPreviuos();
		}
			break;
		case R.id.next: {
			playNext();
		}
			break;
		// The subject is a fixed string with the app name and its link, and the text is the
		// entry's raw text.
		case R.id.share: {
			if (ve == null) break;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// Add data to the intent, the receiving app will decide what to do
			// with it.
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					"Vine Flow - https://play.google.com/store/apps/details?id=com.melvator.vineflow");
			shareIntent.putExtra(Intent.EXTRA_TEXT, ve.getText());
			startActivity(Intent.createChooser(shareIntent, "Share"));
		}
			break;
		// Progress dialog 4 is shown here and dismissed in backgroundCompleted, once
		// GenericAPITask returns the follow result. The uploader's user id is the task's only
		// parameter.
		case R.id.follow_text: {
			TwitterKey key = application.twitterKey;
			if (key != null) {
				if(ve!=null){
					showDialog(4);
					Utils.execute(new GenericAPITask(instance) ,ve.getFrom_user_id());
				}
			} else {
				Toast.makeText(this, "Please log in to follow",
						Toast.LENGTH_SHORT).show();
			}
		}
		}
	}

	/**
	 * Turns a seconds count given as a decimal string into readable text. For "3725" this is 62
	 * minutes and 5 seconds, then 1 hour and 2 minutes, giving "1hrs 2min 5s". "75" gives "1min
	 * 15s" and "0" gives "Unavailable". A non-numeric string throws NumberFormatException.
	 */
	public String getLength(String timeStamp) {
		StringBuilder builder = new StringBuilder();
		int media = Integer.parseInt(timeStamp);
		int min = media / 60;
		int sec = media % 60;
		int hrs = min / 60;
		int min1 = min % 60;
		if (Integer.parseInt(timeStamp) == 0)
			return "Unavailable";
		else if (hrs > 0) {
			return builder.append(Integer.toString(hrs)).append("hrs ")
					.append(Integer.toString(min1)).append("min ")
					.append(Integer.toString(sec)).append("s").toString();
		} else {
			return builder.append(Integer.toString(min1)).append("min ")
					.append(Integer.toString(sec)).append("s").toString();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Any playback error skips to the next entry. Returning true marks the error as handled, so
	 * MediaPlayer does not also report completion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		playNext();
		return true;
	}

	/**
	 * Cancels both tasks and releases the helper reference taken by getHelper before the activity
	 * is torn down.
	 */
	@Override
	protected void onDestroy() {
		// A task still running would keep this screen and later touch its views and dialogs.
		if (task != null) task.cancel(true);
		if (videoPlayTask != null) videoPlayTask.cancel(true);
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		super.onDestroy();
	}

	/**
	 * The VideoView has the media ready, so the loading bar, thumbnail and action-bar spinner are
	 * hidden.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {

		videoProgressBar.setVisibility(View.GONE);
		back_image.setVisibility(View.GONE);
		videoView.requestFocus();
		refreshCompleted();

		canShow = true;
	}

	/**
	 * With the continue preference on, a finished video advances through playNext. Otherwise the
	 * same player restarts, so the video loops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {

		if (playNext) {
			Toast.makeText(this, "Playing next vine", Toast.LENGTH_SHORT).show();
			playNext();
		} else {
			mp.start();
		}
	}

	/**
	 * Finds the index of the current entry by comparing ids, then shows the entry after it. With 3
	 * entries and ve at index 2, position 2 plus 1 equals the size, so only the "No more vines
	 * found" toast appears. At index 0 it moves to index 1 and starts a download. An empty list
	 * does nothing.
	 */
	private void playNext() {
		if (!vineEntries.isEmpty()) {
			int position = 0;
			for (VineEntry entry : vineEntries) {
				if (entry.getId().equals(ve.getId())) {
					break;
				}
				position++;
			}
			if (position + 1 == vineEntries.size()) {
				Toast.makeText(this, "No more vines found", Toast.LENGTH_SHORT).show();
			} else {
				ve = vineEntries.get(position + 1);
				initDetails(false);
				playVideoDownload(true, false);
			}
		}
	}

	/**
	 * Mirrors playNext: at index 0 it shows a toast, and at any other index it steps back one
	 * entry.
	 */
	private void playPreviuos() {
		if (!vineEntries.isEmpty()) {
			int position = 0;
			for (VineEntry entry : vineEntries) {
				if (entry.getId().equals(ve.getId())) {
					break;
				}
				position++;
			}
			if (position == 0) {
				Toast.makeText(this, "No previous vines", Toast.LENGTH_SHORT).show();
			} else {
				ve = vineEntries.get(position - 1);
				initDetails(false);
				playVideoDownload(true, false);
			}
		}

	}

	@Override
	public Dialog onCreateDialog(int id) {
		return DialogFactory.getDialog(this, id);
	}

	private ProgressBar videoProgressBar;
	VideoView videoView;
	public ImageView back_image;
	public TextView title, username, location;
	/**
	 * The entry now shown. The reload task and next and previous replace it, and the click
	 * handlers read it.
	 */
	VineEntry ve;
	public ImageView user_image;
	public static int currentPosition = 0;

	/**
	 * Loads the entry list for the current model in the background. On the UI thread it then
	 * either starts playing the first entry or shows a dialog or toast for an empty or failed
	 * result.
	 */
	public class VineReloadTask extends AsyncTask<Boolean, Void, VineResponse> {
		public VineReloadTask() {
		}

		/**
		 * Clearing the list on the UI thread before the request means onResume starts a fresh load
		 * if this one never stores a result.
		 */
		protected void onPreExecute() {
			vineEntries.clear();
		}

		/**
		 * Chooses the API call by screen type; SINGLE wraps the entry already held in the model
		 * and makes no network call. Being offline gives a NETWORK_FAIL error. Any exception,
		 * including a missing key for the search, nearby and friends types, becomes
		 * INFO_NOT_RECEIVED.
		 */
		@Override
		protected VineResponse doInBackground(Boolean... params) {
			VineResponse responseVideo = null;
			TwitterKey key = application.twitterKey;
			try {
				if (Utils.isOnline(instance)) {
					switch (model.getScreenType()) {
					case RANDOM: {
						responseVideo = APIManager.getVineEntries(pageNumber
								+ "", "30",
								"recent");
						break;
					}
					case SEARCH: {
						responseVideo = APIManager.searchVineEntries(key
								.getKey(), key.getSecret(), key.getUserId()
								+ "", model.getSearchKeyword(), maxId, null);
						break;
					}
					case NEARME: {
						responseVideo = APIManager.nearMe(key.getKey(), key
								.getSecret(), key.getUserId() + "", model
								.getLat(), model.getLng(), model.getRadius(),
								maxId);
						break;
					}
					case FRIENDS: {
						TwitterKey tk = application.twitterKey;
						responseVideo = APIManager.getFollowing(tk.getKey(),
								tk.getSecret(), tk.getUserId() + "", null);
						break;
					}
					case SINGLE: {
						responseVideo = new VineResponse();
						responseVideo.getResult().add(model.getVe());
						break;
					}
					}
				} else {
					responseVideo = new VineResponse();
					responseVideo.setError(new Error(
							ErrorType.NETWORK_FAIL));
				}
			} catch (Exception e) {
				responseVideo = new VineResponse();
				responseVideo.setError(new Error(
						ErrorType.INFO_NOT_RECEIVED));
			}
			return responseVideo;
		}

		/**
		 * On success with entries, stores maxId, makes the list and its first entry current and
		 * starts DownloadAndPlay. An empty list finishes the activity, after a dialog when the
		 * rate limit was hit. Each error type gets a non-cancelable dialog: Retry starts a new
		 * reload and Cancel finishes.
		 */
		@Override
		protected void onPostExecute(final VineResponse result) {

			try {
				if (result.getError() == null) {
					if (!result.getResult().isEmpty()) {
						Random.this.maxId = result.getMaxID();
						ve = result.getResult().get(0);
						vineEntries = result.getResult();
						initDetails(true);
						canShow = false;
						playVideoDownload(false, false);

					} else {
						if (result.isLimitReached()) {
							new AlertDialog.Builder(instance)
									.setMessage(
											"You have exceeded Twitter api rate limit, Please try again after 15 minuts")
									.setTitle(getString(R.string.app_name))
									.setCancelable(false)
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													finish();
												}
											}).show();
						} else {
							Toast.makeText(instance,
									"We did not find any vines at this time, Please try again",
									Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				} else {
					if (result.getError().getErrorType() == ErrorType.NETWORK_FAIL) {
						new AlertDialog.Builder(instance)
								.setMessage(
										"Connection Error, Please check your internet")
								.setTitle(getString(R.string.app_name))
								.setCancelable(false)
								.setPositiveButton("Retry",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												new VineReloadTask()
														.execute();
											}
										})
								.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												finish();
											}
										}).show();
					} else if (result.getError().getErrorType() == ErrorType.SERVER_FAIL) {
						new AlertDialog.Builder(instance)
								.setMessage(
										"Oops...There is something wrong at our servers, Please try after some time..")
								.setTitle(getString(R.string.app_name))
								.setCancelable(false)
								.setPositiveButton("Retry",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												new VineReloadTask()
														.execute();
											}
										})
								.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												finish();
											}
										}).show();
					} else if (result.getError().getErrorType() == ErrorType.INFO_NOT_RECEIVED) {
						new AlertDialog.Builder(instance)
								.setMessage(
										"Oops...There is something went wrong, Please try again")
								.setTitle(getString(R.string.app_name))
								.setCancelable(false)
								.setPositiveButton("Retry",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												new VineReloadTask()
														.execute();
											}
										})
								.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												finish();
											}
										}).show();
					}
				}
			} catch (Exception e) {
				// Dialog 1 may never have been shown, and dismissDialog throws in that case, so
				// each attempt is wrapped and its failure ignored.
				try {
					dismissDialog(1);
				} catch (Exception ex) {
				}
				return;
			}
			try {
				dismissDialog(1);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The current list, replaced as a whole by each successful reload; next and previous find ve
	 * in it by id.
	 */
	List<VineEntry> vineEntries = new ArrayList<VineEntry>();

	/**
	 * Makes sure the current entry has a video URL and downloads the video when external storage
	 * is mounted. It then plays the saved file or, without storage, streams the URL. A failure in
	 * either step moves on through playNext.
	 */
	private class DownloadAndPlay extends AsyncTask<String, Void, Boolean> {
		boolean playNext = false;
		// The entry this task was started for: the UI thread moves the activity's ve on with next
		// and previous, and a cancelled task still runs until its blocking calls return.
		VineEntry ve = Random.this.ve;

		public DownloadAndPlay(boolean playNext, boolean randomPlay) {
			super();
			this.playNext = playNext;
		}

		@Override
		protected void onPreExecute() {
			refreshStarted();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			try {
				// Entries from a list may lack the video URL. The detail call fills the URL,
				// thumbnail and description into this same entry object, which vineEntries also
				// holds, so a later visit to that entry skips the call.
				if (ve.getVideoURL() == null) {
					VineEntry vineEntry = APIManager.getDetail(
							ve.getId().toString(), ve.getSourceURL());
					ve.setVideoURL(vineEntry.getVideoURL());
					ve.setVideoImage(vineEntry.getVideoImage());
					ve.setDescription(vineEntry.getDescription());
				}
				// When storage is not mounted, nothing is downloaded and onPostExecute streams the
				// URL instead.
				if (Environment.MEDIA_MOUNTED
						.equals(Environment.getExternalStorageState())) {
					downloadVideoFromUrl(ve.getVideoURL());
				}
				result = true;
			} catch (Exception e) {
			}
			return result;
		}

		/**
		 * Runs only if the task was not cancelled, and plays the file at the fixed path that
		 * downloadVideoFromUrl wrote for this task's entry.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					if (Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
						videoView
								.setVideoPath(Environment
										.getExternalStorageDirectory()
										.getAbsolutePath()
										+ "/vineflow/video.mp4");
					} else {
						videoView.setVideoURI(Uri.parse(ve.getVideoURL()));
					}
					videoView.requestFocus();
					videoView.start();
				} else {
					// A false result comes from any exception in doInBackground; playNext moves
					// past the entry that could not be loaded.
					playNext();
				}
			} catch (Exception e) {
			}
		}
	}

	private DownloadAndPlay videoPlayTask;

	/**
	 * Downloads the whole video into memory, then writes it to the single shared file
	 * vineflow/video.mp4, replacing the previous one. The file is opened only after the read
	 * finishes, so a failed download throws before touching it and the old video stays on disk.
	 * A cancelled task (cancel(true) interrupts its thread) stops reading and writes nothing, so it
	 * can't replace a newer video.
	 */
	public void downloadVideoFromUrl(String videoUrl) throws IOException {
		// This path must match the one onPostExecute plays from.
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/vineflow");
		// If the directory cannot be created, opening the file below throws and the download
		// counts as failed.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		URL url = new URL(videoUrl);
		File file = new File(dir, "video.mp4");
		URLConnection ucon = url.openConnection();
		InputStream is = ucon.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		// Starts at 5000 bytes and grows as bytes are appended, so the whole video is held in
		// memory before anything is written.
		ByteArrayBuffer baf = new ByteArrayBuffer(5000);
		int current = 0;
		try {
			while ((current = bis.read()) != -1 && !Thread.currentThread().isInterrupted()) {
				baf.append((byte) current);
			}
		} finally {
			bis.close();
		}
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException();
		}
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(baf.toByteArray());
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * Runs on GenericAPITask's worker thread, with the uploader's id as the only parameter. It
	 * builds a twitter4j client from the consumer credentials in Constants and the logged-in
	 * user's access token, then follows that user. The result is true only if createFriendship
	 * returned without a TwitterException.
	 */
	@Override
	public Object doInbackground(Object... params) {
		Long userID = (Long) params[0];
		Boolean result = false;
		TwitterKey key = application.twitterKey;
		// Without a key, nothing is sent and false is returned.
		if (key != null) {
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(Constants.CONSUMER_KEY)
				.setOAuthConsumerSecret(Constants.CONSUMER_SECRET)
				.setOAuthAccessToken(key.getKey())
				.setOAuthAccessTokenSecret(key.getSecret());

		Twitter twitter = new TwitterFactory(cb.build()).getInstance();
			try {
			twitter.createFriendship(userID);
			result =true ;
			} catch (TwitterException e) {
			e.printStackTrace();
		}
		}
		return result;
	}

	/**
	 * Hook required by APIWorkerTask; the follow dialog is already shown by the click handler
	 * before the task starts.
	 */
	@Override
	public void pre() {
		
	}

	/**
	 * Receives the Boolean from doInbackground, closes the follow dialog (ignoring the case where
	 * it is already gone) and shows a toast with the outcome.
	 */
	@Override
	public void backgroundCompleted(Object object) {
		try {
			dismissDialog(4);
		} catch (Exception e) {
		}
		Boolean result = (Boolean) object;
		if (result) {
			Toast.makeText(Random.this, "Followed request success", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(Random.this, "Followed request failed", Toast.LENGTH_SHORT).show();				
		}
	}
}
