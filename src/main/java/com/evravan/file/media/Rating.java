/*
 * Holds one named score with its vote count, parses a set of them from a JSON object keyed by
 * name, and passes single instances through an Android Parcel.
 */
package com.evravan.file.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Rating implements Parcelable {

	private static final String KEY_COUNT = "count";
	private static final String KEY_RATING = "rating";
	public String name ;
	public double rating;
	public int count;
	
	/**
	 * Returns null for a null or empty string and for any JSON error, and a zero-length array for
	 * "{}". Example: {"site":{"rating":7.8}} gives one Rating named "site" with rating 7.8 and
	 * count 0, since missing keys default to 0. Array order follows the key iterator.
	 */
	public static Rating[] parseRating(String ratingString){
		Rating[] ratings = null;
		if(!TextUtils.isEmpty(ratingString)){
			try {
				JSONObject mainRatingObj = new JSONObject(ratingString);
				// Sized from the key count, so the loop below fills every slot.
				ratings = new Rating[mainRatingObj.length()];
				int pos = -1;
				for(Iterator<?> iterator = mainRatingObj.keys(); iterator.hasNext();) {
				    String name = String.valueOf(iterator.next());
				    JSONObject rating = mainRatingObj.getJSONObject(name);
				    double ratingVal = 0d;
				    int count = 0;
				    if(rating.has(KEY_RATING)){
				    	ratingVal = rating.getDouble(KEY_RATING);
				    }
				    if(rating.has(KEY_COUNT)){
				    	count = rating.getInt(KEY_COUNT);
				    }
				    pos++;
				    ratings[pos] = new Rating(name, ratingVal, count);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ratings = null;
			}
		}
		return ratings;
	}
	
	public Rating(String name, double rating, int count){
		this.name = name;
		this.rating = rating;
		this.count = count;
	}
	
	public Rating(Parcel source) {
		name = source.readString();
		rating = source.readDouble();
		count = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// The same instance returns true at once. Otherwise the name, rating and count must all
		// match.
		if(!super.equals(o)) {
			Rating other = o instanceof Rating ? (Rating) o : null;
			return other != null && TextUtils.equals(name, other.name) && rating == other.rating && count == other.count;
		}
		return true;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeDouble(rating);
		dest.writeInt(count);
	}
	public static final Creator<Rating> CREATOR = new Creator<Rating>() {	
		@Override
		public Rating[] newArray(int size) {
			return new Rating[size];
		}
		@Override
		public Rating createFromParcel(Parcel source) {
			return new Rating(source);
		}
	};
}
