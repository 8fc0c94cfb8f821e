/*
 * Shows one checkbox bound to the continue-play flag in the UserPrefs preferences. The box starts
 * from the stored value, false when absent, and each change is written at once. The action bar's
 * home button closes the screen.
 */
package com.solrovia.vine;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melvator.vineflow.R;

/**
 * The continue option: when checked, Random plays the next vine once one ends.
 */
public class Settings extends SherlockActivity {

	SharedPreferences usrPref;
	CheckBox continueCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#5e9981")));
		getSupportActionBar().setIcon(R.drawable.home_icon);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Readers of the flag must use this same file name for the setting to take effect.
		usrPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);

		continueCheck = (CheckBox) findViewById(R.id.continue_check);
		// Set before the listener is attached, so restoring the stored value does not trigger a
		// write.
		continueCheck.setChecked(usrPref.getBoolean(Constants.CONTINUE_PREF, false));
		continueCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Editor editor = usrPref.edit();
				editor.putBoolean(Constants.CONTINUE_PREF, isChecked);
				// commit writes synchronously, so the value is on disk before the next screen
				// reads it.
				editor.commit();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishes this screen rather than starting a new one.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
