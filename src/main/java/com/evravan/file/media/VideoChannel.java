/*
 * Holds one video channel's fields on top of the Item superclass state, and carries them across
 * processes through Android's Parcel. writeToParcel and the Parcel constructor must stay in step:
 * each lets Item handle its part first, then moves the channel fields in one fixed order, so
 * adding a field means changing both in the same position. Two instances are equal when channelId
 * and channelLineupIndex match, and hashCode is built from that same pair. The static comparator
 * orders channels by lineup index. The copy constructor gives a field-by-field duplicate that
 * shares its String references with the source.
 */
package com.evravan.file.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import org.apache.commons.lang3.BooleanUtils;

public class VideoChannel extends Item implements Parcelable {
	private String icon;
	private String region;
	private String fbId;
	private int channelLineupIndex;
	private String source;
	private int signalStrength;
	private boolean signalLocked;
	private boolean tuned;
	private boolean recordable;
	private boolean callSign;
	private double price;
	private boolean payPerView;
	private String channelName;
	private String networkAffiliation;
	private int channelId;
	private String channelExtra;
	private int type;
	private int pgRating;
	private long archivePeriod;
	private long archiveMinTimeshift;
	private boolean mOperatorDefault;

	public VideoChannel() {
		;
	}

	public VideoChannel(VideoChannel newInstance) {
		// Item copies its own state first; every field declared here is then assigned below, so a
		// new field must be added here as well or copies will hold its default value.
		super(newInstance);
		 this.icon = newInstance.icon;
		 this.region = newInstance.region;
		 this.fbId = newInstance.fbId;
		 this.signalStrength = newInstance.signalStrength;
		 this.signalLocked = newInstance.signalLocked;
		 this.tuned = newInstance.tuned;
		 this.recordable = newInstance.recordable;
		 this.callSign = newInstance.callSign;
		 this.price = newInstance.price;
		 this.payPerView = newInstance.payPerView;
		 this.channelName = newInstance.channelName;
		 this.source = newInstance.source;
		 this.networkAffiliation = newInstance.networkAffiliation;
		 this.channelLineupIndex = newInstance.channelLineupIndex;
		 this.channelId = newInstance.channelId;
		 this.channelExtra = newInstance.channelExtra;
		 this.type = newInstance.type;
		 this.pgRating = newInstance.pgRating;
		 this.archivePeriod = newInstance.archivePeriod;
		 this.archiveMinTimeshift = newInstance.archiveMinTimeshift;
		 mOperatorDefault = newInstance.mOperatorDefault;
	}

	/**
	 * Reads must follow the exact order and types that writeToParcel uses, since a Parcel has no
	 * field names; one step out of place shifts every later value.
	 */
	public VideoChannel(Parcel in) {
		super(in);
		icon = in.readString();
		region = in.readString();
		fbId = in.readString();
		channelLineupIndex = in.readInt();
		signalStrength = in.readInt();
		// Booleans travel as ints, and only the value 1 reads back as true; writeToParcel only
		// ever writes 1 or 0.
		signalLocked = in.readInt() == 1;
		tuned = in.readInt() == 1;
		recordable = in.readInt() == 1;
		callSign = in.readInt() == 1;
		price = in.readDouble();
		payPerView = in.readInt() == 1;
		channelName = in.readString();
		networkAffiliation = in.readString();
		channelId = in.readInt();
		channelExtra = in.readString();
		type = in.readInt();
		pgRating = in.readInt();
		// BooleanUtils.toBoolean(int) treats any non-zero int as true, unlike the == 1 checks
		// above; both agree on the 1 or 0 that the writer emits.
		mOperatorDefault = BooleanUtils.toBoolean(in.readInt());
		// source comes after the operator-default flag, not in declaration order, because that is
		// where writeToParcel puts it.
		source = in.readString();
		archivePeriod = in.readLong();
		archiveMinTimeshift = in.readLong();
	}

