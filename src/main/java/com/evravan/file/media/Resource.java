package com.evravan.file.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes one resource of a media item: its URIs, protocol strings, size, duration, rates and
 * usage limits. Every field is carried through a Parcel in one fixed order, so the parcel layout
 * is shared by writeToParcel and Resource(Parcel).
 */
public class Resource implements Parcelable {
	private Uri playableUri;
	private Uri importUri;
	private String protocolInfo;
	private String protocolType;
	private long size;
	private int duration;
	
	private String protection;	
	private int bitrate;

	private int minBitrate;
	private int maxBitrate;
	private int bitsPerSample;//for audio resources
	private int sampleFrequency;//for audio resources
	private int nrAudioChannels;//for audio resources
	private String resolution;
	private int colorDepth;

	private String tspec;
	private String allowedUse;
	private long validityStart;
	private long validityEnd;
	private long remainingTime;
	private String usageInfo;
	private Uri rightsInfoUri;
	private Uri contentInfoUri;
	private String recordQuality;
	private String daylightSaving;
	private String cookies;

	private int medium;
	private int subtitlesTimeOffset;
	private int aspectRatio;

	/**
	 * Leaves all fields at Java defaults. An unset URI or string reads as null, and an unset size,
	 * rate or time reads as 0.
	 */
	public Resource() {
		 ;
	}
	
	/**
	 * Shallow copy of every field. newInstance must not be null: it is dereferenced at once, so
	 * null throws NullPointerException. Uri and String values are immutable, so sharing the
	 * references between both objects is enough.
	 */
	public Resource( Resource newInstance) {
		 this.playableUri = newInstance.playableUri;
		 this.importUri = newInstance.importUri;
		 this.rightsInfoUri = newInstance.rightsInfoUri;
	     this.contentInfoUri = newInstance.contentInfoUri;

	     this.protocolInfo = newInstance.protocolInfo;
	     this.protocolType = newInstance.protocolType;
	     this.protection = newInstance.protection;
	     this.resolution = newInstance.resolution;
	     this.tspec = newInstance.tspec;
	     this.allowedUse = newInstance.allowedUse;
	     this.usageInfo = newInstance.usageInfo;
	     this.recordQuality = newInstance.recordQuality;
	     this.daylightSaving = newInstance.daylightSaving;

	     this.size = newInstance.size;
	     this.validityStart = newInstance.validityStart;
	     this.validityEnd = newInstance.validityEnd;
	     this.remainingTime = newInstance.remainingTime;
	     this.duration = newInstance.duration;

	     this.bitrate = newInstance.bitrate;
	     this.minBitrate = newInstance.minBitrate;
	     this.maxBitrate = newInstance.maxBitrate;
	     this.bitsPerSample = newInstance.bitsPerSample;
	     this.sampleFrequency = newInstance.sampleFrequency;
	     this.nrAudioChannels = newInstance.nrAudioChannels;
	     this.colorDepth = newInstance.colorDepth;
	     this.medium = newInstance.medium;
			
	     this.cookies = newInstance.cookies;
	     this.subtitlesTimeOffset = newInstance.subtitlesTimeOffset;
	     this.aspectRatio = newInstance.aspectRatio;
	}

