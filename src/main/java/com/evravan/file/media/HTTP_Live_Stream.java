package com.evravan.file.media;

/**
 * The URI field name constants hold the same strings as the JSON field name constants:
 * "lowest-rate" and "start-rate".
 */
public interface HTTP_Live_Stream {
	/**
	 * the name of the m3u8 json object
	 */
	String M3U8_JSON_FIELD_NAME = "m3u8";
	/**
	 * the name of a the low-resolution field within the m3u8 json object
	 */
	String M3U8_JSON_LOWEST_RATE_FIELD_NAME = "lowest-rate";
	/**
	 * the name of a the start rate field within the m3u8 json object
	 */
	String M3U8_JSON_START_RATE_FIELD_NAME = "start-rate";

	/**
	 * the name of a the low-resolution post uri field within the m3u8 json
	 * object
	 */
	String M3U8_URI_LOWEST_RATE_FIELD_NAME = "lowest-rate";
	/**
	 * the name of a the start rate post uri field within the m3u8 json object
	 */
	String M3U8_URI_START_RATE_FIELD_NAME = "start-rate";

}
