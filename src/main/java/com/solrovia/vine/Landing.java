/*
 * Home screen that loads trending tags into a two-column list, gates the Twitter-dependent
 * features on the login label, and opens the Random activity with a Gson-encoded RequestModel for
 * random, friends, search and nearby requests. Before an ad-gated launch, the handler stores the
 * request type, and the keyword for searches, in fields. It then asks showAD whether an
 * interstitial is due. If no ad is due, resumeAfterAd runs at once; otherwise it runs later from
 * the interstitial's completed, dismissed or failed callback. Each onResume fetches the location
 * in the background, stores it in the UserPrefs preferences and, while no trends are shown, starts
 * the trend load, which also refreshes the ad configuration that showAD reads.
 */
package com.solrovia.vine;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torviren.ad.BFIOErrorCode;
import com.torviren.ad.BFIOInterstitial;
import com.torviren.ad.model.BFIOInterstitalAd;
import com.solrovia.twitter.TwitterApplication;
import com.solrovia.twitter.TwitterAuthListener;
import com.solrovia.vine.asynctask.Error;
import com.solrovia.vine.asynctask.TrendResponseNew;
import com.solrovia.vine.asynctask.Trends;
import com.solrovia.vine.http.APIManager;
import com.solrovia.vine.model.AdConfigResponse;
import com.solrovia.vine.model.AdSiteResponse;
import com.solrovia.vine.model.GeoDetails;
import com.solrovia.vine.model.RequestModel;
import com.solrovia.vine.model.RequestType;
import com.solrovia.vine.model.ScreenType;
import com.google.gson.Gson;
import com.melvator.vineflow.R;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Trend;

/**
 * This one instance is the click listener for every button and trend cell, the Near callback and
 * the interstitial listener, so all these events end up in this class.
 */
public class Landing extends SherlockActivity implements  View.OnClickListener,Near,BFIOInterstitial.InterstitialListener 
{
	View login;
	/**
	 * The label text is the login state: exactly "Log IN" means logged out, and every gate here
	 * compares against that string. Any other text, including "Log out" or "Log Out", counts as
	 * logged in.
	 */
	TextView login_textView;
	
	private EditText searchTextBox;
	SharedPreferences usrPref;	
	/**
	 * The most recent trend load, kept so that a new load can cancel it before starting.
	 */
	TrendLoadTask task;
	LinearLayout trendsLinearLayout;
	/**
	 * Trend entries on screen, replaced as a whole when a load succeeds; while the list is empty,
	 * each location update starts another trend load.
	 */
	List<Trends> trends = new ArrayList<Trends>();
	/**
	 * Set before the ad check and read later by resumeAfterAd, which may run from an ad callback
	 * after the click handler has returned; it decides which screen opens.
	 */
	private RequestType requestType;
	/**
	 * Search term for SEARCH requests, with every '#' already removed.
	 */
	private String keyword;
	VineApplication application;
	private TwitterApplication twitter;

	/**
	 * Created in onCreate with this activity as its listener and released in onDestroy.
	 */
	BFIOInterstitial interstitial;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		application = (VineApplication) getApplication();
		
		setContentView(R.layout.landing);
		
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#5e9981")));
		getSupportActionBar().setIcon(R.drawable.home_icon);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		login = findViewById(R.id.login_layout);
		login_textView = (TextView) findViewById(R.id.login_textView);
		

		// Holds the trend rows built by buildTrending; it is cleared before each load and each
		// rebuild.
		trendsLinearLayout = (LinearLayout) findViewById(R.id.trending_gridveiew);

		login.setOnClickListener(this);
		findViewById(R.id.fav_layout).setOnClickListener(this);
		findViewById(R.id.friends_layout).setOnClickListener(this);
		findViewById(R.id.random_layout).setOnClickListener(this);
		findViewById(R.id.near_layout).setOnClickListener(this);
		findViewById(R.id.settings_layout).setOnClickListener(this);
		
		setupSearchBox();

		interstitial = new BFIOInterstitial(this, this);
		