	@Override
	public boolean equals(Object object) {
		boolean result = false;
		// instanceof makes a null argument give false and lets subclasses match. Item fields, name
		// and signal state are not compared.
		if (object instanceof VideoChannel) {
			VideoChannel videoChannel = (VideoChannel) object;
			// Only the pair (channelId, channelLineupIndex) decides equality, so the same channel
			// id at two lineup positions counts as two different channels.
			if (videoChannel.getChannelId() == channelId && videoChannel.getChannelLineupIndex() == channelLineupIndex) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		int result = 1;
		// Uses the same two fields as equals, so equal channels hash alike; for example, channelId
		// 5 and lineup index 2 give 31 * (31 * 1 + 5) + 2 = 1118.
		result = 31 * result + channelId;
		result = 31 * result + channelLineupIndex;
		return result;
	}
	
	@Override
	public String toString() {
		// Shows only the name and the id; the lineup index, which equals also uses, is left out.
		return "[channelName: " + channelName + ", channelId: " + channelId + "]";
	}

	@Override
	public boolean hasInfo() {
		return true;
	}
	
	/**
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * @param icon the icon to set
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * @return the region
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * @param region the region to set
	 */
	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * @return the fbId
	 */
	public String getFbId() {
		return fbId;
	}

	/**
	 * @param fbId the fbId to set
	 */
	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	/**
	 * @return the channelLineupIndex
	 */
	public int getChannelLineupIndex() {
		return channelLineupIndex;
	}

	/**
	 * @param channelNumber the channelNumber to set
	 */
	public void setChannelLineupIndex(int channelNumber) {
		// This value feeds equals, hashCode and sSortLineUp, so changing it while the channel sits
		// in a HashSet or HashMap leaves it filed under its old hash.
		this.channelLineupIndex = channelNumber;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * @return the signalStrength
	 */
	public int getSignalStrength() {
		return signalStrength;
	}

	/**
	 * @param signalStrength the signalStrength to set
	 */
	public void setSignalStrength(int signalStrength) {
		this.signalStrength = signalStrength;
	}

	/**
	 * @return the signalLocked
	 */
	public boolean isSignalLocked() {
		return signalLocked;
	}

	/**
	 * @param signalLocked the signalLocked to set
	 */
	public void setSignalLocked(boolean signalLocked) {
		this.signalLocked = signalLocked;
	}

	/**
	 * @return the tuned
	 */
	public boolean isTuned() {
		return tuned;
	}

	/**
	 * @param tuned the tuned to set
	 */
	public void setTuned(boolean tuned) {
		this.tuned = tuned;
	}

	/**
	 * @return the recordable
	 */
	public boolean isRecordable() {
		return recordable;
	}

	/**
	 * @param recordable the recordable to set
	 */
	public void setRecordable(boolean recordable) {
		this.recordable = recordable;
	}

	/**
	 * @return the callSign
	 */
	public boolean isCallSign() {
		return callSign;
	}

	/**
	 * @param callSign the callSign to set
	 */
	public void setCallSign(boolean callSign) {
		this.callSign = callSign;
	}

	/**
	 * @return the price
	 */
	public double getPrice() {
		return price;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * @return the payPerView
	 */
	public boolean isPayPerView() {
		return payPerView;
	}

	/**
	 * @param payPerView the payPerView to set
	 */
	public void setPayPerView(boolean payPerView) {
		this.payPerView = payPerView;
	}

	/**
	 * @return the channelName
	 */
	public String getChannelName() {
		return channelName;
	}

	/**
	 * @param channelName the channelName to set
	 */
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	/**
	 * @return the networkAffiliation
	 */
	public String getNetworkAffiliation() {
		return networkAffiliation;
	}

	/**
	 * @param networkAffiliation the networkAffiliation to set
	 */
	public void setNetworkAffiliation(String networkAffiliation) {
		this.networkAffiliation = networkAffiliation;
	}

	/**
	 * @return the channelId
	 */
	public int getChannelId() {
		return channelId;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param channelId the channelId to set
	 */
	public void setChannelId(int channelId) {
		// Part of the identity used by equals and hashCode, so the same caution about hashed
		// collections applies.
		this.channelId = channelId;
	}

	/**
	 * @return the channelExtra
	 */
	public String getChannelExtra() {
		return channelExtra;
	}

	/**
	 * @param channelExtra the channelExtra to set
	 */
	public void setChannelExtra(String channelExtra) {
		this.channelExtra = channelExtra;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the pgRating
	 */
	public int getPgRating() {
		return pgRating;
	}

	/**
	 * @param pgRating the pgRating to set
	 */
	public void setPgRating(int pgRating) {
		this.pgRating = pgRating;
	}

	public long getArchivePeriod() {
		return archivePeriod;
	}

	public void setArchivePeriod(long archivePeriod) {
		this.archivePeriod = archivePeriod;
	}

	public long getArchiveMinTimeshift() {
		return archiveMinTimeshift;
	}

	public void setArchiveMinTimeshift(long archiveMinTimeshift) {
		this.archiveMinTimeshift = archiveMinTimeshift;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Item is written first, to match super(in) in the Parcel constructor reading Item first.
		super.writeToParcel(dest, flags);
		dest.writeString(icon);
		dest.writeString(region);
		dest.writeString(fbId);
		dest.writeInt(channelLineupIndex);
		dest.writeInt(signalStrength);
		dest.writeInt(signalLocked ? 1 : 0);
		dest.writeInt(tuned ? 1 : 0);
		dest.writeInt(recordable ? 1 : 0);
		dest.writeInt(callSign ? 1 : 0);
		dest.writeDouble(price);
		dest.writeInt(payPerView ? 1 : 0);
		dest.writeString(channelName);
		dest.writeString(networkAffiliation);
		dest.writeInt(channelId);
		dest.writeString(channelExtra);
		dest.writeInt(type);
		dest.writeInt(pgRating);
		// BooleanUtils.toInteger maps true to 1 and false to 0.
		dest.writeInt(BooleanUtils.toInteger(mOperatorDefault));
		dest.writeString(source);
		dest.writeLong(archivePeriod);
		dest.writeLong(archiveMinTimeshift);
	}

	public static final Parcelable.Creator<VideoChannel> CREATOR = new Parcelable.Creator<VideoChannel>() {
		@Override
		public VideoChannel createFromParcel(Parcel in) {
			return new VideoChannel(in);
		}

		@Override
		public VideoChannel[] newArray(int size) {
			return new VideoChannel[size];
		}
	};

	public boolean isAdultsOnly() {
		boolean result = false;
		// Only the exact rating 4 gives true; every other value, higher ones included, gives
		// false.
		if (4 == pgRating) {
			result = true;
		}
		return result;
	}

	/**
	 * Sorting by channel lineup
	 */
	public static Comparator<VideoChannel> sSortLineUp = new Comparator<VideoChannel>() {
		@Override
		public int compare(VideoChannel videoChannelA, VideoChannel videoChannelB) {
			int lineUpA = videoChannelA.getChannelLineupIndex();
			int lineUpB = videoChannelB.getChannelLineupIndex();
			// Explicit comparisons are used instead of subtracting the indices, which could
			// overflow int for far-apart values such as Integer.MIN_VALUE and a positive index.
			if (lineUpA < lineUpB) {
				return -1;
			} else if (lineUpA > lineUpB) {
				return 1;
			}
			// Equal lineup indexes return 0 even when channelId differs, so a stable sort such as
			// Collections.sort keeps such channels in their incoming order.
			return 0;
		}
	};

	public boolean isOperatorDefault() {
		return mOperatorDefault;
	}

	public void setOperatorDefault(boolean operatorDefault) {
		mOperatorDefault = operatorDefault;
	}

}
