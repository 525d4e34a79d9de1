/*
 * Describes a playlist-style Container with artist and producer credits, genres, languages,
 * descriptions, date and rights text, and carries all of it through an Android Parcel. The Parcel
 * constructor mirrors writeToParcel field by field after the Container part, so the two must
 * change together. Each array field may be null and is preceded in the Parcel by its length, with
 * -1 standing for null.
 */
package com.evravan.file.media;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistContainer extends Container implements Parcelable
{
	private Actor[] artist;
	private String[] genre;
	private String longDescription;
	private Actor[] producer;
	private String storageMedium;
	private String description;
	private String contributor;
	private String date;
	private String[] language;
	private String rights;

	public PlaylistContainer()
	{
	}

	/**
	 * Calls Container's no-argument constructor and keeps the given arrays by reference, so the
	 * caller's later changes to them show through the getters.
	 */
	public PlaylistContainer(Actor[] artist, String[] genre, String longDescription, Actor[] producer,
			String storageMedium, String description, String contributor, String date, String[] language, String rights)
	{
		super();
		this.artist = artist;
		this.genre = genre;
		this.longDescription = longDescription;
		this.producer = producer;
		this.storageMedium = storageMedium;
		this.description = description;
		this.contributor = contributor;
		this.date = date;
		this.language = language;
		this.rights = rights;
	}

	/**
	 * Reads in the order writeToParcel writes: artist, genre, long description, producer, four
	 * strings, language, rights.
	 */
	public PlaylistContainer(Parcel in)
	{
		super(in);
		int artistLen = in.readInt();
		if(artistLen >= 0){
			artist = new Actor[artistLen];
			// The Actor class loader lets readParcelableArray find the Actor creator. The result
			// is a Parcelable[], so its items are cast one by one into the Actor[] allocated from
			// the written length.
			Parcelable[] array = in.readParcelableArray(Actor.class.getClassLoader());
			for(int i = 0; i < array.length; i++){
				artist[i] = (Actor) array[i];
			}
		}
		int genreLen = in.readInt();
		if(genreLen >= 0){
			genre = new String[genreLen];
			// Fills the array just allocated, so its length has to match the written count.
			in.readStringArray(genre);
		}
		longDescription = in.readString();
		int producerLen = in.readInt();
		if(producerLen >= 0){
			producer = new Actor[producerLen];
			Parcelable[] array = in.readParcelableArray(Actor.class.getClassLoader());
			for(int i = 0; i < producer.length; i++){
				producer[i] = (Actor) array[i];
			}
		}
		storageMedium = in.readString();
		description = in.readString();
		contributor = in.readString();
		date = in.readString();
		int langLen = in.readInt();
		if(langLen >= 0){
			language = new String[langLen];
			in.readStringArray(language);
		}
		rights = in.readString();
		
	}

	public Actor[] getArtist()
	{
		return artist;
	}

	public void setArtist(Actor[] artist)
	{
		this.artist = artist;
	}

	public String[] getGenre()
	{
		return genre;
	}

	public void setGenre(String[] genre)
	{
		this.genre = genre;
	}

	public String getLongDescription()
	{
		return longDescription;
	}

	public void setLongDescription(String longDescription)
	{
		this.longDescription = longDescription;
	}

	public Actor[] getProducer()
	{
		return producer;
	}

	public void setProducer(Actor[] producer)
	{
		this.producer = producer;
	}

	public String getStorageMedium()
	{
		return storageMedium;
	}

	public void setStorageMedium(String storageMedium)
	{
		this.storageMedium = storageMedium;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getContributor()
	{
		return contributor;
	}

	public void setContributor(String contributor)
	{
		this.contributor = contributor;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String[] getLanguage()
	{
		return language;
	}

	public void setLanguage(String[] language)
	{
		this.language = language;
	}

	public String getRights()
	{
		return rights;
	}

	public void setRights(String rights)
	{
		this.rights = rights;
	}
	
	
	@Override
	public int describeContents(){
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		// -1 marks a null array and no elements follow; an empty array writes 0 and reads back as
		// an empty array.
		int artistLen = artist == null ? -1 : artist.length;
		dest.writeInt(artistLen);
		if(artistLen >= 0){
			// writeParcelableArray stores each element's class name ahead of its data, which is
			// what lets the constructor rebuild Actor objects.
			dest.writeParcelableArray(artist, 0);
		}
		int genreLen = genre == null ? -1 : genre.length;
		dest.writeInt(genreLen);
		if(genreLen >= 0){
			dest.writeStringArray(genre);
		}
		dest.writeString(longDescription);
		int producerLen = producer == null ? -1 : producer.length;
		dest.writeInt(producerLen);
		if(producerLen >= 0){
			dest.writeParcelableArray(producer, 0);
		}
		dest.writeString(storageMedium);
		dest.writeString(description);
		dest.writeString(contributor);
		dest.writeString(date);
		int langLen = language == null ? -1 : language.length;
		dest.writeInt(langLen);
		if(langLen >= 0){
			dest.writeStringArray(language);
		}
		dest.writeString(rights);
	
	}
 
	/**
	 * Android uses this exact field name to rebuild PlaylistContainer instances, and newArray to
	 * create typed arrays of them.
	 */
	public static final Parcelable.Creator<PlaylistContainer> CREATOR = new Parcelable.Creator<PlaylistContainer>() {

		@Override
		public PlaylistContainer[] newArray(int size)
		{
			return new PlaylistContainer[size];
		}

		@Override
		public PlaylistContainer createFromParcel(Parcel source)
		{
			return new PlaylistContainer(source);
		}};
}
