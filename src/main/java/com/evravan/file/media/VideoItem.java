/*
 * Holds the metadata of one video: text, people, image, playback and identifier fields added to
 * those of Item. It moves that data between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel keep one fixed field order, and each starts with Item's part
 * through super. CREATOR rebuilds instances through that constructor. Arrays are written as a
 * length int followed by their contents, with -1 standing for null. The other methods are plain
 * accessors, two derived values (getBestMediaId and isAdultsOnly), and a static helper that joins
 * a JSON array of names into one string.
 */
package com.evravan.file.media;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;

public class VideoItem extends Item implements Parcelable {

	private String[] genres;
	private int videoType;
	private int aggregatorType;
	private String longDescription;
	private String producer;
	private double generatedRating;
	/**
	 * The cast, director and publisher fields all hold Actor arrays and travel as Parcelable
	 * arrays, so a null field stays distinct from an empty one across a parcel.
	 */
	private Actor[] cast;
	private Actor[] director;
	private Actor[] publisher;
	private String description;
	private String[] language;
	private int playbackCount;
	private long lastPlaybackTime;
	private int lastPlaybackPosition;
	private long recordedDayOfWeek;
	private int srsRecordScheduleID;
	private String thumbnail;
	private int year;
	private boolean isLiked;
	/**
	 * The mediaId field is the fallback that getBestMediaId uses when baseMediaId is not positive.
	 */
	private int mediaId;
	private int baseMediaId;
	private int parentMediaId;
	private int rootParentMediaId;
	/**
	 * The pgRating field is what isAdultsOnly tests; only the value 4 makes it report true.
	 */
	private int pgRating;
	private int duration;
	private long releaseDate;
	private String[] images;
	private int thumbnailOrientation;
	private Rating[] ratingSources;
	/**
	 * The displayName field is kept exactly as set; parseDisplayName neither reads nor changes it.
	 */
	private String displayName;

	public VideoItem() {

	}

