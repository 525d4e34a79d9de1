/*
 * Sends RPC-style calls to the content provider registered under the cloud authority and returns
 * its result Bundle. Above API level GINGERBREAD_MR1 it uses the public ContentResolver.call on
 * the context's own resolver. On older levels it reaches the hidden acquireProvider,
 * IContentProvider.call and releaseProvider methods by reflection. On that path a reflection
 * failure is logged and becomes a Bundle holding RET_CODE_ERR_INTERNAL under RET_CODE_KEY, and
 * finally releases any provider still held. This class's own provider hooks throw or do nothing,
 * so all provider work goes through the wrapped resolver.
 */
package com.selnolix.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ComigoCloudResolver extends ContentResolver {

    private static final String TAG = "cloud.Resolver";

    /**
     * Read once when the class loads, so changing the log level later has no effect on a running
     * process.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    public static final String AUTHORITY = "com.evravan.cloud";

    public static final Uri BASE_URI = new Uri.Builder()
            .scheme(SCHEME_CONTENT).authority(AUTHORITY)
            .build();

    /**
     * RPC Method
     */
    public static String RPC_METHOD_GET     = "GET";
    public static String RPC_METHOD_POST    = "POST";
    public static String RPC_METHOD_PUT     = "PUT";
    public static String RPC_METHOD_DELETE  = "DELETE";

    /**
     * RPC Control operation
     */
    public static String RPC_METHOD_CTRL    = "__CTRL";

    /**
     * Template for '__me__' user
     */
    public static final String TOKEN_CURR_USER = "__me__";

    /**
     * Zero and 1 (RET_CODE_OK_RPC_RESP_AS_STREAM) are success codes and negative values are
     * errors; the only code this class sets itself is RET_CODE_ERR_INTERNAL.
     */
    public static final int RET_CODE_OK = 0;

    public static final int RET_CODE_ERR_INTERNAL = -1;

    public static final int RET_CODE_ERR_API_VER = -100;

    public static final int RET_CODE_ERR_CONTAINS_CTRL_PARAMS = -101;

    public static final int RET_CODE_ERR_INVALID_STATE = -102;

    public static final int RET_CODE_ERR_INVALID_PARAMS = -103;

    public static final int RET_CODE_INVALID_CREDENTIALS = -51;

    public static final int RET_CODE_APP_FAILED_LOGIN_LIMIT_EXCEEDED = -53;

    /**
     * Invalid client application token
     */
    public static final int RET_CODE_APP_NOT_AUTH = -52;

    /**
     * Invalid user token
     */
    public static final int RET_CODE_USER_NOT_AUTH = -54;

    public static final int RET_CODE_EXISTING_USER_SESSION = -55;

    public static final int RET_CODE_USER_FAILED_LOGIN_LIMIT_EXCEEDED = -56;

    public static final int RET_CODE_USER_OPERATION_NOT_PERMITTED = -58;

    /**
     * Response is returned as a stream.
     */
    public static final int RET_CODE_OK_RPC_RESP_AS_STREAM = 1;

    /**
     * Bundle{} key of the return code
     */
    public static final String RET_CODE_KEY = "__ret_code";

    /**
     * Bundle{} key
     */
    public static final String RPC_RET_DATA_KEY = "__rpc_data";

    /**
     * The context's resolver, which does the real work on both paths.
     */
    private ContentResolver mConcreteResolver;

    public ComigoCloudResolver(Context context) {
        super(context);
        mConcreteResolver = context.getContentResolver();
    }

    /* - - -
     * Base interface implementation
     */

    public Bundle call(String method, String arg, Bundle extras) {

        // Null extras are logged as the text null instead of being dereferenced.
        if (DEBUG) {
            Log.d(TAG, "call(" + method + "," + arg + "," + ((extras != null)
                    ? extras.toString()
                    : null) + ")");
        }

        Bundle res;

        // GINGERBREAD_MR1 is API 10, so devices on API 11 and above take the public call; on API
        // 10 the reflective branch runs.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Nothing is caught here, so provider exceptions reach the caller instead of becoming
            // an error Bundle.
            res = mConcreteResolver.call(Uri.parse("content://" + AUTHORITY),
                    method, arg, extras);
        } else {
            // Older platforms: reach the provider through hidden APIs via reflection
            Object amCloudProvider = null;
            try {
                Method amAcquireProvider =
                        ContentResolver.class
                            .getMethod("acquireProvider", Uri.class);

                amCloudProvider =
                        amAcquireProvider.invoke(mConcreteResolver, BASE_URI);

                Class<?> cloudProviderClass =
                        Class.forName("android.content.IContentProvider");

                Method cloudProviderCallMethod =
                        cloudProviderClass.getMethod("call",
                                String.class, String.class, Bundle.class);

                // An exception thrown inside the provider arrives wrapped in
                // InvocationTargetException and is handled below.
                res = (Bundle) cloudProviderCallMethod
                        .invoke(amCloudProvider, method, arg, extras);

                Method amReleaseProvider =
                        ContentResolver.class
                            .getMethod("releaseProvider", cloudProviderClass);
                amReleaseProvider.invoke(mConcreteResolver, amCloudProvider);
                // Clearing the reference stops the finally block from releasing the provider a
                // second time after a normal release.
                amCloudProvider = null;

            } catch (IllegalArgumentException e) {
                // Every reflection failure is mapped to the same internal-error Bundle, so callers
                // see one code regardless of cause.
                res = handleCallException(e);
            } catch (SecurityException e) {
                res = handleCallException(e);
            } catch (IllegalAccessException e) {
                res = handleCallException(e);
            } catch (InvocationTargetException e) {
                res = handleCallException(e);
            } catch (NoSuchMethodException e) {
                res = handleCallException(e);
            } catch (ClassNotFoundException e) {
                res = handleCallException(e);
            } finally {
                // Non-null only when a failure came after acquisition but before the normal
                // release.
                if (amCloudProvider != null) {
                    releaseCloudProvider(amCloudProvider);
                }
            }

        }

        return res;
    }

    /**
     * Releases a provider acquired through the hidden resolver API; failures are only logged.
     */
    private void releaseCloudProvider(Object provider) {
        try {
            Method amReleaseProvider = ContentResolver.class.getMethod("releaseProvider",
                    Class.forName("android.content.IContentProvider"));
            amReleaseProvider.invoke(mConcreteResolver, provider);
        } catch (Exception e) {
            // Errors are swallowed so cleanup in finally cannot replace the error Bundle already
            // chosen.
            Log.e(TAG, "releaseCloudProvider: " + Log.getStackTraceString(e));
        }
    }

    private Bundle handleCallException(Exception e) {
        Log.e(TAG, "handleCallException: " + Log.getStackTraceString(e));
        Bundle errBundle = new Bundle();
        // Only the return code is set; RPC_RET_DATA_KEY is absent.
        errBundle.putInt(RET_CODE_KEY, RET_CODE_ERR_INTERNAL);
        return errBundle;
    }

    @Override
    protected IContentProvider acquireProvider(Context context, String name) {
        // Provider lookups made through this instance fail at once, leaving mConcreteResolver as
        // the only route to a provider.
        throw new AbstractMethodError();
    }

    @Override
    protected IContentProvider acquireUnstableProvider(Context context, String name) {
        throw new AbstractMethodError();
    }

    @Override
    public boolean releaseProvider(IContentProvider provider) {
        // Reports that nothing was released, since this instance never holds providers itself.
        return false;
    }

    @Override
    public boolean releaseUnstableProvider(IContentProvider provider) {
        return false;
    }

    @Override
    public void unstableProviderDied(IContentProvider provider) {
    }

}
