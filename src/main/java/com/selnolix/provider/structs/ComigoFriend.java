/*
 * Holds one friend's profile together with its view-state fields, and carries it between
 * components through Android Parcels. writeToParcel lets Friend write its fields first and then
 * appends six of its own, and the Parcel constructor reads them back in the same order.
 * setViewState and getViewState move the view-state group, including globalState inherited from
 * Friend, to and from a ViewState object. Equality compares the fields one by one, and the hash
 * uses only this class's own fields.
 */
package com.selnolix.provider.structs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An instance of this class represents a single comigo friend with all it's reuired properties.
 *
 */
public class ComigoFriend extends Friend implements Parcelable {

	/** Facebook ID of this friend */
	public String fbId;

	/** View state of this friend */
	public int   viewState;
	
	/** Index of the current view state */
	public int viewStateIdx;
	
	/** Current view state name */
	public String viewStateStr;

	/** Interaction frequency of this friend */
	public int interactionFreq;

	/** Username of this friend */
	public String username;

	
	/**
	 * Friend's constructor copies the base fields first, then this class's six fields are copied;
	 * the strings are shared references to the same objects.
	 */
	public ComigoFriend(ComigoFriend comigoFriend) {
		
		super(comigoFriend);
		this.fbId = comigoFriend.fbId;
		this.viewState = comigoFriend.viewState;
		this.viewStateIdx = comigoFriend.viewStateIdx;
		this.viewStateStr = comigoFriend.viewStateStr;
		this.interactionFreq = comigoFriend.interactionFreq;
		this.username = comigoFriend.username;
		
	}
	
	public ComigoFriend() {
		
		/* Do nothing */
	}

	/**
	 * Must read in exactly the order writeToParcel writes: base fields through super, then fbId,
	 * viewState, viewStateIdx, viewStateStr, interactionFreq, username. Reordering one side
	 * without the other shifts every later read onto the wrong field.
	 */
	public ComigoFriend(Parcel source) {

		super(source);
        this.fbId       = source.readString();
        this.viewState     = source.readInt();
        this.viewStateIdx     = source.readInt();
        this.viewStateStr     = source.readString(); 
        this.interactionFreq = source.readInt();
        this.username      = source.readString();
    }

	public static final Parcelable.Creator<ComigoFriend> CREATOR
		= new Parcelable.Creator<ComigoFriend>() {
	
	    public ComigoFriend createFromParcel(Parcel in) {
	        return new ComigoFriend(in);
	    }
	
	    public ComigoFriend[] newArray(int size) {
	        return new ComigoFriend[size];
	    }
	};
	
	public void writeToParcel(Parcel dest, int flags) {

		super.writeToParcel(dest, flags);
        dest.writeString(this.fbId);
        dest.writeInt(this.viewState);
        dest.writeInt(this.viewStateIdx);
        dest.writeString(this.viewStateStr);
        dest.writeInt(this.interactionFreq);
        dest.writeString(this.username);
    }

	/** Sets the view state fields of this object from the passed object. */
	public void setViewState(final ViewState state) {

		// A null state leaves every field unchanged rather than clearing them.
		if (null != state) {
			
			this.globalState	= state.globalState;
			this.viewState		= state.viewState;
			this.viewStateIdx	= state.viewStateIdx;
			this.viewStateStr	= state.viewStateStr;
		}
	}

	/** Returns a pointer to a newly created ViewState object copied from this object's view state
	 * properties. */
	public ViewState getViewState() {
		
		// Only the view-state group is carried, with comigoUid as userId; interactionFreq, fbId,
		// username and the names are not part of the result.
		ViewState retVal	= new ViewState();
		retVal.userId		= this.comigoUid;
		retVal.globalState		= this.globalState;
		retVal.viewState	= this.viewState;
		retVal.viewStateIdx	= this.viewStateIdx;
		retVal.viewStateStr	= this.viewStateStr;
		
		return retVal;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		boolean retVal = true;

		// Friend shows no equals of its own, so this is identity: the same reference is equal at
		// once, and any other object is compared field by field below, with non-ComigoFriend
		// objects giving false.
		if (!super.equals(obj)) {
			
			retVal = false;

			if (obj instanceof ComigoFriend) {
				
				retVal = eq(firstName, ((ComigoFriend)obj).firstName) && eq(lastName, ((ComigoFriend)obj).lastName)
					&&  eq(name, ((ComigoFriend)obj).name) && eq(username, ((ComigoFriend)obj).username)
					&& interactionFreq == ((ComigoFriend)obj).interactionFreq
					&& viewStateIdx == ((ComigoFriend)obj).viewStateIdx
					&& eq(viewStateStr, ((ComigoFriend)obj).viewStateStr)
					&& eq(thumbnail, ((ComigoFriend)obj).thumbnail)
					&& eq(thumbnailSmall, ((ComigoFriend)obj).thumbnailSmall)
					&& eq(thumbnailMedium, ((ComigoFriend)obj).thumbnailMedium)
					&& eq(fbId, ((ComigoFriend)obj).fbId)
					&& globalState == ((ComigoFriend)obj).globalState
					&& comigoUid == ((ComigoFriend)obj).comigoUid
					&& viewState == ((ComigoFriend)obj).viewState;
			}
		}
		
		return retVal;
	}

	@Override
	public int hashCode() {

		// Uses only fields that equals also compares, so equal objects hash alike. Example:
		// interactionFreq 2, viewState 1, viewStateIdx 0 and null strings give 2, 63, 1953, 60543,
		// 1876833, 58181823.
		int h = interactionFreq;
		h = 31 * h + viewState;
		h = 31 * h + viewStateIdx;
		h = 31 * h + (fbId == null ? 0 : fbId.hashCode());
		h = 31 * h + (username == null ? 0 : username.hashCode());
		h = 31 * h + (viewStateStr == null ? 0 : viewStateStr.hashCode());
		return h;
	}

	/**
	 * Null-safe: two nulls are equal, and null against a value is not.
	 */
	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
