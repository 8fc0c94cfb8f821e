/*
 * Plays a full-screen video ad and reports what happens to it. After the base class builds the
 * layout through setUpView, onStart loads the first media file and works out the quartile marks
 * from the ad's duration. onPrepared hides the spinner, schedules the close button, starts a
 * background VideoProgressTracker and sends impression and start tracking. The tracker polls the
 * playback position each second, sends quartile tracking and posts the countdown text to the UI
 * handler. Completion, errors, a click-through touch, the close button and dismiss finish the
 * activity and send a local broadcast, which BFIOInterstitial's receiver turns into listener
 * calls.
 */
package com.torviren.ad;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.torviren.ad.task.TrackingTask;
import com.torviren.ad.task.TrackingTask.TrackingType;
import com.torviren.ad.utils.Utils;

public class BFIOActivity extends BaseAdActivity implements OnPreparedListener,
		OnCompletionListener, OnErrorListener {

	/**
	 * Action strings for the local broadcasts. A receiver only gets an action if
	 * INTERSTITIAL_INTENT_FILTER lists it, so a new action must be added to the filter as well.
	 */
	public static final String ACTION_INTERSTITIAL_SHOW = "com.torviren.action.interstitial.show";
	public static final String ACTION_INTERSTITIAL_DISMISS = "com.torviren.action.interstitial.dismiss";
	public static final String ACTION_INTERSTITIAL_COMPLETED = "com.torviren.action.interstitial.completed";
	public static final String ACTION_INTERSTITIAL_CLICKED = "com.torviren.action.interstitial.clicked";

	VideoView videoView = null;
	private ProgressBar progressBar;
	private TextView progressTextView;
	/**
	 * The current background poller. onPrepared replaces it, and completion and destroy stop it.
	 */
	private VideoProgressTracker videoProgressTracker;

	/**
	 * One static filter shared with BFIOInterstitial, which registers its receiver with it. The
	 * static block below fills it once.
	 */
	public static final IntentFilter INTERSTITIAL_INTENT_FILTER = new IntentFilter();
	static {
		INTERSTITIAL_INTENT_FILTER.addAction(ACTION_INTERSTITIAL_SHOW);
		INTERSTITIAL_INTENT_FILTER.addAction(ACTION_INTERSTITIAL_DISMISS);
		INTERSTITIAL_INTENT_FILTER.addAction(ACTION_INTERSTITIAL_COMPLETED);
		INTERSTITIAL_INTENT_FILTER.addAction(ACTION_INTERSTITIAL_CLICKED);
	}

	/**
	 * Leaving the foreground ends the ad. The activity finishes instead of resuming playback
	 * later.
	 */
	@Override
	protected void onPause() {
		finish();
		super.onPause();
	}

	@Override
	public void setUpView(FrameLayout layout) {
		layout.setBackgroundColor(Color.parseColor("#000000"));
		videoView = new VideoView(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;
		layout.addView(videoView, lp);

		// Spinner shown over the video until onPrepared hides it.
		progressBar = new ProgressBar(this);
		FrameLayout.LayoutParams proLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		proLayoutParams.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(proLayoutParams);
		layout.addView(progressBar);

		// Countdown label at the top-left. updateTextView fills it from posts made by the tracker
		// thread.
		progressTextView = new TextView(this);
		progressTextView.setTextColor(Color.parseColor("#ffffff"));
		progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// 10 dp converted to pixels with the density the base class reads. At density 2.0 this is
		// 20 px.
		int margin = (int) (10 * scale);
		FrameLayout.LayoutParams texLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		texLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		texLayoutParams.setMargins(margin, margin, margin, margin);
		progressTextView.setLayoutParams(texLayoutParams);
		layout.addView(progressTextView);

	}

	@Override
	protected void onStart() {

		// Only the first media file is played. The base class builds the views only when that list
		// is non-empty.
		videoView.setVideoURI(Uri.parse(ad.getMediaFiles().get(0)));
		videoView.requestFocus();
		videoView.start();

		// Integer division gives whole-second marks, so a 30-second ad gets 7, 15 and 22. The
		// tracker compares these marks with its whole-second position.
		videoDuration = ad.getDuration();
		firstQuartile = videoDuration / 4;
		secondQuartile = videoDuration / 2;
		thirdQuartile = videoDuration * 3 / 4;

		Log.d("BFIO", videoDuration + " " + firstQuartile + " " + secondQuartile + " " + thirdQuartile);
		
		super.onStart();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		broadcastInterstitialAction(ACTION_INTERSTITIAL_DISMISS);
		// Handled: the view must not go on to report a completion that never happened.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The tracker is stopped first, so its loop exits at its next check instead of polling a
		// finished video.
		videoProgressTracker.stopThread();
		Utils.execute(new TrackingTask(ad, TrackingType.complete));
		finish();
		broadcastInterstitialAction(ACTION_INTERSTITIAL_COMPLETED);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		progressBar.setVisibility(View.GONE);
		// The close button appears one second after the ad's delay. A delay of 5 gives 6000 ms.
		handler.postDelayed(showClose, ad.getDelay() * 1000 + 1000);
		// A repeated prepare stops the earlier tracker before a new one starts, so only one thread
		// polls the position.
		if (videoProgressTracker != null) {
			videoProgressTracker.stopThread();
			videoProgressTracker = null;
		}
		videoProgressTracker = new VideoProgressTracker();
		new Thread(videoProgressTracker).start();
		
		//This one is sent when the video is prepared
		Utils.execute(new TrackingTask(ad, TrackingType.impression));
		Utils.execute(new TrackingTask(ad, TrackingType.start));
		
		videoView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches do nothing when the ad has no click-through URL. Otherwise the first URL
				// is opened, the click is broadcast and tracked, and the ad closes. Returning
				// false leaves the event unconsumed.
				if (!ad.getClickThrough().isEmpty()) {
					Uri uri = Uri.parse(ad.getClickThrough().get(0));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					broadcastInterstitialAction(ACTION_INTERSTITIAL_CLICKED);
					Utils.execute(new TrackingTask(ad, TrackingType.clickTracking));
					finish();
				}
				return false;
			}
		});
	}

	/**
	 * Seconds left. The tracker thread writes it and updateTextView reads it on the handler's
	 * thread.
	 */
	int sceondLeft;
	/**
	 * Posted through handler so the label changes on the handler's thread and not on the tracker
	 * thread.
	 */
	protected Runnable updateTextView = new Runnable() {
		public void run() {
			progressTextView.setText("Closing in " + sceondLeft + " seconds");
		}
	};

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app registered for the action
	 * get it, such as the one BFIOInterstitial registers.
	 */
	private void broadcastInterstitialAction(String s) {
		Intent i = new Intent(s);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public void addCloseListener() {
		// The button only becomes visible through the delayed showClose runnable. A click finishes
		// the activity and reports a dismissal.
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				broadcastInterstitialAction(ACTION_INTERSTITIAL_DISMISS);
			}
		});

	}

	@Override
	protected void onDestroy() {

		// Cleanup errors, such as a videoView that was never built, are logged and ignored, so
		// super.onDestroy still runs.
		try {
			if (videoProgressTracker != null) {
				videoProgressTracker.stopThread();
			}
			videoView.stopPlayback();
		} catch (Exception e) {
			Log.e("BFIO", "Failed in dismiss");
		}

		super.onDestroy();
	}

	@Override
	public void dismiss() {
		finish();
		broadcastInterstitialAction(ACTION_INTERSTITIAL_DISMISS);
	}

	/**
	 * Polls the video on its own thread once a second. It reads videoView, the quartile marks and
	 * handler from the enclosing activity.
	 */
	class VideoProgressTracker implements Runnable {

		Integer position = -1;
		int count = 0;
		/**
		 * volatile so the polling thread sees a stopThread call made from the UI thread.
		 */
		volatile boolean toRun = true;

		public void run() {
			while (videoView != null && toRun) {
				// Any exception from a pass is caught below, and the loop keeps going while toRun
				// holds.
				try {
					// Milliseconds are truncated to whole seconds, so 12,400 ms becomes 12.
					Integer currentSecond = videoView.getCurrentPosition() / 1000;
					Log.d("BFIO", currentSecond.toString());
					// Stops after more than 5 passes in a row on the same second; progress starts
					// the count again, and a quartile is tracked only on the pass that reaches it.
					if (currentSecond == position) {
						count++;
						if (count > 5) {
							toRun = false;
						}
					} else {
						count = 0;
					}

					position = currentSecond;
					if (count == 0 && currentSecond == firstQuartile) {
						Utils.execute(new TrackingTask(ad, TrackingType.firstQuartile));
					} else if (count == 0 && currentSecond == secondQuartile) {
						Utils.execute(new TrackingTask(ad, TrackingType.midPoint));
					} else if (count == 0 && currentSecond == thirdQuartile) {
						Utils.execute(new TrackingTask(ad, TrackingType.thirdQuartile));
					}

					// With a 30-second duration and position 12, the label reads "Closing in 18
					// seconds".
					sceondLeft = videoDuration - currentSecond;
					handler.post(updateTextView);
					Thread.sleep(1000);
				} catch (InterruptedException e) {

				} catch (Exception re) {

				}
			}
		}

		/**
		 * Only clears the flag. The thread leaves the loop after its current pass and sleep, up to
		 * about a second later.
		 */
		public void stopThread() {
			this.toRun = false;
		}

	}

}
