package com.evravan.file.media;

import android.os.Parcel;

/**
 * Holds no children itself: a subclass that keeps children overrides get and remove.
 */
public abstract class Container extends MediaObject {

	public Container() {
	}

	public Container(Parcel in) {
		super(in);
	}

	/**
	 * @return null here, as this class holds no children
	 */
	public MediaObject get(int index) {
		return null;
	}

	/**
	 * @return false here, as this class holds no children
	 */
	public boolean remove(int index) {
		return false;
	}
}
