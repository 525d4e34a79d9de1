package com.evravan.provider.wrapper;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.selnolix.provider.structs.OnlineVideoSource;
import com.selnolix.provider.structs.ViewState;
import com.evravan.file.media.EpgItem;
import com.evravan.file.media.MediaObject;
import com.evravan.file.media.Resource;
import com.evravan.file.media.VideoChannel;
import com.evravan.file.media.VideoItem;
import com.evravan.file.media.VodMovie;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Provides helper methods to query the view_states table.<br/>
 * <br/>
 * Table: VIEW_STATES_TABLE_NAME<br/>
 * Name: view_states.
 */
public class ViewStatesWrapper
{
    /***************************************************
     * Database ORIGIN CONTENT_URI of VIEW_STATES_TABLE
     ***************************************************/
    public static final Uri 	CONTENT_URI	=		Uri.parse("content://com.evravan.cloud/view_states");


    /***************************************************
     * Table name of VIEW_STATES
     ***************************************************/
    public static final String VIEW_STATES_TABLE_NAME =		"view_states.";

    /***************************************************
     * Columns
     ***************************************************/
    public static final String COLUMN_ID =					"_id";
    /**
     * Matched against "__me__" by the queries and the update below, which all target the logged-in
     * user's row.
     */
    public static final String COLUMN_USER_ID =				"user_id";

    /**
     * Holds one of the GLOBAL_STATE_* values.
     */
    public static final String COLUMN_GLOBAL_STATE =		"global_state";

    public static final String COLUMN_WATCHING_STATE  =		"view_state";
    /**
     * For linear viewing this holds the channel id, which is what getWatchingFriends filters on.
     */
    public static final String COLUMN_WATCHING_STATE_EXTRA =	"view_state_idx";
    public static final String COLUMN_WATCHING_STATE_STRING =	"view_state_str";

    /***************************************************
     * Global state
     ***************************************************/
    public static final int GLOBAL_STATE_OFFLINE =	0;
    /**
     * isOnline treats ONLINE, BUSY and AWAY, and any value not listed here, as online.
     */
    public static final int GLOBAL_STATE_ONLINE =	1;
    public static final int GLOBAL_STATE_BUSY =		2;
    public static final int GLOBAL_STATE_INVISIBLE =3;
    public static final int GLOBAL_STATE_AWAY =		4;

    /***************************************************
     * Viewing state
     ***************************************************/

    public static final int 	WATCHING_STATE_DEFAULT =	1;
    /**
     * generateViewState only ever produces LINEAR, VOD, LOCAL and WEB_MOVIE; DEFAULT marks the
     * idle state that ViewStateOverrider reacts to.
     */
    public static final int 	WATCHING_STATE_LINEAR = 	2;
    public static final int 	WATCHING_STATE_VOD = 		3;
    public static final int 	WATCHING_STATE_LOCAL = 		4;

    public static final int     WATCHING_STATE_WEB = 		5;

    public static final int     WATCHING_STATE_APP = 		6;

    public static final int WATCHING_STATE_WEB_MOVIE = 		7;


    /***************************************************************************
     * Public methods
     ***************************************************************************/

    /**
     * Return a ViewState from cursor.
     *
     * @param cursor
     * 		Cursor as result of getContenResolver().query()
     * @param cursorIdx
     * 		index of cursor
     * @return
     * 		ViewState object if cursor is valid, null otherwise
     *
     * @see com.selnolix.provider.structs.ViewState
     */
    public static ViewState getViewState(Cursor cursor, int cursorIdx)
    {
        // Stays null when the cursor is null or cursorIdx is outside its rows.
        ViewState aViewState = null;

        // moveToPosition leaves the caller's cursor at cursorIdx as a side effect.
        if ((cursor != null) && cursor.moveToPosition(cursorIdx))
        {
            aViewState = new ViewState();

            // The cursor must contain all five columns read below, so queries feeding this method
            // need a full projection.
            aViewState.userId = cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID));

            aViewState.globalState = cursor.getInt(cursor.getColumnIndex(COLUMN_GLOBAL_STATE));

            aViewState.viewState = cursor.getInt(cursor.getColumnIndex(COLUMN_WATCHING_STATE));

            aViewState.viewStateIdx = cursor.getInt(cursor.getColumnIndex(COLUMN_WATCHING_STATE_EXTRA));

