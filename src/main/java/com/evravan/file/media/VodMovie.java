/*
 * Extends Movie with list, ordering, provider, price and flag fields, and carries them through a
 * Parcel after Movie's own fields. The Parcel constructor and writeToParcel must keep the same
 * order. Whether hasInfo reports true depends on the vodMediaId alone.
 */
package com.evravan.file.media;

import android.os.Parcel;
import android.os.Parcelable;

public class VodMovie extends Movie implements Parcelable {

	private int vodMediaId;
	private int listId;
	private int sourceListId;
	private int order;
	private int layout;
	private int provider;
	private int providerMediaId;
	private double price;
	private int recommended;
	private int latest;
	private String priceCurrency;

	public VodMovie() {
	}

	/**
	 * super(in) reads Movie's part first. The fields below follow in exactly the order
	 * writeToParcel writes them, with price and currency first, so reordering one side alone
	 * misaligns every later read.
	 */
	public VodMovie(Parcel in) {
		super(in);

		price = in.readDouble();
		priceCurrency = in.readString();
		vodMediaId = in.readInt();
		listId = in.readInt();
		sourceListId = in.readInt();
		order = in.readInt();
		layout = in.readInt();
		provider = in.readInt();
		providerMediaId = in.readInt();
		recommended = in.readInt();
		latest = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeDouble(price);
		dest.writeString(priceCurrency);
		dest.writeInt(vodMediaId);
		dest.writeInt(listId);
		dest.writeInt(sourceListId);
		dest.writeInt(order);
		dest.writeInt(layout);
		dest.writeInt(provider);
		dest.writeInt(providerMediaId);
		dest.writeInt(recommended);
		dest.writeInt(latest);
	}

	/**
	 * Android looks up this static field to unparcel VodMovie instances; it delegates to the
	 * Parcel constructor, and newArray only allocates.
	 */
	public static final Parcelable.Creator<VodMovie> CREATOR = new Parcelable.Creator<VodMovie>() {

		@Override
		public VodMovie createFromParcel(final Parcel in) {
			return new VodMovie(in);
		}

		@Override
		public VodMovie[] newArray(final int size) {
			return new VodMovie[size];
		}
	};

	public int getVodMediaId() {
		return vodMediaId;
	}

	public void setVodMediaId(int vodCatalogId) {
		this.vodMediaId = vodCatalogId;
	}

	public int getListId() {
		return listId;
	}

	public void setListId(int listId) {
		this.listId = listId;
	}

	public int getSourceListId() {
		return sourceListId;
	}

	public void setSourceListId(int sourceListId) {
		this.sourceListId = sourceListId;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getLayout() {
		return layout;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	public int getProvider() {
		return provider;
	}

	public void setProvider(int provider) {
		this.provider = provider;
	}

	public int getProviderMediaId() {
		return providerMediaId;
	}

	/**
	 * Stores the value into providerMediaId only; despite the parameter name, no other id changes.
	 */
	public void setProviderMediaId(int mediaId) {
		this.providerMediaId = mediaId;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getRecommended() {
		return recommended;
	}

	public void setRecommended(int recommended) {
		this.recommended = recommended;
	}

	public int getLatest() {
		return latest;
	}

	public void setLatest(int latest) {
		this.latest = latest;
	}

	/**
	 * Reports info only for a positive vodMediaId; 0 or a negative id gives false, whatever the
	 * inherited fields hold.
	 */
	@Override
	public boolean hasInfo() {
		return (getVodMediaId() > 0);
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}
}
