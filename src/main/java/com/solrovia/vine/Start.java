package com.solrovia.vine;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrovia.vine.fragments.MenuFragment;
import com.solrovia.vine.fragments.MenuFragmentRight;
import com.solrovia.vine.fragments.VineListingFragment;
import com.melvator.vineflow.R;

/**
 * Listing screen: the vine list in the middle, a left menu (home button) and a right search menu
 * (search button), both hidden at start. The fragments read and set the public fields below.
 */
public class Start extends SherlockFragmentActivity {

	// Set by the menus before reset(); the listing's reload reads them.
	public boolean isSearch = false;
	public String searchKeyword;
	public String lang;
	// Page number asked for, and how many entries the last page returned.
	public int pageNumber = 0;
	public int lastPageSize = 0;

	VineListingFragment listingFragment;
	View menuFrame;
	View menuFrameRight;

	private MenuItem refresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);

		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#5e9981")));
		getSupportActionBar().setIcon(R.drawable.home_icon);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		menuFrame = findViewById(R.id.menu_frame);
		menuFrameRight = findViewById(R.id.menu_frame_right);
		menuFrame.setVisibility(View.GONE);
		menuFrameRight.setVisibility(View.GONE);

		// After a recreation the fragment manager has restored the fragments already.
		if (savedInstanceState == null) {
			listingFragment = new VineListingFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, listingFragment)
					.add(R.id.menu_frame, new MenuFragment())
					.add(R.id.menu_frame_right, new MenuFragmentRight())
					.commit();
		} else {
			listingFragment = (VineListingFragment) getSupportFragmentManager()
					.findFragmentById(R.id.content_frame);
		}
	}

	// Closes both menus and reloads the list from the first page.
	public void reset() {
		menuFrame.setVisibility(View.GONE);
		menuFrameRight.setVisibility(View.GONE);
		listingFragment.resetContent();
	}

	// Shows or hides the left menu.
	public void toggle() {
		toggle(menuFrame);
	}

	private void toggle(View v) {
		if (v.getVisibility() == View.GONE) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.watch, menu);
		refresh = menu.findItem(R.id.menu_progress);
		return true;
	}

	public void refreshCompleted() {
		if (refresh != null) {
			refresh.setActionView(null);
		}
	}

	public void refreshStarted() {
		if (refresh != null) {
			refresh.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			toggle();
			return true;
		case R.id.menu_search:
			toggle(menuFrameRight);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		return DialogFactory.getDialog(this, id);
	}

}
