package com.selnolix.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Presents a query result of getCount() rows split into windows of mMaxWindowSize rows. Each
 * window is queried on the cursor's looper the first time a position inside it is visited. Until
 * it arrives, reads return the single placeholder row, except the _id column, which always comes
 * from the base cursor.
 */
public class LazyLoadedCursor implements Cursor, Handler.Callback {
    private static final String LOG_TAG = "LazyLoadedCursor";
    private static final boolean DEBUG = Log.isLoggable(LOG_TAG, Log.DEBUG);

    /**
     * Callbacks called on the cursor's looper thread while new windows are
     * loaded.
     */
    public static interface Callbacks {
        /**
         * Called prior to loading a new window. Note that this callback is
         * called on the cursor's looper thread.
         */
        public abstract void onLoadingNewWindow(int bottomIndex, int topIndex);

        /**
         * Called after a new window completed loading. Note that this callback
         * is called on the cursor's looper thread, not on the main thread.
         */
        public abstract void onNewWindowLoaded(int bottomIndex, int topIndex);
    }

    /**
     * Builder used to create a {@link LazyLoadedCursor}. Call the builder with
     * all the parameters that are normally passed to a query. Note that Uri,
     * selection and order-by must be exactly as they were used for calling the
     * query on the provider of this query. This is not checked.
     * 
     * To create the LazyLoadedCursor, call {@link #buildAndQuery()}.
     */
    public static class Builder {
        private Context mContext;
        private Looper mLooper;
        private Uri mUri;
        private String[] mProj;
        private String mSel;
        private String[] mSelArgs;
        private String mOrderBy;
        private int mMaxWindowSize;
        private Callbacks mCbs;
        private Map<String, ?> mPlaceHolders;
        private String mGroupBy;
        private String mHaving;

        /**
         * Sets the current context used to get the content resolver.
         * 
         * @return This builder
         */
        public Builder setContext(Context context) {
            assert (context != null);
            mContext = context;
            return this;
        }

        /**
         * Sets the looper to use with this cursor. If not set a new HandlerThread
         * is spawned.
         * 
         * @return This builder
         */
        public Builder setLooper(Looper looper) {
            mLooper = looper;
            return this;
        }

        /**
         * Sets the maximum window size for each loaded cursor window.
         * 
         * @return This builder
         */
        public Builder setMaxWindowSize(int maxWindowSize) {
            assert (maxWindowSize > 0);
            mMaxWindowSize = maxWindowSize;
            return this;
        }

        /**
         * Sets the callbacks 
         * 
         * @return This builder
         */
        public Builder setCallbacks(Callbacks cbs) {
            mCbs = cbs;
            return this;
        }

        public Builder setPlaceHolders(Map<String, ?> placeHolders) {
            mPlaceHolders = placeHolders;
            return this;
        }

        /**
         * Sets the query (cursor) parameters.
         * 
         * @return This builder
         */
        public Builder setQuery(Uri uri, String[] projection,
                String selection, String[] selectionArgs, String orderBy) {
            assert (uri != null);
            mUri = uri;
            mProj = projection;
            mSel = selection;
            mSelArgs = selectionArgs;
            mOrderBy = orderBy;
            return this;
        }
        
        /**
         * Sets the group as it would be applied when the query is issued to the
         * content provider. The content provider must support the group-by
         * using the following URI query: "__group_by"
         * 
         * @return This builder
         */
        public Builder setGroupBy(String groupBy) {
            mGroupBy = groupBy;
            return this;
        }

