package com.evravan.file.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ChannelGroup extends Container implements Parcelable{
	private ArrayList<VideoChannel> mChannels;
	private String icon;
	private String region;
	private String serviceProvider;
	private int pgRating;
	
	public ChannelGroup() {
		mChannels = new ArrayList<VideoChannel>();
	}
	
	/**
	 * The superclass part is read first, then these fields in exactly the order writeToParcel
	 * writes them, so any change must be made on both sides.
	 */
	public ChannelGroup(Parcel in) {
		super(in);
		this.icon = in.readString();
		this.region = in.readString();
		this.serviceProvider = in.readString();
		this.pgRating = in.readInt();
		mChannels = new ArrayList<VideoChannel>();
		in.readList(mChannels, VideoChannel.class.getClassLoader());
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();		
		sb.append(this.getClass().getSimpleName());
		sb.append("[title=").append(getTitle());
		sb.append(", pgRating=").append(pgRating);
		sb.append(", numOfChannels=").append(mChannels.size());
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * safely adds a channel to the group, checks for duplication and such
	 * @param channel
	 * @return true if channel was added, false if it was null or a duplicate
	 */
	public boolean add(VideoChannel channel) {
		// if did not find it, adds it
		if ((channel instanceof VideoChannel) && !mChannels.contains(channel)) {
			// Duplicates are found with VideoChannel.equals through contains, so each add scans
			// the whole group.
			return mChannels.add(channel);
		}
		return false;
	}
	
	@Override
	public VideoChannel get(int index) {
		// An out-of-range index gives null rather than throwing.
		return (index >= 0 && index < mChannels.size())? mChannels.get(index):null;
	}
	
	/**
	 * removes the channel object, method will compare according to the "equals" method of channel
	 * @param channel
	 * @return boolean if channel was found and removed
	 */
	public boolean remove(VideoChannel channel) {
		if (null == channel) {
			return false;
		}
		// if found it, removes it
		int i = mChannels.indexOf(channel);
		// indexOf gives -1 for a channel that is not present, and remove(int) rejects it, so the
		// result is false.
		return remove(i);
	}
	
	@Override
	public boolean remove(int index) {
		boolean ret = false;
		// if found it, removes it
		if (index < mChannels.size() && index >= 0) {
			mChannels.remove(index);
			ret = true;
		}
		return ret;
	}
	
	public void removeAll() {
		mChannels.removeAll(mChannels);
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getServiceProvider() {
		return serviceProvider;
	}

	public void setServiceProvider(String aServiceProvider) {
		 serviceProvider = aServiceProvider;
	}
	
	/**
	 * Returns the live list. Adding through it skips the null and duplicate checks of add.
	 */
	public ArrayList<VideoChannel> getGroupChannels() {
		return mChannels;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(icon);
		dest.writeString(region);
		dest.writeString(serviceProvider);
		dest.writeInt(pgRating);
		dest.writeList(mChannels);
	}
	public static final Parcelable.Creator<ChannelGroup> CREATOR = new Parcelable.Creator<ChannelGroup>() {
		@Override
		public ChannelGroup createFromParcel(Parcel source) {
			return new ChannelGroup(source);
		}
		@Override
		public ChannelGroup[] newArray(int size) {
			return new ChannelGroup[size];
		}
		
	};

	public int getPgRating() {
		return pgRating;
	}

	public void setPgRating(int pgRating) {
		this.pgRating = pgRating;
	}
	
}
