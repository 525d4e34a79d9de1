/*
 * Serves search suggestions as a content provider. query takes the last path segment as the user's
 * text and first offers it to the subclass's altQuery; if that returns null, it builds a LIKE
 * selection over the subclass's search columns and queries the subclass's content URI through the
 * ContentResolver. A returned cursor is wrapped in SuggestionCursor, which renames columns to
 * SearchManager suggestion names and appends virtual columns for the category label, icon and
 * shortcut id. onCreate must run before query, since it builds the selection template and
 * projection that query reuses and registers receivers that track logged-in users and the
 * locale-dependent category label.
 */
package com.selnolix.search;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.selnolix.provider.structs.UserInfo;
import com.evravan.provider.wrapper.UsersWrapper;

import java.util.Arrays;

public abstract class AbstractSearchProvider extends ContentProvider {
    private static final String TAG = "comigo.AbstractSearchProvider";
    private static final boolean LOG = true;
    
    /**
     * Shows the wrapped cursor's columns at their original indexes, then six virtual columns, plus
     * one more when the id column is named _id; any index at or past the original column count is
     * answered from provider state rather than from the wrapped cursor.
     */
    private class SuggestionCursor extends AbstractCursor {
        private final static String DEFAULT_ID = "_id";
        
        /**
         * Offsets of the virtual columns, counted from the original column count; with 3 original
         * columns the category label sits at index 3 + 2 = 5. The last offset, 6, lies past the
         * six named virtual columns and addresses only the intent-data column appended when the id
         * column is _id.
         */
        private static final int COMIGO_SEARCH_COLUMN = 0;
        private static final int ICON_2_COLUMN = COMIGO_SEARCH_COLUMN + 1;
        private static final int CATEGORY_LABEL_COLUMN = ICON_2_COLUMN + 1;
        private static final int CATEGORY_ICON_ID_COLUMN = CATEGORY_LABEL_COLUMN + 1;
        private static final int SHORTCUT_ID_COLUMN = CATEGORY_ICON_ID_COLUMN + 1;
        private static final int INTENT_EXTRA_DATA_COLUMN = SHORTCUT_ID_COLUMN + 1;
        private static final int SUGGEST_COLUMN_INTENT_EXTRA_DATA = INTENT_EXTRA_DATA_COLUMN + 1;

        private String[] mVirtualColumns = new String[] {
            ExtendedSearchUtils.SUGGEST_COLUMN_COMIGO_SEARCH,
            SearchManager.SUGGEST_COLUMN_ICON_2,
            ExtendedSearchUtils.SUGGEST_COLUMN_CATEGORY_NAME,
            ExtendedSearchUtils.SUGGEST_COLUMN_CATEGORY_ICON_ID,
            SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
        };
        
        private Cursor mCursor;
        private String[] mColumnNames;
        private int mOrigColumnCount; 

        public SuggestionCursor(Cursor c) {
            mCursor = c;
            // A null cursor counts as zero columns, so getCount returns 0 and every getter falls
            // back to its default.
            mOrigColumnCount = c != null ? c.getColumnCount() : 0;
            initColumnNames();
        }

