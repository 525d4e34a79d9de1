/*
 * Builds cloud service URIs from a host, two ports and a secured flag that the static block sets
 * once when the class loads. The values come from system properties when ComigoUtils.isComigoBox()
 * is true, and from built-in values otherwise. The secured flag picks both the scheme and the
 * port: https with the secured port, or http with the unsecured one. Every other buildUriFor
 * overload turns its query parameters into a UTF-8 encoded string and ends in the (path, query)
 * form.
 */
package com.selnolix.util;

import android.util.Pair;

import com.evravan.util.ComigoUtils;
import com.evravan.util.PropUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class CloudConfigsUtils {
    private static final String HOSTNAME_PROP_NAME = "ro.comigo.cloud.hostname";
    private static final String PORT_SECURED_PROP_NAME = "ro.comigo.cloud.port.secured";
    private static final String PORT_UNSECURED_PROP_NAME = "ro.comigo.cloud.port.unsecured";
    private static final String SECURITY_CONF_PROP_NAME = "ro.comigo.cloud.secured_conf";
    private static final String TAG = "CloudConfigsUtils";
    public static String HOSTNAME;
    public static int PORT_SECURED;
    public static int PORT_UNSECURED;
    private static boolean SECURITY_CONF;

    public static String getDefaultScheme() {
        return isSecured() ? "https" : "http";
    }

    public static int getDefaultPort() {
        return SECURITY_CONF ? PORT_SECURED : PORT_UNSECURED;
    }

    public static boolean isSecured() {
        return SECURITY_CONF;
    }

    /**
     * The cast selects the (String, String) overload, since a bare null would match three
     * overloads; the resulting URI has no query part.
     */
    public static URI buildUriFor(String path) throws URISyntaxException {
        return buildUriFor(path, (String)null);
    }

    /**
     * Uses http and the unsecured port whatever the secured flag says.
     */
    public static URI buildUnsecuredUriFor(String path) throws URISyntaxException {
        return URIUtils.createURI("http", HOSTNAME, PORT_UNSECURED, path, null, null);
    }

    public static URI buildUriFor(String path, NameValuePair... qparams) throws URISyntaxException {
        // A null array gives no query; pairs a=1 and b=2 give "a=1&b=2".
        return buildUriFor(path, qparams != null ? URLEncodedUtils.format(Arrays.asList(qparams), "UTF-8") : null);
    }

    public static URI buildUriFor(String path, Pair<String, String>... qparams) throws URISyntaxException {
        String query = null;
        if (qparams != null) {
            // Pair has no encoding support of its own, so each one is copied into a
            // BasicNameValuePair that URLEncodedUtils can format.
            BasicNameValuePair[] basicQParams = new BasicNameValuePair[qparams.length];
            for (int i = 0; i < qparams.length; i++) {
                basicQParams[i] = new BasicNameValuePair(qparams[i].first, qparams[i].second);
            }
            query = URLEncodedUtils.format(Arrays.asList(basicQParams), "UTF-8");
        }
        return buildUriFor(path, query);
    }

    public static URI buildUriFor(String path, String query) throws URISyntaxException {
        return URIUtils.createURI(getDefaultScheme(), HOSTNAME, getDefaultPort(), path, query, null);
    }

    private static String getString(String propName) {
        return PropUtils.getProp(propName);
    }

    private static int getInt(String propName) {
        // Any value Integer.parseInt rejects, null included, leaves the result at -1, so a missing
        // port property yields port -1.
        int ans = -1;
        try {
            ans = Integer.parseInt(getString(propName));
        } catch (NumberFormatException e) {
        }
        return ans;
    }

    static {
        boolean secured = true;
        if (ComigoUtils.isComigoBox()) {
            HOSTNAME = getString(HOSTNAME_PROP_NAME);
            PORT_SECURED = getInt(PORT_SECURED_PROP_NAME);
            PORT_UNSECURED = getInt(PORT_UNSECURED_PROP_NAME);
            // Only the exact value 1 keeps the connection secured; 0, 2 or an unparsable value
            // (read as -1) turns it off.
            if (1 != getInt(SECURITY_CONF_PROP_NAME)) {
                secured = false;
            }
            SECURITY_CONF = secured;
        } else {
            // Off the box, the code uses a fixed host with the standard ports, and https is always
            // on.
            HOSTNAME = "staging.service.example";
            PORT_SECURED = 443;
            PORT_UNSECURED = 80;
            SECURITY_CONF = true;
        }
    }

    private CloudConfigsUtils() {
    }
}
