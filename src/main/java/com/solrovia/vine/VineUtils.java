package com.solrovia.vine;

import com.solrovia.vine.asynctask.Error;
import com.solrovia.vine.asynctask.Error.ErrorType;
import com.solrovia.vine.asynctask.TrendResponse;
import com.solrovia.vine.asynctask.VineResponse;
import com.solrovia.vine.model.VineEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.GeoLocation;
import twitter4j.Location;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Trends;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.URLEntity;

public class VineUtils {
	/**
	 * These equal the values of Pattern.CASE_INSENSITIVE (2) and Pattern.DOTALL (32).
	 */
	public static final int CASE_INSENSITIVE = 2;
	public static final int DOTALL = 32;
	/**
	 * Each timeline request asks for up to 200 statuses per page.
	 */
	private static int PAGING_COUNT = 200;

	/**
	 * Fetch timeline and return Vine tweets only
	 * 
	 * @param twitter
	 * @param pageNo
	 * @return
	 */
	public static VineResponse getTimeLine(Twitter twitter, int pageNo) {
		VineResponse result = new VineResponse();
		List<VineEntry> resp = new ArrayList<VineEntry>();

		try {

			Paging paging = new Paging(pageNo, PAGING_COUNT);
			ResponseList<Status> statuses = twitter.getHomeTimeline(paging);
			// Total is the raw page size before the Vine filter, so it can exceed the number of
			// returned entries.
			result.setTotal(statuses.size());
			for (Status status : statuses) {
				// Overwritten on every status, so it ends as the id of the last status in the
				// page.
				result.setMaxID(status.getId());
				URLEntity[] urls = status.getURLEntities();
				// One entry is added per status, however many vine.co links it has.
				for(URLEntity u:urls){
					if (u.getExpandedURL().contains("vine.co")) {
						resp.add(new VineEntry(status));
						break;
					}
				}
			}
			result.setResult(resp);

		} catch (TwitterException e) {
			e.printStackTrace();

			// HTTP 429 means the rate limit was hit. On any error the result list is never set.
			if (e.getStatusCode() == 429) {
				result.setLimitReached(true);
			}
		}
		return result;
	}
	
	/**
	 * Fetch a user's timeline and return Vine tweets only
	 * 
	 * @param twitter
	 * @param pageNo
	 * @param userId
	 * @return
	 */
	public static VineResponse getUserTimeLine(Twitter twitter, int pageNo,long userId) {
		VineResponse result = new VineResponse();
		List<VineEntry> resp = new ArrayList<VineEntry>();

		try {

			Paging paging = new Paging(pageNo, PAGING_COUNT);
			ResponseList<Status> statuses = twitter.getUserTimeline(userId,paging);
			result.setTotal(statuses.size());
			for (Status status : statuses) {
				result.setMaxID(status.getId());
				URLEntity[] urls = status.getURLEntities();
				for(URLEntity u:urls){
					if (u.getExpandedURL().contains("vine.co")) {
						resp.add(new VineEntry(status));
						break;
					}
				}
			}
			result.setResult(resp);

		} catch (TwitterException e) {
			// The error tells a failure from an empty timeline.
			e.printStackTrace();
			result.setError(new Error(ErrorType.INFO_NOT_RECEIVED));
		}
		return result;
	}

	/**
	 * This will return the trending hashtags of the closest trend location
	 * to the given lat long.
	 * 
	 * @param twitter
	 * @param lat
	 * @param longt
	 * @return
	 */
	public static TrendResponse getTrendsByLocation(Twitter twitter, Double lat,
			Double longt) {
		TrendResponse result = new TrendResponse();
		GeoLocation geo = new GeoLocation(lat, longt);
		try {
			ResponseList<Location> loclist = twitter.getClosestTrends(geo);
			for (Location l : loclist) {// only the first location is used
				System.out.println("@" + l.getName());
				Trends trend = twitter.getPlaceTrends(l.getWoeid());
				// Arrays.asList wraps the trend array in a fixed-size list.
				result.setResult(Arrays.asList(trend.getTrends()));
				break;
			}
		} catch (TwitterException e) {
			result.setError(new Error(ErrorType.INFO_NOT_RECEIVED));
		} catch (Exception e) {
			result.setError(new Error(ErrorType.INFO_NOT_RECEIVED));
		}
		return result;
	}

	/**
	 * Returns worldwide trends
	 * 
	 * @param twitter
	 * @return
	 */
	public static TrendResponse getTrendsByWordwide(Twitter twitter) {
		TrendResponse result = new TrendResponse();
		try {
			/* WOE:1 for worldwide */
			Trends trends = twitter.getPlaceTrends(1);
			result.setResult(Arrays.asList(trends.getTrends()));
		} catch (TwitterException e1) {
			e1.printStackTrace();
			result.setError(new Error(ErrorType.INFO_NOT_RECEIVED));
		} catch (Exception e) {
			result.setError(new Error(ErrorType.INFO_NOT_RECEIVED));
		}
		return result;
	}

	/**
	 * Extracts URL from the given string.
	 * 
	 * @param text
	 * @return
	 */
	public static String fetchSourcURL(String text) {
		String source = null;
		Matcher m = pattern.matcher(text);
		if (m.find()) {
			source = m.group().trim();
		}
		return source;
	}

	/**
	 * Static and final, so it is ready at class initialisation even though it is declared after
	 * fetchSourcURL.
	 */
	private static final Pattern pattern = Pattern
			.compile(
					"(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

}
