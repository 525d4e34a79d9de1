/*
 * Holds one channel's guide data on top of the Container base: a list of EpgItem entries plus
 * channel, provider, radio, pricing, language and date-range attributes. Items are kept unique by
 * their getId() value. add rejects an id already present, and remove(EpgItem) finds the entry by
 * id and then delegates to remove(int). The Parcel constructor and writeToParcel share one field
 * order, starting with the Container fields through super, so CREATOR can rebuild the object from
 * a Parcel.
 */
package com.evravan.file.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EpgContainer extends Container implements Parcelable {
	/**
	 * Backing list for the items; getmEpgItems hands out this same list, so callers' edits change
	 * the container directly.
	 */
	private ArrayList<EpgItem> mEpgItems;
	private String channelGroupName;
	private String epgProviderName;
	private String serviceProvider;
	private String channelName;
	private int channelNr;
	private int channelId;
	private String radioCallSign;
	private String radioStationID;
	private String radioBand;
	private String callSign;
	private String networkAffiliation;
	private double price;
	private String priceCurrency;
	private boolean payPerView;
	private String icon;
	private String region;
	private String[] language;
	private String dateTimeRange;

	public EpgContainer() {
		mEpgItems = new ArrayList<EpgItem>();
	}
	
	/**
	 * Must read exactly in the order writeToParcel writes, including the two consecutive callSign
	 * strings; reordering or dropping a read on either side shifts every later field.
	 */
	public EpgContainer(Parcel in) {
		super(in);
		this.channelGroupName = in.readString();
		this.epgProviderName = in.readString();
		this.serviceProvider = in.readString();
		this.channelName = in.readString();
		this.channelNr = in.readInt();
		this.channelId = in.readInt();
		this.radioCallSign = in.readString();
		this.radioStationID = in.readString();
		this.radioBand = in.readString();
		this.callSign = in.readString();
		this.callSign = in.readString();
		this.networkAffiliation = in.readString();
		this.price = in.readDouble();
		this.priceCurrency = in.readString();
		// Boolean stored as an int: 1 means true, any other value false.
		this.payPerView = (1 == in.readInt());
		this.icon = in.readString();
		this.region = in.readString();
		// A length of -1 marks a null array; nothing follows it and language stays null, while 0
		// gives an empty array.
		int laguageLength = in.readInt();
		if (laguageLength >= 0) {
			language = new String[laguageLength];
			in.readStringArray(language);
		}
		this.dateTimeRange = in.readString();
		// The item list is read last, using EpgItem's class loader so its entries come back as
		// EpgItem instances.
		mEpgItems = in.readArrayList(EpgItem.class.getClassLoader());
	}

	
	/**
	 * Linear scan by id, so each add costs one pass over the list. E.g. with stored ids "a" and
	 * "b", adding another item with id "b" returns false and leaves the list unchanged. A null
	 * item returns false.
	 */
	public boolean add(EpgItem epgItem) {
		if ((epgItem != null)) {
			final String id = epgItem.getId();
			for (int i=0; i<mEpgItems.size(); i++) {
				// if already in vec, do nothing
				if (mEpgItems.get(i).getId().equals(id)) {
					return false;
				}
			}
			// if did not find it, adds it
			 mEpgItems.add(epgItem);
			 return true;
		}
		return false;
	}
	
	/**
	 * removes the EpgItem
	 * @param epgItem
	 * @return boolean if program was found and removed
	 */
	public boolean remove(EpgItem epgItem) {
		// Matches by id, not by object identity, so a different instance with the same id removes
		// the stored one; only the first match is removed.
		if ((epgItem != null)) {
			final String id = epgItem.getId();
			for (int i=0; i<mEpgItems.size(); i++) {
				// if found it, removes it
				if (mEpgItems.get(i).getId().equals(id)) {
					remove(i);
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	@Override
	public boolean remove(int index) {
		// if found it, removes it
		if (mEpgItems.size() <= index) {
			return false;
		}
		mEpgItems.remove(index);
		return true;
	}
	

	public EpgItem get(int index) {
		// An out-of-range index gives null rather than an exception.
		return (((index >= 0) && (index < mEpgItems.size())))? mEpgItems.get(index) : null ;
	}
	
	public void removeAll() {
		// Removing the list from itself empties it.
		mEpgItems.removeAll(mEpgItems);
	}
	
	public String getChannelGroupName() {
		return channelGroupName;
	}

	public void setChannelGroupName(String channelGroupName) {
		this.channelGroupName = channelGroupName;
	}

	public String getEpgProviderName() {
		return epgProviderName;
	}

	public void setEpgProviderName(String epgProviderName) {
		this.epgProviderName = epgProviderName;
	}

	public String getServiceProvider() {
		return serviceProvider;
	}

	public void setServiceProvider(String serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public int getChannelNr() {
		return channelNr;
	}

	public void setChannelNr(int channelNr) {
		this.channelNr = channelNr;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public String getRadioCallSign() {
		return radioCallSign;
	}

	public void setRadioCallSign(String radioCallSign) {
		this.radioCallSign = radioCallSign;
	}

	public String getRadioStationID() {
		return radioStationID;
	}

	public void setRadioStationID(String radioStationID) {
		this.radioStationID = radioStationID;
	}

	public String getRadioBand() {
		return radioBand;
	}

	public void setRadioBand(String radioBand) {
		this.radioBand = radioBand;
	}

	public String getCallSign() {
		return callSign;
	}

	public void setCallSign(String callSign) {
		this.callSign = callSign;
	}

	public String getNetworkAffiliation() {
		return networkAffiliation;
	}

	public void setNetworkAffiliation(String networkAffiliation) {
		this.networkAffiliation = networkAffiliation;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}

	public boolean isPayPerView() {
		return payPerView;
	}

	public void setPayPerView(boolean payPerView) {
		this.payPerView = payPerView;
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

	public String[] getLanguage() {
		return language;
	}

	public void setLanguage(String[] language) {
		this.language = language;
	}

	public String getDateTimeRange() {
		return dateTimeRange;
	}

	public void setDateTimeRange(String dateTimeRange) {
		this.dateTimeRange = dateTimeRange;
	}

	public ArrayList<EpgItem> getmEpgItems() {
		return mEpgItems;
	}

	/**
	 * Replaces the backing list; add and remove then work on the list passed in.
	 */
	public void setmEpgItems(ArrayList<EpgItem> mEpgItems) {
		this.mEpgItems = mEpgItems;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(channelGroupName);
		dest.writeString(epgProviderName);
		dest.writeString(serviceProvider);
		dest.writeString(channelName);
		dest.writeInt(channelNr);
		dest.writeInt(channelId);
		dest.writeString(radioCallSign);
		dest.writeString(radioStationID);
		dest.writeString(radioBand);
		dest.writeString(callSign);
		dest.writeString(callSign);
		dest.writeString(networkAffiliation);
		dest.writeDouble(price);
		dest.writeString(priceCurrency);
		dest.writeInt(payPerView? 1:0);
		dest.writeString(icon);
		dest.writeString(region);
		// Writes -1 for a null array so the reader can tell null from empty; e.g. {"en","fr"}
		// writes 2, then the array via writeStringArray.
		int laguageLength = language != null? language.length : -1;
		dest.writeInt(laguageLength);
		if (laguageLength >= 0) {
			dest.writeStringArray(language);
		}
		dest.writeString(dateTimeRange);
		dest.writeList(mEpgItems);
	}
	public static final Parcelable.Creator<EpgContainer> CREATOR = new Parcelable.Creator<EpgContainer>() {
		@Override
		public EpgContainer createFromParcel(Parcel source) {
			return new EpgContainer(source);
		}
		@Override
		public EpgContainer[] newArray(int size) {
			return new EpgContainer[size];
		}
		
	};

}
