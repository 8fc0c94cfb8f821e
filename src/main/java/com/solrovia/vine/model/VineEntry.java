/*
 * Represents one vine, both as a reply object and as a row of the vine_entry table through ORMLite
 * annotations. It is built empty or from a twitter4j Status, copying id, text, date, author and
 * place and finding the source link. equals, hashCode and the primary key all rest on id alone,
 * while compareTo orders by date.
 */
package com.solrovia.vine.model;

import com.solrovia.vine.VineUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import twitter4j.Place;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;

/**
 * One vine. The field names follow the backend's JSON; the same class is the favourites table.
 */
@DatabaseTable(tableName = "vine_entry")
public class VineEntry implements Comparable<VineEntry> {

	/**
	 * The id is the primary key, which makes DatabaseHelper's createIfNotExists skip a vine
	 * already saved.
	 */
	@DatabaseField(id = true)
	private Long id;
	@DatabaseField
	private String text;
	@DatabaseField
	private String description;
	@DatabaseField
	private String sourceURL;
	@DatabaseField
	private String videoURL;
	@DatabaseField
	private String videoImage;
	@DatabaseField
	private String profile_image_url;
	@DatabaseField
	private String from_user;
	@DatabaseField
	private String from_user_name;
	@DatabaseField
	private Long from_user_id;
	@DatabaseField
	private String location;
	@DatabaseField
	private Date created_at;

	/**
	 * ORMLite needs a no-argument constructor to build rows read from the table.
	 */
	public VineEntry() {
	}

	/**
	 * Builds an entry from a tweet. The video URL and image are left for the detail request.
	 */
	public VineEntry(Status status) {
		id = status.getId();
		text = status.getText();
		created_at = status.getCreatedAt();

		// Without a user, the four author fields stay null.
		User user = status.getUser();
		if (user != null) {
			from_user = user.getScreenName();
			from_user_name = user.getName();
			from_user_id = user.getId();
			profile_image_url = user.getProfileImageURL();
		}

		URLEntity[] urls = status.getURLEntities();
		if (urls != null) {
			for (URLEntity u : urls) {
				// The first expanded link containing "vine.co" wins; later ones are ignored.
				if (u.getExpandedURL() != null && u.getExpandedURL().contains("vine.co")) {
					sourceURL = u.getExpandedURL();
					break;
				}
			}
		}
		// The text is scanned only when no link entity matched.
		if (sourceURL == null && text != null) {
			sourceURL = VineUtils.fetchSourcURL(text);
		}

		Place place = status.getPlace();
		if (place != null) {
			location = place.getFullName();
		}
	}

	public Long getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSourceURL() {
		return sourceURL;
	}

	public String getVideoURL() {
		return videoURL;
	}

	public void setVideoURL(String videoURL) {
		this.videoURL = videoURL;
	}

	public String getVideoImage() {
		return videoImage;
	}

	public void setVideoImage(String videoImage) {
		this.videoImage = videoImage;
	}

	public String getProfile_image_url() {
		return profile_image_url;
	}

	public String getFrom_user() {
		return from_user;
	}

	public String getFrom_user_name() {
		return from_user_name;
	}

	public Long getFrom_user_id() {
		return from_user_id;
	}

	public String getLocation() {
		return location;
	}

	public Date getCreated_at() {
		return created_at;
	}

	// Newest first; entries without a date go last, equal dates by id, newest first.
	@Override
	public int compareTo(VineEntry other) {
		if (created_at != null && other.created_at != null) {
			// Arguments are reversed for newest first: this at 10:00 and other at 11:00 gives a
			// positive result, so this sorts after other.
			int c = other.created_at.compareTo(created_at);
			if (c != 0) {
				return c;
			}
		} else if (created_at != null) {
			// A dated entry sorts before an undated one.
			return -1;
		} else if (other.created_at != null) {
			return 1;
		}
		if (id != null && other.id != null) {
			// Same date, or both undated, falls back to id descending: id 7 sorts before id 5.
			return other.id.compareTo(id);
		}
		// With a null id the two compare equal, so a stable sort such as Collections.sort keeps
		// their input order.
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof VineEntry)) {
			return false;
		}
		Long otherId = ((VineEntry) o).id;
		// Two entries with null ids count as equal.
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		// Returns 0 for a null id, matching equals.
		return id == null ? 0 : id.hashCode();
	}

}
