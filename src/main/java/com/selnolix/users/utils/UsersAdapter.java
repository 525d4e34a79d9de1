/*
 * Shows the users from a content provider as list items, followed by one extra "new user" item at
 * the end. A debounced background task queries the users URI, and onPostExecute swaps in the new
 * cursor on the handler's thread, closing the old one. startCursor registers a content observer so
 * that provider changes run the query again; stopCursor undoes this and empties the list. Each
 * user's picture is loaded by an image downloader whose callbacks scale it and either layer it as
 * the item background (mIsUsersApp) or put it beside the text at the start side.
 */
package com.selnolix.users.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolix.provider.structs.UserInfo;
import com.selnolix.util.BitmapUtils;
import com.selnolix.util.DrawableUtils;
import com.evravan.provider.wrapper.UsersWrapper;
import com.evravan.util.ComigoUtils;
import com.evravan.util.DebouncedAsyncTask;
import com.evravan.util.ImageDownloaderBinder;
import com.evravan.util.PersistentImageCache;
import com.evravan.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class UsersAdapter extends BaseAdapter {
    private static final String TAG = "evravan.LocalUsersCursorAdapter";
    private static final boolean LOG = true;
    /**
     * The progress dialog is only shown if a query runs longer than one second; a faster query
     * removes the pending runnable in onPostExecute before it fires.
     */
    private static final long FETCH_PROGRESS_DIALOG_DELAY = 1000L;
    /**
     * Handler() binds to the Looper of the constructing thread, so observer callbacks and the
     * delayed progress runnable run on that thread.
     */
    private final Handler mHandler = new Handler();
    private Cursor mCursor;
    private boolean mIsObserverRegistered;
    private Context mContext;
    private boolean mIsUsersApp;
    private ProgressCallbacks mProgressDialogCallbacks;
    private final DebouncedAsyncTask mRefreshCursorTask = new DebouncedAsyncTask(new DebouncedAsyncTask.Callbacks() {

        @Override
        public void onPreExecute() {
            // Show progress dialog only if the fetching time passes the
            // threshold
            mHandler.postDelayed(mFetchingWait, FETCH_PROGRESS_DIALOG_DELAY);
        }

        @Override
        public void onPostExecute(Object result) {
            // dismissProgress is called after every completed query, even when showProgress never
            // ran, so the callbacks must accept a dismiss without a matching show.
            mHandler.removeCallbacks(mFetchingWait);
            // A null result from the query leaves the adapter with only the new-user item.
            changeCursor((Cursor) result);
            mProgressDialogCallbacks.dismissProgress();
        }

        @Override
        public void onCancel(Object result) {
            // A cursor from a cancelled query never reaches changeCursor, so it is closed here to
            // avoid leaking it.
            if (result != null) {
                if (!((Cursor) result).isClosed()) {
                    ((Cursor) result).close();
                }
            }
        }

        @Override
        public Object doInBackground(DebouncedAsyncTask task, Object... params) {
            Log.d(TAG, "initialiazing users cursor");
            // The projection renames id to _id, which getItem, getItemId and getView read; sorting
            // by first_name makes positions follow alphabetical first-name order.
            return mContext.getContentResolver().query(
                    UsersWrapper.CONTENT_URI,
                    new String[] { "id AS _id",
                            "first_name",
                            "last_name",
                            "fb_access_token",
                            "fb_access_token_invalid",
                            "name", "fb_id",
                            "pin_code",
                            "picture",
                            "state" }, null, null,
                    "first_name ASC");
        }
    }, 2000L);

    private final ContentObserver mUsersContentObserver = new ContentObserver(mHandler) {

        @Override
        public void onChange(boolean selfChange) {
            // The observer is already registered at this point, so startCursor only queues another
            // query.
            startCursor();
        }
    };

    private final Runnable mFetchingWait = new Runnable() {

        @Override
        public void run() {
            mProgressDialogCallbacks.showProgress();
        }
    };

    /**
     * getViewTypeCount returns 2 to match these two types; user rows come first, then a single
     * new-user row.
     */
    private final static int TYPE_REAL_USER = 0;
    private final static int TYPE_NEW_USER = 1;
    private int mItemLayoutRes;
    private int mAddUserResource;
    /**
     * In users-app mode, a uid not in this list is drawn as logged off.
     */
    private List<Integer> mLoggedOnUids;
    private ImageDownloaderBinder mImageDownloader;

    @SuppressLint("NewApi")
    public UsersAdapter(Context context, int itemLayoutRes, int addUserResource,
            boolean isUsersApp, ProgressCallbacks progressCallbacks) {
        mContext = context;
        mProgressDialogCallbacks = progressCallbacks;
        mItemLayoutRes = itemLayoutRes;
        mAddUserResource = addUserResource;
        mIsUsersApp = isUsersApp;
        mLoggedOnUids = new ArrayList<Integer>();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDither = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inMutable is only set above Gingerbread MR1; on older versions setBackgroundImpl makes a
        // mutable copy instead for the users app.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            opts.inMutable = mIsUsersApp;
        }
        mImageDownloader = new ImageDownloaderBinder(mContext,
                10, BitmapFactory
                        .decodeResource(mContext.getResources(),
                                R.drawable.switch_user_placeholder_loading),
                null, opts, new UsersCallbacks(),
                PersistentImageCache.sUserImagesCacheParams);
    }

    /**
     * Only queues a query; unlike startCursor it does not register the content observer.
     */
    public void refreshCursor() {
        mRefreshCursorTask.execute();
    }

    /**
     * The previous cursor is closed before it is replaced, so no caller may keep using it; passing
     * null leaves only the new-user item.
     */
    private void changeCursor(Cursor newCursor) {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = newCursor;
        notifyDataSetChanged();
    }

    public void setLoggedOnUsers(List<Integer> loggedOnUids) {
        // The caller's list is stored by reference, so later changes to it affect rendering. It
        // must not be null, because getView calls contains on it in users-app mode.
        mLoggedOnUids = loggedOnUids;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position /* start at 0 */) {
        UserInfo user = null;
        // Returns null for the new-user row; a negative position passes the first test but
        // moveToPosition fails, so it also yields null.
        if (position < getCursorCount() && mCursor.moveToPosition(position)) {
            String fbAccessToken = mCursor
                    .getString(mCursor
                            .getColumnIndex("fb_access_token"));
            int fbAccessTokenInvalid = mCursor
                    .getInt(mCursor
                            .getColumnIndex("fb_access_token_invalid"));
            String firstName = mCursor.getString(mCursor
                    .getColumnIndex("first_name"));
            String lastName = mCursor.getString(mCursor
                    .getColumnIndex("last_name"));
            String thumbPath = mCursor.getString(mCursor
                    .getColumnIndex("picture"));
            String fbId = mCursor.getString(mCursor
                    .getColumnIndex("fb_id"));
            String pinCode = mCursor.getString(mCursor
                    .getColumnIndex("pin_code"));
            int uid = mCursor.getInt(mCursor
                    .getColumnIndex("_id"));

            user = new UserInfo(uid, firstName, lastName, thumbPath, fbId,
                    fbAccessToken, fbAccessTokenInvalid, pinCode);
        }
        return user;
    }

    public String getUserPinCode(int position) {
        String pinCode = null;
        // Returns null for the trailing new-user row or any out-of-range position.
        if (position >= 0 && position < getCursorCount()) {
            mCursor.moveToPosition(position);
            pinCode = mCursor.getString(mCursor
                    .getColumnIndex("pin_code"));
        }
        return pinCode;
    }

    public boolean isUserLoggedIn(int position) {
        boolean loggedIn = false;
        if (position >= 0 && position < getCursorCount()) {
            mCursor.moveToPosition(position);
            // A user counts as logged in only when the state column equals STATE_LOGGED_ON.
            loggedIn = (mCursor.getInt(mCursor
                    .getColumnIndex("state")) == UsersWrapper.STATE_LOGGED_ON);
        }
        return loggedIn;
    }

    @Override
    public int getCount() {
        // With three users, positions 0 to 2 are users and position 3 is the new-user item; with
        // no cursor the count is 1.
        return getCursorCount() + 1;
    }

    private int getCursorCount() {
        // A closed or missing cursor counts as zero rows, so the list falls back to just the
        // new-user item instead of reading a closed cursor.
        return mCursor != null ? mCursor.isClosed() ? 0 : mCursor.getCount()
                : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < getCursorCount() ? TYPE_REAL_USER : TYPE_NEW_USER;
    }

    public void startCursor() {
        Log.d(TAG, "startCursor");
        // The flag keeps repeated calls, including those from the observer, from registering the
        // observer twice.
        if (!mIsObserverRegistered) {
            mContext.getContentResolver().registerContentObserver(
                    UsersWrapper.CONTENT_URI, true, mUsersContentObserver);
            mIsObserverRegistered = true;
        }
        refreshCursor();
    }

    public void stopCursor() {
        Log.d(TAG, "stopCursor");
        if (mIsObserverRegistered) {
            mContext.getContentResolver().unregisterContentObserver(
                    mUsersContentObserver);
            mIsObserverRegistered = false;
        }
        // The pending progress runnable is removed first so that showProgress cannot fire after
        // stopping; the task is cancelled so that its result is closed rather than installed.
        mHandler.removeCallbacks(mFetchingWait);
        mRefreshCursorTask.cancel(true);
        changeCursor(null);
    }

    @Override
    public long getItemId(int position) {
        long id = -1;
        // The short-circuit keeps mCursor, possibly null, from being touched for the new-user row,
        // which then gets id -1.
        if (getItemViewType(position) == TYPE_REAL_USER
                && mCursor.moveToPosition(position)) {
            id = mCursor.getInt(mCursor.getColumnIndex("_id"));
        }
        return id;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView userItem;
        // Both view types inflate the same TextView layout, so a recycled view of either type can
        // be reused.
        if (convertView == null) {
            userItem = (TextView) LayoutInflater.from(mContext).inflate(
                    mItemLayoutRes, parent, false);
        } else {
            userItem = (TextView) convertView;
        }
        switch (getItemViewType(position)) {
        case TYPE_REAL_USER:
            mCursor.moveToPosition(position);
            userItem.setText(mCursor.getString(mCursor
                    .getColumnIndex("first_name")));
            // Clears the tag left on a recycled view; setBackgroundImpl later reads it to choose
            // the logged-off look.
            userItem.setTag(null);
            // Check if user tag need to be set
            int uid = mCursor.getInt(mCursor
                    .getColumnIndex("_id"));
            if (mIsUsersApp && !mLoggedOnUids.contains(uid)) {
                userItem.setTag(Boolean.FALSE);
            }
            String url = mCursor.getString(mCursor
                    .getColumnIndex("picture"));
            // The picture is bound asynchronously, and the result is applied through
            // UsersCallbacks.
            mImageDownloader.download(url, userItem);
            break;
        case TYPE_NEW_USER:
            Resources res = parent.getResources();
            userItem.setText(res.getString(R.string.label_new_user));
            Drawable addUserDrawable = res.getDrawable(mAddUserResource);
            // In users-app mode the drawable becomes the background; otherwise it is given
            // explicit bounds, because setCompoundDrawables uses the drawable's bounds.
            if (mIsUsersApp) {
                ViewUtils.setViewBackgroundDrawable(userItem, addUserDrawable);
            } else {
                int width = res
                        .getDimensionPixelSize(R.dimen.user_list_item_image_width);
                int height = res
                        .getDimensionPixelSize(R.dimen.user_list_item_image_height);
                addUserDrawable.setBounds(0, 0, width, height);
                // The image goes in the left slot (index 0) for left-to-right and the right slot
                // (index 2) for right-to-left, matching the lookup in extractDownloadedDrawable.
                boolean isRightToLeft = ComigoUtils.isRightToLeft();
                userItem.setCompoundDrawables(
                        isRightToLeft ? null : addUserDrawable,
                        null,
                        isRightToLeft ? addUserDrawable : null,
                        null);
            }
            break;
        default:
            break;
        }
        return userItem;
    }

    /**
     * Applies downloaded bitmaps to item views and finds them again, placing and looking them up
     * at the same spot for each mode.
     */
    private class UsersCallbacks implements ImageDownloaderBinder.Callbacks {

        @Override
        public void bindImage(Bitmap bitmap, View holder) {
            setBackgroundImpl(holder, new BitmapDrawable(
                    holder.getResources(), bitmap));
        }

        @Override
        public void attachDownloadedDrawable(ImageDownloaderBinder.DownloadedDrawable downloadedDrawable,
                View holder) {
            setBackgroundImpl(holder, downloadedDrawable);
        }

        @SuppressWarnings("deprecation")
        private void setBackgroundImpl(View view, BitmapDrawable baseDrawable) {
            Resources resources = view.getResources();
            int targetWidth;
            int targetHeight;
            if (mIsUsersApp) {
                // The image is sized to the measured view
                targetWidth = view.getMeasuredWidth();
                targetHeight = view.getMeasuredHeight();
            } else {
                targetWidth = resources
                        .getDimensionPixelSize(R.dimen.user_list_item_image_width);
                targetHeight = resources
                        .getDimensionPixelSize(R.dimen.user_list_item_image_height);
            }
            try {
                // The bitmap is scaled and then injected back into the same drawable object, so
                // that the downloaded drawable stays the one attached to the view; on any
                // exception the original bitmap is kept.
                Bitmap bitmap = baseDrawable.getBitmap();
                bitmap = BitmapUtils.transform(bitmap, targetWidth,
                        targetHeight, true, false);
                // Before Honeycomb, inMutable is not available, so a mutable copy is made for the
                // users app.
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && mIsUsersApp) {
                    if (!bitmap.isMutable()) {
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                }
                DrawableUtils.injectBitmapToDrawable(baseDrawable, bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mIsUsersApp) {
                // A logged-off user is shown desaturated with a mask on top
                List<Drawable> drawables = new ArrayList<Drawable>();
                // no auto-unboxing because the tag could be null and that is
                // valid, by default,
                // we treat null as if it is true (safeguard)
                Boolean isUserLoggged = (Boolean) view.getTag();
                // This is an identity comparison with the Boolean.FALSE constant stored by
                // getView, so TRUE or null gets the normal look.
                if (isUserLoggged == Boolean.FALSE) {
                    DrawableUtils.setDrawableSaturation(resources,
                            baseDrawable, 0.0f);
                    drawables.add(baseDrawable);
                    // The base drawable stays at layer 0, under the mask, which
                    // extractDownloadedDrawable relies on when it unwraps the LayerDrawable.
                    drawables.add(new ColorDrawable(resources
                            .getColor(R.color.user_grid_logoff_mask)));
                } else {
                    drawables.add(baseDrawable);
                    drawables
                            .add(resources.getDrawable(R.drawable.button_fade));
                }
                // set the view background
                ViewUtils.setViewBackgroundDrawable(view, new LayerDrawable(
                        drawables.toArray(new Drawable[drawables.size()])));
            } else {
                // Here the bitmap was already scaled to the item image dimensions, so its
                // intrinsic bounds match the size used for the new-user icon.
                if (view instanceof TextView) {
                    boolean isRightToLeft = ComigoUtils.isRightToLeft();
                    ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(
                            isRightToLeft ? null : baseDrawable,
                            null,
                            isRightToLeft ? baseDrawable : null,
                            null);
                }
            }
        }

        @Override
        public ImageDownloaderBinder.DownloadedDrawable extractDownloadedDrawable(View holder) {
            Drawable result = null;
            // The view is searched at the same spot where setBackgroundImpl put the image: a
            // compound drawable at the start side, an ImageView's drawable, or the background.
            if (holder instanceof TextView && !mIsUsersApp) {
                Drawable[] drawables = ((TextView) holder)
                        .getCompoundDrawables();
                result = drawables[ComigoUtils.isRightToLeft() ? 2 : 0];
            } else if (holder instanceof ImageView) {
                result = ((ImageView) holder).getDrawable();
            } else {
                result = holder.getBackground();
            }
            if (result instanceof LayerDrawable) {
                // Layer 0 holds the picture, under the mask or fade layer added in users-app mode.
                result = ((LayerDrawable) result).getDrawable(0);
            }
            // Returns null when the found drawable is not a DownloadedDrawable.
            return result instanceof ImageDownloaderBinder.DownloadedDrawable
                    ? (ImageDownloaderBinder.DownloadedDrawable) result
                    : null;
        }
    }

    /**
     * showProgress runs only when a query takes longer than the delay, and dismissProgress runs
     * after each query that finishes.
     */
    public interface ProgressCallbacks {
        public void showProgress();

        public void dismissProgress();
    }
}
