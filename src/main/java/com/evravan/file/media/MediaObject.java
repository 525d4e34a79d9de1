package com.evravan.file.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the media model. Its fields go first in every subclass parcel: id, title, parentId,
 * then the resource.
 */
public abstract class MediaObject implements Parcelable {
	private String id;
	private String title;
	private String parentId;
	private Resource resource;

	public MediaObject() {
	}

	public MediaObject(Parcel in) {
		id = in.readString();
		title = in.readString();
		parentId = in.readString();
		resource = in.readParcelable(Resource.class.getClassLoader());
	}

	/**
	 * False unless a subclass knows of info to show for this object.
	 */
	public boolean hasInfo() {
		return false;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(parentId);
		dest.writeParcelable(resource, flags);
	}
}
