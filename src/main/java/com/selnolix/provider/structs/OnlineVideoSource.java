/*
 * Extends VideoItem with social data for an online video. It holds the user posts sharing it,
 * comments, ids of users who liked it, creation time, provider type and view figures. Posts are
 * deduplicated by user through a set kept beside the list, and each accepted post's id goes to
 * mIds. Parceling writes the VideoItem fields first, then the posts, comments, likes and scalars.
 * The dedup set and mIds are neither parceled nor copied. Two comparators order sources either by
 * creation time or by provider type and then social score.
 */
package com.selnolix.provider.structs;

import android.os.Parcel;
import android.os.Parcelable;

import com.evravan.file.media.VideoItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * TODO: Implement split by provider
 * 
 * 
 */
public class OnlineVideoSource extends VideoItem implements Parcelable {

	public static final int PROVIDER_TYPE_FACEBOOK = 1;
	public static final int PROVIDER_TYPE_YOUTUBE = 2;
	public static final int PROVIDER_TYPE_TWITTER = 3;
	public static final int PROVIDER_TYPE_TVP = 4;
	public static final int PROVIDER_TYPE_RSS = 5;

	/**
	 * inner class for holding the user information
	 */
	public static class UserPostInfo implements Parcelable {

		/**
		 * Identity for equals and hashCode is mUserId alone; the other fields do not take part.
		 */
		private int mId;
		private String mUserId;
		private String mAuthorThumbnailUrl;
		private String mExternalId;
		private String mMessage;
		private int mLikesCount;
		private int mCommentsCount;
		private String mLikesFbFids;
		private String mUserName;
		private int mProviderType;

		public String getUserId() {
			return mUserId;
		}

		public void setUserId(String userId) {
			this.mUserId = userId;
		}

		public String getAuthorThumbnailUrl() {
			return mAuthorThumbnailUrl;
		}

		public void setAuthorThumbnailUrl(String authorThumbnailUrl) {
			this.mAuthorThumbnailUrl = authorThumbnailUrl;
		}

		public String getExternalId() {
			return mExternalId;
		}

		public void setExternalId(String externalId) {
			this.mExternalId = externalId;
		}

		public String getMessage() {
			return mMessage;
		}

		public void setMessage(String message) {
			this.mMessage = message;
		}

		public int getLikesCount() {
			return mLikesCount;
		}

		public void setLikesCount(int likesCount) {
			this.mLikesCount = likesCount;
		}

		public int getCommentsCount() {
			return mCommentsCount;
		}

		public void setCommentsCount(int commentsCount) {
			this.mCommentsCount = commentsCount;
		}

		public UserPostInfo() {

		}

		/**
		 * Copies all ten fields; strings are shared references.
		 */
		public UserPostInfo(UserPostInfo userPostInfo) {
			this.mId = userPostInfo.mId;
			this.mUserId = userPostInfo.mUserId;
			this.mAuthorThumbnailUrl = userPostInfo.mAuthorThumbnailUrl;
			this.mExternalId = userPostInfo.mExternalId;
			this.mMessage = userPostInfo.mMessage;
			this.mLikesCount = userPostInfo.mLikesCount;
			this.mCommentsCount = userPostInfo.mCommentsCount;
			this.mLikesFbFids = userPostInfo.mLikesFbFids;
			this.mUserName = userPostInfo.mUserName;
			this.mProviderType = userPostInfo.mProviderType;

		}

		public UserPostInfo(int id, String userId,
							String authorThumbnailUrl, String externalId, String message,
							int likesCount, int commentsCount, String likesFbFids,
							String userName, int providerType) {
			this.mId = id;
			this.mUserId = userId;
			this.mAuthorThumbnailUrl = authorThumbnailUrl;
			this.mExternalId = externalId;
			this.mMessage = message;
			this.mLikesCount = likesCount;
			this.mCommentsCount = commentsCount;
			this.mLikesFbFids = likesFbFids;
			this.mUserName = userName;
			this.mProviderType = providerType;

		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			// Order must match the Parcel constructor below, field for field.
			dest.writeInt(this.mId);
			dest.writeString(this.mUserId);
			dest.writeString(this.mAuthorThumbnailUrl);
			dest.writeString(this.mExternalId);
			dest.writeString(this.mMessage);
			dest.writeInt(this.mLikesCount);
			dest.writeInt(this.mCommentsCount);
			dest.writeString(this.mLikesFbFids);
			dest.writeString(this.mUserName);
			dest.writeInt(this.mProviderType);

		}

