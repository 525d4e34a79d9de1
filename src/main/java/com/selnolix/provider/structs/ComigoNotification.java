/*
 * Holds one notification record and carries it across Android Parcels. The Parcel constructor
 * reads fields in the same order writeToParcel writes them, with the two booleans stored as the
 * ints 1 and 0. Identity for equals and hashCode rests on id alone.
 */
package com.selnolix.provider.structs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An instance of this class represents a single Comigo notification.
 *
 */
public class ComigoNotification implements Parcelable {

	public int id;
	public int watchappId;
	public String time;
	public int status;
	public String payload;
	public String message;
	public String title;
	public int badge;
	public boolean isPushedNotification;
	public boolean wasRead;
	public String imageUrl;
	
	public ComigoNotification(int id, int watchappId, String time,
			int status, String payload, String message, String title,
			int badge, boolean isPushedNotification, boolean wasRead,
			String imageUrl) {
		super();
		this.id = id;
		this.watchappId = watchappId;
		this.time = time;
		this.status = status;
		this.payload = payload;
		this.message = message;
		this.title = title;
		this.badge = badge;
		this.isPushedNotification = isPushedNotification;
		this.wasRead = wasRead;
		this.imageUrl = imageUrl;
	}
	
	public ComigoNotification() {
		
		/* Do nothing */
	}
	
	public ComigoNotification(Parcel in) {
		
		this.id = in.readInt();
		this.watchappId = in.readInt();
		this.time = in.readString();
		this.status = in.readInt();
		this.payload = in.readString();
		this.message = in.readString();
		this.title = in.readString();
		this.badge = in.readInt();
		// Only the value 1 reads as true; writeToParcel writes 1 or 0, so any other value would
		// read as false.
		this.isPushedNotification = 1 == in.readInt() ? true : false;
		this.wasRead = 1 == in.readInt() ? true : false;
		this.imageUrl = in.readString();
	}

	public static final Parcelable.Creator<ComigoNotification> CREATOR
    		= new Parcelable.Creator<ComigoNotification>() {
	
	    public ComigoNotification createFromParcel(Parcel in) {
	        return new ComigoNotification(in);
	    }
	
	    public ComigoNotification[] newArray(int size) {
	        return new ComigoNotification[size];
	    }
	};

	@Override
	public int describeContents() {
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeInt(id);
		dest.writeInt(watchappId);
		dest.writeString(time);
		dest.writeInt(status);
		dest.writeString(payload);
		dest.writeString(message);
		dest.writeString(title);
		dest.writeInt(badge);
		dest.writeInt(isPushedNotification ? 1 : 0);
		dest.writeInt(wasRead ? 1 : 0);
		dest.writeString(imageUrl);
	}
	
	@Override
	public boolean equals(Object o) {
		
		boolean retVal;
		
		// The assignment stores the instanceof result. If it is true, it is replaced by the id
		// comparison, so two notifications with the same id are equal even when every other field
		// differs.
		if (retVal = o instanceof ComigoNotification) {
		
			retVal = this.id == ((ComigoNotification)o).id;
		}
		else {
		
			// Here o is not a ComigoNotification, so this falls through to the inherited equals.
			retVal = super.equals(o);
		}
		
		return retVal;
	}
	
	@Override
	public int hashCode() {
		
		// Derived from id only, matching equals; id 5 hashes to 36.
		return this.id + 31;
	}
	
	@Override
	public String toString() {
		
		// Omits payload, message, title, badge, the flags and imageUrl.
		return "[" + this.getClass().getSimpleName() + ": id=" + id + ", watchappId=" + watchappId + ", time="
				+ time + ", status=" + status + "]";
	}
}