	/**
	 * Overwrites every field of this object from newInstance and returns this, so calls can be
	 * chained. A null argument leaves this object unchanged and still returns it.
	 */
	public Resource copyFrom(Resource newInstance) {
		if (newInstance != null) {
			 this.playableUri = newInstance.playableUri;
			 this.importUri = newInstance.importUri;
		     this.protocolInfo = newInstance.protocolInfo;
		     this.protocolType = newInstance.protocolType;
		     this.size = newInstance.size;
		     this.duration = newInstance.duration;
		     this.protection = newInstance.protection;
		     this.bitrate = newInstance.bitrate;
		     this.minBitrate = newInstance.minBitrate;
		     this.maxBitrate = newInstance.maxBitrate;
		     this.bitsPerSample = newInstance.bitsPerSample;
		     this.sampleFrequency = newInstance.sampleFrequency;
		     this.nrAudioChannels = newInstance.nrAudioChannels;
		     this.resolution = newInstance.resolution;
		     this.colorDepth = newInstance.colorDepth;
		     this.tspec = newInstance.tspec;
		     this.allowedUse = newInstance.allowedUse;
		     this.validityStart = newInstance.validityStart;
		     this.validityEnd = newInstance.validityEnd;
		     this.remainingTime = newInstance.remainingTime;
		     this.usageInfo = newInstance.usageInfo;
		     this.rightsInfoUri = newInstance.rightsInfoUri;
		     this.contentInfoUri = newInstance.contentInfoUri;
		     this.recordQuality = newInstance.recordQuality;
		     this.daylightSaving = newInstance.daylightSaving;
		     this.cookies = newInstance.cookies;

		     this.medium = newInstance.medium;
		     this.subtitlesTimeOffset = newInstance.subtitlesTimeOffset;
		     this.aspectRatio = newInstance.aspectRatio;
		}
		  
		return this;
	}
	
	/**
	 * @return the minBitrate
	 */
	public int getMinBitrate() {
		return minBitrate;
	}

	/**
	 * @param minBitrate the minBitrate to set
	 */
	public void setMinBitrate(int minBitrate) {
		this.minBitrate = minBitrate;
	}

	/**
	 * @return the maxBitrate
	 */
	public int getMaxBitrate() {
		return maxBitrate;
	}

	/**
	 * @param maxBitrate the maxBitrate to set
	 */
	public void setMaxBitrate(int maxBitrate) {
		this.maxBitrate = maxBitrate;
	}

	/**
	 * @return the playableUri
	 */
	public Uri getPlayableUri() {
		return playableUri;
	}

	/**
	 * @param res the playableUri to set
	 */
	public void setPlayableUri(Uri res) {
		this.playableUri = res;
	}

	/**
	 * @return the importUri
	 */
	public Uri getImportUri() {
		return importUri;
	}

	/**
	 * @param importUri the importUri to set
	 */
	public void setImportUri(Uri importUri) {
		this.importUri = importUri;
	}

	/**
	 * @return the protocolInfo
	 */
	public String getProtocolInfo() {
		return protocolInfo;
	}