		public UserPostInfo(Parcel source) {

			this.mId = source.readInt();
			this.mUserId = source.readString();
			this.mAuthorThumbnailUrl = source.readString();
			this.mExternalId = source.readString();
			this.mMessage = source.readString();
			this.mLikesCount = source.readInt();
			this.mCommentsCount = source.readInt();
			this.mLikesFbFids = source.readString();
			this.mUserName = source.readString();
			this.mProviderType = source.readInt();

		}

		@Override
		public boolean equals(Object obj) {

			boolean res = false;
			if (obj instanceof UserPostInfo) {

				final UserPostInfo uInfo = ((UserPostInfo) obj);
				// Two posts by the same user are equal whatever their id or message. mUserId must
				// be non-null, or equals and hashCode throw NullPointerException.
				res = mUserId.equals(uInfo.getUserId());

			}
			return res;
		}

		@Override
		public int hashCode() {
			// Matches equals by hashing only the user id.
			return mUserId.hashCode();
		}

		public static final Parcelable.Creator<UserPostInfo> CREATOR = new Parcelable.Creator<UserPostInfo>() {

			@Override
			public UserPostInfo[] newArray(int size) {
				return new UserPostInfo[size];
			}

			@Override
			public UserPostInfo createFromParcel(Parcel source) {
				return new UserPostInfo(source);
			}
		};

		public int getId() {
			return mId;
		}

		public void setId(int id) {
			this.mId = id;
		}

		/**
		 * getter for the {@link String} that holds <b>Facebook
		 * ids</b> of the users that <b>liked</b> this post
		 * 
		 * @return {@link String}
		 */
		public String getLikesFbFids() {
			return mLikesFbFids;
		}

		/**
		 * setter for the {@link String} that holds <b>Facebook
		 * ids</b> of the users that <b>liked</b> this post
		 * 
		 * @param likesFbFids
		 */
		public void setLikesFbFids(String likesFbFids) {
			this.mLikesFbFids = likesFbFids;
		}

		public String getUserName() {
			return mUserName;
		}

		public void setUserName(String userName) {
			this.mUserName = userName;
		}

		public int getProviderType() {
			return mProviderType;
		}

		public void setProviderType(int providerType) {
			this.mProviderType = providerType;
		}

	}

	/**
	 * Accepted posts in insertion order; each entry also sits in mPostsInfoSet.
	 */
	private List<UserPostInfo> mPostsInfo;

	private List<UserPostInfo> mComments;
	
	private List<String> mLikesUserIds;

	private long mCreationTime;

	/**
	 * Used only to reject posts whose user is already present; created on first add.
	 */
	private Set<UserPostInfo> mPostsInfoSet;

	/**
	 * Ids of accepted posts in insertion order, plus any added directly through addId.
	 */
	private List<Integer> mIds;

	private int mProviderType;

	private int mViewCount;

	private int mViewIndication;

	public OnlineVideoSource() {

	}

	/**
	 * The three lists are shared by reference with the source. mPostsInfoSet and mIds start empty,
	 * so a later add on the copy can accept a user already in the shared list.
	 */
	public OnlineVideoSource(OnlineVideoSource socialVideoSource) {		

		super(socialVideoSource);
		this.mPostsInfo = socialVideoSource.mPostsInfo;
		this.mComments = socialVideoSource.mComments;
		this.mLikesUserIds = socialVideoSource.mLikesUserIds;
		this.mCreationTime = socialVideoSource.mCreationTime;
		this.mProviderType = socialVideoSource.mProviderType;
		this.mViewCount = socialVideoSource.mViewCount;
		this.mViewIndication = socialVideoSource.mViewIndication;
		
	}

