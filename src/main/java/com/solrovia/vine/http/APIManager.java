/*
 * Builds request URLs for a backend service and for public Twitter and Yahoo APIs, fetches the
 * response text over HttpURLConnection, and maps the JSON into model objects with Gson. Backend
 * calls go through fetchFromUrl or postURL, which sign the URL with addSecuirtyModel before
 * connecting. Third-party calls go through fetchFromUrlNS unsigned. Some Twitter calls use
 * twitter4j with the app consumer key and the user's token pair instead of HTTP here. The URL
 * templates are static strings filled with String.format, and parameters are appended with "&".
 */
package com.solrovia.vine.http;

import com.solrovia.utils.Base64;
import com.solrovia.vine.Constants;
import com.solrovia.vine.VineUtils;
import com.solrovia.vine.asynctask.TrendResponse;
import com.solrovia.vine.asynctask.TrendResponseNew;
import com.solrovia.vine.asynctask.VineResponse;
import com.solrovia.vine.model.AdConfigResponse;
import com.solrovia.vine.model.GeoDetails;
import com.solrovia.vine.model.Query;
import com.solrovia.vine.model.SearchResult;
import com.solrovia.vine.model.TrendTResponse;
import com.solrovia.vine.model.TwitterKey;
import com.solrovia.vine.model.VineEntry;
import com.solrovia.vine.model.YahooResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class APIManager {
	
	private static final String app_key = "YOUR_APP_KEY";
	/**
	 * The backend base is read from the "vine.backend" system property, with a default. Every
	 * backend template below is built from it during class initialization, so the property must be
	 * set before this class loads.
	 */
	private static final String BACKEND = System.getProperty("vine.backend", "http://203.0.113.10");
	private  static String twitterURL = BACKEND + "/vf/vines/get?";						     //raw twitter request
	/**
	 * The "1=1" gives the query a first parameter, so the "&timestamp" added by addSecuirtyModel
	 * and any later "&" parameters still form a valid query string.
	 */
	private  static String locationURL = BACKEND + "/vf/vines/location?1=1";				 //locaiton sync
	/**
	 * The three %s slots are filled in order with token, secret and user_id. Optional parameters
	 * are then appended with "&".
	 */
	private  static String searchURL = BACKEND + "/vf/vines/search_v2?token=%s&secret=%s&user_id=%s";			 //search backend
	private  static String nearURL = BACKEND + "/vf/vines/near_v2?token=%s&secret=%s&user_id=%s";//near me request
	private  static String friendsURL = BACKEND + "/vf/vines/friends?token=%s&secret=%s&user_id=%s";				 //frinds request
	public static String details = BACKEND + "/vf/vines/detail?id=%s&sourceURL=%s";			  //detial request
	public static String trends = BACKEND + "/vf/vines/trends?1=1";							 //trends 
	/**
	 * getTrends fills the %s with "1".
	 */
	public static String trendURL = "https://api.twitter.com/1/trends/%s.json";						 //twitter trend api
	public static String yahooPlaceAPI = "http://query.yahooapis.com/v1/public/yql?q=%s&format=json"; //place name req
	/**
	 * Filled with the latitude and longitude, then URL-encoded as a whole and placed in the q
	 * parameter of yahooPlaceAPI.
	 */
	public static String yahoo_select = "select * from geo.placefinder where text=\"%s,%s\" and gflags=\"R\""; //place name sub
	
	
	public static VineResponse getVineEntries(String pn,String rpp,String resultType) {

		// twitterURL already ends in "?", so pn=2 and rpp=20 give ".../get?pn=2&rpp=20" before
		// signing.
		String url = twitterURL + "pn=" + pn 
								+ "&" +"rpp="+ rpp;


		VineResponse result = new VineResponse();
		// The parsed SearchResult is kept whole and also as its entry list.
		SearchResult searchResult = buildGSON().fromJson(fetchFromUrl(url),SearchResult.class);
		result.setResult(searchResult.getEntries());
		result.setSearchResult(searchResult);
		return result;
	
	}
	
	public static GeoDetails getLocation(){
		return buildGSON().fromJson(fetchFromUrl(locationURL),GeoDetails.class);
		
	}
	
	public static VineResponse searchVineEntries(String token, String secret,String user_id,String query,Long maxID,String lang) {
		// token and secret are URL-encoded but user_id is inserted as given.
		StringBuffer url = new StringBuffer(String.format(searchURL, URLEncoder.encode(token),URLEncoder.encode(secret),user_id));
		
		if(maxID != null){
			url.append("&maxID="+maxID);
		}
		// A query that is blank or only whitespace is left out entirely.
		if(query != null && !query.trim().equals("")){
			url.append("&query="+URLEncoder.encode(query));
		}
		if(lang != null){
			url.append("&lang="+URLEncoder.encode(lang));
		}
		VineResponse result = new VineResponse();
		SearchResult searchResult = buildGSON().fromJson(fetchFromUrl(url.toString()),SearchResult.class);
		result.setResult(searchResult.getEntries());
		result.setSearchResult(searchResult);
		return result;
	
	}
	
	public static VineResponse nearMe(String token, String secret,String user_id, Float lat, Float lng, Integer radius,Long maxID) {
		
		StringBuffer url = new StringBuffer(String.format(nearURL, URLEncoder.encode(token),URLEncoder.encode(secret), user_id));
		
		// Location parameters are sent only as a pair. For example, lat 1.5, lng 2.0 and a null
		// radius append "&lat=1.5&lng=2.0&radius=500", while a missing coordinate sends no
		// location at all.
		if(lat != null && lng != null){
			url.append("&lat="+ lat + "&lng=" + lng);
			
			if(radius != null){
				url.append("&radius="+radius);
			}else {
				url.append("&radius=500");
			}
		}
			
		VineResponse result = new VineResponse();
		SearchResult searchResult = buildGSON().fromJson(fetchFromUrl(url.toString()),SearchResult.class);
		result.setResult(searchResult.getEntries());
		result.setSearchResult(searchResult);
		return result;
	}
	
	public static VineResponse getFollowing(String token,String secret,String user_id,Long maxId) {
		
		VineResponse result = new VineResponse();
		
		try {
			// Unlike the other templates, these arguments are not URL-encoded.
			String url = String.format(friendsURL, token,secret,user_id);

			String response = fetchFromUrl(url);
			SearchResult resultBuild = buildGSON().fromJson(response,SearchResult.class);

			result.setResult(resultBuild.getEntries());
			result.setLimitReached(resultBuild.isLimitReached());
			result.setTotal(resultBuild.getTotal());
			
		} catch(Exception e) {
			result.setError(new com.solrovia.vine.asynctask.Error(com.solrovia.vine.asynctask.Error.ErrorType.INFO_NOT_RECEIVED));
		}
		
		return result;	
	}
	
	public static VineResponse getFollowingOld(String token,String secret,String user_id,Long maxId) {
		
		VineResponse result = new VineResponse();
				
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(Constants.CONSUMER_KEY)
				.setOAuthConsumerSecret(Constants.CONSUMER_SECRET)
				.setOAuthAccessToken(token)
				.setOAuthAccessTokenSecret(secret);


		Twitter twitter = new TwitterFactory(cb.build()).getInstance();

		int pageNumber = 1;
		// Page 1 is loaded before the loop. The loop then fetches pages 2 to 5: after page 5,
		// pageNumber becomes 6 and the check stops it. That gives at most five pages.
		result =  VineUtils.getTimeLine(twitter,pageNumber);
		pageNumber++;
		
		while(true) {

			if(!fetchMoreVines(result,twitter,pageNumber)){
				break;				
			}
			pageNumber++;
			
			if(pageNumber > 5) {
				break;
			}
			
		}
		
		return result;
		
	}

	/**
	 * Mutates result in place by appending the new page's entries to its list and copying the
	 * limit flag. It returns true, so paging continues, only when a page was fetched and
	 * result.getTotal() is at least 200. When the limit was already reached and nothing was
	 * collected, it records a RATE_LIMIT error and returns false.
	 */
	private static boolean fetchMoreVines(VineResponse result,Twitter twitter,int pageNumber) {
		
		boolean moreAvailable = false;
		if(!result.isLimitReached()) {
			
			VineResponse temp =  VineUtils.getTimeLine(twitter, pageNumber);
			result.getResult().addAll(temp.getResult());			
			result.setLimitReached(temp.isLimitReached());
			
			if(result.getTotal() >= 200){
				moreAvailable = true;
			}
		}else if(result.getResult().isEmpty()){
			result.setError(new com.solrovia.vine.asynctask.Error(com.solrovia.vine.asynctask.Error.ErrorType.RATE_LIMIT));
			
		}
		return moreAvailable;
	}

	public static TrendResponse getTrends(TwitterKey key,Double lat,Double lng) {
		
		TrendResponse result = new TrendResponse();
		// With a key, trends come through authenticated twitter4j calls, by location when both
		// coordinates are given and worldwide otherwise. Without a key, the public trend URL is
		// fetched unsigned.
		if(key != null) { //logged in 
			
			ConfigurationBuilder cb = new ConfigurationBuilder();
			cb.setOAuthConsumerKey(Constants.CONSUMER_KEY)
					.setOAuthConsumerSecret(Constants.CONSUMER_SECRET)
					.setOAuthAccessToken(key.getKey())
					.setOAuthAccessTokenSecret(key.getSecret());
			
	
			Twitter twitter = new TwitterFactory(cb.build()).getInstance();
	
			
			
			if(lat != null && lng != null){  
				result =  VineUtils.getTrendsByLocation(twitter,lat,lng);
				 
			}else {
				result = VineUtils.getTrendsByWordwide(twitter);
			}
		}else{ //not logged in 
			if(lat != null && lng != null){  
				String response = fetchFromUrlNS(String.format(APIManager.trendURL, "1"));
				List<TrendTResponse> trend = new Gson().fromJson(response, new TypeToken<List<TrendTResponse>>(){}.getType());
				// Only the first TrendTResponse's trends are used. An empty list leaves the result
				// without trends.
				if(!trend.isEmpty()){
					result.setResult(trend.get(0).getTrends());
				}
				 
			}else {
				String response= fetchFromUrlNS(String.format(APIManager.trendURL, "1"));
				List<TrendTResponse> trend = new Gson().fromJson(response, new TypeToken<List<TrendTResponse>>(){}.getType());
				if(!trend.isEmpty()){
					result.setResult(trend.get(0).getTrends());
				}
				
			}
		}
		
		return result;
	}
	
	public static TrendResponseNew getTrendsBackend(){
		return buildGSON().fromJson(fetchFromUrl(trends),TrendResponseNew.class);
	}
	
	public static Query getPlace(Double lat ,Double lng){
		
		// For lat 1.5 and lng 2.0, the select text becomes text="1.5,2.0". Both values must be
		// non-null because toString is called on them.
		String response = APIManager
				.fetchFromUrlNS(String.format(APIManager.yahooPlaceAPI,URLEncoder.encode(String.format(APIManager.yahoo_select,lat.toString() ,  lng.toString()))));

		YahooResponse yr = new Gson().fromJson(response, YahooResponse.class);
		
		return yr.getQuery();
	}
	
	public static VineResponse getUserVines(String token,String secret,long user_id) {
		VineResponse result = new VineResponse();
				
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(Constants.CONSUMER_KEY)
		.setOAuthConsumerSecret(Constants.CONSUMER_SECRET)
		.setOAuthAccessToken(token)
		.setOAuthAccessTokenSecret(secret);
		
		Twitter twitter = new TwitterFactory(cb.build()).getInstance();
		// Only the first page of the user's timeline is requested.
		return VineUtils.getUserTimeLine(twitter,1,user_id);
	}

	
	public static VineEntry getDetail(String id,String sourceURL) {
		
		// sourceURL is URL-encoded, but id is inserted as given.
		String url = String.format(details, id, URLEncoder.encode(sourceURL));
		return buildGSON().fromJson(fetchFromUrl(url), VineEntry.class);
	}
	
	/**
	 * Performs a signed GET and returns the body as a UTF-8 string. Exceptions from signing, URL
	 * building or reading are caught and leave the result null.
	 */
	public static String fetchFromUrl(String url) {
		String response = null;
		HttpURLConnection urlConnection = null;
		try {
			String securedUrl = addSecuirtyModel(url);
			URL urlObject = new URL(securedUrl);
			urlConnection = (HttpURLConnection) urlObject.openConnection();
			response = convertStreamToString(urlConnection.getInputStream());
		} catch (Exception e) {
			e.getMessage();
		} finally {
			urlConnection.disconnect();
		}
		return response;
	}
	
	/**
	 * Same as fetchFromUrl but without the access_key signature. It is used for the Twitter and
	 * Yahoo public endpoints.
	 */
	public static String fetchFromUrlNS(String url) {
		String response = null;
		HttpURLConnection urlConnection = null;
		try {
			URL urlObject = new URL(url);
			urlConnection = (HttpURLConnection) urlObject.openConnection();
			response = convertStreamToString(urlConnection.getInputStream());
		} catch (Exception e) {
			e.getMessage();
		} finally {
			urlConnection.disconnect();
		}
		return response;
	}
	

	
	/**
	 * Signs the URL, writes data as the request body and returns the response text.
	 * data.getBytes() encodes with the platform default charset. Errors are swallowed and yield
	 * null. In finally, the body stream is closed and the connection disconnected only if they
	 * were opened.
	 */
	public static String postURL(String url,String data){
		
		String response = null;
		OutputStream wr = null;
		HttpURLConnection conn = null;
		
		try {
			
			String securedUrl = addSecuirtyModel(url);
			URL urlObject = new URL(securedUrl);
			conn = (HttpURLConnection) urlObject.openConnection();
			conn.setDoOutput(true);
			wr = conn.getOutputStream();
			wr.write(data.getBytes());	
			response = convertStreamToString(conn.getInputStream());
			
		} catch (Exception e) {
			
		} finally {
			if(wr != null) {
				try {
					wr.close();
				} catch (IOException e) {

				}				
			}
			if(conn != null) {
				conn.disconnect();
			}
		}
		return response;
	}
	
	/**
	 * Decodes the stream as UTF-8 in 1024-char chunks into a StringWriter. The input stream is
	 * closed even when reading throws. A null stream gives null.
	 */
	private  static String convertStreamToString (InputStream inputStream) throws IOException {
		String result = null;
		if (inputStream != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				inputStream.close();
			}
			result = writer.toString();
		} else {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * A new Gson and DateFormat are built on each call, so the formatter is never shared between
	 * threads. Dates are parsed in the "Zulu" zone.
	 */
	private static Gson buildGSON() {
	    GsonBuilder gsonBuilder = new GsonBuilder();
	    final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sss");
	    df.setTimeZone(TimeZone.getTimeZone("Zulu"));
	    gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
	        @Override
	        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
	            Date date = null;
				try {
					// A date that fails to parse becomes null instead of aborting the whole
					// deserialization.
					date = df.parse(json.getAsString());
				} catch (ParseException e) {
					
				}
	            return date;
	        }
	    });
	    return gsonBuilder.create();
	}
	
	
	/**
	 * The ad config host comes from the "vine.adconfig" system property. The fixed query string
	 * means the fetch goes through signing with "&" appends like the backend calls.
	 */
	private static String adConfigURL  = System.getProperty("vine.adconfig", "http://ads.example") + "/appcfg/client/api/get_adConfig?app_build_id=276&v=1&d=Android+Phone";
	public  static AdConfigResponse getAdConfig(){
		AdConfigResponse adConfigResponse = null;
		 String responseData = APIManager.fetchFromUrl(adConfigURL);
		 // Returns null when the fetch gave nothing or parsing failed. On success, the access time
		 // is stamped with the current date.
		 if (responseData != null)
			try {
				adConfigResponse = new Gson().fromJson(responseData, AdConfigResponse.class);
				adConfigResponse.setLastAcessTime((new Date()));
			} catch (Exception e) {
			}
		return adConfigResponse;
	}
	
	// Appends a timestamp and a SHA-256 signature of the key plus query string
	private static String addSecuirtyModel(String url) {
		// The hashed input is app_key followed by everything after the first "?", including the
		// timestamp just appended. For example, ".../trends?1=1" becomes
		// ".../trends?1=1&timestamp=T" and is signed over app_key + "1=1&timestamp=T".
		if(app_key != null) {
			String newUrl;
			try {
				
				url = url+"&timestamp="+System.currentTimeMillis();
				// If the URL has no "?", indexOf returns -1, so the substring starts at 0 and the
				// whole URL is signed.
				String urlRequest = url.substring(url.indexOf("?")+1);
				String input = app_key + urlRequest;
				
				MessageDigest digestProvider = MessageDigest.getInstance("SHA-256");
				byte[] digest = digestProvider.digest(input.getBytes());
				// The SHA-256 digest is Base64-encoded, then URL-encoded so that characters such
				// as "+" and "/" survive in the query.
				String signedInput = URLEncoder.encode(Base64.encodeBytes(digest),"US-ASCII");
				newUrl =url+ "&access_key="+signedInput;
             
			} catch (Exception e) {
				// On any failure, the URL keeps its timestamp but carries no access_key.
				newUrl = url;
		
			}
			return newUrl;
		}else {
			return url;
		}
	}
}