	/**
	 * @param protocolInfo the protocolInfo to set
	 */
	public void setProtocolInfo(String protocolInfo) {
		this.protocolInfo = protocolInfo;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * @return the protection
	 */
	public String getProtection() {
		return protection;
	}

	/**
	 * @param protection the protection to set
	 */
	public void setProtection(String protection) {
		this.protection = protection;
	}

	/**
	 * @return the bitrate
	 */
	public int getBitrate() {
		return bitrate;
	}

	/**
	 * @param bitrate the bitrate to set
	 */
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	/**
	 * @return the bitsPerSample
	 */
	public int getBitsPerSample() {
		return bitsPerSample;
	}

	/**
	 * @param bitsPerSample the bitsPerSample to set
	 */
	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	/**
	 * @return the sampleFrequency
	 */
	public int getSampleFrequency() {
		return sampleFrequency;
	}

	/**
	 * @param sampleFrequency the sampleFrequency to set
	 */
	public void setSampleFrequency(int sampleFrequency) {
		this.sampleFrequency = sampleFrequency;
	}

	/**
	 * @return the nrAudioChannels
	 */
	public int getNrAudioChannels() {
		return nrAudioChannels;
	}

	/**
	 * @param nrAudioChannels the nrAudioChannels to set
	 */
	public void setNrAudioChannels(int nrAudioChannels) {
		this.nrAudioChannels = nrAudioChannels;
	}

	/**
	 * @return the resolution
	 */
	public String getResolution() {
		return resolution;
	}

	/**
	 * @param resolution the resolution to set
	 */
	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	/**
	 * @return the colorDepth
	 */
	public int getColorDepth() {
		return colorDepth;
	}

	/**
	 * @param colorDepth the colorDepth to set
	 */
	public void setColorDepth(int colorDepth) {
		this.colorDepth = colorDepth;
	}

	/**
	 * @return the tspec
	 */
	public String getTspec() {
		return tspec;
	}

	/**
	 * @param tspec the tspec to set
	 */
	public void setTspec(String tspec) {
		this.tspec = tspec;
	}

	/**
	 * @return the allowedUse
	 */
	public String getAllowedUse() {
		return allowedUse;
	}

	/**
	 * @param allowedUse the allowedUse to set
	 */
	public void setAllowedUse(String allowedUse) {
		this.allowedUse = allowedUse;
	}

	/**
	 * @return the validityStart
	 */
	public long getValidityStart() {
		return validityStart;
	}

	/**
	 * @param validityStart the validityStart to set
	 */
	public void setValidityStart(long validityStart) {
		this.validityStart = validityStart;
	}

	/**
	 * @return the validityEnd
	 */
	public long getValidityEnd() {
		return validityEnd;
	}

	/**
	 * @param validityEnd the validityEnd to set
	 */
	public void setValidityEnd(long validityEnd) {
		this.validityEnd = validityEnd;
	}

	/**
	 * @return the remainingTime
	 */
	public long getRemainingTime() {
		return remainingTime;
	}

	/**
	 * @param remainingTime the remainingTime to set
	 */
	public void setRemainingTime(long remainingTime) {
		this.remainingTime = remainingTime;
	}

	/**
	 * @return the usageInfo
	 */
	public String getUsageInfo() {
		return usageInfo;
	}

	/**
	 * @param usageInfo the usageInfo to set
	 */
	public void setUsageInfo(String usageInfo) {
		this.usageInfo = usageInfo;
	}

	/**
	 * @return the rightsInfoURI
	 */
	public Uri getRightsInfoURI() {
		return rightsInfoUri;
	}

	/**
	 * @param rightsInfoURI the rightsInfoURI to set
	 */
	public void setRightsInfoURI(Uri rightsInfoURI) {
		this.rightsInfoUri = rightsInfoURI;
	}

	/**
	 * @return the contentInfoURI
	 */
	public Uri getContentInfoURI() {
		return contentInfoUri;
	}

	/**
	 * @param contentInfoURI the contentInfoURI to set
	 */
	public void setContentInfoURI(Uri contentInfoURI) {
		this.contentInfoUri = contentInfoURI;
	}

	/**
	 * @return the recordQuality
	 */
	public String getRecordQuality() {
		return recordQuality;
	}

	/**
	 * @param recordQuality the recordQuality to set
	 */
	public void setRecordQuality(String recordQuality) {
		this.recordQuality = recordQuality;
	}

	/**
	 * @return the daylightSaving
	 */
	public String getDaylightSaving() {
		return daylightSaving;
	}

	/**
	 * @param daylightSaving the daylightSaving to set
	 */
	public void setDaylightSaving(String daylightSaving) {
		this.daylightSaving = daylightSaving;
	}

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here is the wire format and must match Resource(Parcel) exactly. Parcel stores
	 * no field names, so a reordered or missing write shifts every later read onto the wrong
	 * field. A new field has to be added here, in Resource(Parcel), in the copy constructor and in
	 * copyFrom.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Flags 0 write the Uri with no return-value hints. A null Uri is written as a null marker
		// rather than failing.
		dest.writeParcelable(playableUri, 0);
		dest.writeParcelable(importUri, 0);
		dest.writeString(protocolInfo);
		dest.writeString(protocolType);
		dest.writeLong(size);
		dest.writeInt(duration);
		dest.writeString(protection);
		dest.writeInt(bitrate);
		dest.writeInt(minBitrate);
		dest.writeInt(maxBitrate);
		dest.writeInt(bitsPerSample);
		dest.writeInt(sampleFrequency);
		dest.writeInt(nrAudioChannels);
		dest.writeString(resolution);
		dest.writeInt(colorDepth);
		dest.writeString(tspec);
		dest.writeString(allowedUse);
		dest.writeLong(validityStart);
		dest.writeLong(validityEnd);
		dest.writeLong(remainingTime);
		dest.writeString(usageInfo);
		dest.writeParcelable(rightsInfoUri, 0);
		dest.writeParcelable(contentInfoUri, 0);
		dest.writeString(recordQuality);
		dest.writeString(daylightSaving);
		dest.writeString(cookies);
		dest.writeInt(medium);
		dest.writeInt(subtitlesTimeOffset);
		dest.writeInt(aspectRatio);
	}

