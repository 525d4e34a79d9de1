package com.selnolix.provider.structs;

import android.os.Parcel;
import android.os.Parcelable;

public class SocialFriend extends Friend implements Parcelable
{
    public String socialId;
    public String status;
    public String coverImage;
    public long statusUpdateAt;
    public int friendOfUid;
    public int netId;
    
    public SocialFriend(SocialFriend s)
    {
        super(s);
        socialId = s.socialId;
        status = s.status;
        coverImage = s.coverImage;
        statusUpdateAt = s.statusUpdateAt;
        friendOfUid = s.friendOfUid;
        netId = s.netId;
    }
    
    public SocialFriend() { }
    
    public SocialFriend(Parcel in)
    {
        super(in);
        socialId = in.readString();
        status = in.readString();
        coverImage = in.readString();
        statusUpdateAt = in.readLong();
        friendOfUid = in.readInt();
        netId = in.readInt();
    }
    
    @Override
    public int describeContents() 
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) 
    {
        super.writeToParcel(out, flags);
        out.writeString(socialId);
        out.writeString(status);
        out.writeString(coverImage);
        out.writeLong(statusUpdateAt);
        out.writeInt(friendOfUid);
        out.writeInt(netId);
    }
    
    public static final Parcelable.Creator<SocialFriend> CREATOR = new Parcelable.Creator<SocialFriend>() 
    {
        public SocialFriend[] newArray(int size) {
            return new SocialFriend[size];
        }
        public SocialFriend createFromParcel(Parcel in) {
            return new SocialFriend(in);
        }
    };

}
