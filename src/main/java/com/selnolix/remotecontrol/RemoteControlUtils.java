package com.selnolix.remotecontrol;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.selnolix.aremote.R;

public class RemoteControlUtils
{
	public static boolean sDebug = Log.isLoggable("remote_contorl", Log.DEBUG);

	/**
	 * Returns the {@link CustomBulletSpan} instance with parameters got from resources
	 * @param context use the context to get resources
	 * @return the {@link CustomBulletSpan} instance with parameters got from resources
	 */
	public static CustomBulletSpan getBulletSpan(Context context) 
	{
		Resources resource = context.getResources();
		return new CustomBulletSpan( 
				(int) resource.getDimension(R.dimen.instructions_text_gap), 
				resource.getColor(R.color.instructions_text_color), 
				(int) resource.getDimension(R.dimen.bullet_radius));

	}
}