	/**
	 * Android looks this field up by the name CREATOR to rebuild a Resource from a Parcel.
	 */
	public static final Parcelable.Creator<Resource> CREATOR = new Parcelable.Creator<Resource>() {
		@Override
		public Resource createFromParcel(Parcel in) {
			return new Resource(in);
		}

		@Override
		public Resource[] newArray(int size) {
			return new Resource[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them. Uri values are read with Uri's
	 * class loader. A null Uri written by writeParcelable comes back as null, and a null string
	 * comes back as null.
	 */
	public Resource(Parcel in) {
		playableUri = in.readParcelable(Uri.class.getClassLoader());
		importUri = in.readParcelable(Uri.class.getClassLoader());
		protocolInfo = in.readString();
		protocolType = in.readString();
		size = in.readLong();
		duration = in.readInt();
		protection = in.readString();
		bitrate = in.readInt();
		minBitrate = in.readInt();
		maxBitrate = in.readInt();
		bitsPerSample = in.readInt();
		sampleFrequency = in.readInt();
		nrAudioChannels = in.readInt();
		resolution = in.readString();
		colorDepth = in.readInt();
		tspec = in.readString();
		allowedUse = in.readString();
		validityStart = in.readLong();
		validityEnd = in.readLong();
		remainingTime = in.readLong();
		usageInfo = in.readString();
		rightsInfoUri = in.readParcelable(Uri.class.getClassLoader());
		contentInfoUri = in.readParcelable(Uri.class.getClassLoader());
		recordQuality = in.readString();
		daylightSaving = in.readString();
		cookies = in.readString();
		medium = in.readInt();
		subtitlesTimeOffset = in.readInt();
		aspectRatio = in.readInt();
	}

	/**
	 * @return the cookies
	 */
	public String getCookies() {
		return cookies;
	}

	/**
	 * @param cookies the cookies to set
	 */
	public void setCookies(String cookies) {
		this.cookies = cookies;
	}

	/**
	 * @return the protocolType
	 */
	public String getProtocolType() {
		return protocolType;
	}

	/**
	 * @param protocolType the protocolType to set
	 */
	public void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}

	/**
	 * @return the rightsInfoUri
	 */
	public Uri getRightsInfoUri() {
		return rightsInfoUri;
	}

	/**
	 * @param rightsInfoUri the rightsInfoUri to set
	 */
	public void setRightsInfoUri(Uri rightsInfoUri) {
		this.rightsInfoUri = rightsInfoUri;
	}

	/**
	 * @return the contentInfoUri
	 */
	public Uri getContentInfoUri() {
		return contentInfoUri;
	}

	/**
	 * @param contentInfoUri the contentInfoUri to set
	 */
	public void setContentInfoUri(Uri contentInfoUri) {
		this.contentInfoUri = contentInfoUri;
	}

	/**
	 * @return the medium
	 */
	public int getMedium() {
		return medium;
	}

	/**
	 * @param medium the medium to set
	 */
	public void setMedium(int medium) {
		this.medium = medium;
	}

	/**
	 * @return the subtitlesTimeOffset
	 */
	public int getSubtitlesTimeOffset() {
		return subtitlesTimeOffset;
	}

	/**
	 * @param timeOffset the timeOffset to set
	 */
	public void setSubtitlesTimeOffset(int timeOffset) {
		this.subtitlesTimeOffset = timeOffset;
	}

	/**
	 * @return the aspectRatio
	 */
	public int getAspectRatio() {
		return aspectRatio;
	}

	/**
	 * @param aspectRatio the aspectRatio to set
	 */
	public void setAspectRatio(int aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	
}
