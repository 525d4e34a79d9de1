/*
 * Represents one scheduled guide entry layered over the Item base: channel and media ids,
 * description, thumbnail, start and end times, like counts, watcher data and categories. The
 * Parcel constructor, writeToParcel and copyFrom each handle the Item part first through super and
 * then the same set of own fields, so a field added here must be added to all three. An instance
 * can be flagged as a null-proofing object, which makes hasInfo report false whatever ids it
 * holds.
 */
package com.evravan.file.media;

import android.os.Parcel;
import android.os.Parcelable;

public class EpgItem extends Item implements Parcelable {
	// channel & program
	private int channelId;
	private int mediaId;
	
	private String description;
	private String thumbnail;
	private long scheduledStartTime;
	private long scheduledEndTime;
	private boolean recordable;
	//social networking
	private boolean isLikedByMe;
	private int generalLikes;
	private int generalDislikes;
	/**information on online eyes*/
	private int[] watchingAccounts;
	private boolean isFaked;
	private int numOfWatchers;
	
	private String categories;
	/**
	 * Set through the boolean constructor, copyFrom or the Parcel; when true, hasInfo returns
	 * false regardless of the ids.
	 */
	private boolean isNullProofingObj;
	
	public EpgItem(){
		// The no-argument form gives a regular item with the null-proofing flag off.
		this(false);
	}
	
	public EpgItem(boolean forNullProofingOnly){
		isNullProofingObj=forNullProofingOnly;
	}
	
	/**
	 * Reads in writeToParcel's order: isNullProofingObj comes before isFaked, and the three
	 * counters come before the watchingAccounts array.
	 */
	public EpgItem(Parcel in) {
		super(in);
		this.channelId = in.readInt();
		this.mediaId = in.readInt();
		this.description = in.readString();
		this.thumbnail = in.readString();
		this.scheduledStartTime = in.readLong();
		this.scheduledEndTime = in.readLong();
		this.recordable = (1 == in.readInt());
		this.isLikedByMe = (1 == in.readInt());
		this.isNullProofingObj = (1 == in.readInt());
		this.isFaked = (1 == in.readInt());
		this.generalLikes = in.readInt();
		this.generalDislikes = in.readInt();
		this.numOfWatchers = in.readInt();
		// -1 means the array was null and it stays null; any other length allocates an array of
		// that size before filling it.
		int watchingAccountsLength = in.readInt();
		if (watchingAccountsLength >= 0) {
			watchingAccounts = new int[watchingAccountsLength];
			in.readIntArray(watchingAccounts);
		}
		this.categories = in.readString();
	}

	/**
	 * A null other leaves this unchanged. Otherwise every listed field is overwritten, and
	 * watchingAccounts is cloned so later edits to one array don't show in the other, while
	 * strings are shared. Returns this for chaining, e.g. new EpgItem().copyFrom(src).
	 */
	public EpgItem copyFrom(EpgItem other){
		if(other!=null){
			super.copyFrom(other);
			this.channelId=other.channelId;
			this.mediaId=other.mediaId;
			this.description=other.description;
			this.thumbnail=other.thumbnail;
			this.scheduledStartTime=other.scheduledStartTime;
			this.scheduledEndTime=other.scheduledEndTime;
			this.recordable=other.recordable;
			this.isLikedByMe=other.isLikedByMe;
			this.isNullProofingObj=other.isNullProofingObj;
			this.isFaked=other.isFaked;
			this.generalLikes=other.generalLikes;
			this.generalDislikes=other.generalDislikes;
			this.numOfWatchers=other.numOfWatchers;
			this.watchingAccounts=other.watchingAccounts!=null?other.watchingAccounts.clone():null;
			this.categories=other.categories;
		}
		return this;
	}
	
	
		public String toString(){
		StringBuilder sb=new StringBuilder();
		sb.append("[");
		sb.append("channelId: ").append(channelId);
		sb.append(", mediaId: ").append(mediaId);
		sb.append(", title: ").append(getTitle());
		sb.append(", scheduledStartTime: ").append(this.scheduledStartTime);
		sb.append(", scheduledEndTime: ").append(this.scheduledEndTime);
		sb.append("]");
		return sb.toString();
	}
	
	@Override
	public boolean hasInfo(){
		// True only when at least one id is positive and the item is not flagged for
		// null-proofing; e.g. mediaId 0, channelId 7 and flag false give true, while both ids at 0
		// give false.
		return ((this.mediaId >0||this.channelId>0)&& !this.isNullProofingObj);
	}


	public int getNumOfWatchers() {
		return numOfWatchers;
	}

