/*
 * Holds feedback counters for one media item plus an optional array of Rating sources, and carries
 * them across Android Parcels. The scalar fields travel in a fixed order. They are followed by a
 * length prefix in which -1 marks a null array.
 */
package com.selnolix.provider.structs;

import android.os.Parcel;
import android.os.Parcelable;

import com.evravan.file.media.Rating;

public class MediaFeedback implements Parcelable {
	
	public MediaFeedback() {
		
	}
	
	public MediaFeedback(Parcel source) {
		
		mediaId         = source.readInt();
        generatedRating = source.readDouble();
        generatedCount  = source.readInt();
        dislikes        = source.readInt();
        likes           = source.readInt();
        fbLikes         = source.readLong();
        
        // The prefix written by writeToParcel: -1 leaves ratingSources null, and 0 or more means
        // an array follows.
        int arrayLength = source.readInt();
        
        if (arrayLength >= 0) {
        
        	ratingSources = new Rating[arrayLength];
        	Parcelable[] parcelables = source.readParcelableArray(Rating.class.getClassLoader());
        	
        	// Copies by the length of the array that was read back, casting each entry to Rating.
        	for (int index = 0; index < parcelables.length; ++index) {
        		
        		ratingSources[index] = (Rating) parcelables[index];
        	}
        }
    }

    public static final Parcelable.Creator<MediaFeedback> CREATOR
		= new Parcelable.Creator<MediaFeedback>() {
	
	    public MediaFeedback createFromParcel(Parcel in) {
	        return new MediaFeedback(in);
	    }
	
	    public MediaFeedback[] newArray(int size) {
	        return new MediaFeedback[size];
	    }
	};

	@Override
	public int describeContents() {
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeInt(mediaId);
		dest.writeDouble(generatedRating);
		dest.writeInt(generatedCount);
		dest.writeInt(dislikes);
		dest.writeInt(likes);
		dest.writeLong(fbLikes);
		
		// Writing -1 for null lets the reader tell a missing array from an empty one. For three
		// ratings, 3 is written and then the array.
		int arrayLength = ratingSources == null ? -1 : ratingSources.length;
		
		dest.writeInt(arrayLength);
		
		if (arrayLength >= 0) {
			
			dest.writeParcelableArray(ratingSources, flags);
		}
	}

	public int mediaId;
	
	public double generatedRating;
	
	public int generatedCount;
	
	public int dislikes;
	
	public int likes;
	
	public long fbLikes;
	
	public Rating[] ratingSources;
    
}
