/*
 * Shows the user's saved favorite entries from a local database as a list of rows, and offers
 * search entry points that open the Random activity with a RequestModel encoded as JSON. On each
 * onResume, any pending LoadFromDatabase task is cancelled and a new one is started. Its
 * onPreExecute clears the vines field and the rows, doInBackground reads favorites through the
 * lazily created DatabaseHelper, and onPostExecute stores the result and calls buildFavorites to
 * inflate one row per entry. The activity is the single click listener for rows, delete icons, the
 * tag views and the search grid. Deleting a row removes the entry from the database and reruns the
 * same load task. Searches, typed or from a tag, launch only when the application's twitterKey is
 * non-null; otherwise a toast is shown.
 */
package com.solrovia.vine;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrovia.vine.fragments.DrawableManager;
import com.solrovia.vine.model.RequestModel;
import com.solrovia.vine.model.ScreenType;
import com.solrovia.vine.model.VineEntry;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvator.vineflow.R;

import java.util.ArrayList;
import java.util.List;

public class Favorite extends SherlockActivity implements View.OnClickListener {
	private DatabaseHelper databaseHelper = null;
	/**
	 * Set to this in onCreate and used wherever an inner class or loop needs the activity as the
	 * Context or click listener.
	 */
	private Favorite instance;
	/**
	 * Filled by loadDisplay; only displayHeight is read here, to size each row.
	 */
	protected int displayWidth = 0;
	public int displayHeight = 0;
	protected int displayOrientation = 0;
	private EditText searchTextBox;
	LinearLayout favVines;
	/**
	 * The list the screen currently shows. It is cleared in onPreExecute and replaced by the task
	 * result, and the menu toggle reads it to decide whether empty_text should reappear.
	 */
	List<VineEntry> vines =   new ArrayList<VineEntry>();
	VineApplication application;
	SharedPreferences usrPref;

	/**
	 * Reads the current default display. It runs in onCreate and again in every onResume, so rows
	 * built after a rotation use the new height.
	 */
	protected void loadDisplay() {
		Display display = getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		displayOrientation = display.getOrientation();
	}

