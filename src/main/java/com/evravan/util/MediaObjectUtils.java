/*
 * Puts a URI into the import or playable slot of a Resource according to its scheme, and checks
 * that a MediaObject has a resource with at least one URI, with protocol info optionally required
 * as well.
 */
package com.evravan.util;

import android.net.Uri;
import android.text.TextUtils;

import com.evravan.file.media.MediaObject;
import com.evravan.file.media.Resource;

public class MediaObjectUtils {

    public static void setResourceUri(Resource res, Uri uri) {
        if (uri != null) {
            // URIs with the "ref" scheme become import URIs and all others become playable; a null
            // uri leaves res unchanged.
            if ("ref".equals(uri.getScheme())) {
                res.setImportUri(uri);
            } else {
                res.setPlayableUri(uri);
            }
        }
    }

    public static boolean validateMediaObject(MediaObject m) {
        return validateMediaObject(m, true);
    }
    
    public static boolean validateMediaObject(MediaObject m, boolean requiresProtocolInfo) {
        if (m == null)
            return false;
        
        Resource res = m.getResource();
        if (res == null)
            return false;

        String pInfo = res.getProtocolInfo();
        Uri pUri = res.getPlayableUri();
        Uri iUri = res.getImportUri();
        // For example, with requiresProtocolInfo false, a resource that has only an import URI
        // passes.
        return (!requiresProtocolInfo || !TextUtils.isEmpty(pInfo)) && (pUri != null || iUri != null);
    }

}