	/**
	 * Reads in the order writeToParcel writes. All three lists are allocated here before being
	 * filled from the Parcel.
	 */
	public OnlineVideoSource(Parcel source) {
		super(source);

		mPostsInfo = new ArrayList<UserPostInfo>();
		source.readTypedList(mPostsInfo, UserPostInfo.CREATOR);
		
		mComments = new ArrayList<UserPostInfo>();
		source.readTypedList(mComments, UserPostInfo.CREATOR);

		mLikesUserIds = new ArrayList<String>();
		source.readList(mLikesUserIds, null);

		this.mCreationTime = source.readLong();
		this.mProviderType = source.readInt();
		this.mViewCount = source.readInt();
		this.mViewIndication = source.readInt();
		
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		super.writeToParcel(dest, flags);
		dest.writeTypedList(mPostsInfo);
		dest.writeTypedList(mComments);
		dest.writeList(mLikesUserIds);
		dest.writeLong(this.mCreationTime);
		dest.writeInt(this.mProviderType);
		dest.writeInt(this.mViewCount);
		dest.writeInt(this.mViewIndication);

	}

	/**
	 * 
	 * @param id
	 *            {@link Integer}
	 * @param externalId
	 *            {@link String}
	 * @param authorName
	 *            {@link String} not used
	 * @param authorThumbnailUrl
	 *            {@link String}
	 * @param message
	 *            {@link String}
	 * @param likesCount
	 *            int
	 * @param commentsCount
	 *            int
	 * @param userId
	 *            {@link String}
	 * @param likesFbFids
	 *            {@link String}
	 * @param userName
	 *            {@link String}
	 * @param providerType
	 *            int
	 */
	public void addUserPostInfo(int id, String externalId, String authorName,
			String authorThumbnailUrl, String message, int likesCount,
			int commentsCount, String userId, String likesFbFids, String userName, int providerType) {
		if (null == mPostsInfoSet) {
			mPostsInfoSet = new HashSet<UserPostInfo>();
		}
		// authorName is accepted but not stored.
		final UserPostInfo postInfo = new UserPostInfo(id, userId,
				authorThumbnailUrl, externalId, message, likesCount,
				commentsCount, likesFbFids, userName,providerType);

		// we check added user to avoid duplicates
		if (mPostsInfoSet.add(postInfo)) {

			if(null == mPostsInfo){

				mPostsInfo = new ArrayList<UserPostInfo>();

			}
			mPostsInfo.add(postInfo);
			// Only accepted posts record their id. Posts from users a, b, a leave two entries and
			// two ids.
			addId(id);

		}

	}

	/**
	 * Same dedup as above for a ready-made post. A second post by the same user is dropped even if
	 * its id differs.
	 */
	public void addUserPostInfo(UserPostInfo postInfo) {
		
		if (null == mPostsInfoSet) {
			mPostsInfoSet = new HashSet<UserPostInfo>();
		}
		// we check added user to avoid duplicates
		if (mPostsInfoSet.add(postInfo)) {
			
			if(null == mPostsInfo){
				
				mPostsInfo = new ArrayList<UserPostInfo>();
				
			}
			mPostsInfo.add(postInfo);
			addId(postInfo.getId());
		}
	}
	
	/**
	 * Comments are not deduplicated; the list is created on first use.
	 */
	public void addComment(UserPostInfo comment) {
		
		if(null == mComments){
			
			mComments = new ArrayList<UserPostInfo>();
			
		}
		
		mComments.add(comment);
	}

	public void addUserPostInfo(List<UserPostInfo> postsInfo) {
		
		if (null == mPostsInfoSet) {
			
			mPostsInfoSet = new HashSet<UserPostInfo>();
			
		}
		
		// Only entries whose user is new to the set are appended, and only their ids recorded.
		final List<UserPostInfo> newPosts = new ArrayList<UserPostInfo>();
		for (final UserPostInfo userPost : postsInfo) {
			// The set is updated during the loop, so repeats inside the input are filtered too:
			// [a, a, b] on an empty set yields [a, b].
			if (mPostsInfoSet.add(userPost)) {
				newPosts.add(userPost);
			}
		}
		if (!newPosts.isEmpty()) {
			
			if(null == mPostsInfo){
				
				mPostsInfo = new ArrayList<UserPostInfo>();
				
			}
			
			mPostsInfo.addAll(newPosts);
			for (final UserPostInfo userPost : newPosts) {
				
				addId(userPost.getId());
			}
		}
	}
	
	/**
	 * comments must be non-null, since addAll needs a collection.
	 */
	public void addComment(List<UserPostInfo> comments) {
		
		if(null == mComments){
			
			mComments = new ArrayList<UserPostInfo>();
			
		}
		
		mComments.addAll(comments);
	}

	public List<UserPostInfo> getPostsInfo() {
		return mPostsInfo;
	}