	/**
	 * Obtains the helper from OpenHelperManager on first use and caches it. onDestroy releases it
	 * once and nulls the field, so each acquisition is matched by one release.
	 */
	public DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		}
		return databaseHelper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before setupSearchBox because the listeners installed there refer to instance.
		instance = this;
		loadDisplay();
		application = (VineApplication) getApplication();
		setContentView(R.layout.favorite);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#5e9981")));
		getSupportActionBar().setIcon(R.drawable.favorite_icon);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		favVines = (LinearLayout) findViewById(R.id.favourite_linear);
		setupSearchBox();
		usrPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);

	}

	private void setupSearchBox() {
		searchTextBox = (EditText) findViewById(R.id.search_edit);
		// The keyboard shows a search key; onEditorAction checks for the same action.
		searchTextBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchTextBox
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							handled = true;
							if(application.twitterKey != null) {
							Bundle b = new Bundle();
							RequestModel model = new RequestModel();
							model.setScreenType(ScreenType.SEARCH);
							// Every '#' is stripped, so typing "#cute #dogs" sends the keyword
							// "cute dogs".
							model.setSearchKeyword(searchTextBox.getText()
									.toString().replaceAll("#", ""));
							// Every launch in this class passes the request under the same
							// "SEND_REQUEST" key, serialized with Gson.
							b.putString("SEND_REQUEST",
									new Gson().toJson(model));
							Intent intent = new Intent();
							intent.putExtras(b);
							intent.setClass(instance, Random.class);
							startActivity(intent);
							} else {
								Toast.makeText(Favorite.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
							}

						}
						// Only the search action is reported as handled; other editor actions fall
						// through to default handling.
						return handled;
					}
				});
		// The grid icon and the nine tag views all dispatch through onClick, which switches on the
		// view id.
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

	private void findViewByIdOnClick(int id) {
		findViewById(id).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// Both search panels are hidden each time the activity comes back, so it always reopens
		// showing just the list.
		findViewById(R.id.search_layout).setVisibility(View.GONE);
		findViewById(R.id.search_box).setVisibility(View.GONE);
		// A task cancelled with AsyncTask.cancel gets onCancelled instead of onPostExecute. An
		// older, slower load therefore cannot overwrite the list built by the newer one.
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		task = new LoadFromDatabase();
		Utils.execute(task);
		// buildFavorites runs from onPostExecute, which reaches the main thread only after onResume
		// returns. So it always sees this refreshed displayHeight even though the task starts
		// first.
		loadDisplay();
		super.onResume();
	}
	
	

	@Override
	protected void onDestroy() {
		// Released only if getHelper was actually called during this activity's life.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		super.onDestroy();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Dialog creation by id is delegated entirely to DialogFactory.
		return DialogFactory.getDialog(this, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; anything else gets the superclass's answer.
		boolean rValue = true;

		// Activity finishing
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_search:
			View v = findViewById(R.id.search_layout);
			// Opening the search layout hides empty_text whether or not the list is empty.
			if (v.getVisibility() == View.GONE) {
				v.setVisibility(View.VISIBLE);
				findViewById(R.id.empty_text).setVisibility(View.GONE);
			} else {
				// Closing the search layout also hides the search box and shows empty_text again
				// when there are no favorites.
				v.setVisibility(View.GONE);
				findViewById(R.id.search_box).setVisibility(View.GONE);
				findViewById(R.id.empty_text).setVisibility(vines.isEmpty() ? View.VISIBLE : View.GONE);
			}
			break;

		default:
			rValue = super.onOptionsItemSelected(item);
		}
		return rValue;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.landing, menu);
		return true;
	}	
	/**
	 * The one load the activity keeps a handle on; onResume and the delete case both replace it
	 * after cancelling the old one.
	 */
	LoadFromDatabase task;
	/**
	 * Moves the database read off the main thread. onPreExecute and onPostExecute run on the main
	 * thread, where touching favVines and vines is allowed.
	 */
	public class LoadFromDatabase extends
			AsyncTask<Boolean, Void, List<VineEntry>> {

		@Override
		protected void onPreExecute() {
			// The old rows and list vanish before the read starts, so the screen is empty until
			// onPostExecute rebuilds it.
			favVines.removeAllViews();
			vines.clear();
		}

		@Override
		protected List<VineEntry> doInBackground(Boolean... params) {
			// If loadFav throws, this empty list is returned and buildFavorites shows empty_text.
			List<VineEntry> vines = new ArrayList<VineEntry>();
			try {
				vines =  getHelper().loadFav();
			} catch (Exception e) {
				// an empty list is shown if loading fails
			}
			return vines;
		}

		@Override
		protected void onPostExecute(List<VineEntry> result) {

			// This assigns the activity's field, not the local list in doInBackground.
			// buildFavorites then rebuilds every row from it.
			vines = result;
			buildFavorites();
		}

	}

	/**
	 * Groups the views of one row while buildFavorites fills them; a new holder is made per row
	 * and is not kept afterwards.
	 */
	public class ViewHolder {
		public TextView title;
		public ImageView user_image;
		public TextView duration;
		public ImageView del;
		public TextView userName;
	}

	@Override
	public void onClick(View view) {
		// A fresh model per click; only the branches that launch Random fill it in.
		RequestModel model = new RequestModel();
		switch (view.getId()) {
		case R.id.container:
			// Rows carry their VineEntry as a tag, set in buildFavorites. The same entry is tagged
			// on the delete icon for the delete_fav case.
			VineEntry vineEntry = (VineEntry) view.getTag();
			Bundle b = new Bundle();
			model.setScreenType(ScreenType.SINGLE);
			model.setVe(vineEntry);
			b.putString("SEND_REQUEST", new Gson().toJson(model));
			Intent intent = new Intent();
			intent.putExtras(b);
			intent.setClass(this, Random.class);
			startActivity(intent);
			break;
		// The delete runs synchronously on the main thread, then a full reload rebuilds every row
		// from the database rather than removing just this one view.
		case R.id.delete_fav:
			vineEntry = (VineEntry) view.getTag();
			getHelper().remove(vineEntry);
			 if (task != null) {
			 task.cancel(true);
			 task = null;
			 }
			 task = new LoadFromDatabase();
			 Utils.execute(task);
			break;
			
		// Each of tag_1 to tag_9 maps to one fixed keyword and follows the same pattern as the
		// typed search. Tapping tag_4, for example, sends a SEARCH request with keyword "howto",
		// or shows the toast if twitterKey is null.
		case R.id.tag_6:	
			if(application.twitterKey != null) {
			b = new Bundle();
			model.setScreenType(ScreenType.SEARCH);
			model.setSearchKeyword("magic");
			b.putString("SEND_REQUEST", new Gson().toJson(model));
			intent = new Intent();
			intent.putExtras(b);
			intent.setClass(this, Random.class);
			startActivity(intent);
			} else {
				Toast.makeText(Favorite.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
			}

			break;

		case R.id.tag_5:
			if(application.twitterKey != null) {
				b = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("fashion");
				b.putString("SEND_REQUEST", new Gson().toJson(model));
				intent = new Intent();
				intent.putExtras(b);
				intent.setClass(this, Random.class);
				startActivity(intent);
				} else {
					Toast.makeText(Favorite.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
				}

			break;

		case R.id.tag_4:
			if(application.twitterKey != null) {
				b = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("howto");
				b.putString("SEND_REQUEST", new Gson().toJson(model));
				intent = new Intent();
				intent.putExtras(b);
				intent.setClass(this, Random.class);
				startActivity(intent);
				} else {
					Toast.makeText(Favorite.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
				}

			break;

		case R.id.tag_3:
			if(application.twitterKey != null) {
				b = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("cute");
				b.putString("SEND_REQUEST", new Gson().toJson(model));
				intent = new Intent();
				intent.putExtras(b);
				intent.setClass(this, Random.class);
				startActivity(intent);
				} else {
					Toast.makeText(Favorite.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
				}

			break;
		case R.id.tag_2:
			if(application.twitterKey != null) {
				b = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("popular");
				b.putString("SEND_REQUEST", new Gson().toJson(model));
				intent = new Intent();
				intent.putExtras(b);
				intent.setClass(this, Random.class);
				startActivity(intent);
				} else {
					Toast.makeText(Favorite.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
				}

			break;
		case R.id.tag_1:
			if(application.twitterKey != null) {
				b = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("firstpost");
				b.putString("SEND_REQUEST", new Gson().toJson(model));
				intent = new Intent();
				intent.putExtras(b);
				intent.setClass(this, Random.class);
				startActivity(intent);
				} else {
					Toast.makeText(Favorite.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
				}

			break;
		case R.id.tag_7:
			if(application.twitterKey != null) {
				b = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("sports");
				b.putString("SEND_REQUEST", new Gson().toJson(model));
				intent = new Intent();
				intent.putExtras(b);
				intent.setClass(this, Random.class);
				startActivity(intent);
				} else {
					Toast.makeText(Favorite.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
				}

			break;
		case R.id.tag_8:
			if(application.twitterKey != null) {
				b = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("travel");
				b.putString("SEND_REQUEST", new Gson().toJson(model));
				intent = new Intent();
				intent.putExtras(b);
				intent.setClass(this, Random.class);
				startActivity(intent);
				} else {
					Toast.makeText(Favorite.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
				}

			break;
		case R.id.tag_9:
			if(application.twitterKey != null) {
				b = new Bundle();
				model.setScreenType(ScreenType.SEARCH);
				model.setSearchKeyword("pets");
				b.putString("SEND_REQUEST", new Gson().toJson(model));
				intent = new Intent();
				intent.putExtras(b);
				intent.setClass(this, Random.class);
				startActivity(intent);
				} else {
					Toast.makeText(Favorite.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
				}

			break;
		// Toggles the search box: GONE becomes VISIBLE, and any other state becomes GONE.
		case R.id.search_grid:
			View v = findViewById(R.id.search_box);

			if (v.getVisibility() == View.GONE) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
			break;
		}

	}

	/**
	 * Always starts by removing every row, so calling it twice does not duplicate entries. An
	 * empty vines list shows empty_text instead of rows.
	 */
	public void buildFavorites() {
		favVines.removeAllViews();
		if (vines.isEmpty()) {
			findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.empty_text).setVisibility(View.GONE);
			for (VineEntry vine : vines) {

				View v = getLayoutInflater().inflate(R.layout.list_item_fav,
						null);
				RelativeLayout imageBox = (RelativeLayout) v
						.findViewById(R.id.video_listing_main_box);
				// Integer division gives each row's image box a seventh of the screen height; for
				// a 1280-pixel-tall display, 1280 / 7 = 182 pixels.
				int height = displayHeight / 7;
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, height);
				param.addRule(RelativeLayout.CENTER_VERTICAL);
				imageBox.setLayoutParams(param);
				ViewHolder holder = new ViewHolder();
				holder.title = (TextView) v
						.findViewById(R.id.video_listing_item_title);
				holder.user_image = (ImageView) v
						.findViewById(R.id.video_listing_user_image);
				holder.del = (ImageView) v.findViewById(R.id.delete_fav);
				holder.userName = (TextView) v.findViewById(R.id.user_name);
				// The profile image URL and the target ImageView are handed to the shared
				// DrawableManager instance, which fills the view.
				DrawableManager.getInstance().fetchDrawableOnThread(
						vine.getProfile_image_url(), holder.user_image);

				// The same entry is attached to both the delete icon and the row root, so onClick
				// can recover it from whichever view was tapped.
				holder.del.setTag(vine);
				holder.del.setOnClickListener(instance);
				v.setTag(vine);
				v.setOnClickListener(instance);

				holder.userName.setText(vine.getFrom_user());

				// The description is preferred and the text is the fallback; either is parsed as
				// HTML, so markup and entities render instead of showing raw.
				if (vine.getDescription() != null) {
					holder.title
							.setText(Html.fromHtml(vine.getDescription()));
				} else {
					holder.title.setText(Html.fromHtml(vine.getText()));
				}

				// Rows are appended in the order loadFav returned them.
				favVines.addView(v);
			}
		}
	}

}