	public void setNumOfWatchers(int numOfWatchers) {
		this.numOfWatchers = numOfWatchers;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public int getMediaId() {
		return mediaId;
	}

	public void setMediaId(int programId) {
		this.mediaId = programId;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param thumbnail the thumbnail to set
	 */
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * @return the thumbnail
	 */
	public String getThumbnail() {
		return thumbnail;
	}

	

	


	/**
	 * @return the scheduledStartTime
	 */
	public long getScheduledStartTime() {
		return scheduledStartTime;
	}

	/**
	 * @param scheduledStartTime the scheduledStartTime to set
	 */
	public void setScheduledStartTime(long scheduledStartTime) {
		this.scheduledStartTime = scheduledStartTime;
	}


	public long getScheduledDurationMsec(){
		// End minus start with no check; e.g. start 1000 and end 4600 give 3600, and an end before
		// the start gives a negative result.
		return getScheduledEndTime()-getScheduledStartTime();
	}

	/**
	 * @return the scheduledEndTime
	 */
	public long getScheduledEndTime() {
		return scheduledEndTime;
	}

	/**
	 * @param scheduledEndTime the scheduledEndTime to set
	 */
	public void setScheduledEndTime(long scheduledEndTime) {
		this.scheduledEndTime = scheduledEndTime;
	}

	public boolean isRecordable() {
		return recordable;
	}

	public void setRecordable(boolean recordable) {
		this.recordable = recordable;
	}

	/**
	 * @param isLikedByMe whether the item is liked by the user
	 */
	public void setIsLikedByMe(boolean isLikedByMe) {
		this.isLikedByMe = isLikedByMe;
	}

	/**
	 * @return whether the item is liked by the user
	 */
	public boolean isLikedByMe() {
		return isLikedByMe;
	}

	/**
	 * @param generalLikes the generalLikes to set
	 */
	public void setGeneralLikes(int generalLikes) {
		this.generalLikes = generalLikes;
	}

	/**
	 * @return the generalLikes
	 */
	public int getGeneralLikes() {
		return generalLikes;
	}

	/**
	 * @param generalDislikes the generalDislikes to set
	 */
	public void setGeneralDislikes(int generalDislikes) {
		this.generalDislikes = generalDislikes;
	}

	/**
	 * @return the generalDislikes
	 */
	public int getGeneralDislikes() {
		return generalDislikes;
	}

	

	/**
	 * @param watchingFriendsAccounts the watchingFriendsAccounts to set
	 */
	public void setWatchingFriendsAccounts(int[] watchingFriendsAccounts) {
		// Stores the caller's array as is, without copying.
		this.watchingAccounts = watchingFriendsAccounts;
	}

	/**
	 * @return the watchingFriendsAccounts
	 */
	public int[] getWatchingFriendsAccounts() {
		// Returns the stored array itself, so changes made through it affect this item.
		return watchingAccounts;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Item fields come first so the Parcel constructor's super(in) reads them back before this
		// class's fields.
		super.writeToParcel(dest, flags);
		dest.writeInt(channelId);
		dest.writeInt(mediaId);
		dest.writeString(description);
		dest.writeString(thumbnail);
		dest.writeLong(scheduledStartTime);
		dest.writeLong(scheduledEndTime);
		dest.writeInt(recordable? 1:0);
		dest.writeInt(isLikedByMe? 1:0);
		dest.writeInt(isNullProofingObj? 1:0);
		dest.writeInt(isFaked? 1:0);
		dest.writeInt(generalLikes);
		dest.writeInt(generalDislikes);
		dest.writeInt(numOfWatchers);
		// Uses the same -1 marker for a null array that the reader checks; e.g. {3, 8} writes 2,
		// then the array via writeIntArray.
		int watchingAccountsLength = watchingAccounts != null? watchingAccounts.length : -1;
		dest.writeInt(watchingAccountsLength);
		if (watchingAccountsLength >= 0) {
		dest.writeIntArray(watchingAccounts);
		}
		dest.writeString(categories);
	}
	
	public static final Parcelable.Creator<EpgItem> CREATOR = new Parcelable.Creator<EpgItem>() {
		@Override
		public EpgItem createFromParcel(Parcel source) {
			return new EpgItem(source);
		}
		@Override
		public EpgItem[] newArray(int size) {
			return new EpgItem[size];
		}
		
	};
	/**
	 * @param categories the categories to set
	 */
	public void setCategories(String categories) {
		this.categories = categories;
	}
	/**
	 * @return the categories
	 */
	public String getCategories() {
		return categories;
	}

	public boolean isFaked() {
		return isFaked;
	}

	public void setIsFaked(boolean isFaked) {
		this.isFaked = isFaked;
	}
	
	
}