	/**
	 * Copies Item's part as Item(Item) does, then every field below; arrays are shared.
	 */
	public VideoItem(VideoItem other) {
		super(other);
		genres = other.genres;
		videoType = other.videoType;
		aggregatorType = other.aggregatorType;
		longDescription = other.longDescription;
		producer = other.producer;
		generatedRating = other.generatedRating;
		cast = other.cast;
		director = other.director;
		publisher = other.publisher;
		description = other.description;
		language = other.language;
		playbackCount = other.playbackCount;
		lastPlaybackTime = other.lastPlaybackTime;
		lastPlaybackPosition = other.lastPlaybackPosition;
		recordedDayOfWeek = other.recordedDayOfWeek;
		srsRecordScheduleID = other.srsRecordScheduleID;
		thumbnail = other.thumbnail;
		year = other.year;
		isLiked = other.isLiked;
		mediaId = other.mediaId;
		baseMediaId = other.baseMediaId;
		parentMediaId = other.parentMediaId;
		rootParentMediaId = other.rootParentMediaId;
		pgRating = other.pgRating;
		duration = other.duration;
		releaseDate = other.releaseDate;
		images = other.images;
		thumbnailOrientation = other.thumbnailOrientation;
		ratingSources = other.ratingSources;
		displayName = other.displayName;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, after super(in) has consumed
	 * Item's part. A change to one side must be mirrored on the other, or every later value is
	 * read from the wrong position.
	 */
	public VideoItem(Parcel in) {
		super(in);

		int len;
		// A negative count means the array was null when written, so the field stays null.
		// Otherwise the array is allocated first, because readStringArray fills an existing array
		// rather than returning a new one.
		len = in.readInt();
		if (len >= 0) {
			genres = new String[len];
			in.readStringArray(genres);
		}
		longDescription = in.readString();
		producer = in.readString();
		generatedRating = in.readDouble();
		len = in.readInt();
		if (len >= 0) {
			cast = new Actor[len];
			// The method readParcelableArray returns a Parcelable[], so the elements are cast one
			// by one into the Actor array instead of casting the array itself. The Actor class
			// loader is passed so the elements can be instantiated.
			Parcelable[] parcelables = in
					.readParcelableArray(Actor.class.getClassLoader());
			for (int i = 0; i < parcelables.length; ++i) {
				cast[i] = (Actor) parcelables[i];
			}
		}
		len = in.readInt();
		if (len >= 0) {
			director = new Actor[len];
			Parcelable[] parcelables = in
					.readParcelableArray(Actor.class.getClassLoader());
			for (int i = 0; i < parcelables.length; ++i) {
				director[i] = (Actor) parcelables[i];
			}
		}
		len = in.readInt();
		if (len >= 0) {
			publisher = new Actor[len];
			Parcelable[] parcelables = in
					.readParcelableArray(Actor.class.getClassLoader());
			for (int i = 0; i < parcelables.length; ++i) {
				publisher[i] = (Actor) parcelables[i];
			}
		}
		len = in.readInt();
		if (len >= 0) {
			images = new String[len];
			in.readStringArray(images);
		}

		description = in.readString();
		len = in.readInt();
		if (len >= 0) {
			language = new String[len];
			in.readStringArray(language);
		}

		playbackCount = in.readInt();
		lastPlaybackTime = in.readLong();
		lastPlaybackPosition = in.readInt();
		recordedDayOfWeek = in.readLong();
		srsRecordScheduleID = in.readInt();
		thumbnail = in.readString();
		displayName = in.readString();
		thumbnailOrientation = in.readInt();
		// The boolean travels as an int: 1 means liked, and any other value reads as false.
		isLiked = 1 == in.readInt();
		year = in.readInt();
		mediaId = in.readInt();
		baseMediaId = in.readInt();
		parentMediaId = in.readInt();
		rootParentMediaId = in.readInt();
		videoType = in.readInt();
		aggregatorType = in.readInt();
		pgRating = in.readInt();
		duration = in.readInt();
		releaseDate = in.readLong();

		// The ratingSources array comes last, matching the final block of writeToParcel.
		len = in.readInt();
		if (len >= 0) {
			ratingSources = new Rating[len];
			Parcelable[] parcelables = in
					.readParcelableArray(Rating.class.getClassLoader());
			for (int i = 0; i < parcelables.length; ++i) {
				ratingSources[i] = (Rating) parcelables[i];
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Item's fields go first so that super(in) in the reader consumes them before this class's
		// fields.
		super.writeToParcel(dest, flags);

		int len;
		// Each array is preceded by its length, or by -1 for null, which the Parcel constructor
		// uses to decide whether to allocate and read. For example, an empty genres array writes 0
		// and comes back empty, while a null one writes -1 and comes back null.
		len = (genres == null) ? -1 : genres.length;
		dest.writeInt(len);
		if (len >= 0) {
			dest.writeStringArray(genres);
		}
		dest.writeString(longDescription);
		dest.writeString(producer);
		dest.writeDouble(generatedRating);
		len = (cast == null) ? -1 : cast.length;
		dest.writeInt(len);
		if (len >= 0) {
			dest.writeParcelableArray(cast, flags);
		}
		len = (director == null) ? -1 : director.length;
		dest.writeInt(len);
		if (len >= 0) {
			dest.writeParcelableArray(director, flags);
		}
		len = (publisher == null) ? -1 : publisher.length;
		dest.writeInt(len);
		if (len >= 0) {
			dest.writeParcelableArray(publisher, flags);
		}
		len = (images == null) ? -1 : images.length;
		dest.writeInt(len);
		if (len >= 0) {
			dest.writeStringArray(images);
		}
		dest.writeString(description);
		len = (language == null) ? -1 : language.length;
		dest.writeInt(len);
		if (len >= 0) {
			dest.writeStringArray(language);
		}

		dest.writeInt(playbackCount);
		dest.writeLong(lastPlaybackTime);
		dest.writeInt(lastPlaybackPosition);
		dest.writeLong(recordedDayOfWeek);
		dest.writeInt(srsRecordScheduleID);
		dest.writeString(thumbnail);
		dest.writeString(displayName);
		dest.writeInt(thumbnailOrientation);
		dest.writeInt(isLiked ? 1 : 0);
		dest.writeInt(year);
		dest.writeInt(mediaId);
		dest.writeInt(baseMediaId);
		dest.writeInt(parentMediaId);
		dest.writeInt(rootParentMediaId);
		dest.writeInt(videoType);
		dest.writeInt(aggregatorType);
		dest.writeInt(pgRating);
		dest.writeInt(duration);
		dest.writeLong(releaseDate);

		len = (ratingSources == null) ? -1 : ratingSources.length;
		dest.writeInt(len);
		if (len >= 0) {
			dest.writeParcelableArray(ratingSources, flags);
		}
	}

	/**
	 * Android looks up this static field to recreate VideoItem instances. createFromParcel
	 * delegates to the Parcel constructor, and newArray only allocates.
	 */
	public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {

		@Override
		public VideoItem createFromParcel(final Parcel in) {
			return new VideoItem(in);
		}

		@Override
		public VideoItem[] newArray(final int size) {
			return new VideoItem[size];
		}
	};

	@Override
	public String toString() {
		// Prints videoType under the label mediaType; it is the same value that getType returns.
		return "[title: " + getTitle() + ", mediaId: " + mediaId + ", mediaType: "
				+ videoType + "]";
	}

	public String[] getGenres() {
		return genres;
	}

	public void setGenres(String[] genres) {
		this.genres = genres;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public String getProducer() {
		return producer;
	}

	public void setProducer(String producer) {
		this.producer = producer;
	}

	public double getGeneratedRating() {
		return generatedRating;
	}

	public void setGeneratedRating(double generatedRating) {
		this.generatedRating = generatedRating;
	}

	public Actor[] getCast() {
		return cast;
	}

	public void setCast(Actor[] cast) {
		this.cast = cast;
	}

	public Actor[] getDirector() {
		return director;
	}

	public void setDirector(Actor[] director) {
		this.director = director;
	}

	public Actor[] getPublisher() {
		return publisher;
	}

	public void setPublisher(Actor[] publisher) {
		this.publisher = publisher;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String[] getLanguage() {
		return language;
	}

	public void setLanguage(String[] language) {
		this.language = language;
	}

	public int getPlaybackCount() {
		return playbackCount;
	}

	public void setPlaybackCount(int playbackCount) {
		this.playbackCount = playbackCount;
	}

	public long getLastPlaybackTime() {
		return lastPlaybackTime;
	}

	public void setLastPlaybackTime(long lastPlaybackTime) {
		this.lastPlaybackTime = lastPlaybackTime;
	}

	public int getLastPlaybackPosition() {
		return lastPlaybackPosition;
	}

	public void setLastPlaybackPosition(int lastPlaybackPosition) {
		this.lastPlaybackPosition = lastPlaybackPosition;
	}

	public long getRecordedDayOfWeek() {
		return recordedDayOfWeek;
	}

	public void setRecordedDayOfWeek(long recordedDayOfWeek) {
		this.recordedDayOfWeek = recordedDayOfWeek;
	}

	public int getSrsRecordScheduleID() {
		return srsRecordScheduleID;
	}

	public void setSrsRecordScheduleID(int srsRecordScheduleID) {
		this.srsRecordScheduleID = srsRecordScheduleID;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public int getThumbnailOrientation() {
		return thumbnailOrientation;
	}

	public void setThumbnailOrientation(int thumbnailOrientation) {
		this.thumbnailOrientation = thumbnailOrientation;
	}

	public boolean isLiked() {
		return isLiked;
	}

	public void setIsLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMediaId() {
		return mediaId;
	}

	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	/**
	 * The setType and getType methods read and write videoType; there is no separate type field.
	 */
	public void setType(int mediaType) {
		this.videoType = mediaType;
	}

	public int getType() {
		return videoType;
	}

	public void setPgRating(int rating) {
		this.pgRating = rating;
	}

	public int getPgRating() {
		return pgRating;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return this.duration;
	}

	public long getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(long releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
	}

	public int getBaseMediaId() {
		return baseMediaId;
	}

	public void setBaseMediaId(int baseMediaId) {
		this.baseMediaId = baseMediaId;
	}

	public int getParentMediaId() {
		return parentMediaId;
	}

	public void setParentMediaId(int parentMediaId) {
		this.parentMediaId = parentMediaId;
	}

	public int getRootParentMediaId() {
		return rootParentMediaId;
	}

	public void setRootParentMediaId(int rootParentMediaId) {
		this.rootParentMediaId = rootParentMediaId;
	}

	public int getAggregatorType() {
		return aggregatorType;
	}

	public void setAggregatorType(int aggregatorType) {
		this.aggregatorType = aggregatorType;
	}

	/**
	 * Prefers baseMediaId and falls back to mediaId only when the base id is zero or negative. For
	 * example, base 7 with media 42 gives 7, and base 0 with media 42 gives 42. The local variable
	 * shadows the mediaId field, so the field is reached through getMediaId.
	 */
	public int getBestMediaId() {
		int mediaId = getBaseMediaId();
		if (mediaId <= 0) {
			mediaId = getMediaId();
		}
		return mediaId;
	}

	public Rating[] getRatingSources() {
		return ratingSources;
	}

	public void setRatingSources(Rating[] ratingSources) {
		this.ratingSources = ratingSources;
	}
	
	/**
	 * Returns true only when pgRating is exactly 4; every other value, including 0 for a rating
	 * never set, gives false.
	 */
	public boolean isAdultsOnly() {
		return (4 == pgRating);
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Turns a JSON array string into its elements joined by comma and space. For example,
	 * ["A","B"] becomes "A, B", and an empty array gives an empty string. Input that is not a JSON
	 * array, or an element that getString rejects, throws inside the try, and the method then
	 * returns null rather than a partial result. It works only on its argument and never touches
	 * an instance.
	 */
	public static String parseDisplayName(String displayName) {
		String result = null;
		try {
			JSONArray displayNameArr = new JSONArray(displayName);
			StringBuilder displayNameSb = new StringBuilder();
			int arrLength = displayNameArr.length();
			for (int i = 0; i < arrLength; i++) {
				displayNameSb.append(displayNameArr.getString(i));
				// The separator is skipped after the last element so the result has no trailing
				// comma.
				if (i < arrLength - 1) {
					displayNameSb.append(", ");
				}
			}
			displayName = displayNameSb.toString();
			result = displayName;
		} catch (Exception e) {
			// not a JSON array: result stays null
		}
		return result;
	}
}
