/*
 * Holds only constants: the provider URI for the device applications table and its column names,
 * for code that queries or reads those rows itself. Nothing here touches the provider.
 */
package com.evravan.provider.wrapper;

import android.net.Uri;

public class DeviceApplicationsWrapper
{    
    /**
     * Same authority as the channel and notification URIs, with its own path.
     */
    public static final Uri    CONTENT_URI            = Uri.parse("content://com.evravan.cloud/device_applications");
    
    public static final String COLUMN_NAME            = "name";
	public static final String COLUMN_ID              = "id";    
	public static final String COLUMN_PACKAGE_NAME    = "package_name";
	public static final String COLUMN_VERSION_CODE    = "version_code";
	public static final String COLUMN_VERSION_NAME    = "version_name";	
	public static final String COLUMN_EXTRA           = "extra";
	public static final String COLUMN_INSTALL_TIME    = "install_time";
	public static final String COLUMN_LAST_UPDATE_TIME= "last_update_time";
	public static final String COLUMN_DEFAULTS        = "defaults";
	public static final String COLUMN_INSTALLED_ON    = "installed_on";	
}
