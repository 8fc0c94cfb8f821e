/*
 * Shows the signed-in user's friends' vines one at a time in a looping video player. onResume
 * starts VineReloadTask when no list is held; it fetches entries through APIManager.getFollowing
 * off the UI thread, sorts them, shows the first and starts DownloadAndPlay. DownloadAndPlay fills
 * in a missing video URL, saves the clip to one file on external storage and plays it, or streams
 * the URL when storage is not mounted. A failed clip, a player error, the Next button or the Next
 * menu item all go through playNext, which steps forward from the current entry `ve` and closes
 * the screen after the last one. At most one task of each kind is kept in a field, and starting a
 * new one cancels the old one.
 */
package com.solrovia.vine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.solrovia.vine.asynctask.Error;
import com.solrovia.vine.asynctask.Error.ErrorType;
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
import java.util.Collections;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class Friends extends SherlockActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Id passed to showDialog and dismissDialog around the list load; onCreateDialog builds the
     * dialog through DialogFactory.
     */
    private static final int DIALOG_LOADING = 5;

    protected VineApplication application;
    public static int currentPosition = 0;

    public TextView title;
    public ImageView user_image;
    public TextView username;
    /**
     * Set false when the first clip of a new list is requested, and true once the player has
     * prepared a clip.
     */
    boolean canShow = false;
    private DownloadAndPlay videoPlayTask;
    VineReloadTask task;

    /**
     * Same object as this, used as the Context inside the tasks and the dialog listeners.
     */
    private Friends instance;
    /**
     * The loaded, sorted list. It is replaced as a whole on each successful load, and while it is
     * empty onResume starts a new load.
     */
    List<VineEntry> vineEntries = new ArrayList<VineEntry>();
    /**
     * Entry on screen. It is null until a load succeeds, and playNext finds it in vineEntries by
     * id to pick the next one.
     */
    VineEntry ve;
    /**
     * Starts null in onCreate; each response from getFollowing stores its getMaxID here, and the
     * next load passes it back. It is written on the background thread.
     */
    private Long maxId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (VineApplication) getApplication();
        instance = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        maxId = null;
        setupViews();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        return DialogFactory.getDialog(this, id);
    }

    /**
     * Action-bar progress item. It stays null until the menu is inflated, so both refresh methods
     * check it first.
     */
    private MenuItem refresh;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.watch, menu);
        refresh = menu.findItem(R.id.menu_progress);
        return true;
    }

    /**
     * Takes the spinner out of the progress item; called from onPrepared once a clip is ready.
     */
    public void refreshCompleted() {
        if (refresh != null) {
            refresh.setActionView(null);
        }
    }

    /**
     * Puts an indeterminate spinner in the progress item; called when each clip download starts.
     */
    public void refreshStarted() {
        if (refresh != null) {
            refresh.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_share: {
                // Nothing is shown yet while the first list loads, or after it failed.
                if (ve == null) break;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Vine Flow - https://play.google.com/store/apps/details?id=com.melvator.vineflow");
                intent.putExtra(Intent.EXTRA_TEXT, ve.getText());
                startActivity(Intent.createChooser(intent, "Share"));
            }
            break;
            case R.id.menu_next: {
                playNext();
            }
            break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        // A load starts only when nothing is held, so coming back to the screen keeps the current
        // list and clip. Any earlier load is cancelled first, so only one task fills vineEntries.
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
     * Needs a non-null ve. The text is rendered as HTML, the avatar is fetched off the UI thread,
     * and the name shows as "name (handle)".
     */
    private void initDetails() {
        title.setText(Html.fromHtml(ve.getText()));
        DrawableManager.getInstance().fetchDrawableOnThread(ve.getProfile_image_url(), user_image);
        username.setText(ve.getFrom_user_name() + " (" + ve.getFrom_user() + ")");

    }

    private ProgressBar videoProgressBar;
    VideoView videoView;

    /**
     * Wires each clickable view and the three player callbacks to this activity. The video spinner
     * starts visible, and onPrepared hides it.
     */
    public void setupViews() {
        setContentView(R.layout.watch_vine);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#5e9981")));
        getSupportActionBar().setIcon(R.drawable.home_icon);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        findViewById(R.id.from_details).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.previuos).setOnClickListener(this);
        findViewById(R.id.video_view_layout).setOnClickListener(this);
        videoView = (VideoView) findViewById(R.id.video_view);
        title = ((TextView) findViewById(R.id.watch_title));
        username = ((TextView) findViewById(R.id.from_name));
        username.setOnClickListener(this);
        user_image = ((ImageView) findViewById(R.id.from_image));
        user_image.setOnClickListener(this);
        videoProgressBar = (ProgressBar) findViewById(R.id.progress_bar_video);
        videoProgressBar.setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        videoView.setOnClickListener(this);

        TextView follow_text = ((TextView) findViewById(R.id.follow_text));
        follow_text.setText("Friend's Vines");
    }


    public class VineReloadTask extends AsyncTask<Boolean, Void, VineResponse> {

        public VineReloadTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            // The list is emptied before the request, so onResume starts another load if the
            // screen comes back before this one ends.
            showDialog(DIALOG_LOADING);

            vineEntries.clear();

        }

        @Override
        protected VineResponse doInBackground(Boolean... params) {

            VineResponse vineResponse;
            try {
                TwitterKey twitterKey = application.twitterKey;
                // Offline gives NETWORK_FAIL and any exception gives INFO_NOT_RECEIVED. A null
                // reply from getFollowing throws at getMaxID and also ends as INFO_NOT_RECEIVED,
                // so onPostExecute always gets a response.
                if (Utils.isOnline(instance)) {
                    vineResponse = APIManager.getFollowing(twitterKey.getKey(), twitterKey.getSecret(), twitterKey.getUserId() + "", maxId);
                    maxId = vineResponse.getMaxID();
                } else {
                    vineResponse = new VineResponse();
                    vineResponse.setError(new Error(ErrorType.NETWORK_FAIL));
                }
            } catch (Exception e) {
                vineResponse = new VineResponse();
                vineResponse.setError(new Error(ErrorType.INFO_NOT_RECEIVED));
            }

            return vineResponse;
        }

        @Override
        protected void onPostExecute(VineResponse result) {
            try {
                // dismissDialog throws when no dialog with this id was shown, so the failure is
                // ignored.
                dismissDialog(DIALOG_LOADING);
            } catch (Exception e) {
            }

            try {
                if (result.getError() == null) {
                    if (!result.getResult().isEmpty()) {
                        // Sorted by VineEntry's natural order. The first entry is shown now, and
                        // playNext walks forward from it.
                        Collections.sort(result.getResult());
                        vineEntries = result.getResult();
                        ve = result.getResult().get(0);
                        initDetails();
                        canShow = false;
                        playVideoDownload(false, false);
                    } else {
                        // An empty result is either a rate limit flagged on the response, where OK
                        // closes the screen, or no vines found, where a toast shows and the screen
                        // closes.
                        if (result.isLimitReached()) {
                            new AlertDialog.Builder(instance).setMessage("You have exceeded Twitter api rate limit, Please try again after 15 minuts").setTitle(getString(R.string.app_name)).setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }).show();
                        } else {
                            Toast.makeText(instance,
                                    "We did not found any vines from your friends in last 1000 tweets, Please try to follow someone who has vines",
                                    Toast.LENGTH_LONG).show();
                            finish();
                        }

                    }

                } else {
                    // For NETWORK_FAIL and INFO_NOT_RECEIVED, Retry runs a new VineReloadTask,
                    // which shows the loading dialog again. Cancel only closes the dialog and
                    // leaves the screen with no entries. RATE_LIMIT closes the screen on OK.
                    if (result.getError().getErrorType() == ErrorType.NETWORK_FAIL) {
                        new AlertDialog.Builder(instance).setMessage("Connection Error").setTitle(getString(R.string.app_name)).setCancelable(false)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        dialog.dismiss();
                                        new VineReloadTask().execute();
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        dialog.dismiss();


                                    }
                                }).show();
                    } else if (result.getError().getErrorType() == ErrorType.RATE_LIMIT) {
                        new AlertDialog.Builder(instance).setMessage("You have exceeded  Twitter api rate limit, Please try again after 15 minuts").setTitle(getString(R.string.app_name)).setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).show();

                    } else if (result.getError().getErrorType() == ErrorType.INFO_NOT_RECEIVED) {
                        new AlertDialog.Builder(instance).setMessage("Oops...There is something went wrong, Please try again").setTitle(getString(R.string.app_name)).setCancelable(false)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        new VineReloadTask().execute();
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }

                }
            } catch (Exception e1) {
                try {
                    dismissDialog(1);
                } catch (Exception e) {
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
     * Cancels the running download so only the latest request is kept. The new task copies ve when
     * it is built, so ve must already point at the wanted entry.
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
        switch (v.getId()) {

            case R.id.video_view:
            case R.id.video_view_layout: {
                // Tapping the player or its layout toggles between pause and play.
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            }

            break;
            case R.id.from_details:
            case R.id.from_name: {
                // ve is null before the first successful load. Otherwise this opens the author's
                // Twitter profile through ACTION_VIEW.
                if (ve == null) break;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/" + ve.getFrom_user()));
                startActivity(intent);

            }

            break;
            case R.id.next: {
                playNext();
            }
            break;

        }

    }

    /**
     * Turns a seconds string into text. For example, "3725" gives 62 minutes and 5 seconds, and 62
     * minutes become 1 hour and 2 minutes, so the result is "1hrs 2min 5s". "75" gives "1min 15s",
     * and "0" gives "Unavailable". Text that is not a number throws NumberFormatException.
     */
    public String getLength(String video_length) {
        int seconds = Integer.parseInt(video_length);
        int minute = seconds / 60;
        seconds = seconds % 60;
        int hour = minute / 60;
        minute = minute % 60;
        return Integer.parseInt(video_length) == 0 ? "Unavailable" : hour > 0 ? Integer.toString(hour) + "hrs " + Integer.toString(minute) + "min " + Integer.toString(seconds) + "s" : Integer
                .toString(minute) + "min " + Integer.toString(seconds) + "s";

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Moves on to the next entry. Returning true tells VideoView the error is handled.
        playNext();
        return true;
    }

    @Override
    protected void onDestroy() {
        // A task still running would keep this screen and later touch its views and dialogs.
        if (task != null) task.cancel(true);
        if (videoPlayTask != null) videoPlayTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Refreshes the details to match the clip that just got ready. With looping on, the player
        // does not report completion in normal play, so the user moves on with Next.
        videoProgressBar.setVisibility(View.GONE);
        initDetails();
        refreshCompleted();
        mp.setLooping(true);
        canShow = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        playNext();

    }

    private void playNext() {

        // Linear search by id. With 3 entries and ve at index 1, i is 1 and entry 2 plays. With ve
        // at index 2, i + 1 equals 3, so a toast shows and the activity finishes.
        if (!vineEntries.isEmpty()) {
            int i = 0;
            for (VineEntry entry : vineEntries) {
                if (entry.getId().equals(ve.getId())) {
                    break;
                }
                i++;
            }
            if ((i + 1) == vineEntries.size()) {
                Toast.makeText(this, "Did not find more vines", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                ve = vineEntries.get((i + 1));
                playVideoDownload(true, false);
            }

        }
    }

    private class DownloadAndPlay extends AsyncTask<String, Void, Boolean> {

        boolean playNext;
        // The entry this task was started for: the UI thread moves the activity's `ve` on when
        // Next is pressed, and a cancelled task still runs until its blocking calls return.
        VineEntry ve = Friends.this.ve;


        public DownloadAndPlay(boolean playNext, boolean random) {
            this.playNext = playNext;
        }

        /**
         * Shows the action-bar spinner until onPrepared clears it.
         */
        @Override
        protected void onPreExecute() {
            refreshStarted();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            try {

                // Entries from the list can lack a video URL. The details are fetched once and
                // copied into the shared entry object, so replaying it later skips this call.
                if (ve.getVideoURL() == null) {
                    VineEntry vineEntry = APIManager.getDetail(ve.getId().toString(), ve.getSourceURL());
                    ve.setVideoURL(vineEntry.getVideoURL());
                    ve.setVideoImage(vineEntry.getVideoImage());
                    ve.setDescription(vineEntry.getDescription());
                }

                // Without mounted storage nothing is saved, and onPostExecute streams from the URL
                // instead. The result is true only when every step finished. Any exception,
                // including the InterruptedIOException from a cancelled download, gives false.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    downloadVideoFromUrl(ve.getVideoURL());

                }
                result = true;
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // AsyncTask calls onCancelled instead of this method for a cancelled task, so a
                // replaced download never starts playback. A false result skips to the next entry.
                if (result) {

                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        // Plays the fixed file that downloadVideoFromUrl just wrote.
                        videoView.setVideoPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/vineflow" + "/" + "video.mp4");
                    } else {
                        videoView.setVideoURI(Uri.parse(ve.getVideoURL()));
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
     * Downloads the clip to one fixed file, `vineflow/video.mp4`, replacing the previous clip. The
     * whole body is held in memory first, so the file changes only after the full download
     * succeeds. Network or file failures surface as IOException. A cancelled task (cancel(true)
     * interrupts its thread) stops reading and writes nothing, so it can't replace a newer clip.
     */
    public void downloadVideoFromUrl(String videoUrl) throws IOException {
        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/vineflow");
        if (!root.exists()) {
            root.mkdirs();
        }
        URL url = new URL(videoUrl);
        File video = new File(root, "video.mp4");
        URLConnection ucon = url.openConnection();
        InputStream is = ucon.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);

        // Starts at 5000 bytes and grows as bytes are added. Bytes are read one at a time through
        // the buffered stream.
        ByteArrayBuffer baf = new ByteArrayBuffer(5000);
        int current = 0;
        try {
            while ((current = bis.read()) != -1 && !Thread.currentThread().isInterrupted()) {
                baf.append((byte) current);
            }
        } finally {
            bis.close();
        }
        // The loop can end because of an interrupt rather than the end of the stream. Throwing
        // here leaves the earlier file as it was.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
        }

        FileOutputStream fos = new FileOutputStream(video);
        try {
            fos.write(baf.toByteArray());
            fos.flush();
        } finally {
            fos.close();
        }
    }

}
