/*
 * Signs a user in with Facebook and fetches their profile. The constructor builds the client from
 * the app ID resource, and getFbLogonData starts authorization with the permissions listed in a
 * resource; the activity's results must reach updateFacebookData so the flow can finish. When
 * authorization completes, FacebookDialogListener requests "me" in a background task, reads first
 * name, last name and ID, and passes them with the access token to the inherited listener's
 * onSuccess. Every failure, cancel or skip goes to onError instead.
 */
package com.selnolix.remotecontrol.connection;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.selnolix.aremote.R;
import com.selnolix.facebook.DialogError;
import com.selnolix.facebook.Facebook;
import com.selnolix.facebook.FacebookError;
import com.selnolix.remotecontrol.RemoteControlApplication;
import com.selnolix.remotecontrol.RemoteControlUtils;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper extends SocialConnectionHelper {
    private static final String TAG = "FacebookHelper";

    /**
     * Created once in the constructor and used for authorization, requests and the access token.
     */
    private Facebook mFb;
    private Activity mActivity;

    public FacebookHelper(Activity activity,
            ISocialConnectionCallbacks socialConnectionCallbacks) {
        super(socialConnectionCallbacks);
        mActivity = activity;
        final String fbAppId = mActivity.getString(R.string.fb_app_id);

        mFb = new Facebook(fbAppId);
    }

    public void getFbLogonData() {
        final String fbAppPermissions = mActivity
                .getString(R.string.fb_app_permissions);
        // Split on commas only, so "email,user_likes" gives two entries and any spaces stay inside
        // the entries.
        final String[] permissionList = fbAppPermissions.split(",");

        if (RemoteControlUtils.sDebug) {
            Log.d(TAG, "getFbLogonData(); permissionList="
                    + ArrayUtils.toString(permissionList));
        }

        try {
            // Only exceptions thrown right away are caught here; the outcome arrives later through
            // FacebookDialogListener.
            mFb.authorize(mActivity, permissionList,
                    new FacebookDialogListener());
        } catch (Exception e) {
            listener.onError("Fialed to authorize with facebook");
            e.printStackTrace();
        }
    }

    /**
     * Passes the activity result to mFb so it can complete the authorization started in
     * getFbLogonData.
     */
    public void updateFacebookData(int requestCode, int resultCode, Intent data) {
        if (mFb != null) {
            mFb.authorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * Runs the request on a background thread and calls back on the UI thread with the response
     * text, or null after a URL or I/O error.
     */
    public void request(String ref, FacebookResultCallBack facebookResultCallBack) {
        final RequestFacebookAsyncTask requestFacebookDetailsAsyncTask = new RequestFacebookAsyncTask(
                facebookResultCallBack);
        requestFacebookDetailsAsyncTask.execute(ref);
    }

    /**
     * Blocking form: returns the response text, or null after printing the error.
     */
    public String request(String ref) {
        if (mFb != null) {
            try {
                return mFb.request(ref);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private class RequestFacebookAsyncTask extends
            AsyncTask<String, Void, String> {
        private FacebookResultCallBack mFacebookResultCallBack;

        public RequestFacebookAsyncTask(FacebookResultCallBack facebookResult) {
            this.mFacebookResultCallBack = facebookResult;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Only the first parameter is used.
                final String ref = params[0];
                return mFb.request(ref);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result is passed on unchanged, so the callback must handle it.
            mFacebookResultCallBack.onData(result);
        }
    }

    public interface FacebookResultCallBack {
        public void onData(String ref);
    }

    private class FacebookDialogListener implements Facebook.DialogListener {

        @Override
        public void onComplete(Bundle values) {
            if (RemoteControlApplication.sDebug) {
                Log.d(TAG, "facebook.authorize: OnComplete()");
            }

            // Needs first_name, last_name and id in the response. If any is missing, the stack
            // trace is printed and the listener's onError is called.
            FacebookResultCallBack facebookResultCallBack = new FacebookResultCallBack() {
                @Override
                public void onData(String userInfResp) {
                    // Null means the request failed in doInBackground.
                    if (userInfResp == null) {
                        listener.onError("Failed to get the user's details");
                        return;
                    }

                    try {
                        if (RemoteControlApplication.sDebug) {
                            Log.d(TAG, "userInfResp = " + userInfResp);
                        }
                        JSONObject userInfoJSON = new JSONObject(userInfResp);

                        final String firstName = userInfoJSON
                                .getString("first_name");
                        final String lastName = userInfoJSON
                                .getString("last_name");
                        final String fbId = userInfoJSON.getString("id");
                        // The token is read when the profile arrives, after authorization has
                        // succeeded.
                        final String fbAuth = mFb.getAccessToken();

                        listener.onSuccess(fbId, firstName, lastName, fbAuth);
                    } catch (JSONException e) {
                        listener.onError("Failed to get the user's details");
                        e.printStackTrace();
                    }
                }
            };
            // The profile request runs in the background, so onComplete returns before listener is
            // called.
            request("me", facebookResultCallBack);
        }

        @Override
        public void onFacebookError(FacebookError e) {
            listener.onError("onFacebookError " + e.toString());
        }

        @Override
        public void onError(DialogError e) {
            listener.onError("onError " + e.toString());
        }

        /**
         * Cancel and skip are both reported through onError with their own message; the caller
         * gets no separate state for them.
         */
        @Override
        public void onCancel() {
            listener.onError("onCancel");
        }

        @Override
        public void onSkip() {
            listener.onError("onSkip");
        }
    }
}
