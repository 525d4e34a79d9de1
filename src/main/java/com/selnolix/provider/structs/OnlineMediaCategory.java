/*
 * Plain mutable holder for an online media category: id, name, thumbnail, remote id, provider id
 * and thumbnail orientation, with matching getters and setters.
 */
package com.selnolix.provider.structs;

public class OnlineMediaCategory {

	/**
	 * Orientation codes for mThumbnailsOrientation; the constructor and setter store any int
	 * without checking it against these.
	 */
	public static int THUMBNAILS_ORIENTATION_PORTRAIT = 0;
	public static int THUMBNAILS_ORIENTATION_LANDSCAPE = 1;

	private int mId;
	private String mName;
	private String mThumbnail;
	private String mRemoteId;
	private int mOnlineProviderId;
	private int mThumbnailsOrientation;

	public OnlineMediaCategory()
	{
		
	}
	
	/**
	 * Parameter order differs from field order: the provider id comes second, before name,
	 * thumbnail and remote id.
	 */
	public OnlineMediaCategory(int id, int onlineProviderId , String Name, String Thumbnail, String RemoteId, int thumbnailsOrientation) {
		super();
		this.mId = id;
		this.mName = Name;
		this.mThumbnail = Thumbnail;
		this.mRemoteId = RemoteId;
		this.mOnlineProviderId = onlineProviderId;
		this.mThumbnailsOrientation = thumbnailsOrientation;
	}
	
	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getThumbnail() {
		return mThumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.mThumbnail = thumbnail;
	}

	public String getRemoteId() {
		return mRemoteId;
	}

	public void setRemoteId(String remoteId) {
		this.mRemoteId = remoteId;
	}

	public int getOnlineProviderId() {
		return mOnlineProviderId;
	}

	public void setOnlineProviderId(int onlineProviderId) {
		this.mOnlineProviderId = onlineProviderId;
	}
	
	public int getThumbnailsOrientation() {
		return mThumbnailsOrientation;
	}

	public void setThumbnailsOrientation(int thumbnailsOrientation) {
		this.mThumbnailsOrientation = thumbnailsOrientation;
	}
}