		// These prefs hold both the ad counter and the last known location.
		usrPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);

		// Twitter client built from the app's consumer key and secret; the listener set below
		// receives the outcome of authorize().
		twitter = new TwitterApplication(this, Constants.CONSUMER_KEY, Constants.CONSUMER_SECRET);

		twitter.setListener(new TwitterAuthListener() 
		{
			@Override
			public void onError(String value) {
				Toast.makeText(Landing.this, "Failed", Toast.LENGTH_LONG).show();
				Log.e("TWITTER", value);
				// A failed authorization discards any stored token and leaves the label as it was,
				// so the gated features stay locked.
				twitter.resetAccessToken();
			}

			@Override
			public void onComplete(String value) 
			{
				// On success the label moves away from "Log IN", which unlocks the gated features,
				// and the user's data is loaded into the application object.
				login_textView.setText("Log out");
				twitter.load(application);
			}
		});

		// Restores the label from a stored session at startup, because the click handlers read
		// only the label to decide whether the user is logged in.
		if (twitter.isLoggedIn()) 
		{
			login_textView.setText("Log Out");
			twitter.load(application);
		} 
		else 
		{
			login_textView.setText("Log IN");
		}
		
	}

	//Set up the search box and the tag shortcuts
	private void setupSearchBox() 
	{
		searchTextBox = (EditText) findViewById(R.id.search_edit);
		// Turns the keyboard's action key into a search key, whose action id the listener below
		// checks.
		searchTextBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) 
			{
				boolean handled = false;

				// Only the search action is consumed; any other action returns false and goes to
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					if(!login_textView.getText().equals("Log IN"))
					{
						// Removes every '#', so typing "#cats" or "cats" both search for "cats".
						keyword = searchTextBox.getText().toString().replaceAll("#", "");
						
						requestType = RequestType.SEARCH;
						
						// With the request recorded, either an ad is requested and resumeAfterAd
						// runs from its callback, or resumeAfterAd runs right away.
						if(showAD())
						{
							AdConfigResponse aConfigResponse = application.ad;
							String site_id = null;
							String bfio_app_id = null;
							// Picks the first site whose type matches "INTERSTITAL" ignoring case;
							// if none matches, both ids stay null and are passed to the request as
							// null.
							for(AdSiteResponse site : aConfigResponse.getSites())
							{
								if(site.getType().equalsIgnoreCase("INTERSTITAL"))
								{
									site_id = site.getSite_key();
									bfio_app_id = site.getBfio_appId();
									break;
								}
							}
							interstitial.requestInterstitial(bfio_app_id, site_id);
						}
						else
						{
							resumeAfterAd();
						}
					}
					else
						Toast.makeText(Landing.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
					
					handled = true;
				}
				return handled;
			}
		});
		
		// The search grid button toggles the search box; each tag button below goes to the same
		// onClick handler, which gives it a fixed keyword.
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
	 * Registers this activity as the click listener of the view with the given id.
	 */
	private void findViewByIdOnClick(int id) 
	{
		findViewById(id).setOnClickListener(this);
	}
	@Override
	protected void onResume()
	{
		// The location is fetched on every resume, and when it completes it also starts the trend
		// load while no trends are shown.
		Utils.execute(new LocationUpdateTask());
		
		// Both search panels are hidden each time the screen comes back to the foreground.
		findViewById(R.id.search_layout).setVisibility(View.GONE);
		findViewById(R.id.search_box).setVisibility(View.GONE);
		
		super.onResume();
	}


	@Override
	protected void onDestroy() 
	{
		// Releases the interstitial before the activity is torn down.
		interstitial.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	@Override
	public Dialog onCreateDialog(int id)
	{
		// Dialog creation is handed to DialogFactory, keyed by the dialog id.
		return DialogFactory.getDialog(this, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		
		switch (item.getItemId()) 
		{
		case R.id.menu_search:
			// The search icon toggles the outer search panel; hiding the panel also hides the
			// inner search box.
			View v = findViewById(R.id.search_layout);
			if(v.getVisibility() == View.GONE)
				v.setVisibility(View.VISIBLE);
			else
			{
				v.setVisibility(View.GONE);
				findViewById(R.id.search_box).setVisibility(View.GONE);
			}
			break;

		// The home icon is consumed without any action.
		case android.R.id.home:
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.landing, menu);
		return true;
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.near_layout:
			
			// Nearby needs a login; the dialog receives the preferences and this activity, which
			// implements searchNear for nearby results.
			if(!login_textView.getText().equals("Log IN"))
			{
				NearByDialog dialog = new NearByDialog(this, usrPref, this);
				dialog.show();
			}
			else
				Toast.makeText(Landing.this, "Twitter log in is required to see Vines Near me", Toast.LENGTH_LONG).show();
			
			
			break;

		case R.id.random_layout:
			// Random needs neither a login nor a keyword, so only the request type is recorded
			// before the ad check.
			requestType = RequestType.RANDOM;
			if(showAD())
			{
				AdConfigResponse aConfigResponse = application.ad;
				String site_id = null;
				String bfio_app_id = null;
				for(AdSiteResponse site : aConfigResponse.getSites())
				{
					if(site.getType().equalsIgnoreCase("INTERSTITAL"))
					{
						site_id = site.getSite_key();
						bfio_app_id = site.getBfio_appId();
						break;
					}
				}
				interstitial.requestInterstitial(bfio_app_id, site_id);
			}
			else
			{
				resumeAfterAd();
			}
			break;

		case R.id.friends_layout:
			// Friends is gated on the login label like search, but it needs no keyword.
			if(!login_textView.getText().equals("Log IN"))
			{
				requestType = RequestType.FRIENDS;
				
				if(showAD())
				{
					AdConfigResponse aConfigResponse = application.ad;
					String site_id = null;
					String bfio_app_id = null;
					for(AdSiteResponse site : aConfigResponse.getSites())
					{
						if(site.getType().equalsIgnoreCase("INTERSTITAL"))
						{
							site_id = site.getSite_key();
							bfio_app_id = site.getBfio_appId();
							break;
						}
					}
					interstitial.requestInterstitial(bfio_app_id, site_id);
				}
				else
				{
					resumeAfterAd();
				}
			}
			else
				Toast.makeText(Landing.this, "Twitter log in is required to see Vines from Friends", Toast.LENGTH_LONG).show();
			
			break;

		case R.id.settings_layout:
			Intent intent = new Intent();
			intent.setClass(this, Settings.class);
			startActivity(intent);
			break;

		case R.id.login_layout:
			// When logged out, any stale token is dropped before authorization starts, and the
			// result arrives in the listener set in onCreate. When logged in, dropping the token
			// and restoring "Log IN" is the whole logout.
			if(login_textView.getText().equals("Log IN"))
			{
				twitter.resetAccessToken();
				twitter.authorize();
			}
			else
			{
				twitter.resetAccessToken();
				login_textView.setText("Log IN");
			}
			
			
			break;

		case R.id.fav_layout:
			Intent intent1 = new Intent();
			intent1.setClass(this, Favorite.class);
			startActivity(intent1);
			break;
		// Each tag button runs the same flow as a typed search but with a fixed keyword, from
		// tag_1 searching "firstpost" to tag_9 searching "pets".
		case R.id.tag_1:

			if(!login_textView.getText().equals("Log IN"))
			{

				keyword = "firstpost";
				
				requestType = RequestType.SEARCH;
				
				
				if(showAD())
				{
					AdConfigResponse aConfigResponse = application.ad;
					String site_id = null;
					String bfio_app_id = null;
					for(AdSiteResponse site : aConfigResponse.getSites())
					{
						if(site.getType().equalsIgnoreCase("INTERSTITAL"))
						{
							site_id = site.getSite_key();
							bfio_app_id = site.getBfio_appId();
							break;
						}
					}
					interstitial.requestInterstitial(bfio_app_id, site_id);
				}
				else
				{
					resumeAfterAd();
				}
			}
			else
			{
				Toast.makeText(Landing.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.tag_2:

			if(!login_textView.getText().equals("Log IN"))
			{
				keyword = "popular";
				
				requestType = RequestType.SEARCH;
				
				if(showAD())
				{
					AdConfigResponse aConfigResponse = application.ad;
					String site_id = null;
					String bfio_app_id = null;
					for(AdSiteResponse site : aConfigResponse.getSites())
					{
						if(site.getType().equalsIgnoreCase("INTERSTITAL"))
						{
							site_id = site.getSite_key();
							bfio_app_id = site.getBfio_appId();
							break;
						}
					}
					interstitial.requestInterstitial(bfio_app_id, site_id);
				}
				else
				{
					resumeAfterAd();
				}
			}
			else
			{
				Toast.makeText(Landing.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.tag_3:

			if(!login_textView.getText().equals("Log IN"))
			{				
				keyword = "cute";
				requestType = RequestType.SEARCH;
				
				if(showAD())
				{
					AdConfigResponse aConfigResponse = application.ad;
					String site_id = null;
					String bfio_app_id = null;
					for(AdSiteResponse site : aConfigResponse.getSites())
					{
						if(site.getType().equalsIgnoreCase("INTERSTITAL"))
						{
							site_id = site.getSite_key();
							bfio_app_id = site.getBfio_appId();
							break;
						}
					}
					interstitial.requestInterstitial(bfio_app_id, site_id);
				}
				else
				{
					resumeAfterAd();
				}
			}
			else
			{
				Toast.makeText(Landing.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.tag_4:

			if(!login_textView.getText().equals("Log IN"))
			{				
				keyword = "howto";
				
				requestType = RequestType.SEARCH;
				
				if(showAD())
				{
					AdConfigResponse aConfigResponse = application.ad;
					String site_id = null;
					String bfio_app_id = null;
					for(AdSiteResponse site : aConfigResponse.getSites())
					{
						if(site.getType().equalsIgnoreCase("INTERSTITAL"))
						{
							site_id = site.getSite_key();
							bfio_app_id = site.getBfio_appId();
							break;
						}
					}
					interstitial.requestInterstitial(bfio_app_id, site_id);
				}
				else
				{
					resumeAfterAd();
				}
			}
			else
			{
				Toast.makeText(Landing.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.tag_5:
			if(!login_textView.getText().equals("Log IN"))
			{

				keyword = "fashion";
				
				
				requestType = RequestType.SEARCH;
				
				if(showAD())
				{
					AdConfigResponse aConfigResponse = application.ad;
					String site_id = null;
					String bfio_app_id = null;
					for(AdSiteResponse site : aConfigResponse.getSites())
					{
						if(site.getType().equalsIgnoreCase("INTERSTITAL"))
						{
							site_id = site.getSite_key();
							bfio_app_id = site.getBfio_appId();
							break;
						}
					}
					interstitial.requestInterstitial(bfio_app_id, site_id);
				}
				else
				{
					resumeAfterAd();
				}
			}
			else
			{
				Toast.makeText(Landing.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.tag_6:

			if(!login_textView.getText().equals("Log IN"))
			{
				keyword = "magic";
				
				
				requestType = RequestType.SEARCH;
				
				if(showAD())
				{
					AdConfigResponse aConfigResponse = application.ad;
					String site_id = null;
					String bfio_app_id = null;
					for(AdSiteResponse site : aConfigResponse.getSites())
					{
						if(site.getType().equalsIgnoreCase("INTERSTITAL"))
						{
							site_id = site.getSite_key();
							bfio_app_id = site.getBfio_appId();
							break;
						}
					}
					interstitial.requestInterstitial(bfio_app_id, site_id);
				}
				else
				{
					resumeAfterAd();
				}
			}
			else
			{
				Toast.makeText(Landing.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.tag_7:

			if(!login_textView.getText().equals("Log IN"))
			{				
				keyword = "sports";
				
				requestType = RequestType.SEARCH;
				
				if(showAD())
				{
					AdConfigResponse aConfigResponse = application.ad;
					String site_id = null;
					String bfio_app_id = null;
					for(AdSiteResponse site : aConfigResponse.getSites())
					{
						if(site.getType().equalsIgnoreCase("INTERSTITAL"))
						{
							site_id = site.getSite_key();
							bfio_app_id = site.getBfio_appId();
							break;
						}
					}
					interstitial.requestInterstitial(bfio_app_id, site_id);
				}
				else
				{
					resumeAfterAd();
				}
			}
			else
			{
				Toast.makeText(Landing.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
			}			
			break;
			
		case R.id.tag_8:

			if(!login_textView.getText().equals("Log IN"))
			{
				keyword = "travel";				
				
				requestType = RequestType.SEARCH;
				
				if(showAD())
				{
					AdConfigResponse aConfigResponse = application.ad;
					String site_id = null;
					String bfio_app_id = null;
					for(AdSiteResponse site : aConfigResponse.getSites())
					{
						if(site.getType().equalsIgnoreCase("INTERSTITAL"))
						{
							site_id = site.getSite_key();
							bfio_app_id = site.getBfio_appId();
							break;
						}
					}
					interstitial.requestInterstitial(bfio_app_id, site_id);
				}
				else
				{
					resumeAfterAd();
				}
			}
			else
			{
				Toast.makeText(Landing.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.search_grid:
			
			// Shows the inner search box when it is hidden and hides it otherwise.
			View layout = findViewById(R.id.search_box);
			
			if(layout.getVisibility() == View.GONE)
			{
				layout.setVisibility(View.VISIBLE);				
			}
			else
				layout.setVisibility(View.GONE);
			break;
			
		case R.id.tag_9:

			if(!login_textView.getText().equals("Log IN"))
			{
				keyword = "pets";				
				
				requestType = RequestType.SEARCH;
				

				if(showAD())
				{
					AdConfigResponse aConfigResponse = application.ad;
					String site_id = null;
					String bfio_app_id = null;
					for(AdSiteResponse site : aConfigResponse.getSites())
					{
						if(site.getType().equalsIgnoreCase("INTERSTITAL"))
						{
							site_id = site.getSite_key();
							bfio_app_id = site.getBfio_appId();
							break;
						}
					}
					interstitial.requestInterstitial(bfio_app_id, site_id);
				}
				else
				{
					resumeAfterAd();
				}
			}
			else
			{
				Toast.makeText(Landing.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.text_1:
		case R.id.text_2:
			if(!login_textView.getText().equals("Log IN"))
			{
				// Trend cells built by buildTrending carry their Trends object as the view tag;
				// its tag text with every '#' removed becomes the keyword.
				Trends trend = (Trends)v.getTag();
				keyword = trend.getTag().replaceAll("#", "");			
				
				requestType = RequestType.SEARCH;
				
				if(showAD())
				{
					AdConfigResponse aConfigResponse = application.ad;
					String site_id = null;
					String bfio_app_id = null;
					for(AdSiteResponse site : aConfigResponse.getSites())
					{
						if(site.getType().equalsIgnoreCase("INTERSTITAL"))
						{
							site_id = site.getSite_key();
							bfio_app_id = site.getBfio_appId();
							break;
						}
					}
					interstitial.requestInterstitial(bfio_app_id, site_id);
				}
				else
				{
					resumeAfterAd();
				}
			}
			else
			{
				Toast.makeText(Landing.this, "Twitter log in is required to search Vines", Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}

	}
	
	//to display ad
	public boolean showAD()
	{
		// Counts gated actions in the "AD" preference. With ad_frequency 3, calls one to three
		// read 0, 1, 2, store 1, 2, 3 and return false; the fourth reads 3, resets the count to 0
		// and returns true, so an ad is due once every four actions.
		boolean showAd = false;
		
		try {
			
			// With no ad configuration loaded yet, or a status other than "ENABLED" (ignoring
			// case), the counter is left untouched and no ad is due.
			if(application.ad != null && application.ad.getAdStatus().equalsIgnoreCase("ENABLED"))
			{
				int count = usrPref.getInt("AD", 0);
			
				if(count >= application.ad.getAd_frequency()) // display advertisement
				{
					showAd = true;
					
					Editor editor = usrPref.edit();
					// The counter is reset as soon as an ad is due, before it is known whether the
					// ad loads.
					editor.putInt("AD", 0);
					editor.commit();	
				
				}
				else
				{
					count++;
					Editor editor = usrPref.edit();
					editor.putInt("AD", count);
					editor.commit();
				}
			}
		} catch (Exception e) { 
		}
		
		// Any exception while reading the configuration or the preferences yields false, so the
		// caller goes straight to resumeAfterAd.
		return showAd;
	}
	
	/**
	 * Inflate Trending vines
	 */
	public void buildTrending() 
	{
		// Rebuilds from scratch with two trends per row. With 5 trends, i takes 0, 2 and 4, giving
		// three rows; on the last row i+1 equals 5, so the second cell keeps the layout's own
		// content and gets no tag or listener.
		trendsLinearLayout.removeAllViews();
		
		for(int i = 0; i < trends.size(); i+=2)
		{
			View cellLayout = getLayoutInflater().inflate(R.layout.trend_list_item_duo, null);
			TextView item1 = (TextView) cellLayout.findViewById(R.id.text_1);
			TextView item2 = (TextView) cellLayout.findViewById(R.id.text_2);
			
			item1.setText(trends.get(i).getTag());
			// Storing the Trends object as the view tag lets onClick recover the keyword from the
			// clicked cell.
			item1.setTag(trends.get(i));
			item1.setOnClickListener(this);
			
			if(i+1 != trends.size())
			{
				item2.setText(trends.get(i+1).getTag());
				item2.setTag(trends.get(i+1));
				item2.setOnClickListener(this);
			}
			
			trendsLinearLayout.addView(cellLayout);
		}
	}
	
	/**
	 * List adapter over the same trends list the activity fills.
	 */
	public class TrendAdaptor extends BaseAdapter implements ListAdapter 
	{
		LayoutInflater inflater = getLayoutInflater();
		
		@Override
		public int getCount() 
		{
			return trends.size();
		}

		@Override
		public Object getItem(int position) 
		{
			// A position outside the list yields null instead of throwing.
			Object item = null;
			try 
			{
				 item= trends.get(position);
			} catch (Exception e) {
			}
			
			return item;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Trend trend = (Trend) getItem(position);
			
			// A new row is inflated on each call; convertView is not reused.
			View cellLayout = inflater.inflate(R.layout.trend_list_item, null);

			TextView item = (TextView) cellLayout.findViewById(R.id.trend_text);
			
			item.setText(trend.getName());

			return cellLayout;
		}

		public boolean areAllItemsSelectable() 
		{
			return true;
		}

		public boolean isSelectable(int position) 
		{
			return true;
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
			return false;
		}
	}
	
	public class TrendLoadTask extends AsyncTask<Boolean, Void, TrendResponseNew> 
	{
		@Override
		protected void onPreExecute() 
		{
			// Runs on the UI thread before the network work: it shows the spinner and clears the
			// old rows.
			findViewById(R.id.trending_progressbar).setVisibility(View.VISIBLE);
			trendsLinearLayout.removeAllViews();
		}

		@Override
		protected TrendResponseNew doInBackground(Boolean... params) 
		{
			TrendResponseNew trendResponse = null;
			
			try 
			{
				// A failed trend fetch becomes a response that carries an INFO_NOT_RECEIVED error,
				// so onPostExecute can tell failure apart by its error field.
				trendResponse = APIManager.getTrendsBackend();
			} catch (Exception e) {
				Error vineError = new Error(Error.ErrorType.INFO_NOT_RECEIVED); 
				trendResponse = new TrendResponseNew(vineError);				
			}
			
			try 
			{
				// The ad configuration is refreshed along with the trends. If that fails,
				// application.ad keeps its previous value, which is null before any successful
				// load, and showAD then reports no ad.
				application.ad = APIManager.getAdConfig();
			} catch (Exception e) { }
			
			return trendResponse;
		}

		@Override
		protected void onPostExecute(TrendResponseNew result) 
		{
			try 
			{
				
				findViewById(R.id.trending_progressbar).setVisibility(View.GONE);
				
				// Rows are rebuilt only for a response without an error. On error the spinner is
				// hidden and trends keeps its old content, so while it is empty the next location
				// update tries again.
				if(result.getError() == null)
				{
					
					trends = result.getEntries();
					buildTrending();
					
				}
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void searchNear(Integer miles) 
	{
		// Builds a NEARME request from the last stored coordinates, with fixed defaults until
		// LocationUpdateTask has saved a location, and the radius in miles, then opens Random
		// without any ad check.
		Bundle bundle = new Bundle();

		RequestModel model = new RequestModel();

		model.setScreenType(ScreenType.NEARME);					
		model.setLat(usrPref.getFloat(Constants.PLACE_PREF_LAT, 40.71435F));
		model.setLng(usrPref.getFloat(Constants.PLACE_PREF_LONG, -74.005974F));
		model.setRadius(miles);
				
		// Every screen launched from here receives its request as Gson JSON under the
		// "SEND_REQUEST" extra.
		bundle.putString("SEND_REQUEST", new Gson().toJson(model));

		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(this, Random.class);
		startActivity(intent);
	}

	@Override
	public void onInterstitialClicked() 
	{
		
	}

	@Override
	public void onInterstitialCompleted() 
	{
		// Completion, dismissal and failure all continue to the pending request, so the user
		// reaches the chosen screen whether or not the ad played.
		resumeAfterAd();
	}

	@Override
	public void onInterstitialDismissed() 
	{
		resumeAfterAd();
	}

	@Override
	public void onInterstitialFailed(BFIOErrorCode errorCode) 
	{
		resumeAfterAd();
	}

	@Override
	public void onInterstitialStarted() 
	{
		
	}

	@Override
	public void onReceiveInterstitial(BFIOInterstitalAd ad) 
	{
		// A loaded ad is shown at once; the pending request continues only from the completion,
		// dismissal or failure callback.
		interstitial.showInterstitial(ad);
	}
	
	private void resumeAfterAd() 
	{

		try
		{
			// Opens Random with a request built from requestType and, for SEARCH, from keyword.
			// NEAR opens nothing here, since nearby requests go through searchNear. A null
			// requestType throws in the switch and the outer catch swallows it, so nothing opens.
			RequestModel model = new RequestModel();

			switch (requestType)
			{
			
			case NEAR:
				break;

			case RANDOM:
				Bundle bundle = new Bundle();
				try 
				{							
					model.setScreenType(ScreenType.RANDOM);
					bundle.putString("SEND_REQUEST", new Gson().toJson(model));

					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(this, Random.class);
					startActivity(intent);
				}
				catch(Exception e) { }	
				
				break;
				
			case FRIENDS:
				
				bundle = new Bundle();
				try 
				{							
					model.setScreenType(ScreenType.FRIENDS);
					bundle.putString("SEND_REQUEST", new Gson().toJson(model));
	
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(this, Random.class);
					startActivity(intent);
				}
				catch(Exception e) { }			
		
				break;
			case SEARCH:

				bundle = new Bundle();
				try 
				{							
					model.setScreenType(ScreenType.SEARCH);					
					// The keyword set by the click or search handler before the ad check is
					// carried into the request here.
					model.setSearchKeyword(keyword);
					
					bundle.putString("SEND_REQUEST", new Gson().toJson(model));
	
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(this, Random.class);
					startActivity(intent);
				}
				catch(Exception e) { }
				break;					
			}
		}
		catch(Exception e)
		{
		}
		
	}
	
	public class LocationUpdateTask extends AsyncTask<Boolean, Void, GeoDetails>
	{
		@Override
		protected GeoDetails doInBackground(Boolean... params) 
		{			
			GeoDetails location = null;
			
			try 
			{
				// On failure location stays null, and the stored place, latitude and longitude
				// keep their previous values.
				location = APIManager.getLocation();
			} catch (Exception e) { }
			
			return location;
		}
		
		@Override
		protected void onPostExecute(GeoDetails result) 
		{
			if(result != null)
			{
				Editor editor = usrPref.edit();
				// Stores the place as the city name and country code joined by a comma, plus the
				// coordinates that searchNear reads later.
				editor.putString(Constants.PLACE_PREF, result.getCityName() + ", " + result.getCountryCode());
				editor.putFloat(Constants.PLACE_PREF_LAT, result.getLatitude());
				editor.putFloat(Constants.PLACE_PREF_LONG, result.getLongitude());
				editor.commit();
			}
			
			
			// Trends are loaded only while none are shown, so after one successful load later
			// resumes no longer reload; a previous load that is still running is cancelled first.
			if(trends.isEmpty())
			{
				if(task != null)
				{
					task.cancel(true);
					task = null;
				}
				task = new TrendLoadTask(); 
				Utils.execute(task);
			}
		}
	}
}