        /**
         * Builds the visible column list: the wrapped names with raw id, text and thumbnail names
         * swapped for suggestion names, then the virtual names, then an optional intent-data name.
         * For example, wrapped columns id, name, thumbnail become SUGGEST_COLUMN_INTENT_DATA,
         * SUGGEST_COLUMN_TEXT_1 and SUGGEST_COLUMN_ICON_1, followed by the six virtual names, nine
         * columns in all.
         */
        private void initColumnNames() {
            String origColumns[] = mCursor != null ? mCursor.getColumnNames() :  new String[0];
            boolean shouldAddSuggestData = false;
            
            // search for the Id column name if exists. If found, replace with universal value.
            // if not found, force adding it.  
            for (int i=0; i<origColumns.length; i++) {
                if(origColumns[i] != null && !origColumns[i].isEmpty()) {
                    if (origColumns[i].equals(getIdColumnName())) {
                        // An id column named _id keeps its name, and the intent data is exposed
                        // instead through an appended column that the getters fill from the id
                        // column.
                        if (DEFAULT_ID.equals(getIdColumnName())) {
                            // we need to add the suggestion_intent_data field in a later step.
                            shouldAddSuggestData = true;
                        } else {
                            origColumns[i] = SearchManager.SUGGEST_COLUMN_INTENT_DATA;
                        }
                    } else if(origColumns[i].equals(getTextColumnName())) {
                        origColumns[i] = SearchManager.SUGGEST_COLUMN_TEXT_1;
                    } else if(origColumns[i].equals(getThumbnailColumnName())) {
                        origColumns[i] = SearchManager.SUGGEST_COLUMN_ICON_1;
                    }
                }
            }
            
            // Copying to the larger length pads the array with nulls, which the steps below fill
            // in; the first mOrigColumnCount entries keep the renamed originals.
            mColumnNames = Arrays.copyOf(origColumns, 
                                         mOrigColumnCount + mVirtualColumns.length + 
                                             (shouldAddSuggestData ? 1 : 0));
            
            for (int i=0; i<mVirtualColumns.length; i++) {
                mColumnNames[mOrigColumnCount + i] = mVirtualColumns[i];
            }
            if (shouldAddSuggestData) {
                // The appended column is last, at offset 6 past the original columns, which is the
                // offset the getters handle as SUGGEST_COLUMN_INTENT_EXTRA_DATA.
                mColumnNames[mColumnNames.length-1] = SearchManager.SUGGEST_COLUMN_INTENT_DATA;
            }
        }
        
        @Override
        public String[] getColumnNames() {
            return mColumnNames;
        }

        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            boolean result = false;
            if (mCursor != null) {
                result = mCursor.moveToPosition(newPosition);
            }
            return result;
        }

        @Override
        public int getCount() {
            return mCursor != null ? mCursor.getCount() : 0;
        }

        /**
         * Virtual columns have no numeric value in this getter and read as 0; getFloat, getLong
         * and getShort follow the same rule.
         */
        @Override
        public double getDouble(int column) {
            double result = 0;  // a dumb default value...
            if ((mCursor != null) && (column < mOrigColumnCount)) {
                result = mCursor.getDouble(column);
            }
            return result;
        }

        @Override
        public float getFloat(int column) {
            float result = 0; // a dumb default value...
            if ((mCursor != null) && (column < mOrigColumnCount)) {
                result = mCursor.getFloat(column);
            }
            return result;
        }

        @Override
        public int getInt(int column) {
            int result = 0; // a dumb default value...
            if (mCursor != null) {
                if (column < mOrigColumnCount) {
                    result = mCursor.getInt(column);
                } else {
                    // Only two virtual columns have integer values: the column named
                    // SUGGEST_COLUMN_COMIGO_SEARCH reads 1, and the appended intent-data column
                    // reads the wrapped cursor's id column. Every other virtual column reads 0.
                    switch (column - mOrigColumnCount) {
                        case COMIGO_SEARCH_COLUMN:
                            result = 1;
                            break;
                        case SUGGEST_COLUMN_INTENT_EXTRA_DATA:
                            // The id is looked up in the wrapped cursor by its raw column name,
                            // not by the renamed suggestion name.
                            result = mCursor.getInt(mCursor.getColumnIndex(getIdColumnName()));
                            break;
                    }
                }
            }
            return result;
        }

        @Override
        public long getLong(int i) {
            long result = 0;  // a dumb default value...
            if ((mCursor != null) && (i < mOrigColumnCount)) {
                result = mCursor.getLong(i);
            }
            return result;
        }

        @Override
        public short getShort(int i) {
            short result = 0;  // a dumb default value...
            if ((mCursor != null) && (i < mOrigColumnCount)) {
                result = mCursor.getShort(i);
            }
            return result;
        }

