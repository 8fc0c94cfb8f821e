/*
 * Base for full-screen ad activities. It reads the ad from the launching intent, then builds a
 * FrameLayout holding the subclass content, a hidden close button and a bottom-right icon, stacked
 * in that order. Subclasses supply the content through setUpView, wire the close button in
 * addCloseListener and end the ad in dismiss. dismiss runs instead of view setup when the ad is
 * missing or unusable. Images are loaded from app assets first, with the class path as the
 * fallback.
 */
package com.torviren.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.model.BFIOInterstitalAd.ResultType;

import java.io.IOException;
import java.io.InputStream;

public abstract class BaseAdActivity extends Activity {

	protected BFIOInterstitalAd ad;
	private FrameLayout mLayout;
	protected int videoDuration;
	protected int firstQuartile;
	protected int secondQuartile;
	protected int thirdQuartile;
	/**
	 * Display density, used to turn the dp constants into pixels. onCreate sets it before any view
	 * is built.
	 */
	protected float scale;
	/**
	 * Bound to the looper of the thread that creates the activity. Subclasses post UI work such as
	 * showClose through it.
	 */
	protected Handler handler = new Handler();
	protected ImageView closeButton;
	/**
	 * The sizes and margins below are in dp and are multiplied by scale when used.
	 */
	private static final float CLOSE_BUTTON_SIZE_HEIGHT_WIDTH = 30; 
	private static final float CLOSE_BUTTON_MARGIN = 10;
	private static final float ICON_HEIGHT_SIZE_DP = 20;
	private static final float ICON_WIDTH_SIZE_DP = 126;
	private static final float ICON_MARGIN = 5;
	
	/**
	 * Subclasses post this with a delay. Until it runs, the button stays GONE.
	 */
	protected Runnable showClose = new Runnable() {

		@Override
		public void run() {
			closeButton.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scale = getResources().getDisplayMetrics().density;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		try {
			ad = (BFIOInterstitalAd) this.getIntent().getSerializableExtra(
					BFIOInterstitial.AD_INTENT);
			// Views are built only for a non-null ad with an OK result and at least one media
			// file. Anything else, including a failed cast or read, goes to dismiss.
			if (ad != null && ad.getResult() != null
					&& ad.getResult() == ResultType.OK
					&& !ad.getMediaFiles().isEmpty()) {
				setupViews();
			} else {
				dismiss();
			}
		} catch (Exception e) {
			dismiss();
		}
	}

	private void setupViews() {
		mLayout = new FrameLayout(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.CENTER;

		// Order matters. The subclass content goes first so the button and icon draw above it, and
		// addCloseListener runs only after closeButton exists.
		setUpView(mLayout);
		showInterstitialCloseButton();
		showICON();
		addCloseListener();
		setContentView(mLayout);
	}

	protected void showInterstitialCloseButton() {
		if (closeButton == null) {
			StateListDrawable states = new StateListDrawable();
			// The not-pressed and pressed states use separate images. If an image is in neither
			// source, that state's drawable is null.
			states.addState(new int[] { -android.R.attr.state_pressed },
					getDrawableFromClassPath("closeButton.png"));
			states.addState(new int[] { android.R.attr.state_pressed },
					getDrawableFromClassPath("closeButtonPressed.png"));

			closeButton = new ImageView(this);
			closeButton.setBackgroundDrawable(states);
		}
		// At density 2.0 the 30 dp button is 60 px square, with 20 px margins.
		int buttonSize = (int) (CLOSE_BUTTON_SIZE_HEIGHT_WIDTH * scale);
		int margin = (int) (CLOSE_BUTTON_MARGIN * scale);
		FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(
				buttonSize, buttonSize);
		buttonLayout.gravity = Gravity.RIGHT | Gravity.TOP;
		buttonLayout.setMargins(margin, margin, margin, margin);
		closeButton.setVisibility(View.GONE);
		// Removing first lets this method run again without adding a view that already has this
		// parent.
		mLayout.removeView(closeButton);
		mLayout.addView(closeButton, buttonLayout);
	}

	protected void showICON() {
		// The icon is 126 by 20 dp at the bottom-right. At density 1.5 that is 189 by 30 px.
		ImageView icon = new ImageView(this);
		icon.setImageBitmap(getBitmapFromClassPath("icon.png"));

		int height = (int) (ICON_HEIGHT_SIZE_DP  * scale);
		int width = (int) (ICON_WIDTH_SIZE_DP * scale);

		int margin = (int) (ICON_MARGIN * scale);
		FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(
				width, height);
		buttonLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		buttonLayout.setMargins(margin, margin, margin, margin);

		mLayout.removeView(icon);
		mLayout.addView(icon, buttonLayout);
	}

	/**
	 * Returns null only when the file is in neither assets nor the class path. The stream is
	 * closed either way.
	 */
	private Drawable getDrawableFromClassPath(String path) {
		Drawable d = null;
		InputStream is = loadFromAssets(path);
		if (is == null) {
			is = BaseAdActivity.class.getClassLoader().getResourceAsStream(
					path);
			if (is != null) {
				Bitmap bmp = BitmapFactory.decodeStream(is);
				d = new BitmapDrawable(bmp);
			}
		}else{
			Bitmap bmp = BitmapFactory.decodeStream(is);
			d = new BitmapDrawable(bmp);
		}
		close(is);
		return d;
	}
	
	/**
	 * Returns null instead of throwing when the asset is absent, which sends callers to the class
	 * path.
	 */
	private InputStream loadFromAssets(String path){
		InputStream ims = null;
		try {
			ims = getAssets().open(path);
		} catch (Exception e) {
			// not in assets; caller falls back to the class path
		}
		return ims;
	}
	
	/**
	 * Same lookup as getDrawableFromClassPath but returns the bitmap. It is null when neither
	 * source has the file or decoding fails.
	 */
	private Bitmap getBitmapFromClassPath(String path){
		Bitmap bmp = null;
		InputStream is = loadFromAssets(path);
		if (is == null) {
			is = BaseAdActivity.class.getClassLoader().getResourceAsStream(
					path);
			if (is != null) {
				bmp = BitmapFactory.decodeStream(is);
			}
		}else{
			bmp = BitmapFactory.decodeStream(is);
		}
		close(is);
		return bmp;
	}

	/**
	 * Accepts null, so callers can close whatever stream they ended with.
	 */
	private static void close(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	public abstract void setUpView(FrameLayout layout);

	public abstract void addCloseListener();

	public abstract void dismiss();

	@Override
	protected void onDestroy() {
		// mLayout stays null when onCreate dismissed the ad without building views.
		if (mLayout != null) {
			mLayout.removeAllViews();
		}
		super.onDestroy();
	}

	/**
	 * The empty body swallows the back key, so the ad has to end some other way, such as through
	 * the close button.
	 */
	@Override
	public void onBackPressed() {
	}
}
