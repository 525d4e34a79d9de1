package com.selnolix.provider.structs;

import android.os.Parcel;
import android.os.Parcelable;

import com.evravan.provider.wrapper.ViewStatesWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * This base class is used to represent information about friends. It is a base class for
 * ComigoFriend.
 *
 */
public class Friend implements Parcelable {

	/** Name of the friend */
	public String name;

	/** Friend's first name */
	public String firstName;

	/** Friend's last name */
	public String lastName;

	/** Comigo UID of this friend. Used to indicate the friend. */
	public int comigoUid;

	/** Thumbnail picture of the friend */
	public String thumbnail;

	/** Thumbnail (small) picture of the friend */
	public String thumbnailSmall;

	/** Thumbnail (medium) picture of the friend */
	public String thumbnailMedium;

	/** Global state of this friend */
	public int globalState;


	/**
	 * Initializes the object from the matching properties of the passed object.
	 * @param friend	Content of the pointer is copied to the matching properties of this object.
	 */
	public Friend(Friend friend) {
	
		// Copies field by field; a null friend throws at the first line.
		this.name			= friend.name;
		this.firstName		= friend.firstName;
		this.lastName		= friend.lastName;
		this.comigoUid		= friend.comigoUid;
		this.thumbnail		= friend.thumbnail;
		this.thumbnailSmall	= friend.thumbnailSmall;
		this.thumbnailMedium= friend.thumbnailMedium;
		this.globalState	= friend.globalState;
	}

	/** Initializes an empty object. */
	public Friend() {
		
		/* Do nothing, let the defaults come into place. */
	}
	
	public Friend (Parcel source) {
		
		// The read order must match writeToParcel exactly. ComigoFriend reads its own fields right
		// after these, so adding a field here shifts them.
		this.name			= source.readString();
		this.firstName		= source.readString();
		this.lastName		= source.readString();
		this.comigoUid		= source.readInt();
		this.thumbnail		= source.readString();
		this.thumbnailSmall	= source.readString();
		this.thumbnailMedium= source.readString();
		this.globalState	= source.readInt();
	}

	public static final Parcelable.Creator<Friend> CREATOR
		= new Parcelable.Creator<Friend>() {
	
	    public Friend createFromParcel(Parcel in) {
	        return new Friend(in);
	    }
	
	    public Friend[] newArray(int size) {
	        return new Friend[size];
	    }
	};

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
    public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(name);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeInt(comigoUid);
		dest.writeString(thumbnail);
		dest.writeString(thumbnailSmall);
		dest.writeString(thumbnailMedium);
		dest.writeInt(globalState);
	}
	
	public String toString(){
		
		return "[" + getClass().getSimpleName() + ": name= " + name + ", comigoUid=" + comigoUid
				+ ", globalState=" + globalState + "]";
	}

	/** Returns true if the given friend matches the applied conditions.
	 * @param friend	Comigo friend in question.
	 * @param nameFilter	Name filter to apply on the friend (case insensitive).
	 * @param filterOnline	Flag that indicates if only online friends should pass through the filter.
	 * @return	True if the friend matches the filters */
	public static boolean isApplyingConditions(Friend friend, String nameFilter, boolean filterOnline) {

		boolean retVal = true;
		// StringUtils.containsIgnoreCase is false when either the name or the filter is null. An
		// empty filter matches every non-null name.
		boolean passedNameFiltration = StringUtils.containsIgnoreCase(friend.name, nameFilter);
		boolean passedGlobalFiltration = true;

		// The online test only runs when filterOnline is set. Otherwise every friend passes this
		// part, whatever its globalState.
		if (filterOnline && !ViewStatesWrapper.isOnline(friend.globalState)) {

			passedGlobalFiltration = false;
		}
		
		retVal = passedNameFiltration && passedGlobalFiltration;
		
		return retVal;
	}
}