        /**
         * Sets the having as it would be applied when the query is issued to the
         * content provider. The content provider must support the having
         * using the following URI query: "__having"
         * 
         * @return This builder
         */
        public Builder setHaving(String having) {
            mHaving = having;
            return this;
        }

 
        /**
         * Build a LazyLoadedCursor and accesses the database (query is used) to
         * populate the first and base cursor.
         * 
         * Note that this method should not be called from the main thread,
         * since it queries the database (synchronously) to get the first
         * cursor.
         * 
         * @throws IllegalStateException
         *             when called on the main looper.
         * @return a LazyLoadedCursor if at least maxWindowSize items are to be
         *         loaded, otherwise, it performs the initial query and returns
         *         the cursor.
         */
        public Cursor buildAndQuery() {
            // The first window and the base cursor are both queried synchronously below, so
            // building on the main looper is refused.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                throw new IllegalStateException("Running on main looper");
            }
            Uri baseUri = mUri;
            // The base URI keeps __having and __group_by but no __limit. It is stored as the
            // cursor's URI, so the base query and every window query carry the same grouping.
            if (mHaving != null) {
                baseUri = mUri.buildUpon().appendQueryParameter("__having", mHaving).build();
            }
            if (mGroupBy != null) {
                baseUri = baseUri.buildUpon().appendQueryParameter("__group_by", mGroupBy).build();
            }
            // Window 0 is fetched with a plain row count as its limit. If fewer rows than that
            // come back, the whole result already fits and the plain cursor is returned. A result
            // of exactly mMaxWindowSize rows still gets lazy loading.
            Uri qUri = baseUri.buildUpon().appendQueryParameter("__limit",
                    String.valueOf(mMaxWindowSize)).build();
            ContentResolver contentRes = mContext.getContentResolver();
            Cursor c = contentRes.query(qUri, mProj, mSel, mSelArgs, mOrderBy);
            if (c.getCount() < mMaxWindowSize) {
                Log.i(LOG_TAG, "Cursor returned with " + c.getCount() + " rows < "
                        + mMaxWindowSize + " no need for lazy loading");
            } else {
                final LazyLoadedCursor llc = new LazyLoadedCursor();
                llc.mContentRes = contentRes;
                // close() quits this looper, whether it was spawned here or passed to setLooper.
                if (mLooper == null) {
                    HandlerThread ht = new HandlerThread("LLC-" + this);
                    ht.start();
                    mLooper = ht.getLooper();
                }
                llc.mLooper = mLooper;
                llc.mHandler = new Handler(llc.mLooper, llc);
                llc.mLoadingWindows = new ConcurrentSkipListSet<Integer>();
                llc.mMaxWindowSize = mMaxWindowSize;
                llc.mCallbacks = mCbs;
                llc.mUri = baseUri;
                llc.mSel = mSel;
                llc.mSelArgs = mSelArgs;
                llc.mOrderBy = mOrderBy;
                llc.mProj = mProj;
                // The index of _id in the returned cursor is used to pick the name out of mProj.
                // The projection must therefore be non-null, include _id, and be returned in the
                // same column order.
                llc.mIdColumnIdx = c.getColumnIndexOrThrow(BaseColumns._ID);
                llc.mBaseProjection = new String[] {llc.mProj[llc.mIdColumnIdx]};
                // Must run before window 0 is stored, because it allocates mCursors and sets the
                // total count.
                llc.initBaseCursor();
                llc.mCursors[0] = c;
                llc.mIdColumnIdx = llc.mCursors[0].getColumnIndex(BaseColumns._ID);
                // A one-row cursor with the same columns as window 0. Columns with no placeholder
                // value read as null. Each placeholder key must name one of these columns, and
                // each value must be non-null, since toString() is called on it.
                llc.mPlaceHolderCursor = new MatrixCursor(llc.mCursors[0].getColumnNames());
                String[] colNames = llc.mCursors[0].getColumnNames();
                String[] placeHoldersInRow = new String[colNames.length];
                if (mPlaceHolders != null) {
                    for (Map.Entry<String, ?> placeHolder : mPlaceHolders.entrySet()) {
                        int colIdx = llc.mPlaceHolderCursor.getColumnIndex(placeHolder.getKey());
                        placeHoldersInRow[colIdx] = placeHolder.getValue().toString();
                    }
                }
                llc.mPlaceHolderCursor.addRow(placeHoldersInRow);
                // Positioned on its only row so getters can read it without moving it.
                llc.mPlaceHolderCursor.moveToFirst();
                llc.mHandlerOnMainLooper = new Handler(Looper.getMainLooper());
                // Runs on the cursor's looper and forwards changes under the base URI, including
                // its descendants, to the single observer given to registerContentObserver.
                llc.mUriObserver = new ContentObserver(llc.mHandler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        if (llc.mContentObserver != null) {
                            llc.mContentObserver.dispatchChange(false);
                        }
                    }
                };
                llc.mContentRes.registerContentObserver(llc.mUri, true, llc.mUriObserver);
                c = llc;
            }
            return c;
        }
    }

    private static final int MSG_LOAD_NEW_WINDOW = 1;

    private Cursor mBaseCursor = null;
    private String[] mBaseProjection = null;
    private ContentResolver mContentRes;
    private Uri mUri;
    private String mSel;
    private String[] mSelArgs;
    private String mOrderBy;
    private String[] mProj;
    private MatrixCursor mPlaceHolderCursor = null;
    private int mIdColumnIdx = -1;
    private int mCurrPos = -1;
    private Cursor[] mCursors = null;
    private int mTotalCount = -1;
    private int mMaxWindowSize = -1;
    private Looper mLooper = null;
    private Handler mHandler = null;
    private Callbacks mCallbacks = null;
    private volatile boolean mClosed = false;
    /**
     * Written on the looper thread and read in moveToPosition on the caller's thread, hence a
     * concurrent set.
     */
    private Set<Integer> mLoadingWindows = null;
    private Handler mHandlerOnMainLooper = null;
    private ContentObserver mContentObserver = null; // For app's observers
    private ContentObserver mUriObserver = null; // For content observer on base URI
    private DataSetObserver mDataSetObserver = null;
    private Runnable mDatasetObserverChangedRunnable = null;
    /**
     * Keeps at most one data-set-changed post queued on the main looper at a time.
     */
    private boolean mDatasetChangedNotificationPending = false;

    private LazyLoadedCursor() {

    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled;
        switch (msg.what) {
        case MSG_LOAD_NEW_WINDOW:
            handleLoadNewWindow(msg.arg1);
            handled = true;
            break;
        default:
            handled = false;
        }
        return handled;
    }

    /**
     * The base cursor holds only the _id column for the whole result, with no limit. Its row count
     * is what getCount() reports and what the window count is sized from.
     */
    private void initBaseCursor() {
        Cursor baseCursor = mContentRes.query(mUri, mBaseProjection, mSel, mSelArgs, mOrderBy);
        mTotalCount = baseCursor.getCount();
        mBaseCursor = baseCursor;
        if (mTotalCount < mMaxWindowSize) {
            // No specific need for lazy loading this cursor, just allocate one
            // window
            mCursors = new Cursor[1];
        } else {
            // Example: 250 rows with windows of 100 gives ceil(2.5) = 3 windows, covering rows
            // 0-99, 100-199 and 200-249.
            int numCursors = (int) Math.ceil((float)mTotalCount / mMaxWindowSize);
            mCursors = new Cursor[numCursors];
        }
    }

    /**
     * Runs on the looper thread. The null check makes duplicate requests for the same window load
     * it only once.
     */
    private void handleLoadNewWindow(int position) {
        int windowIdx = position / mMaxWindowSize;
        if (mCursors[windowIdx] == null) {
            // Marked as loading before the query, so moveToPosition stops posting more requests
            // for this window while it is fetched.
            mLoadingWindows.add(windowIdx);
            final int bottomIndex = windowIdx * mMaxWindowSize;
            // Example: windows of 100, 250 rows, position 230 gives window 2, bottom 200, top
            // min(249, 299) = 249.
            final int topIndex = Math.min(mTotalCount - 1, (mMaxWindowSize * (windowIdx + 1)) - 1);
            boolean hasCallbacks = (mCallbacks != null);
            if (DEBUG) {
                Log.d(LOG_TAG, "handleLoadNewWindow(): Loading window index: " + windowIdx
                        + ", top index: " + topIndex + ", bottom index: " + bottomIndex);
            }
            if (hasCallbacks) {
                mCallbacks.onLoadingNewWindow(bottomIndex, topIndex);
            }
            int limitStart = mMaxWindowSize * windowIdx;

            // The limit takes the "offset,count" form, e.g. "200,100" for window 2. This relies on
            // mOrderBy giving the same order on every query.
            Uri uri = mUri.buildUpon().appendQueryParameter("__limit",
                    limitStart + "," + mMaxWindowSize).build();
            Cursor c = mContentRes.query(uri, mProj, mSel, mSelArgs, mOrderBy);
            mCursors[windowIdx] = c;
            if (mClosed) {
                c.close();
                return;
            }
            mLoadingWindows.remove(windowIdx);
            // Sent only after the window is stored, so an observer that re-reads sees the real
            // rows instead of placeholders.
            notifyDataSetChanged();
            if (hasCallbacks) {
                mCallbacks.onNewWindowLoaded(bottomIndex, topIndex);
            }
        }
    }

    @Override
    public void close() {
        if (DEBUG) {
            Log.d(LOG_TAG, "close()");
        }
        // Unregistered first so no change notification is dispatched while the cursor is being
        // torn down.
        if (mUriObserver != null) {
            mContentRes.unregisterContentObserver(mUriObserver);
        }
        mClosed = true;
        if (mDataSetObserver != null) {
            mDataSetObserver.onInvalidated();
        }
        if ((mBaseCursor != null) && (!mBaseCursor.isClosed())) {
            mBaseCursor.close();
        }
        // Window 0 is the cursor returned by the builder's first query, so it is closed here too.
        for (int i = 0; i < mCursors.length; i++) {
            if (mCursors[i] != null) {
                mCursors[i].close();
            }
        }
        // Quitting drops any window loads still queued on the looper.
        mLooper.quit();
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        getCursorOrThrow().copyStringToBuffer(columnIndex, buffer);
    }

    @Override
    public void deactivate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return getCursorOrThrow().getBlob(columnIndex);
    }

    @Override
    public int getColumnCount() {
        // Column metadata comes from the placeholder cursor. It always exists and shares window
        // 0's column names, whether or not the current window is loaded.
        return mPlaceHolderCursor.getColumnCount();
    }

    @Override
    public int getColumnIndex(String name) {
        return mPlaceHolderCursor.getColumnIndex(name);
    }

    @Override
    public int getColumnIndexOrThrow(String name) {
        return mPlaceHolderCursor.getColumnIndexOrThrow(name);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return mPlaceHolderCursor.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return mPlaceHolderCursor.getColumnNames();
    }

    @Override
    public int getCount() {
        // Comes from the base cursor, not from the windows loaded so far.
        return mTotalCount;
    }

    @Override
    public double getDouble(int columnIndex) {
        return getCursorOrThrow().getDouble(columnIndex);
    }

    @Override
    public Bundle getExtras() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setExtras(Bundle extras) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float getFloat(int columnIndex) {
        return getCursorOrThrow().getFloat(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        int retVal;
        // The id comes from column 0 of the base cursor, its only column. Rows whose window is
        // still loading therefore still report their real id.
        if (columnIndex == mIdColumnIdx) {
            mBaseCursor.moveToPosition(mCurrPos);
            retVal = mBaseCursor.getInt(0); // we only fetch index 0
        } else {
            retVal = getCursorOrThrow().getInt(columnIndex);
        }
        return retVal;
    }

    @Override
    public long getLong(int columnIndex) {
        long retVal;
        if (columnIndex == mIdColumnIdx) {
            mBaseCursor.moveToPosition(mCurrPos);
            retVal = mBaseCursor.getLong(0); // we only fetch index 0
        } else {
            retVal = getCursorOrThrow().getLong(columnIndex);
        }
        return retVal;
    }

    @Override
    public int getPosition() {
        return mCurrPos;
    }

    @Override
    public short getShort(int columnIndex) {
        return getCursorOrThrow().getShort(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return getCursorOrThrow().getString(columnIndex);
    }

    @Override
    public int getType(int columnIndex) {
        return Cursor.FIELD_TYPE_NULL;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public boolean isAfterLast() {
        return mCurrPos >= mTotalCount;
    }

    @Override
    public boolean isBeforeFirst() {
        return mCurrPos == -1;
    }

    @Override
    public boolean isClosed() {
        return mClosed;
    }

    @Override
    public boolean isFirst() {
        return mCurrPos == 0;
    }

    @Override
    public boolean isLast() {
        return (mCurrPos == (mTotalCount - 1));
    }

    @Override
    public boolean isNull(int columnIndex) {
        return getCursorOrThrow().isNull(columnIndex);
    }

    @Override
    public boolean move(int offset) {
        int targetPos = mCurrPos + offset;
        return moveToPosition(targetPos);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return this.moveToPosition(mTotalCount - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mCurrPos + 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        boolean success = true;
        if (DEBUG) {
            Log.d(LOG_TAG, "moveToPosition(): position:" + position);
        }
        // Before-first and after-last are legal Cursor positions. They are recorded without moving
        // any window or the base cursor.
        if (position == -1 || position == mTotalCount) {
            // Special cases for the constraint of move to position, we still
            // want to honor them but do not need any further handling
            mCurrPos = position;
        } else if ((position >= -1) && (position <= mTotalCount)) {
            // Base cursor always follows the current position, it provides
            // the id column
            mBaseCursor.moveToPosition(position);

            // Need to check if cursor (window containing position) is available
            int windowIdx = position / mMaxWindowSize;
            if (mCursors[windowIdx] == null) {
                if (DEBUG) {
                    Log.d(LOG_TAG,
                            "moveToPosition(): No cursor found for window: " + windowIdx);
                }
                // The message carries the position, not the window index. Until the window loads,
                // reads at this position return placeholders.
                if (!mLoadingWindows.contains(windowIdx)) {
                    // There is no cursor and no load request pending. submit
                    // load and get placeholder values, otherwise, just return
                    // placeholder values in both cases.
                    Message msg = mHandler.obtainMessage(MSG_LOAD_NEW_WINDOW);
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
            } else {
                // Cursor found. simply move it to the desired position
                int offset = position - (mMaxWindowSize * windowIdx);
                if (DEBUG) {
                    Log.d(LOG_TAG, "moveToPosition(): Cursor found for window: " + windowIdx
                            + " Moving cursor to offeset: " + offset);
                }
                mCursors[windowIdx].moveToPosition(offset);
            }
            mCurrPos = position;
        } else {
            // Invalid argument. Calls with no effect on the current cursor
            success = false;
        }
        return success;
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mCurrPos - 1);
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Only one observer is kept. A later registration replaces the earlier one.
        mContentObserver = observer;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObserver = observer;
        // The runnable runs on the main looper and clears the pending flag, so the next finished
        // load can post again.
        mDatasetObserverChangedRunnable = new Runnable() {
            @Override
            public void run() {
                mDatasetChangedNotificationPending = false;
                if (mDataSetObserver != null) {
                    mDataSetObserver.onChanged();
                }
            }
        };
    }

    /**
     * Called on the looper thread. Loads finishing while a post is still queued share that one
     * notification.
     */
    private void notifyDataSetChanged() {
        if ((mDataSetObserver != null) && (!mDatasetChangedNotificationPending)) {
            mDatasetChangedNotificationPending = true;
            mHandlerOnMainLooper.post(mDatasetObserverChangedRunnable);
        }
    }

    @Override
    public boolean requery() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle respond(Bundle extras) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        // The base URI is already observed, and changes reach the observer from
        // registerContentObserver.
        Log.e(LOG_TAG, "setNotificationUri(): IGNORED. We're already listening to: " + mUri);
    }

    @Override
    public Uri getNotificationUri() {
        return mUri;
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        if (observer == mContentObserver) {
            // Only the registered instance clears it. Other observers are ignored.
            mContentObserver = null;
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer == mDataSetObserver) {
            mDataSetObserver = null;
            mDatasetObserverChangedRunnable = null;
        }
    }
    
    private Cursor getCursorOrThrow() {
        if (mClosed) {
            throw new IllegalStateException("Accessing closed cursor");
        }
        if ((mCurrPos < 0) || (mCurrPos >= mTotalCount)) {
            throw new IndexOutOfBoundsException("Current position is " + mCurrPos);
        }

        // The window cursor is re-positioned on every read, because moveToPosition may have run
        // before this window finished loading.
        int windowIdx = mCurrPos / mMaxWindowSize;
        Cursor retCursor = mCursors[windowIdx];
        if (retCursor == null) {
            // No cursor found, just access the placeholders
            retCursor = mPlaceHolderCursor;
        } else {
            int offset = mCurrPos - (windowIdx * mMaxWindowSize);
            retCursor.moveToPosition(offset);
        }
        return retCursor;
    }
}
