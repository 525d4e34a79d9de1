package com.evravan.file.media;

import android.os.Parcel;

public abstract class Item extends MediaObject {

	public Item() {
	}

	public Item(Parcel in) {
		super(in);
	}

	/**
	 * Copies newInstance as copyFrom does.
	 */
	public Item(Item newInstance) {
		copyFrom(newInstance);
	}

	/**
	 * Copies id, title and parent id, and the resource into a new Resource so the two items never
	 * share it. A null other leaves this item unchanged. Returns this.
	 */
	public Item copyFrom(Item other) {
		if (other != null) {
			setId(other.getId());
			setTitle(other.getTitle());
			setParentId(other.getParentId());
			setResource(other.getResource() != null ? new Resource(other.getResource()) : null);
		}
		return this;
	}
}