	/**
	 * Unlike posts, ids are not deduplicated.
	 */
	public void addId(int id) {
		
		if (null == mIds) {
			
			mIds = new ArrayList<Integer>();
			
		}
		
		mIds.add(id);
	}

	/**
	 * @return {@link List}
	 */
	public List<Integer> getIds() {
		return mIds;
	}

	public static class OnlineVideoSourceCreationTimeComparator implements
			Comparator<OnlineVideoSource> {

		@Override
		public int compare(OnlineVideoSource lhs,
						   OnlineVideoSource rhs) {

			// Ascending by creation time: 100 against 200 gives a negative result, so the earlier
			// source sorts first.
			int retVal = lhs.getCreationTime().compareTo(rhs.getCreationTime());
			return retVal;

		}

	}

	public static class OnlineVideoSourceSocialComparator implements
			Comparator<OnlineVideoSource> {

		@Override
		public int compare(OnlineVideoSource lhs,
						   OnlineVideoSource rhs) {

			int retVal; 

			// Within one provider, sources sort by ascending social score.
			if (lhs.mProviderType == rhs.mProviderType) {

				Integer thisCounter = lhs.getSocialScore();
				Integer socialCouter = rhs.getSocialScore();

				retVal = thisCounter.compareTo(socialCouter);

			} else {

				// Across providers, the higher type sorts first: a Facebook source (1) against a
				// YouTube source (2) returns 1, placing it after.
				retVal = (lhs.mProviderType < rhs.mProviderType) ? 1 : -1;
			}

			return retVal;

		}

	}

	/**
	 * sets the ids of the users that liked this video
	 * 
	 * @param likesUserIds
	 */
	public void setLikesUserIds(List<String> likesUserIds) {
		this.mLikesUserIds = likesUserIds;
	}

	/**
	 * 
	 * @return {@link List}
	 */
	public List<String> getLikesUserIds() {
		return mLikesUserIds;
	}

	/**
	 * sets the creation time field
	 * 
	 * @param creationDate
	 */
	public void setCreationTime(Long creationDate) {
		// The Long is unboxed, so passing null throws NullPointerException.
		this.mCreationTime = creationDate;
	}

	/**
	 * 
	 * @return {@link Long}
	 */
	public Long getCreationTime() {
		return mCreationTime;
	}

	/**
	 * gets total social score: the number of distinct users that liked this video
	 * or posted it. a user is counted only once.
	 * 
	 * @return {@link Integer}
	 */
	public Integer getSocialScore() {

		// users list
		final Set<String> uniqueUsers = new HashSet<String>();

		// add the users that liked the video
		final List<String> userIds = getLikesUserIds();
		// Either list may be null before anything is added, so each is checked.
		if (null != userIds) {
			uniqueUsers.addAll(userIds);
		}
		// count the users
		final List<UserPostInfo> postsInfo = getPostsInfo();
		if (null != postsInfo) {
			for (final UserPostInfo postInfo : postsInfo) {
				// Posters join the likers in one set, so a user counted in both appears once.
				// Likes from u1 and u2 plus posts by u2 and u3 score 3.
				uniqueUsers.add(postInfo.mUserId);
			}
		}

		return uniqueUsers.size();
	}

    public String getVideoUrl(){
        return getResource().getPlayableUri().toString();
    }

	public int getProviderType() {
		return mProviderType;
	}

	public void setProviderType(int providerType) {
		this.mProviderType = providerType;
	}

	public int getViewCount() {
		return mViewCount;
	}

	public void setViewCount(int viewCount) {
		this.mViewCount = viewCount;
	}

	public List<UserPostInfo> getComments() {
		return mComments;
	}

	public void setComments(List<UserPostInfo> comments) {
		this.mComments = comments;
	}
	
	public int getViewIndication() {
		return mViewIndication;
	}

	public void setViewIndication(int viewIndication) {
		this.mViewIndication = viewIndication;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean hasInfo() {
		// A media id of zero or below means no info.
		return getMediaId() > 0;
	}

	/** Parcelable Construct **/
	public static final Parcelable.Creator<OnlineVideoSource> CREATOR = new Parcelable.Creator<OnlineVideoSource>() {

		@Override
		public OnlineVideoSource[] newArray(int size) {
			return new OnlineVideoSource[size];
		}

		@Override
		public OnlineVideoSource createFromParcel(Parcel source) {
			return new OnlineVideoSource(source);
		}
	};
}