        @Override
        public String getString(int column) {
            String result = null;  // a dumb default value...
            if (mCursor != null) {
                if (column < mOrigColumnCount) {
                    result = mCursor.getString(column);
                } else {
                    // Virtual values are built on each read from provider state, so a category
                    // label rebuilt after a locale change shows up on the next read. Resource ids
                    // come back as decimal text; for example, an id of 42 becomes "42".
                    switch (column - mOrigColumnCount) {
                        case COMIGO_SEARCH_COLUMN:
                            result = "1";
                            break;
                            
                        case ICON_2_COLUMN:
                            result = String.valueOf(getPlaceholderThumbnailResourceId());
                            break;
                            
                        case CATEGORY_LABEL_COLUMN:
                            result = mCategoryName;
                            break;
                            
                        case CATEGORY_ICON_ID_COLUMN:
                            result = String.valueOf(mCategoryIconId);
                            break;
                            
                        case SHORTCUT_ID_COLUMN:
                            // Every row reports the same fixed shortcut id.
                            result = "_-1";
                            break;
                            
                        case INTENT_EXTRA_DATA_COLUMN:
                            // Returns null for providers such as the channels one, whose
                            // getExtraIntentData returns null.
                            result = getExtraIntentData();
                            break;

                        case SUGGEST_COLUMN_INTENT_EXTRA_DATA:
                            // Reads the id by its raw name, just as getInt does.
                            result = mCursor.getString(mCursor.getColumnIndex(getIdColumnName()));
                    }
                }
            }
            return result;
        }

        /**
         * Virtual columns always report false here.
         */
        public boolean isNull(int column) {
            boolean result = false;  // default...
            if ((mCursor != null) && (column < mOrigColumnCount)) {
                result = mCursor.isNull(column);
            }
            return result;
        }

