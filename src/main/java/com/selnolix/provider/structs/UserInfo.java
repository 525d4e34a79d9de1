package com.selnolix.provider.structs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * Wrapper class for User Info.
 */
public class UserInfo implements Parcelable, Serializable
{
	private static final long serialVersionUID = -7537967246630483538L;
	
	private int mUid;
    private String mFirstName;
    private String mLastName;
    private String mThumbnailUrl;
    private String mFbId;
    private String mFbAuthToken;
    private int mFbAuthTokenValid; // 0 - valid
    private String mPinCode;
    
    public UserInfo(int uid, 
            String firstName, String lastName, 
            String thumbUrl, 
            String facebookId, String facbookAuth, int facebookAuthInvalid, 
            String pinCode)
    {
    	mUid = uid;
    	
        mFirstName = firstName;
        mLastName = lastName;
        mThumbnailUrl = thumbUrl;
        
        mFbId = facebookId;     // may be empty or null
        mFbAuthToken = facbookAuth;
        mFbAuthTokenValid = facebookAuthInvalid;
        
        mPinCode = pinCode;     // may be empty or null
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) 
    {
    	out.writeInt(mUid);
    	
        out.writeString(mFirstName);
        out.writeString(mLastName);
        
        out.writeString(mThumbnailUrl);
        
        out.writeString(mFbId);
        out.writeString(mFbAuthToken);
        out.writeInt(mFbAuthTokenValid);
        
        out.writeString(mPinCode);
    }
    
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() 
    {
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }
    };
    
    public UserInfo(Parcel in)
    {
    	mUid = in.readInt();
    	
        mFirstName = in.readString();
        mLastName = in.readString();
        
        mThumbnailUrl = in.readString();
        
        mFbId = in.readString();
        mFbAuthToken = in.readString();
        mFbAuthTokenValid = in.readInt();
        
        mPinCode = in.readString();
    }

    public int getUid()
    {    	
    	return mUid;
    }

    public String getFirstName()
    {
        return mFirstName;
    }   
    
    public String getLastName()
    {
        return mLastName;
    }
    
    public String getThumbnailUrl()
    {
        return mThumbnailUrl;
    }
    
    public boolean isFacebookUser()
    {
        return !TextUtils.isEmpty(mFbId);
    }
    
    public String getFacebookId()
    {
        return mFbId;
    }
    
    public boolean isFacebookTokenValid()
    {
        return (mFbAuthTokenValid == 0);
    }
    
    public String getFacbookToken()
    {
        return mFbAuthToken;
    }
    
    public String getPinCode()
    {
        return mPinCode;
    }
}
