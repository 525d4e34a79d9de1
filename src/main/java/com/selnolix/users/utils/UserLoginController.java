/*
 * Adds a user to a users service, either through a Facebook login or through a typed name, and
 * reports the outcome through IUserLoginControllerCallbacks. The constructor starts a thread that
 * reads the Facebook permission list from the system preferences provider and creates the Facebook
 * client, then notifies mFacebookPermissionsLock. Every Facebook entry point first runs an
 * AsyncTask that waits on that lock, then starts authorization in the chosen AuthorizeMode. A
 * completed authorization starts a FacebookNewUserLogin thread, and the name dialog starts a
 * NewUserLogin thread; each adds the user, optionally switches to it, and runs under a main-looper
 * timeout that interrupts it. cancelTasks cancels or interrupts whichever of these is pending and
 * closes open dialogs.
 */
package com.selnolix.users.utils;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.selnolix.facebook.DialogError;
import com.selnolix.facebook.Facebook;
import com.selnolix.facebook.FacebookError;
import com.selnolix.facebook.Util;
import com.selnolix.provider.structs.UserInfo;
import com.selnolix.widgets.AlertDialogAlternative;
import com.selnolix.widgets.CleanProgressDialog;
import com.evravan.provider.wrapper.SysPreferencesWrapper;
import com.evravan.provider.wrapper.UsersWrapper;
import com.evravan.util.ComigoUtils;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UserLoginController
{
    private static final String TAG = "comigo.UserLoginController";
    /**
     * Gates only the debug and optional error logs; some errors below are logged unconditionally.
     */
    private static final boolean LOG = true;

    /**
     * Appended after the graph base URL and the Facebook id to build the profile picture URL in
     * FacebookNewUserLogin.addUser.
     */
    private static final String FACEBOOK_PICTURE_POSTFIX = "/picture?type=large";

    /**
     * If the permissions arrive within this many milliseconds, the posted progress dialog is
     * removed before it ever appears.
     */
    private static final int FETCH_PROGRESS_DIALOG_DELAY = 1000;

    /**
     * May be null; every use checks it and fails with AddUserError.GENERAL when it is missing.
     */
    private IUsersActionsService mService;
    private Activity mActivity;
    private Facebook mFacebook;
    /**
     * Null until updateFacebookPermissions reads the preference row. If the row is missing it
     * stays null, and the wait task keeps polling until it is cancelled.
     */
    private String[] mFacebookPermissions;
    private IUserLoginControllerCallbacks mCallbacks;
    private boolean mShouldLogin;
    /**
     * The running login thread. It is cleared by the thread's own finally block or by cancelTasks.
     */
    private NewUserLogin mCurrentLoginTask;
    /**
     * Is -1 when a new user is being added, or otherwise the uid being re-validated. onComplete
     * reads it when it builds the FacebookNewUserLogin.
     */
    private int mCurrentUid;
    private AlertDialogAlternative mCurrentDialog;
    /**
     * Replaced on every startFacebook, so it always carries the flags of the latest authorization.
     */
    private FacebookDialogListener mFacebookDialogListener;
    private CleanProgressDialog mProgressDialog;
    private AsyncTask<Void, Void, Void> mWaitForFbPermissionsTask;
    /**
     * Created with the looper of the thread that constructs the controller, so the constructor
     * must run on a thread with a Looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Guards both mFacebookPermissions and the creation of mFacebook. The preferences thread
     * notifies it, and the wait task in authorizeFacebook waits on it.
     */
    private Object mFacebookPermissionsLock = new Object();
    /**
     * The thread nulls this field when it finishes, so cancelTasks only interrupts it while it is
     * still running.
     */
    private Thread mUpdatePermissionsThread;

    /**
     * Posted with FETCH_PROGRESS_DIALOG_DELAY in onPreExecute and removed in closeDialog.
     */
    private Runnable mFetchingWait = new Runnable() {
        public void run() {
            showProgressDialog();
        }
    };

    /**
     * GENERAL covers a missing service, a failed insert or switch, and any unexpected exception.
     * USER_EXIST means the name or Facebook id is already present and existing users are not
     * accepted. VALIDATION_USING_WRONG_FB means a re-validation was made with a different account.
     * TIMEOUT is reported by NewUserLogin.interrupt.
     */
    public static enum AddUserError {
          GENERAL
        , USER_EXIST
        , VALIDATION_USING_WRONG_FB
        , TIMEOUT
    }

    /**
     * Each value selects one Facebook call in FacebookAuthorizeRunner.startFacebook.
     */
    private enum AuthorizeMode {
          ORIGINAL
        , ORIGINAL_NO_SSO
        , COMIGO_DIALOG
        , COMIGO_ACTIVITY
    }

    /**
     * Receives the Window created in COMIGO_ACTIVITY mode, or null when mActivity cannot be cast
     * to ActivityGroup.
     */
    public interface IFacebookWindowHandler {
        public void setFacebookWindow(Window w);
    }

    /**
     * onAddUser and onAddUserError are posted to the UI thread, and so is onFacebookSkip. The
     * other onFacebook methods run on whatever thread the Facebook client calls its listener from.
     */
    public interface IUserLoginControllerCallbacks {
        public void onFacebookError();
        public void onFacebookCancel();
        public void onFacebookGeneralError();
        public void onFacebookSkip();
        public void onAddUser(final String userName, final Bitmap profileImage);
        public void onAddUserError(final AddUserError errorType);
    }

    public UserLoginController(Activity activity, IUsersActionsService service, IUserLoginControllerCallbacks callbacks, boolean shouldLogin) {
        mService = service;
        mActivity = activity;
        mProgressDialog = new CleanProgressDialog(mActivity, mActivity.getResources().getString(R.string.wait_progress));
        mProgressDialog.setCancelable(false);
        mCallbacks = callbacks;
        mShouldLogin = shouldLogin;

        // Reading the provider off the UI thread lets construction return at once;
        // authorizeFacebook blocks on the result instead.
        mUpdatePermissionsThread = new Thread() {
            public void run() {
                updateFacebookPermissions(mActivity);
                // Clearing the field marks the work as finished for cancelTasks.
                mUpdatePermissionsThread = null;
            }
        };
        mUpdatePermissionsThread.start();
    }

    /**
     * Holds the lock for the whole read and for the client creation. Because a timed-out wait must
     * reacquire the lock, waiters cannot proceed until mFacebook exists.
     */
    private void updateFacebookPermissions(Context context) {
        synchronized (mFacebookPermissionsLock) {
            if (LOG) Log.d(TAG, "Fetching the required facebook permissions");
            String selection = "name=?";

            String[] selectionArgs = new String[] { "facebook_login_perms" };

            // Looks up the single row whose name is facebook_login_perms and reads its value
            // column.
            Cursor c = context.getContentResolver().query(SysPreferencesWrapper.CONTENT_URI, null, selection, selectionArgs, null);
            if (null != c) {
                if (c.moveToFirst()) {
                    String permissions = c.getString(c.getColumnIndex("value"));
                    if (null != permissions) {
                        // A comma-separated value such as "a,b" becomes two entries.
                        mFacebookPermissions = permissions.split(",");
                    } else {
                        // A null value still ends the wait, and authorization then proceeds with
                        // no permissions.
                        mFacebookPermissions = new String[0];
                    }
                    if (LOG) Log.d(TAG, "Got " + mFacebookPermissions.length + " facebook permissions");
                }
                c.close();
            }

            mFacebook = new Facebook(SysPreferencesWrapper.getFacebookComigoAppId(context));

            if (ComigoUtils.isComigoBox()) {
                mFacebook.registerNetworkListener(mActivity);
            }

            // notify wakes only one waiter; any other waiter sees the value after its 2-second
            // wait runs out.
            mFacebookPermissionsLock.notify();
        }
    }

    /**
     * Captures the arguments of one authorization so it can be started later, after the permission
     * wait has finished.
     */
    private class FacebookAuthorizeRunner{
        private AuthorizeMode authorizeMode;
        private int facebookIdPostfix;
        /**
         * Goes to authorizeComigoDialog and also becomes the listener's isLoginDialog flag, so
         * that a skip opens the name dialog.
         */
        private boolean threeButtons;
        IFacebookWindowHandler iFacebookWindowHandler;
        private boolean allowExistingUser;

        public FacebookAuthorizeRunner(AuthorizeMode authorizeMode ,int facebookIdPostfix , boolean threeButtons, IFacebookWindowHandler iFacebookWindowHandler , boolean allowExistingUser){
            this.authorizeMode = authorizeMode;
            this.threeButtons = threeButtons;
            this.facebookIdPostfix = facebookIdPostfix;
            this.iFacebookWindowHandler = iFacebookWindowHandler;
            this.allowExistingUser = allowExistingUser;
        }

        /**
         * Must run after the permission wait, since it uses mFacebook and mFacebookPermissions.
         */
        private void startFacebook(){
            if (LOG) Log.d(TAG, "calling facebook authorize method");
            // Clears the cookies and the stored token first, so the authorization does not start
            // from the previous session.
            clearFbAuthInfo();
            mFacebookDialogListener = new FacebookDialogListener(threeButtons , allowExistingUser);

            switch (authorizeMode) {
                case ORIGINAL:
                    mFacebook.authorize(mActivity, mFacebookPermissions, mFacebookDialogListener);
                    break;
                case ORIGINAL_NO_SSO:
                    mFacebook.authorize(mActivity, mFacebookPermissions, -1, mFacebookDialogListener);
                    break;
                case COMIGO_DIALOG:
                    mFacebook.authorizeComigoDialog(mActivity, mFacebookPermissions, mFacebookDialogListener, threeButtons);
                    break;
                case COMIGO_ACTIVITY:
                    // Special handling for the IFacebookWindowHandler
                    if (iFacebookWindowHandler != null) {
                        ActivityGroup activityGroup;

                        try {
                            activityGroup = (ActivityGroup)mActivity;
                        } catch (ClassCastException e) {
                            if (LOG) Log.e(TAG, "mActivity is not really an ActivityGroup");
                            // A failed cast is reported to the handler as a null window.
                            iFacebookWindowHandler.setFacebookWindow(null);
                            break;
                        }

                        // Only this mode uses facebookIdPostfix, which is passed as its decimal
                        // string.
                        Window facebookWindow = mFacebook.authorizeComigoActivity(activityGroup, mFacebookPermissions,
                                String.valueOf(facebookIdPostfix), mFacebookDialogListener);
                        iFacebookWindowHandler.setFacebookWindow(facebookWindow);
                    }
                    break;
            }
        }
    }

    /**
     * Runs the permission wait on a background thread. onPostExecute runs on the UI thread and
     * starts the authorization. Example: if permissions arrive after 300 ms, no dialog appears; if
     * they arrive after 1500 ms, the dialog shows at 1000 ms and closes when the wait ends.
     */
    private void authorizeFacebook(final FacebookAuthorizeRunner fbAuthRunner) {
        mWaitForFbPermissionsTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // Delay the display of the progress dialog, in case we don't really have to wait
                mHandler.postDelayed(mFetchingWait, FETCH_PROGRESS_DIALOG_DELAY);
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (LOG) Log.d(TAG, "waiting for facebook permissions to be updated...");

                synchronized(mFacebookPermissionsLock) {
                    // The 2-second cap on each wait makes sure isCancelled is re-checked even
                    // without a notify. cancel(true) also interrupts the wait, and the catch below
                    // absorbs that.
                    while (null == mFacebookPermissions && !isCancelled()) {
                        try {
                            mFacebookPermissionsLock.wait(2000);
                        } catch (Exception e) {
                            Log.e(TAG, "Got exception while waiting for the mFacebookPermissions");
                            e.printStackTrace();
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // If the task is cancelled, onPostExecute is not called, so a cancelled wait never
                // starts authorization.
                closeDialog();
                // Cleared so that cancelTasks does not cancel a task that has already finished.
                mWaitForFbPermissionsTask = null;
                fbAuthRunner.startFacebook();
            }

            @Override
            protected void onCancelled() {
                closeDialog();
            }

            private void closeDialog() {
                mHandler.removeCallbacks(mFetchingWait);
                dismissProgressDialog();
            }
        };

        mWaitForFbPermissionsTask.execute();
    }

    public Facebook getFacebook() {
        // Returns null until the preferences thread has created the client.
        return mFacebook;
    }

    public void addFacebookUserWithOriginalDialog(boolean useSingleSignOn) {
        addFacebookUserWithOriginalDialog(useSingleSignOn, false);
    }

    public void addFacebookUserWithOriginalDialog(boolean useSingleSignOn, boolean allowExistingUser) {
        // -1 makes onComplete treat the result as a new user rather than a re-validation.
        mCurrentUid = -1;
        authorizeFacebook(new FacebookAuthorizeRunner(useSingleSignOn ? AuthorizeMode.ORIGINAL :
                AuthorizeMode.ORIGINAL_NO_SSO, 0, false, null , allowExistingUser));
    }

    public void addFacebookUserWithDialog(boolean allowExistingUser) {
        mCurrentUid = -1;
        authorizeFacebook(new FacebookAuthorizeRunner(AuthorizeMode.COMIGO_DIALOG, 0 , true,null , allowExistingUser));
    }

    public void addFacebookUserWithDialog() {
        addFacebookUserWithDialog(false);
    }

    /**
     * Re-validates the given uid, and addUser then requires the same Facebook id.
     * allowExistingUser is passed as false, but the re-validation branch never reads it.
     */
    public void changeFacebookUserWithDialog(int uid) {
        mCurrentUid = uid;
        authorizeFacebook(new FacebookAuthorizeRunner(AuthorizeMode.COMIGO_DIALOG, 0 , false, null, false));
    }

    public void addFacebookUserWithActivity(int facebookIdPostfix, IFacebookWindowHandler fbWindowHandler) {
        addFacebookUserWithActivity(facebookIdPostfix, fbWindowHandler, false);
    }

    public void addFacebookUserWithActivity(int facebookIdPostfix, IFacebookWindowHandler fbWindowHandler, boolean allowExistingUser) {
        mCurrentUid = -1;
        authorizeFacebook(new FacebookAuthorizeRunner(AuthorizeMode.COMIGO_ACTIVITY,
                facebookIdPostfix,false , fbWindowHandler , allowExistingUser));
    }

    public void showNonFacebookLoginDialog() {
        mCurrentDialog = new UserLoginDialog(mActivity);
        mCurrentDialog.show();
    }

    public void addNonFacebookUser(String name) {
        addNonFacebookUser(name, false);
    }

    /**
     * Starts a NewUserLogin thread. The result arrives through onAddUser or onAddUserError.
     */
    public void addNonFacebookUser(String name, boolean acceptExistingUser) {
        mCurrentLoginTask = new NewUserLogin(name, acceptExistingUser);
        mCurrentLoginTask.start();
    }

    private void clearFbAuthInfo() {
        Util.clearCookies(mActivity);
        mFacebook.setAccessToken(null);
        // An expiry of 0 together with a null token leaves the client without a session.
        mFacebook.setAccessExpires(0);
    }

    /**
     * Runs the callback on the UI thread because the login threads call this from a worker thread.
     */
    private void onAddUser(final String name, final Bitmap profileImage) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (null != mCallbacks) {
                    mCallbacks.onAddUser(name, profileImage);
                }
            }
        });
    }

    private void onAddUserError(final AddUserError error) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (null != mCallbacks) {
                    mCallbacks.onAddUserError(error);
                }
            }
        });
    }

    /**
     * Carries an AddUserError from addUser or run to the catch in run, which forwards it to
     * onAddUserError.
     */
    private class AddNewUserException extends Exception {
        private static final long serialVersionUID = 5313119385677876518L;

        private AddUserError errorType;

        public AddNewUserException(AddUserError errorType, String detailedMessage) {
            super(detailedMessage);
            this.errorType = errorType;
        }

        public AddNewUserException(AddUserError errorType) {
            this(errorType, "Add user error: " + errorType);
        }

        public AddUserError getErrorType() {
            return errorType;
        }
    }

    /**
     * Adds a user by first name on its own thread. Subclasses override addUser, getTimeout and
     * getProfileImage. The timeout is posted to the main looper when run starts. addUser removes
     * it before contacting the users service, so it only bounds the work done before that point.
     */
    private class NewUserLogin extends Thread {
        private static final long LOGIN_COMPLETION_TIMEOUT = 7000;
        private static final String USER_NAME_DEVICE_PREFIX = "deviceserial_";
        private static final String USER_NAME_RANDOMIZE_POSTFIX = "_";

        protected String mName;
        protected boolean mAcceptExistingUser;
        /**
         * Volatile because interrupt sets it on the main thread while run reads it on this thread.
         */
        protected volatile boolean mInterrupted;

        private final Runnable timeoutRunnable = new Runnable() {
            public void run() {
                // Once run has finished there is nothing to interrupt, so the timeout does
                // nothing.
                if (isAlive()) {
                    Log.e(TAG, "Error! user logon timed out.");
                    interrupt();
                    dismissProgressDialog();
                }
            }
        };

        /**
         * Bound to the main looper so that the timeout fires on the UI thread, independently of
         * this worker.
         */
        private Handler mTimeoutHandler = new Handler(mActivity.getMainLooper());

        public NewUserLogin(String name, boolean acceptExistingUser) {
            mName = name;
            mAcceptExistingUser = acceptExistingUser;
        }

        protected Bitmap getProfileImage() {
            return BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.placeholder_user);
        }

        /**
         * Builds a unique account username from the device serial and 64 random bits in hex. For
         * example, serial X1 and random value 255 give "deviceserial_X1_ff". An existing first
         * name returns its uid when existing users are accepted, and otherwise throws USER_EXIST.
         */
        protected int addUser() throws Exception {
            Random random = new Random(System.currentTimeMillis());
            String usernameRandomized = USER_NAME_DEVICE_PREFIX + Build.SERIAL +
                    USER_NAME_RANDOMIZE_POSTFIX + new BigInteger(64, random).toString(16);

            int uid;

            // Disable user-login timeout mechanism, and try to add the user
            removeTimeout();
            uid = UsersWrapper.getUidByFirstname(mActivity, mName);
            if (uid != -1) {
                if (!mAcceptExistingUser) {
                    throw new AddNewUserException(AddUserError.USER_EXIST);
                }
            } else {
                if (null != mService) {
                    // The new account gets the randomized username, mName as its first name, and
                    // an empty third argument.
                    uid = mService.addRegularUser(usernameRandomized, mName, "");
                } else {
                    if (LOG) Log.e(TAG, "addRegularUser(): Not connected to the UsersActionsService!");
                    throw new AddNewUserException(AddUserError.GENERAL);
                }
            }

            return uid;
        }

        protected long getTimeout() {
            return LOGIN_COMPLETION_TIMEOUT;
        }

        protected void setTimeout(long timeout) {
            mTimeoutHandler.postDelayed(timeoutRunnable, timeout);
        }

        protected void removeTimeout() {
            mTimeoutHandler.removeCallbacks(timeoutRunnable);
        }

        /**
         * Runs in this order: arm the timeout, show the dialog, addUser, disarm, check for
         * interruption, check the uid, optionally switch to the user, then report. A uid of -1 or
         * a non-zero switchUser result becomes GENERAL.
         */
        @Override
        public void run() {
            int uid;
            setTimeout(getTimeout());

            try {
                showProgressDialog();
                uid = addUser();
                removeTimeout();

                // interrupt has already dismissed the dialog and reported TIMEOUT, so no second
                // callback is sent.
                if (mInterrupted) return;

                if (uid != -1) {
                    if (LOG) Log.d(TAG, "Inserted user: " + uid);

                    if (mShouldLogin) {
                        if (null != mService) {
                            // Only a return value of 0 counts as a successful switch to the new
                            // user.
                            if (mService.switchUser(uid) == 0) {
                                // Success!
                            } else {
                                if (LOG) Log.e(TAG, "switchUser(): Error trying to switch to the new user");
                                throw new AddNewUserException(AddUserError.GENERAL, "Error logging in the new user");
                            }
                        } else {
                            if (LOG) Log.e(TAG, "switchUser(): Not connected to the UsersActionsService!");
                            throw new AddNewUserException(AddUserError.GENERAL);
                        }
                    }

                    dismissProgressDialog();
                    // Dismissed before the callback, so the caller's UI is not left under the
                    // progress dialog.
                    onAddUser(mName, getProfileImage());
                } else {
                    throw new AddNewUserException(AddUserError.GENERAL, "Error inserting user.");
                }
            } catch (AddNewUserException e) {
                dismissProgressDialog();
                if (LOG) Log.e(TAG, "Exception! " + e.toString());
                onAddUserError(e.getErrorType());
            } catch (Exception e) {
                // An exception raised by the interruption itself is dropped here because TIMEOUT
                // has already been reported.
                if (mInterrupted) return;
                dismissProgressDialog();
                if (LOG) Log.e(TAG, "Exception! " + e.toString());
                onAddUserError(AddUserError.GENERAL);
            } finally {
                mCurrentLoginTask = null;
            }
        }

        /**
         * Called by timeoutRunnable and by cancelTasks, and both report TIMEOUT. The flag is set
         * before super.interrupt, so the worker sees it as soon as its blocking call is broken.
         */
        @Override
        public void interrupt() {
            mInterrupted = true;
            super.interrupt();
            if (LOG) Log.d(TAG, "UserLoginController: Interrupted!");
            dismissProgressDialog();
            onAddUserError(AddUserError.TIMEOUT);
        }
    }

    /**
     * Adds or re-validates a Facebook user once authorization has completed. The longer 20-second
     * timeout covers the "me" request and the picture download.
     */
    private class FacebookNewUserLogin extends NewUserLogin {
        private static final long LOGIN_COMPLETION_TIMEOUT = 20000;

        private int mUid;
        private Bitmap mProfileImage;

        public FacebookNewUserLogin(int uid, boolean acceptExistingUser) {
            // The empty name is replaced in addUser by the name from the "me" response, and that
            // name is what onAddUser reports.
            super("", acceptExistingUser);
            mUid = uid;
        }

        @Override
        protected long getTimeout() {
            return LOGIN_COMPLETION_TIMEOUT;
        }

        @Override
        protected Bitmap getProfileImage() {
            return mProfileImage;
        }

        /**
         * The token read here is the one left by the authorization that called onComplete. A
         * missing "id" or "name" makes getString throw, and run reports that as GENERAL.
         */
        @Override
        protected int addUser() throws Exception {
            int uid = -1;
            String auth = mFacebook.getAccessToken();

            String userInfResp = mFacebook.request("me");
            JSONObject userInfoJSON = new JSONObject(userInfResp);
            if (LOG) Log.d(TAG, "Received user info: " + userInfoJSON.toString());

            String fbId = userInfoJSON.getString("id");
            mName = userInfoJSON.getString("name");

            // For example, id 1234 gives the base URL followed by "1234/picture?type=large".
            URL profileImageUrl = new URL(mActivity.getString(com.selnolix.aremote.phone.R.string.facebook_graph_base_url)
                    + fbId + FACEBOOK_PICTURE_POSTFIX);
            InputStream profileImageStream = profileImageUrl.openConnection().getInputStream();
            try {
                // The stream is closed even if decoding throws. decodeStream can return null, and
                // that null is then passed to onAddUser.
                mProfileImage = BitmapFactory.decodeStream(profileImageStream);
            } finally {
                profileImageStream.close();
            }

            // Disable timeout mechanism before adding the user
            removeTimeout();
            // If the timeout has already interrupted the thread, -1 is returned and run exits on
            // mInterrupted without a callback.
            if (mInterrupted) return -1;

            if (null != mService) {
                if (mUid == -1) {
                    // Adding a new user
                    uid = UsersWrapper.getUidByUsername(mActivity, fbId);
                    if (uid != -1) {
                        // This account was found: refresh its token, and fail unless existing accounts are accepted
                        mService.changeFacebookToken(uid, auth);
                        if (!mAcceptExistingUser) {
                            throw new AddNewUserException(AddUserError.USER_EXIST);
                        }
                    } else {
                        uid = mService.addFacebookUser(fbId, auth);
                    }
                } else {
                    // This is a (re-)validation of a currently logged-in user
                    UserInfo userInfo = UsersWrapper.getUserInfo(mActivity, mUid);
                    // A re-validation succeeds only if the fetched id equals the stored one. If
                    // changeFacebookToken returns false, uid stays -1 and run reports GENERAL.
                    if (fbId != null && fbId.equals(userInfo.getFacebookId())) {
                        if (mService.changeFacebookToken(mUid, auth)) {
                            uid = mUid;
                        }
                    } else {
                        throw new AddNewUserException(AddUserError.VALIDATION_USING_WRONG_FB);
                    }
                }
            } else {
                if (LOG) Log.e(TAG, "addFacebookUser(): Not connected to the UsersActionsService!");
                throw new AddNewUserException(AddUserError.GENERAL);
            }

            return uid;
        }
    }

    /**
     * Bridges the Facebook client's callbacks to mCallbacks and starts the user login on
     * completion. The values bundle is ignored because addUser reads the token from mFacebook.
     */
    private class FacebookDialogListener implements Facebook.DialogListener {
        private boolean mIsLoginDialog;
        private boolean mAcceptExistingUser;

        public FacebookDialogListener(boolean isLoginDialog , boolean allowExistingUser) {
            mIsLoginDialog = isLoginDialog;
            mAcceptExistingUser = allowExistingUser;
        }

        @Override
        public void onFacebookError(FacebookError e) {
            if (LOG) Log.d(TAG, "facebook.authorize: onFacebookError()");
            if (null != mCallbacks) {
                mCallbacks.onFacebookError();
            }
        }

        @Override
        public void onError(DialogError e) {
            if (LOG) Log.d(TAG, "facebook.authorize: onError()");
            if (null != mCallbacks) {
                mCallbacks.onFacebookGeneralError();
            }
        }

        @Override
        public void onCancel() {
            if (LOG) Log.d(TAG, "facebook.authorize: onCancel()");
            if (null != mCallbacks) {
                mCallbacks.onFacebookCancel();
            }
        }

        @Override
        public void onSkip() {
            if (LOG) Log.d(TAG, "facebook.authorize: onSkip()");
            // Posted to the UI thread because it may create and show a dialog.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (null != mCallbacks) {
                        mCallbacks.onFacebookSkip();
                    }

                    // Only the three-button dialog of addFacebookUserWithDialog offers the
                    // fallback to a typed name.
                    if (mIsLoginDialog) {
                        // This is a login dialog click with three buttons
                        mCurrentDialog = new UserLoginDialog(mActivity);
                        mCurrentDialog.show();
                    }
                }
            });
        }

        @Override
        public void onComplete(Bundle values) {
            if (LOG) Log.d(TAG, "facebook.authorize: OnComplete()");
            // Reads mCurrentUid now, so it uses the mode set by the most recent add or change
            // call.
            mCurrentLoginTask = new FacebookNewUserLogin(mCurrentUid, mAcceptExistingUser);
            mCurrentLoginTask.start();
        }
    }

    /**
     * Posted to the UI thread so the worker threads can call it. The isShowing check makes
     * repeated calls harmless, and a failed show is logged and otherwise ignored.
     */
    private void showProgressDialog()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run() {
                if (!mProgressDialog.isShowing())
                {
                    try {
                        mProgressDialog.show();
                    } catch (Exception e) {
                        Log.e(TAG, "Got exception while trying to show progress dialog: " + e);
                    }
                }
            }
        });
    }

    /**
     * Posted to the UI thread like showProgressDialog. The IllegalArgumentException that dismiss
     * can throw once the window is no longer attached is logged and ignored.
     */
    private void dismissProgressDialog()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run() {
                if (mProgressDialog.isShowing())
                {
                    try {
                        mProgressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Got exception while trying to dismiss progress dialog: " + e);
                    }
                }
            }
        });
    }
    /**
     * Dialog for entering a name. OK stays disabled until the trimmed text fully matches the
     * allowed-name regex. Cancel has a null listener, so it only closes the dialog.
     */
    private class UserLoginDialog extends AlertDialogAlternative {
        private Pattern mValidNamePattern;
        private EditText mUserName;
        private Button mButtonOk;

        public UserLoginDialog(Context context) {
            super(context);

            Resources resources = context.getResources();

            // Initialize the name validation regex
            mValidNamePattern = Pattern.compile(context.getString(R.string.username_allowed_regex));

            // Set the view
            View view = LayoutInflater.from(context).inflate(R.layout.user_login_content, null);
            setView(view);

            // Set the title
            setTitle(R.string.username_title);

            // Set the username edit
            mUserName = (EditText) view.findViewById(R.id.userlogin_edit);
            mUserName.addTextChangedListener(mUserNameWatcher);
            mUserName.requestFocus();

            setButton(DialogInterface.BUTTON_NEGATIVE, resources.getText(android.R.string.cancel), (DialogInterface.OnClickListener)null);
            setButton(DialogInterface.BUTTON_POSITIVE, resources.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Trimmed the same way the watcher trims it, so the name submitted is the one
                    // that was validated. existing users are not accepted here.
                    String name = mUserName.getText().toString().trim();
                    addNonFacebookUser(name);
                }
            });

            mButtonOk = getButton(DialogInterface.BUTTON_POSITIVE);
            // Starts disabled because the field starts empty, and the watcher below enables it.
            mButtonOk.setEnabled(false);
            mButtonOk.setFocusable(false);
            // Moves focus from the field down to OK once OK becomes focusable.
            mUserName.setNextFocusDownId(mButtonOk.getId());
        }

        private final TextWatcher mUserNameWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {
                // matches requires the whole trimmed text to match, so "  abc " is checked as
                // "abc".
                boolean state = mValidNamePattern.matcher(s.toString().trim()).matches();
                mButtonOk.setEnabled(state);
                mButtonOk.setFocusable(state);
            }
        };
    }

    /**
     * Each reference is nulled after use, so a second call does nothing more. Interrupting the
     * login thread reports TIMEOUT through its overridden interrupt. mFacebook is null if the
     * preferences thread has not finished, and then the client cleanup is skipped.
     */
    public void cancelTasks() {
        if (mWaitForFbPermissionsTask != null) {
            mWaitForFbPermissionsTask.cancel(true);
            mWaitForFbPermissionsTask = null;
        }

        if (mCurrentLoginTask != null) {
            mCurrentLoginTask.interrupt();
            mCurrentLoginTask = null;
        }

        if (mUpdatePermissionsThread != null) {
            mUpdatePermissionsThread.interrupt();
            mUpdatePermissionsThread = null;
        }

        if (mFacebook != null) {
            // The network listener is unregistered under the same isComigoBox check that guarded
            // its registration.
            if (ComigoUtils.isComigoBox()) {
                mFacebook.unregisterNetworkListener(mActivity);
            }
            mFacebook.dismissDialog();
        }

        // Only the name dialog is tracked here; the Facebook dialog is closed by dismissDialog
        // above.
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
    }
}
