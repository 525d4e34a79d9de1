/*
 * Holds one ticker-text string constant; the private constructor blocks instantiation.
 */
package com.selnolix.util;

public final class NotificationUtils {

	public final static String TICKER_TEXT_DO_NOT_TICK = "___COMIGO~HACK~DO^NOT^TICK";

	private NotificationUtils() {

	}

}
