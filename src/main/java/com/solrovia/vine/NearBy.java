/*
 * Plays a list of short clips one at a time. On resume, when no list is held, VineReloadTask
 * fetches the entries and plays the first one. Each later step goes through playNext, which moves
 * ve, the shared current entry, along vineEntries and starts a DownloadAndPlay task. That task
 * fills in a missing video URL and saves the clip to external storage when it is mounted, then
 * gives the VideoView either the local file or the remote URL. The VideoView callbacks show the
 * entry's details once it is prepared and skip ahead on error, while the menu and taps share the
 * entry, open its author's profile page or follow the author through twitter4j in doInbackground.
 */
package com.solrovia.vine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.solrovia.vine.model.TwitterKey;
import com.solrovia.vine.model.VineEntry;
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

public class NearBy extends SherlockActivity implements OnClickListener, OnCompletionListener,
    OnPreparedListener, OnErrorListener, APIWorkerTask {

  
  public TextView title, username;
  public ImageView user_image;

  private ProgressBar videoProgressBar;

  VideoView videoView;
  boolean canShow = false;
  public static int currentPosition = 0;

  /**
   * Entries loaded by VineReloadTask, in play order. A load clears the list when it starts and
   * replaces it when it succeeds, and an empty list is what makes onResume start a new load.
   */
  List<VineEntry> vineEntries = new ArrayList<VineEntry>();
  /**
   * The entry on screen or being prepared. It is null until the first load succeeds, which is why
   * the share, profile and follow taps check it.
   */
  VineEntry ve;
  /**
   * The list-loading task, kept so that onResume and onDestroy can cancel it.
   */
  VineReloadTask task;

  /**
   * The action-bar item whose action view becomes a spinner while a clip loads. It is null until
   * onCreateOptionsMenu runs, so refreshStarted and refreshCompleted check it first.
   */
  private MenuItem refresh;

  protected VineApplication application;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    application = (VineApplication) getApplication();
    // Set before setupViews and before any task starts, because VineReloadTask and the follow
    // request use instance as their Context and as the APIWorkerTask.
    instance = this;
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setupViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.watch, menu);
    refresh = menu.findItem(R.id.menu_progress);
    return true;
  }

  public void refreshCompleted() {
    if (refresh != null)
      refresh.setActionView(null);
  }

  public void refreshStarted() {
    if (refresh != null)
      refresh.setActionView(R.layout.actionbar_indeterminate_progress);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handled items return true; only ids with no case here go to the superclass.
    boolean result = true;
    switch (item.getItemId()) {
    case android.R.id.home: {
      finish();
      break;
    }

    case R.id.menu_next:
      playNext();
      break;

    case R.id.menu_share:
      // Nothing is shown yet while the first list loads, or after it failed.
      if (ve == null)
        break;

      // A text/plain send intent lets the chooser list any app that accepts shared text, and the
      // body is the current entry's text.
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Vine Flow"
          + " - https://play.google.com/store/apps/details?id=com.example.app");
      sharingIntent.putExtra(Intent.EXTRA_TEXT, ve.getText());
      startActivity(Intent.createChooser(sharingIntent, "Share"));
      break;

    default:
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  protected void onResume() {
    // A list is fetched only when none is held, so coming back to the screen keeps the current
    // one. An earlier load that is still pending is cancelled first, so only the newest load
    // delivers a list.
    if (vineEntries.isEmpty()) {
      if (task != null) {
        task.cancel(true);
        task = null;
      }
      task = new VineReloadTask();
      Utils.execute(task);
    }
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();

  }

  /**
   * Needs ve to be non-null. The title is the entry text rendered from HTML, DrawableManager loads
   * the author image off the UI thread, and the name is shown as from_user_name followed by
   * from_user in brackets.
   */
  private void initDetails() {
    title.setText(Html.fromHtml(ve.getText()));
    DrawableManager.getInstance().fetchDrawableOnThread(ve.getProfile_image_url(), user_image);
    username.setText(ve.getFrom_user_name() + " (" + ve.getFrom_user() + ")");
  }

  /**
   * Registers this activity as the click listener and as the VideoView's prepared, completion and
   * error listener. The progress bar starts visible and onPrepared hides it.
   */
  public void setupViews() {
    setContentView(R.layout.watch_vine);

    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#5e9981")));
    getSupportActionBar().setIcon(R.drawable.home_icon);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    findViewById(R.id.from_details).setOnClickListener(this);
    findViewById(R.id.next).setOnClickListener(this);
    findViewById(R.id.follow_text).setOnClickListener(this);
    findViewById(R.id.previuos).setOnClickListener(this);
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

  private DownloadAndPlay videoPlayTask;

  /**
   * Only one download runs at a time. The previous task is cancelled, which interrupts its thread
   * so downloadVideoFromUrl writes nothing, and then a new task is started. The new task captures
   * ve when it is built, so ve must already point at the wanted entry.
   */
  private void playVideoDownload(boolean playNext, boolean random) {
    if (videoPlayTask != null) {
      videoPlayTask.cancel(true);
      videoPlayTask = null;
    }
    videoPlayTask = new DownloadAndPlay(playNext, random);
    Utils.execute(videoPlayTask);
  }

  @Override
  public void onClick(View v) {
    // Tapping the video or its frame toggles between play and pause. Views with no case here, such
    // as from_image and previuos, reach default and do nothing.
    switch (v.getId()) {
    case R.id.video_view:
    case R.id.video_view_layout:
      if (videoView.isPlaying()) {
        videoView.pause();
      } else {
        videoView.start();
      }
      break;

    case R.id.from_details:
    case R.id.from_name:
      if (ve == null)
        break;
      Intent in = new Intent(Intent.ACTION_VIEW);
      // Opens the author's profile page in a browser, using the entry's from_user handle.
      in.setData(Uri.parse("http://www.twitter.com/" + ve.getFrom_user()));
      startActivity(in);
      break;

    case R.id.next:
      playNext();
      break;
    case R.id.follow_text:
      if (ve == null)
        break;
      // Dialog 4 stays up while the follow request runs, and backgroundCompleted dismisses it. The
      // author's id goes to GenericAPITask, and doInbackground expects that id as a Long in
      // args[0].
      showDialog(4);
      Utils.execute(new GenericAPITask(instance), ve.getFrom_user_id());
      break;

    default:
      break;
    }
  }

  /**
   * Turns a duration in whole seconds into text. For "3725", 3725 s gives 62 min and 5 s, and 62
   * min gives 1 hr and 2 min, so the result is "1hrs 2min 5s". "75" gives "1min 15s" because hours
   * are 0, and "0" gives "Unavailable". A null or non-numeric string throws NumberFormatException.
   */
  public String getLength(String length) {

    int entry_length_sec, entry_length_min, entry_length_hrs;
    entry_length_sec = Integer.parseInt(length);
    entry_length_min = entry_length_sec / 60;
    entry_length_sec %= 60;
    entry_length_hrs = entry_length_min / 60;
    entry_length_min %= 60;

    return (Integer.parseInt(length) == 0) ? "Unavailable" : (entry_length_hrs > 0) ? Integer
        .toString(entry_length_hrs) + "hrs " + Integer.toString(entry_length_min) + "min "
        + Integer.toString(entry_length_sec) + "s" : Integer.toString(entry_length_min) + "min "
        + Integer.toString(entry_length_sec) + "s";
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Returning true marks the error as handled, so VideoView shows no error dialog of its own. The
   * broken clip is skipped by moving on to the next entry.
   */
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    playNext();
    return true;
  }

  @Override
  protected void onDestroy() {
    // A task still running would keep this screen and later touch its views and dialogs.
    if (task != null)
      task.cancel(true);
    if (videoPlayTask != null)
      videoPlayTask.cancel(true);
    super.onDestroy();
  }

  /**
   * Runs once the clip is ready. It hides the spinner, shows the entry's details, stops the
   * action-bar spinner and loops the clip so it repeats until the user moves on. canShow records
   * that a clip is ready, and a new list load resets it.
   */
  @Override
  public void onPrepared(MediaPlayer mp) {
    videoProgressBar.setVisibility(View.GONE);
    initDetails();
    refreshCompleted();
    mp.setLooping(true);
    canShow = true;
  }

  /**
   * Playback that finishes advances the same way as the next button.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    playNext();
  }

  /**
   * Managed dialogs come from DialogFactory by id: id 4 is shown while following, and id 1 is
   * dismissed after a list load.
   */
  public Dialog onCreateDialog(int id) {
    return DialogFactory.getDialog(this, id);
  }

  /**
   * Brings one entry to a playable state off the UI thread, then starts it on the UI thread. The
   * video details are written back into the shared VineEntry object, which is also the one held in
   * vineEntries, so a later visit to the same entry skips the detail fetch.
   */
  private class DownloadAndPlay extends AsyncTask<String, Void, Boolean> {

    boolean playNext;
    // The entry this task was started for: the UI thread moves the activity's ve on when next is
    // tapped, and a cancelled task still runs until its blocking calls return.
    VineEntry ve = NearBy.this.ve;

    public DownloadAndPlay(boolean playNext, boolean random) {
      this.playNext = playNext;
    }

    @Override
    protected void onPreExecute() {
      refreshStarted();
      super.onPreExecute();
    }

    /**
     * Any exception, including the InterruptedIOException of a cancelled download, leaves the
     * result false. When external storage is not mounted, nothing is saved and the result is still
     * true, because onPostExecute then streams from the URL.
     */
    @Override
    protected Boolean doInBackground(String... args) {
      Boolean result = false;
      try {
        // Entries can arrive without a video URL; the detail call supplies it, together with the
        // image and the description.
        if (ve.getVideoURL() == null) {
          VineEntry vineEntry = APIManager.getDetail(ve.getId().toString(), ve.getSourceURL());
          ve.setVideoURL(vineEntry.getVideoURL());
          ve.setVideoImage(vineEntry.getVideoImage());
          ve.setDescription(vineEntry.getDescription());
        }

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

        } else {
          downloadVideoFromUrl(ve.getVideoURL());

        }
        result = true;
      } catch (Exception e) {
      }
      return result;
    }

    /**
     * onPostExecute does not run for a cancelled AsyncTask, so a superseded task never starts
     * playback or skips ahead. A failed task calls playNext, which passes over an entry that
     * cannot load. Exceptions thrown while setting up the VideoView are swallowed.
     */
    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      try {
        if (result) {

          // The storage state is checked again here. The local path is the same file that
          // downloadVideoFromUrl writes.
          if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            videoView.setVideoURI(Uri.parse(ve.getVideoURL()));
          } else {
            videoView.setVideoPath(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/vineflow/video.mp4");
          }

          videoView.requestFocus();
          videoView.start();
        } else {
          playNext();
        }
      } catch (Exception e) {

      }
    }
  }

  /**
   * Finds the current entry by id with a linear scan, then moves to the one after it. With 30
   * entries and ve at index 4, position is 4 and index 5 plays. With ve at index 29, position + 1
   * equals 30, so a toast is shown and the activity finishes. An empty list does nothing.
   */
  private void playNext() {

    if (vineEntries.isEmpty()) {
      return;
    }

    int position = 0;
    for (VineEntry entry : vineEntries) {
      if (entry.getId().equals(ve.getId())) {
        break;
      }
      position++;
    }

    if (position + 1 == vineEntries.size()) {
      Toast.makeText(this, "Did not find more vines", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    ve = vineEntries.get(position + 1);
    playVideoDownload(true, false);
  }

  /**
   * Each call overwrites vineflow/video.mp4. The whole body is read into memory first, and the
   * file is opened only once the read has finished. A cancelled task (cancel(true) interrupts its
   * thread) stops reading and writes nothing, so it can't overwrite a newer clip.
   */
  public void downloadVideoFromUrl(String videoURL) throws IOException { // this is the downloader

    // The clip is kept in a vineflow folder at the root of external storage, which is created on
    // first use.
    File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/vineflow");

    if (!dir.exists()) {
      dir.mkdirs();
    }

    URL url = new URL(videoURL);

    File file = new File(dir, "video.mp4");

    URLConnection ucon = url.openConnection();

    InputStream is = ucon.getInputStream();
    BufferedInputStream bis = new BufferedInputStream(is);

    // ByteArrayBuffer grows past its initial 5000 bytes as bytes are appended.
    ByteArrayBuffer baf = new ByteArrayBuffer(5000);

    int current = 0;
    try {
      // Bytes are read one at a time through the buffered stream, so the interrupt flag is checked
      // between bytes.
      while ((current = bis.read()) != -1 && !Thread.currentThread().isInterrupted()) {

        baf.append((byte) current);
      }
    } finally {
      bis.close();
    }
    // isInterrupted does not clear the flag, so this check sees the same state the loop saw.
    // Throwing here keeps a partial body out of the file.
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
   * Loads the entry list, then either starts the first clip or shows a dialog that matches the
   * error.
   */
  public class VineReloadTask extends AsyncTask<Boolean, Void, VineResponse> {

    /**
     * Clearing the list first makes playNext return early while the load runs.
     */
    protected void onPreExecute() {
      vineEntries.clear();
    }

    /**
     * A device that is offline gets a NETWORK_FAIL response without making a request, and any
     * exception while fetching becomes INFO_NOT_RECEIVED. In both cases onPostExecute receives an
     * error object instead of an exception.
     */
    @Override
    protected VineResponse doInBackground(Boolean... params) {
      VineResponse responseVideo = null;
      try {
        if (Utils.isOnline(instance)) {
          responseVideo = APIManager.getVineEntries("1", "30", "recent");
        } else {
          responseVideo = new VineResponse();
          responseVideo.setError(new Error(ErrorType.NETWORK_FAIL));
        }
      } catch (Exception e) {
        responseVideo = new VineResponse();
        responseVideo.setError(new Error(ErrorType.INFO_NOT_RECEIVED));
      }
      return responseVideo;
    }

    /**
     * The fetched list replaces vineEntries, and its first entry becomes ve before
     * playVideoDownload runs, because DownloadAndPlay captures ve when it is built. An empty
     * result leaves vineEntries empty, so the next onResume loads again. Each error dialog cannot
     * be cancelled, and its Retry button starts a fresh VineReloadTask.
     */
    @Override
    protected void onPostExecute(VineResponse result) {
      try {
        if (result.getError() == null) {
          if (!result.getResult().isEmpty()) {
            ve = result.getResult().get(0);
            vineEntries = result.getResult();
            initDetails();
            canShow = false;
            playVideoDownload(false, false);
          } else {
            Toast.makeText(instance,
                "We did not find any vines at this time, Please try again", Toast.LENGTH_SHORT)
                .show();
          }
        } else if (result.getError().getErrorType() == Error.ErrorType.NETWORK_FAIL) {
          new AlertDialog.Builder(instance).setMessage("Connection Error")
              .setTitle(getString(R.string.app_name)).setCancelable(false)
              .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                  new VineReloadTask().execute();
                }
              }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }
              }).show();

        } else if (result.getError().getErrorType() == Error.ErrorType.SERVER_FAIL) {
          new AlertDialog.Builder(instance)
              .setMessage("Oops...There is something wrong at our servers, Please try after"
                  + " some time..").setTitle(getString(R.string.app_name)).setCancelable(false)
              .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  new VineReloadTask().execute();
                }
              }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }
              }).show();
        } else if (result.getError().getErrorType() == Error.ErrorType.INFO_NOT_RECEIVED) {
          new AlertDialog.Builder(instance)
              .setMessage("Oops...There is something went wrong, Please try again")
              .setTitle(getString(R.string.app_name)).setCancelable(false)
              .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  new VineReloadTask().execute();
                }
              }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }
              }).show();
        }

      } catch (Exception e) {
      }

      // dismissDialog throws for an id never shown through showDialog, so the call is wrapped.
      try {
        dismissDialog(1);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Set to this in onCreate. It is the Context for toasts and dialogs and the APIWorkerTask handed
   * to GenericAPITask.
   */
  private NearBy instance;

  /**
   * The app's consumer key and secret, together with the signed-in user's access token and secret,
   * build a twitter4j client, and createFriendship follows the user with the given id. The result
   * is true only when that call succeeds; a TwitterException is printed and gives false. args[0]
   * must be a Long.
   */
  @Override
  public Object doInbackground(Object... args) {
    Long uid = (Long) args[0];
    Boolean result = false;

    TwitterKey twitterKey = application.twitterKey;
    // Logged out: there is no account to follow with, so the request fails.
    if (twitterKey == null)
      return result;

    ConfigurationBuilder cb = new ConfigurationBuilder();
    cb.setOAuthConsumerKey(Constants.CONSUMER_KEY)
        .setOAuthConsumerSecret(Constants.CONSUMER_SECRET).setOAuthAccessToken(twitterKey.getKey())
        .setOAuthAccessTokenSecret(twitterKey.getSecret());
    Twitter twitter = new TwitterFactory(cb.build()).getInstance();
    try {
      twitter.createFriendship(uid);
      result = true;
    } catch (TwitterException e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Dismisses the follow dialog, ignoring the exception dismissDialog throws for a dialog that was
   * never shown, and then reports the Boolean result in a toast.
   */
  @Override
  public void backgroundCompleted(Object obj) {
    try {
      dismissDialog(4);
    } catch (Exception e) {
    }
    Boolean result = (Boolean) obj;
    if (result) {
      Toast.makeText(this, "Followed request success", Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, "Followed request failed", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void pre() {

  }

}