            aViewState.viewStateStr = cursor.getString(cursor.getColumnIndex(COLUMN_WATCHING_STATE_STRING));
        }

        return aViewState;
    }

    /**
     * Get the list of watching friends' user ids. This is only for linear channel.
     * @param context context.
     * @param channelId of channel.
     * @param includMe Whether to include user account for login account.
     * @return List of user_ids watching this channel
     */
    public static int[] getWatchingFriendsArray(Context context,int channelId, boolean includMe)
    {
        // Null is returned only when the query gives no cursor; no rows gives an empty array.
        int[] watchingAccounts = null;

        Cursor cursor = getWatchingFriends(context, channelId, includMe);

        if ((cursor != null)){
            watchingAccounts = new int[cursor.getCount()];
            for (int i = 0; i < watchingAccounts.length; i++) {
                if (cursor.moveToPosition(i)){
                    // Column 1 is user_id because of the projection order in getWatchingFriends;
                    // reordering that projection breaks this read.
                    watchingAccounts[i] = cursor.getInt(1);
                }
            }
            // This method owns the cursor and closes it; slots whose row could not be reached stay
            // 0.
            cursor.close();
        }

        return watchingAccounts;
    }

    /**
     * Returns the raw cursor, which may be null; the caller must close it.
     */
    public static Cursor getWatchingFriends(Context context,int channelId, boolean includMe)
    {
        final String[] projection = new String[] { ViewStatesWrapper.COLUMN_ID, ViewStatesWrapper.COLUMN_USER_ID,};

        // The placeholder order must match the order args are added below: channel id, then the
        // LINEAR state, then "__me__".
        String selection = ViewStatesWrapper.COLUMN_WATCHING_STATE_EXTRA +"=? AND "+ ViewStatesWrapper.COLUMN_WATCHING_STATE +"=?";
        if(!includMe){
            selection = selection + " AND "+ ViewStatesWrapper.COLUMN_USER_ID+"!=?";

        }
        ArrayList<String> args = new ArrayList<String>(4);
        args.add(String.valueOf(channelId));
        args.add(String.valueOf(WATCHING_STATE_LINEAR));
        if(!includMe){
            args.add("__me__");
        }

        String[] selection_args = new String[args.size()];
        args.toArray(selection_args);

        Cursor cursor = context.getContentResolver().query(
                ViewStatesWrapper.CONTENT_URI,
                projection,
                selection,
                selection_args,
                null);

        return cursor;
    }

    /**
     * @param globalState
     * 		global state you want to query
     *
     * @return
     * 		false if globalState is OFFLINE or INVISIBLE; true otherwise
     */
    public static boolean isOnline(int globalState)
    {
        // Only OFFLINE and INVISIBLE count as offline.
        return !((globalState == GLOBAL_STATE_OFFLINE) || (globalState == GLOBAL_STATE_INVISIBLE));
    }

    /**
     * @param context
     * 		application context
     *
     * @return
     * 		true if the local global state is online; false if not
     *
     * @see #isOnline(int)
     */
    public static boolean isOnline(final Context context)
    {
        int globalState = getLocalGlobalState(context);

        return isOnline(globalState);
    }

    /**
     * Query if the range of state is playing. The current application should send a "sticky" view-state broadcast.
     * @param context Context.
     * @param viewState One of view-state enum.
     * @param viewStateStr The view-state string.
     * @param viewStateIdx The index.
     * @return True if playing, false otherwise.
     */
    public static boolean isPlayingNow(Context context, int viewState, String viewStateStr, int viewStateIdx){

        // Reads the current sticky view-state broadcast; false when none is present.
        ViewState curViewState = getLocalViewState(context);
        return curViewState!=null &&
                (curViewState.viewState==viewState)
                && viewStateIdx ==curViewState.viewStateIdx
                && TextUtils.equals(curViewState.viewStateStr, viewStateStr)
                ;
    }

    /**
     * @param context
     * 		application context
     *
     * @return
     * 		local user's global state
     */
    public static int getLocalGlobalState(Context context){
        int globalState = GLOBAL_STATE_OFFLINE;
        // Registering a null receiver only returns the last sticky intent for this action and
        // registers nothing.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter("com.evravan.intent.action.ACTION_GLOBAL_STATE_CHANGED"));
        if(stickyIntent!=null){
            // Falls back to OFFLINE when no sticky intent exists or it lacks the extra.
            globalState = stickyIntent.getIntExtra("com.evravan.intent.action.EXTRA_NEW_GLOBAL_STATE", GLOBAL_STATE_OFFLINE);
        }

        return globalState;
    }

        public static int getServerGlobalState(final Context context)
        {
            int globalState = GLOBAL_STATE_OFFLINE;

            Cursor aCursor = null;

            // The labelled block lets a null cursor skip straight to the shared close below.
            query:
            {
                String[] projection = new String[] { COLUMN_GLOBAL_STATE };
                String selection =   COLUMN_USER_ID + "=?";
                String[] selectionArgs = new String[] { "__me__" };

                aCursor = context.getContentResolver().query(CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null);

                if (aCursor == null)
                {
                    break query;
                }

                // With no row for the current user the result stays OFFLINE.
                if (aCursor.moveToFirst())
                {
                    globalState = aCursor.getInt(0);
                }
            }

            if (aCursor != null) aCursor.close();

            return globalState;
        }

    @SuppressWarnings("unused")
    public static ViewState getServerViewState(final Context context, final int userId)
    {
        ViewState viewState = null;

        Cursor aCursor = null;

        query:
        {
            String selection =   COLUMN_USER_ID + "=?";
            String[] selectionArgs = new String[] { String.valueOf(userId) };

            // A null projection returns every column, which getViewState needs.
            aCursor = context.getContentResolver().query(CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    null);

            if (aCursor == null)
            {
                break query;
            }

            if (aCursor.moveToFirst())
            {
                viewState = getViewState(aCursor, 0);
            }
        }

        // Closed here in every path; getViewState has already copied the values out.
        if (aCursor != null) aCursor.close();

        return viewState;
    }

    /**
     * Request connected view-state.
     * @param context Context.
     * @return The server view state of the first logged-in user, or null if none.
     */
    public static ViewState getServerViewState(final Context context)
    {
        ViewState viewState = null;

        Integer[] connectedUserUids = UsersWrapper.getLoggedInUsersUids(context);

        if(!ArrayUtils.isEmpty(connectedUserUids)){
            // Only the first logged-in user is used when several are returned.
            int connectedUserUid  = connectedUserUids[0];
            viewState = getServerViewState(context,connectedUserUid);
        }

        return viewState;
    }

    public static ViewState getLocalViewState(final Context context, Intent intent){

        Bundle bundle ;
        // Null is returned for a missing intent, a different action or an intent without extras.
        if(intent==null||!"com.selnolix.action.ACTION_LOCAL_VIEW_STATES_CHANGED".equals(intent.getAction())||(bundle=intent.getExtras())==null){
            return null;
        }

        ViewState viewState = new ViewState();
        // These keys must match the extras written by sendStickyBroadcast; a missing int extra
        // reads as 0.
        viewState.viewState = bundle.getInt("view_state");
        viewState.viewStateIdx = bundle.getInt("view_state_idx");
        viewState.viewStateStr = bundle.getString("view_state_str");

        Integer[] connectedUserUids = UsersWrapper.getLoggedInUsersUids(context);
        if(!ArrayUtils.isEmpty(connectedUserUids)){
            int connectedUserUid  = connectedUserUids[0];
            // userId keeps its default when no user is logged in.
            viewState.userId = connectedUserUid;
        }
        // Global state comes from a separate sticky broadcast, not from this intent.
        int globalState = getLocalGlobalState(context);
        viewState.globalState = globalState;

        return viewState;
    }

    public static ViewState getLocalViewState(final Context context){
        IntentFilter filter = new IntentFilter("com.selnolix.action.ACTION_LOCAL_VIEW_STATES_CHANGED");

        // Null when no view-state broadcast is sticky, including after ViewStateOverrider removes
        // it.
        Intent stickyIntent =  context.registerReceiver(null, filter );

        return getLocalViewState(context, stickyIntent);
    }

    /**
     * Update the server view state via content provider. Typically uses this when you bind component and use it's service directly.
     * @param context Context
     * @return true if updateded, false otherwise.
     */
    public static boolean updateServerViewStateFromLocal(Context context)
    {
        ViewState viewState = getLocalViewState(context);

        return updateServerViewState(context, viewState);

    }

    /**
     * Returns false for a null viewState or when no row matched the current user.
     */
    public static boolean updateServerViewState(Context context, ViewState viewState){
        boolean updated = false;

        if(viewState !=null){
            ContentValues values = new ContentValues();

            // Only the three watching columns are written; user id and global state on the server
            // are left as they are.
            values.put(ViewStatesWrapper.COLUMN_WATCHING_STATE, viewState.viewState);

            values.put(ViewStatesWrapper.COLUMN_WATCHING_STATE_EXTRA, viewState.viewStateIdx);

            values.put(ViewStatesWrapper.COLUMN_WATCHING_STATE_STRING, viewState.viewStateStr);

            String where = COLUMN_USER_ID+"=?";
            String[] selectionArgs = {"__me__"};
            int numOfRow = context.getContentResolver().update(ViewStatesWrapper.CONTENT_URI, values, where, selectionArgs);
            updated = numOfRow>0;
        }

        return updated;
    }

    /**
     * Generate a new view state from media object.
     * @param mediaObject Media object.
     * @return A view state or null if not valid media object.
     */
    public static ViewState generateViewState(MediaObject mediaObject){
        if(mediaObject==null){
            return null;
        }
        int viewState = -1;
        Resource res = mediaObject.getResource();
        if(res!=null){
            String usageInfo = res.getUsageInfo();
            // The checks run in this order, so a linear or VOD usage wins over a "file" or "http"
            // protocol.
            if("com.selnolix.intent.cateogry.video.linear".equals(usageInfo)){
                viewState = ViewStatesWrapper.WATCHING_STATE_LINEAR;
            }else if("com.selnolix.intent.cateogry.video.vod".equals(usageInfo)){
                viewState = ViewStatesWrapper.WATCHING_STATE_VOD;
            }else if("com.selnolix.intent.cateogry.video.local".equals(usageInfo)||"com.selnolix.intent.cateogry.video.unrecognized".equals(usageInfo)||"file".equals(res.getProtocolInfo())){
                viewState = ViewStatesWrapper.WATCHING_STATE_LOCAL;

            }else if("com.selnolix.intent.cateogry.video.online".equals(usageInfo) ||"http".equals(res.getProtocolInfo())){
                viewState = ViewStatesWrapper.WATCHING_STATE_WEB_MOVIE;
            }
        }

        if(viewState!=-1){

            // 0 and null mean "not set" for the validity test further down.
            int viewStateIndex = 0;
            String viewStateTitle = null;
            switch (viewState){
                case ViewStatesWrapper.WATCHING_STATE_LOCAL:
                    // Precondition: a LOCAL resource must come from a VideoItem, otherwise this
                    // cast throws ClassCastException.
                    viewStateIndex = ((VideoItem)mediaObject).getBestMediaId();
                    break;

                case ViewStatesWrapper.WATCHING_STATE_LINEAR:

                    if(mediaObject instanceof VideoChannel){
                        viewStateIndex = ((VideoChannel)mediaObject).getChannelId();
                        if(res!=null){
                            // The import URI is preferred; the playable URI is used only when
                            // there is no import URI.
                            Uri uri = res.getImportUri()==null?res.getPlayableUri():res.getImportUri();
                            viewStateTitle = uri ==null?null:uri.toString();
                        }
                    }else if(mediaObject instanceof EpgItem){
                        EpgItem epgItem = (EpgItem)mediaObject;
                        viewStateIndex = epgItem.getChannelId();
                        // The start time is stored as a decimal string only when it is positive,
                        // e.g. 1500 becomes "1500".
                        viewStateTitle  = epgItem.getScheduledStartTime()>0?
                                String.valueOf(epgItem.getScheduledStartTime()):null;
                    }

                    break;
                case ViewStatesWrapper.WATCHING_STATE_VOD:
                    // Precondition: a VOD resource must come from a VodMovie, otherwise this cast
                    // throws ClassCastException.
                    viewStateIndex = ((VodMovie)mediaObject).getVodMediaId();

                    break;
                case ViewStatesWrapper.WATCHING_STATE_WEB_MOVIE:
                    if(mediaObject instanceof OnlineVideoSource){
                        viewStateIndex = ((OnlineVideoSource)mediaObject).getMediaId();
                        viewStateTitle = ((OnlineVideoSource)mediaObject).getVideoUrl();

                    }
                    break;
            }

            // LOCAL is always accepted even with index 0; other states need a non-zero index or a
            // string. For example, an EpgItem with channel id 0 and start time 0 yields null.
            if(viewState==WATCHING_STATE_DEFAULT
                    ||viewState==WATCHING_STATE_LOCAL
                    ||viewStateIndex != 0
                    ||viewStateTitle!=null){

                ViewState ret = new ViewState();
                ret.viewState = viewState;
                ret.viewStateIdx = viewStateIndex;
                ret.viewStateStr = viewStateTitle;

                return ret;
            }
        }

        return null;
    }

    /**
     * Broadcast view state change via sticky serviceIntent.
     * @param context Context.
     * @param viewState View state.
     * @return True if sent, false otherwise.
     */
    public static boolean sendStickyBroadcast(Context context, ViewState viewState){

        boolean sentStickyBroadcast = false;
        if(viewState!=null){

            // Sending again replaces the previous sticky intent for this action. The sender needs
            // the BROADCAST_STICKY permission.
            Intent intent = new Intent("com.selnolix.action.ACTION_LOCAL_VIEW_STATES_CHANGED");
            intent.putExtra("view_state", viewState.viewState);
            intent.putExtra("view_state_idx", viewState.viewStateIdx);
            // Only these three fields are sent; userId and globalState are filled in again by
            // getLocalViewState.
            intent.putExtra("view_state_str", viewState.viewStateStr);

            context.sendStickyBroadcast(intent);

            sentStickyBroadcast = true;
        }

        return sentStickyBroadcast;
    }

    public static boolean sendStickyBroadcast(Context context, MediaObject mediaObject){
        // Returns false without broadcasting when the media object gives no valid view state.
        ViewState viewState  = generateViewState(mediaObject);
        return sendStickyBroadcast(context, viewState);
    }

    public static boolean isIdle(Context context){
        ViewState viewState = getLocalViewState(context);
        // No sticky view state at all counts as idle.
        return viewState == null || viewState.viewState==WATCHING_STATE_DEFAULT;
    }

    /**
     * Query if playing video.
     * @param context Context.
     * @return True if video playing, false otherwise.
     */
    public static boolean isPlayingVideo(Context context)
    {
        return isPlayingVideo(getLocalViewState(context));

    }

    public static boolean isPlayingVideo(ViewState viewState){
        // WEB and APP states are not counted as video playback.
        return viewState!=null&&
                (viewState.viewState==WATCHING_STATE_LINEAR||viewState.viewState==WATCHING_STATE_LOCAL ||viewState.viewState==WATCHING_STATE_VOD ||viewState.viewState==WATCHING_STATE_WEB_MOVIE);
    }
    /**
     * A convenient utility to help the app to override to yours (if the app is of type ordered).
     * Create an instance when playing starts and call {@link #unregisterViewStatesFilter()} when the app is done.
     */
    public static class ViewStateOverrider extends BroadcastReceiver
    {
        /**
         * Priority of this receiver for view state changes.
         */
        private static final int SENDERS_INTENT_RECEIVER_PRIORITY = 100;

        /**
         * Used as the default when an incoming intent lacks a view_state extra, so such an intent
         * triggers an override only if this value is DEFAULT.
         */
        private int mSenderViewState;

        private Context mContext;
        private IViewStateOverrideListener mListener;

        private boolean mRegistered;

        /**
         * {@link android.content.Context#registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter) Registers} the intent filter for view states changes.
         * @param context,usually the activity or application.
         * @param me,the sender
         * @param listener,the implementation listener field.
         */
        public ViewStateOverrider(Context context, int me,IViewStateOverrideListener listener)
        {
            mContext = context;

            mSenderViewState = me;

            IntentFilter receiverFilter = new IntentFilter("com.selnolix.action.ACTION_LOCAL_VIEW_STATES_CHANGED");

            // A higher priority lets this receiver see ordered view-state broadcasts before
            // lower-priority receivers and abort them.
            receiverFilter.setPriority(SENDERS_INTENT_RECEIVER_PRIORITY);
            // Registration happens immediately, so a matching sticky intent is delivered right
            // away; onReceive ignores it.
            context.registerReceiver(this, receiverFilter);

            mRegistered = true;
            mListener =listener;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Skips the replay of the existing sticky intent at registration, so only new changes
            // trigger an override.
            if(isInitialStickyBroadcast()){
                return;
            }

            String action = intent.getAction();
            if("com.selnolix.action.ACTION_LOCAL_VIEW_STATES_CHANGED".equals(action) && intent.getIntExtra("view_state", mSenderViewState) == WATCHING_STATE_DEFAULT){

                // abortBroadcast is only valid for ordered broadcasts, hence the check.
                if(isOrderedBroadcast()){
                    abortBroadcast();
                }
                // Removing the sticky DEFAULT intent means later getLocalViewState calls return
                // null until a new state is sent.
                mContext.removeStickyBroadcast(intent);
                mListener.onOverride();
            }
        }

        /**
         * When the app is done, call for unregistering.
         */
        public void unregisterViewStatesFilter(){
            // The flag makes repeated calls harmless; unregistering a receiver twice would throw
            // IllegalArgumentException.
            if(mRegistered){
                mContext.unregisterReceiver(this);
                mRegistered = false;
            }
        }


        /**
         * View state override callback.
         */
        public interface IViewStateOverrideListener {
            /**
             * Called when a view state change back to the default state is received.
             */
            void onOverride();
        }
    }

}