        /**
         * Releases the wrapped cursor and drops the reference, after which getCount reads 0 and
         * the getters return defaults; a second close does nothing.
         */
        public void close() {
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
        }
    }
    
    /**
     * Number of search columns; each search word fills 2 * this many selection arguments.
     */
    private int mNumSearchColumns;
    /**
     * Parenthesized template built in onCreate, for example (name LIKE ? OR name LIKE ?) for one
     * column; query repeats it once per word, joined with AND.
     */
    private String mBaseSelection;
    /**
     * The category label and icon id are shown in the virtual columns of every row and are rebuilt
     * on each locale change.
     */
    private String mCategoryName;
    private int mCategoryIconId;
    /**
     * Join columns come first, then the id, text and thumbnail columns aliased to their suggestion
     * names.
     */
    private String[] mProjection;
    
    /**
     * By default the text is split into words, and results do not depend on a logged-in user.
     */
    private boolean mFullStringSearch = false;
    private boolean mUserDependentSearch = false;
    
    /**
     * Takes effect on the next query; a full search matches the text as one phrase instead of word
     * by word.
     */
    public void setFullStringSearch(boolean fullSearch) {
        mFullStringSearch = fullSearch;
    }
    
    public void setUserDependentSearch(boolean userDependent) {
        mUserDependentSearch = userDependent;
    }
    
    /**
     * Returns null when there is no result, an unwrapped cursor when altQuery gives a negative
     * count, and otherwise a SuggestionCursor around either the altQuery cursor or, when altQuery
     * returns null, the content URI query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        
        // in case of required user logged on:
        // return empty result if no user logged on
        if (mUserDependentSearch && !mUserLoggedIn) {
            // mUserLoggedIn stays false until the first user-change broadcast arrives, so a
            // user-dependent provider returns nothing before then.
            return null;
        }
        
        // if query string empty - return empty
        String search = (uri.getPath().endsWith("/")) ? "" : uri.getLastPathSegment();
        if (TextUtils.isEmpty(search)) {
            return result;
        }
        
        // try the provider-specific query first; a cursor with a negative count is returned as is
        result = altQuery(search, sortOrder);
        if ((result != null) && (result.getCount() < 0)) {
            return result;
        }
        
        // A non-null altQuery result skips the content query. When the content URI is null there
        // is nothing to query, and null is returned.
        if ((result == null) && (getContentUri() != null)) {
            /* create LIKE arguments for a prefix match on each word.
             * e.g. user inputs "men vo" - each of "men" and "vo" has to match
             * (or in case of full string query: "men vo" as a whole)
             */

            int paramsNum = 1;
            String searchWords[];
            // Prefix for the second half of each argument group, so that a term also matches after
            // a space inside the column value.
            String searchRegEx = "% ";
            String wildcardArgs[];
            if (mFullStringSearch) {
                /*
                 * we do a full string search: 
                 * we search for "search%" - start of column 
                 * or "% search%" - col contains " search" 
                 */
                String strLike = search + "%";
                // A full search fills one group: the first mNumSearchColumns arguments match the
                // text at the start of the column, and the next mNumSearchColumns match it after a
                // space. The text is used as received, without trimming or lowercasing, and
                // paramsNum stays 1.
                wildcardArgs = new String[mNumSearchColumns * 2];
                Arrays.fill(wildcardArgs, 0, mNumSearchColumns, strLike);
                strLike = searchRegEx + search + "%";
                Arrays.fill(wildcardArgs, mNumSearchColumns, mNumSearchColumns*2, strLike);
            } else {
                // Pairs of spaces collapse to one before trimming and lowercasing; input made only
                // of spaces trims to empty and returns null.
                search = search.replaceAll("  ", " ").trim().toLowerCase();
                searchWords = (search.length() > 0) ? search.split(" ") : new String[0];
                if (searchWords.length == 0) {
                    return null;
                }
    
                // For one search column and the input "men vo", the two words give four arguments,
                // men%, % men%, vo% and % vo%, and each word's pair lines up with one copy of the
                // base template.
                wildcardArgs = new String[searchWords.length * mNumSearchColumns * 2];
                paramsNum = searchWords.length;
                for (int i=0; i<searchWords.length; i++) {
                    /*
                     * now compose the string LIKE string (e.g. "search% OR title% OR [...]"):
                     * we search for "WORD%" - word start from column start
                     * or "% WORD%" - col contains " WORD"
                     */
                     
                    String strLike = searchWords[i] + "%";
                    // Word i owns slots 2*i*n up to 2*(i+1)*n. The first n slots hold the prefix
                    // match and the next n hold the after-space match, mirroring the two halves of
                    // mBaseSelection.
                    Arrays.fill(wildcardArgs, 2*i*mNumSearchColumns, (2*i + 1)*mNumSearchColumns, strLike);
                    strLike = searchRegEx + searchWords[i] + "%";
                    Arrays.fill(wildcardArgs, (2*i + 1)*mNumSearchColumns, 2*(i+1)*mNumSearchColumns, strLike);
                }
            }

            // Repeats the template once per word, joined by AND, so every word must match. With
            // one column, "men vo" gives (name LIKE ? OR name LIKE ?) AND (name LIKE ? OR name
            // LIKE ?).
            String actualSelection = "";
            for (int i=0; i<paramsNum; i++) {
                if (i == 0) {
                    actualSelection = mBaseSelection;
                } else {
                    actualSelection += (" AND " + mBaseSelection);
                }
            }
            
            // Logged on every content query, whatever the LOG flag is set to.
            Log.d(TAG, "query: uri=" + getContentUri() + 
                    ", projection=" + Arrays.toString(mProjection) +
                    ", selection=" + actualSelection +
                    ", selectionArgs=" + Arrays.toString(wildcardArgs) +
                    ", fullString=" + mFullStringSearch);

            ContentResolver resolver = getContext().getContentResolver();
            // The caller's projection, selection and arguments are ignored; only the caller's sort
            // order is passed through, together with the provider's own projection, the built
            // selection and the wildcard arguments.
            result = resolver.query(getContentUri(), mProjection, actualSelection, wildcardArgs, sortOrder);            
        }
        
        if (result != null) {
            // Non-negative altQuery cursors are wrapped too, so their raw id, text and thumbnail
            // names also get suggestion names.
            result = new SuggestionCursor(result);
        }
        
        return result;
    }
    
    @Override
    public boolean onCreate() {
        String selectionColumn = new String();
        String searchColumns[] = getSearchColumnNames();
        if (searchColumns != null) {
            mNumSearchColumns = searchColumns.length;
            mBaseSelection = "(";
            for (int i = 0; i < searchColumns.length; i++) {
                if (i == 0) {
                    selectionColumn = searchColumns[i] + " LIKE ?";
                } else {
                    selectionColumn += (" OR " + searchColumns[i] + " LIKE ?");
                }
            }
            
            // Each column appears twice, so that a word's two argument halves each have a slot:
            // with columns a and b, the template is (a LIKE ? OR b LIKE ? OR a LIKE ? OR b LIKE
            // ?).
            mBaseSelection += selectionColumn + " OR " + selectionColumn;
            mBaseSelection += ")";
            
            /* initialize the columns projection. 
             * Provider-specific join columns come first, followed by
             * the base suggestion columns */
            String mainColumnsProjection[] = new String[] { 
                        getIdColumnName() + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                        getTextColumnName() + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                        getThumbnailColumnName() + " AS " + SearchManager.SUGGEST_COLUMN_ICON_1 };
            String joinProjection[] = getJoinProjection();
            if (joinProjection != null) {
                // Join columns stay first, and the three aliased suggestion columns follow them at
                // the end.
                mProjection = Arrays.copyOf(joinProjection, joinProjection.length 
                                                            + mainColumnsProjection.length);
                System.arraycopy(mainColumnsProjection, 0, mProjection, joinProjection.length, 
                                 mainColumnsProjection.length);
            } else {
                mProjection = mainColumnsProjection;
            } 
        }
        
        // initialize search users - in order to know whether a user is currently logged in
        // to allow us to decide whether to allow search in case mUserDependentSearch is true.
        IntentFilter userChangeFilter = new IntentFilter("com.evravan.intent.action.USER_CHANGE");
        // Priority only orders delivery when this action is sent as an ordered broadcast.
        userChangeFilter.setPriority(3);
        getContext().registerReceiver(mUserChangeRcvr, userChangeFilter);
        
        // register for Locale change - needed due to translation of category names
        getContext().registerReceiver(mLocaleChangeRcvr, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        // Built here because every SuggestionCursor row reads the category label and icon id.
        buildCategoryName();
        return true;
    }
    
    /**
     * Written by the user-change receiver and read by query, which can run on other threads.
     */
    private volatile boolean mUserLoggedIn = false;
    private final BroadcastReceiver mUserChangeRcvr = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            UserInfo[] userInfoList = UsersWrapper.getUserInfoListAsArray(intent);
            if (LOG) {
                Log.d(TAG, "Received ACTION_USER_CHANGE - " 
                        + "Logged on users: " + (userInfoList != null ? userInfoList.length : 0));
            }
            // Someone counts as logged in only when the broadcast carries at least one user; a
            // missing or empty list means nobody.
            mUserLoggedIn = ((userInfoList != null) && (userInfoList.length > 0));
        }
    };
    
    private final BroadcastReceiver mLocaleChangeRcvr = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            buildCategoryName();
        }
    };
    
    /**
     * Prefers the localized label for the category id. When that label is empty, as for
     * SEARCH_CATEGORY_NONE or an unknown id, it falls back to the subclass's name, or to an empty
     * string when that name is null.
     */
    private void buildCategoryName() {
        mCategoryName = ExtendedSearchUtils.getCategoryLabel(getContext(), getCategoryId());
        if (mCategoryName.isEmpty()) {
            mCategoryName = (getCategoryName() != null) ? getCategoryName() : new String();
        }
        mCategoryIconId = ExtendedSearchUtils.getCategoryIconId(getCategoryId());
    }
    
    /**
     * Suggestions are read-only: delete and update report 0 rows, and insert returns null.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
    
    /* abstract methods for getting provider-related configuration. */
    protected abstract String getExtraIntentData();
    protected abstract int getPlaceholderThumbnailResourceId();
    protected abstract int getCategoryId();
    protected abstract String getCategoryName();
    protected abstract String[] getJoinProjection();
    protected abstract String getIdColumnName();
    protected abstract String getTextColumnName();
    protected abstract String getThumbnailColumnName();
    /**
     * Columns matched with LIKE; returning null leaves the selection and projection unset.
     */
    protected abstract String[] getSearchColumnNames();
    protected abstract Uri getContentUri();
    /**
     * Lets a subclass answer a search itself: return null to fall back to the content URI query, a
     * cursor with a negative count to have it returned unwrapped, or any other cursor to have it
     * wrapped in SuggestionCursor.
     */
    protected abstract Cursor altQuery(String userSearch, String ordering);    
}
