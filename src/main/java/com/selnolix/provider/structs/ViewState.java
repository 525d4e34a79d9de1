package com.selnolix.provider.structs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ViewState implements Parcelable
{
    public int globalState;           
    public int viewState;  
    public int userId;
    public int viewStateIdx;
    public String viewStateStr;

    public ViewState()
    {       
    }
    
    public ViewState(Parcel in)
    {
        globalState = in.readInt();
        viewState = in.readInt();
        userId = in.readInt();
        viewStateIdx = in.readInt();
        viewStateStr = in.readString();
    }

    public boolean equals(Object obj)
    {
        if(super.equals(obj)
           || ((obj instanceof ViewState)
                 && globalState == ((ViewState)obj).globalState
                 && viewState == ((ViewState)obj).viewState
                 && userId == ((ViewState)obj).userId                 
                 && viewStateIdx == ((ViewState)obj).viewStateIdx
                 && TextUtils.equals(viewStateStr, ((ViewState)obj).viewStateStr)))

           return true;
        
        else
           return false;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(globalState);
        out.writeInt(viewState);
        out.writeInt(userId);
        out.writeInt(viewStateIdx);
        out.writeString(viewStateStr);
    }

    @Override
    public String toString()
    {
        return "[userId=" + userId + ", globalState=" + globalState + ", viewState=" + viewState + ", viewStateIdx=" + viewStateIdx + ", viewStateStr=" + viewStateStr + "]";
    }

    public static final Parcelable.Creator<ViewState> CREATOR = new Parcelable.Creator<ViewState>()
    {
        public ViewState[] newArray(int size)
        {
            return new ViewState[size];
        }
        
        public ViewState createFromParcel(Parcel in)
        {
            return new ViewState(in);
        }
    };
}
