/*
 * Shows one vine clip with its text, author name and avatar, and moves through the shared entry
 * list in VineApplication. The entry arrives as Gson JSON in the intent extra "CategoryPrefs";
 * without it the screen closes at once. Each clip goes through a DownloadAndPlay task that fills
 * in a missing video URL with a detail lookup, saves the clip to one fixed file on external
 * storage and plays it, or streams the URL when storage is not mounted. Starting a task cancels
 * the one before it. Playback errors and failed downloads advance to the next or a random entry.
 */
package com.solrovia.vine;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrovia.vine.fragments.DrawableManager;
import com.solrovia.vine.http.APIManager;
import com.solrovia.vine.model.VineEntry;
import com.google.gson.Gson;
import com.melvator.vineflow.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import org.apache.http.util.ByteArrayBuffer;

public class Watch extends SherlockActivity implements View.OnClickListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	VineEntry ve;
	VideoView videoView;
	public TextView title;
	public TextView username;
	public ImageView user_image;

	/**
	 * Set true once the player is prepared; onCreate clears it before the first download.
	 */
	boolean canShow = false;
	protected VineApplication application;

	private Watch instance;

	public static int currentPosition = 0;
	private DownloadAndPlay videoPlayTask;
	private ProgressBar videoProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (VineApplication) getApplication();
		instance = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle b = getIntent().getExtras();
		if (b != null && b.getString("CategoryPrefs") != null) {
			ve = new Gson().fromJson(b.getString("CategoryPrefs"), VineEntry.class);
			setupViews();
			initDetails();
			canShow = false;
			// First clip: playNext is false, so a failed download falls back to a random entry
			// rather than the next one.
			playVideoDownload(false, false);
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.watch, menu);
		// refresh stays null until the menu is inflated, so both refresh methods skip it until
		// then.
		refresh = menu.findItem(R.id.menu_progress);
		return true;
	}

	private MenuItem refresh;

	public void refreshCompleted() {
		if (refresh != null) {
			refresh.setActionView(null);
		}
	}

	public void refreshStarted() {
		if (refresh != null) {
			// Swapping the item's view for an indeterminate progress layout shows loading; setting
			// null in refreshCompleted restores the plain item.
			refresh.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		case R.id.menu_next:
			playNext();
			result = true;
			break;
		case R.id.menu_share:
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(
					Intent.EXTRA_SUBJECT,
					"Vine Flow - "
							+ "https://play.google.com/store/apps/details?id=com.melvator.vineflow");
			// The subject carries the store link and the body the entry's text.
			share.putExtra(Intent.EXTRA_TEXT, ve.getText());
			startActivity(Intent.createChooser(share, "Share"));
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void initDetails() {
		title.setText(Html.fromHtml(ve.getText()));
		DrawableManager.getInstance().fetchDrawableOnThread(
				ve.getProfile_image_url(), user_image);
		username.setText(ve.getFrom_user_name() + " (" + ve.getFrom_user()
				+ ")");

	}

	public void setupViews() {
		setContentView(R.layout.watch);
		findViewById(R.id.watch_share).setOnClickListener(this);
		findViewById(R.id.watch_watchLater).setOnClickListener(this);

		findViewById(R.id.video_view_layout).setOnClickListener(this);

		videoView = (VideoView) findViewById(R.id.video_view);
		title = (TextView) findViewById(R.id.watch_title);
		username = (TextView) findViewById(R.id.from_name);
		username.setOnClickListener(this);
		user_image = (ImageView) findViewById(R.id.from_image);
		user_image.setOnClickListener(this);

		videoProgressBar = (ProgressBar) findViewById(R.id.progress_bar_video);
		videoProgressBar.setVisibility(View.VISIBLE);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnClickListener(this);
	}

	private void playVideoNonDownload() {
		videoView.setVideoURI(Uri.parse(ve.getVideoURL()));
		videoView.requestFocus();
		videoView.start();
	}

	private void playVideoDownload(boolean playNext, boolean random) {
		// cancel(true) interrupts the old task's thread, which downloadVideoFromUrl checks so a
		// cancelled download doesn't overwrite the shared video file.
		if (videoPlayTask != null) {
			videoPlayTask.cancel(true);
			videoPlayTask = null;
		}
		videoPlayTask = new DownloadAndPlay(playNext, random);
		Utils.execute(videoPlayTask);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_view:
		case R.id.video_view_layout:
			// Tapping the video or its layout toggles pause and play.
			if (videoView.isPlaying()) {
				videoView.pause();
			} else {
				videoView.start();
			}
			break;
		case R.id.from_name:
		case R.id.from_image:
			// Opens the author's profile page, built from their user name.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.twitter.com/" + ve.getFrom_user()));  
			startActivity(browserIntent);
			break;
		// watch_share picks a random entry and watch_watchLater advances to the next one.
		case R.id.watch_share:
			playRandom();
			break;
		case R.id.watch_watchLater:
			playNext();
			break;
		default:
			break;

		}

	}

	/**
	 * Splits a seconds string into hours, minutes and seconds. Example: "125" gives min 2, sec 5,
	 * hrs 0, so "2min 5s"; "3725" gives 62 min, then hrs 1, min 2, sec 5, so "1hrs 2min 5s"; "0"
	 * gives "Unavailable". A non-numeric string throws NumberFormatException.
	 */
	public String getLength(String d) {
		int sec = Integer.parseInt(d);
		int min = sec / 60;
		sec = sec % 60;
		int hrs = min / 60;
		min = min % 60;
		return Integer.parseInt(d) == 0 ? "Unavailable"
				: hrs > 0 ? Integer.toString(hrs) + "hrs "
						+ Integer.toString(min) + "min "
						+ Integer.toString(sec) + "s" : Integer.toString(min)
						+ "min " + Integer.toString(sec) + "s";
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion; playback moves on to the next entry.
		playNext();
		return true;
	}

	@Override
	protected void onDestroy() {
		// A download still running would go on to start another clip on this closed screen.
		if (videoPlayTask != null) {
			videoPlayTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// ve may have changed since onCreate through playNext or playRandom, so the details are
		// refreshed for the clip actually prepared.
		videoProgressBar.setVisibility(View.GONE);
		initDetails();
		refreshCompleted();
		// The prepared clip repeats until the user or an error moves on.
		mp.setLooping(true);
		canShow = true;

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playNext();
	}

	private void playNext() {
		
		if (!application.vineEntries.isEmpty()) {

			// Linear search for the current entry's position, comparing ids with equals.
			int i = 0;
			for (VineEntry v : application.vineEntries) {
				if (v.getId().equals(ve.getId())) {
					break;
				}
				i++;
			}

			System.out.println(i);
			System.out.println(application.vineEntries.size());

			// Example: with 5 entries and the current one at index 4, i + 1 equals 5, so the
			// screen shows a toast and closes instead of wrapping around.
			if ((i + 1) == application.vineEntries.size()) {
				Toast.makeText(this, "Please try to load more vines",
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			// ve is replaced before the task is built, because the new task copies the activity's
			// ve when it is constructed.
			ve = application.vineEntries.get(i + 1);
			playVideoDownload(true, false);

		} else {
			finish();
		}
	}

	private void playRandom() {
		// Index lies in 0 to size - 1. With an empty list getRandom(0, -1) calls nextInt(0), which
		// throws IllegalArgumentException; when reached from onPostExecute, its catch closes the
		// screen.
		ve = application.vineEntries.get(getRandom(0,
				application.vineEntries.size() - 1));
		// If the pick fails too, playback walks on from it and ends at the list's end, so failing
		// downloads can't chain random picks forever.
		playVideoDownload(true, true);
	}

	// returns a random number between low and max, both inclusive
	private int getRandom(int low, int max) {
		Random r = new Random();
		// Example: low 0, max 4 gives nextInt(5), so 0 to 4, then plus 0.
		return r.nextInt(max - low + 1) + low;
	}

	private class DownloadAndPlay extends AsyncTask<String, Void, Boolean> {
		/**
		 * Chooses the fallback when the download fails: true moves to the next entry, false to a
		 * random one.
		 */
		boolean playNext;
		// The entry this task was started for: the UI thread moves the activity's ve on, and a
		// cancelled task still runs until its blocking calls return.
		VineEntry ve = Watch.this.ve;

		public DownloadAndPlay(boolean playNext, boolean random) {
			this.playNext = playNext;
		}

		@Override
		protected void onPreExecute() {
			refreshStarted();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// true means the URL is known and, when storage is mounted, the clip was written; any
			// exception on the way leaves it false.
			boolean resp = false;
			try {
				// Entries without a video URL are completed by a detail lookup first. It fills
				// this task's entry in place on the background thread.
				if (ve.getVideoURL() == null) {
					VineEntry vineEntry = APIManager.getDetail(ve.getId()
							.toString(), ve.getSourceURL());
					ve.setVideoURL(vineEntry.getVideoURL());
					ve.setVideoImage(vineEntry.getVideoImage());
					ve.setDescription(vineEntry.getDescription());
				}
				// we have the URL now
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					downloadVideoFromUrl(ve.getVideoURL());
				}
				resp = true;
			} catch (Exception e) {
			}
			return resp;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// The same storage test as in doInBackground decides whether to play the saved
					// file or stream the URL.
					if (Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
						// SD Card Mounted
						videoView.setVideoPath(Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/vineflow" + "/video.mp4");
					} else {
						// No external storage, stream from the URL instead
						videoView.setVideoURI(Uri.parse(ve.getVideoURL()));
					}

					videoView.requestFocus();
					videoView.start();
				} else {
					// Failure path: the constructor flag picks next or random, each of which
					// starts a fresh task.
					if (playNext) {
						playNext();
					} else {
						playRandom();
					}
				}
			} catch (Exception e) {
				// Nothing could be played, e.g. no entries to pick from: close as playNext does
				// with an empty list, instead of spinning on.
				finish();
			}
		}

	}

	public void downloadVideoFromUrl(String videoFileUrl) throws IOException {
		// Every clip is written to the same path, vineflow/video.mp4 on external storage,
		// replacing the previous one.
		File vineDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/vineflow");
		if (!vineDir.exists()) {
			vineDir.mkdirs();
		}
		// create a new file, to save the downloaded file
		File file = new File(vineDir, "video.mp4");

		URL url = new URL(videoFileUrl);

		// Open a connection to that URL.
		URLConnection ucon = url.openConnection();

		// Define InputStreams to read from the URLConnection.
		InputStream is = ucon.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		// The whole clip is held in memory before anything is written; the buffer grows past its
		// starting 5000 bytes as needed.
		ByteArrayBuffer baf = new ByteArrayBuffer(5000);
		int current = 0;
		try {
			// Reads one byte per call through the buffered stream; an interrupt from cancel stops
			// the loop before the end of the stream.
			while ((current = bis.read()) != -1 && !Thread.currentThread().isInterrupted()) {
				baf.append((byte) current);
			}
		} finally {
			bis.close();
		}
		// A cancelled task (cancel(true) interrupts its thread) writes nothing, so it can't
		// replace a newer clip.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException();
		}

		// Write the bytes read to the file.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(baf.toByteArray());
			fos.flush();
		} finally {
			fos.close();
		}
	}
}
