package com.evravan.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ContentProviderUtils {

    private static final String TAG = ContentProviderUtils.class.getSimpleName();
    private static final boolean SPEW = Log.isLoggable(TAG, Log.DEBUG);

    /**
     * Build selection statement for "IN" type queries.<br/>
     * Example: if inQueryColumn="cat_id" and inQueryArgsLength=3, the statement would be:
     * <code>cat_id IN (?,?,?)</code>
     *
     * @param inQueryColumn
     * @param inQueryArgsLength
     * @param inClause true: use "IN (..)". false: use "NOT IN (..)"
     * @return The "IN" type statement.
     */
    public static String getInQuerySelection(String inQueryColumn, int inQueryArgsLength, boolean inClause) {
        // Example: column "cat_id", 3 args and inClause false give "cat_id NOT IN (?,?,?)". A
        // length of 0 gives "cat_id IN ()".
        StringBuilder inQueryBuilder = new StringBuilder(inQueryColumn)
                .append(inClause ? " IN (" : " NOT IN (");
        for (int i = 0; i < inQueryArgsLength; i++) {
            inQueryBuilder.append("?");
            if (i < inQueryArgsLength - 1) {
                inQueryBuilder.append(",");
            }
        }
        inQueryBuilder.append(")");

        return inQueryBuilder.toString();
    }

    /**
     * Get a Cursor to the contents of the provider, which contains all "values" that match the
     * given inQueryColumn name.<br/>
     * Example, provider contains: [_id, cat_id, title, content]. <br/>
     * Assume one wants all rows from the provider whose cat_id value is within the following set: <br/>
     * inQueryArgs: 168, 169, 170.
     *
     * <pre>
     * Uri providerUri = [the content provider URI];
     * String[] projection = [wanted columns];
     * String inQueryColumn = "cat_id";
     * Object[] inQueryArgs = {
     *              168,
     *              169,
     *              170
     *              };
     * String selection = &quot;_id &gt;= ? AND _id <= ?&quot;;
     * String[] selectionArgs = {
     * 				"0",
     * 				"45"
     * 				};
     * String sortOrder = "_id DESC";
     * boolean bInClause = true;
     *
     * Cursor c = ContentProviderUtils.inQuery(this, providerUri, projection, inQueryColumn,
     * inQueryArgs, selection, selectionArgs, sortOrder, bInClause);
     * </pre>
     *
     * Return: Cursor to all rows from the provider whose cat_id is within the following set: 168,
     * 169, 170 AND whose _id is within the range 0-45.
     */
    public static Cursor inQuery(Context context, Uri providerUri, String[] projection, String inQueryColumn,
            Object[] inQueryArgs, String selection, String[] selectionArgs, String sortOrder, boolean inClause) {
        Cursor c = null;
        // Returns null without querying when inQueryArgs is null or the column is empty.
        if (inQueryArgs != null && !TextUtils.isEmpty(inQueryColumn)) {
            int inQueryArgsLength = inQueryArgs.length;
            String inQuerySelection = ContentProviderUtils.getInQuerySelection(inQueryColumn, inQueryArgsLength,
                    inClause);
            if (!TextUtils.isEmpty(selection)) {
                inQuerySelection = inQuerySelection.concat(" AND (" + selection + ")");
            }

            // Placeholders are bound in order, and the IN list comes before " AND selection", so
            // the IN values fill the first slots. Example: 3 IN values and 2 selection args give 5
            // entries, with indices 0-2 from inQueryArgs and 3-4 from selectionArgs.
            String[] totalSelectionArgs = new String[inQueryArgsLength
                    + (selectionArgs != null ? selectionArgs.length : 0)];
            for (int i = 0; i < totalSelectionArgs.length; i++) {
                if (i < inQueryArgsLength) {
                    // Each value is bound as text through String.valueOf, so a null element
                    // becomes the string "null".
                    totalSelectionArgs[i] = String.valueOf(inQueryArgs[i]);
                } else {
                    totalSelectionArgs[i] = selectionArgs[i - inQueryArgsLength];
                }
            }
            ContentResolver cr = context.getContentResolver();
            c = cr.query(providerUri, projection, inQuerySelection, totalSelectionArgs, sortOrder);
        }
        return c;
    }

    // TODO: move this to a more general-used class
    public static boolean isValidCursor(Cursor c) {
        // A freshly queried cursor sits before the first row, so this stays false until the cursor
        // is moved onto a row, even when it has rows.
        return (c != null && !(c.getCount() <= 0 || c.isAfterLast() || c.isBeforeFirst() || c.isClosed()));
    }

    // TODO: move this to a more general-used class
    public static boolean isOpenedCursor(Cursor c) {
        return (c != null && !c.isClosed());
    }

    // TODO: move this to a more general-used class
    public static void closeCursorAdapter(CursorAdapter cursorAdapter) {
        if (cursorAdapter != null) {
            // changeCursor closes the previous cursor, unlike swapCursor.
            cursorAdapter.changeCursor(null);
        }
    }

    /**
     * Copies only the row the cursor is currently on. Every value is read through getString, so
     * the copy holds text or null whatever the column types. The source must be positioned on a
     * row.
     */
    public static Cursor cloneCursorRow(Cursor cursor) {
        MatrixCursor result = null;
        if (cursor != null) {
            String[] columnNames = cursor.getColumnNames();
            result = new MatrixCursor(columnNames);
            MatrixCursor.RowBuilder newRow = result.newRow();

            for (int i = 0; i < columnNames.length; i++) {
                newRow.add(cursor.getString(i));
            }
        }

        return result;
    }

    public static Cursor getCountCursor(ContentResolver cr, Uri uri, String[] projection, String selection,
            String[] selectionArgs) {
        String[] countProjection;
        if (projection != null) {
            countProjection = new String[projection.length + 1];
            System.arraycopy(projection, 0, countProjection, 1, projection.length);
            // count(*) goes first so getCountValue can read it from column 0. Example:
            // {"_id","title"} becomes {"count(*)","_id","title"}.
            countProjection[0] = "count(*)";
        } else {
            countProjection = new String[] {
                "count(*)"
            };
        }

        Cursor countCursor = cr.query(uri, countProjection, selection, selectionArgs, null);

        return countCursor;
    }

    public static int getCountValue(ContentResolver cr, Uri uri, String[] projection, String selection,
            String[] selectionArgs) {
        // -1 means the count query returned no cursor or no row; getSplittedCursor treats any
        // negative value as failure.
        int result = -1;

        Cursor countCursor = getCountCursor(cr, uri, projection, selection, selectionArgs);
        if (countCursor != null) {
            // The count is in the first column of the first row.
            if (countCursor.moveToFirst()) {
                result = countCursor.getInt(0);
            }

            countCursor.close();
        }

        return result;
    }

    /**
     * Splits a query which returns too much results into several queries; each query returning
     * limited amount of rows (as defined by the chunkSize param). The results are collected and
     * returned as a {@link MergeCursor}.
     *
     * @param context Context used to get the content resolver
     * @param minSplitCount After what number of Cursor rows should we consider as "too many" and
     *            start gathering in chunks.
     * @param chunkSize How large each chunk size is. Must not be larger than {@code minSplitCount}
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder A <B>valid</B> order ORDER clause expression, e.g. "name DESC"; if the
     *            stored textual values in the source table has a certain order rule (e.g.
     *            picture_1, picture_2, picture_3...picture_10), then use a custom order CASE
     *            expression for it that will produce a different order (e.g. picture_10, picture_1,
     *            ... picture_2, picture_3) and use it as value for this param.
     * @return A {@link MergeCursor} of all rows returned by the query
     */
    public static Cursor getSplittedCursor(Context context, int minSplitCount, int chunkSize, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean emptySelection = TextUtils.isEmpty(selection);
        boolean emptySortOrder = TextUtils.isEmpty(sortOrder);
        boolean emptyProjection = ArrayUtils.isEmpty(projection);

        if (emptySelection && emptySortOrder && emptyProjection) {
            throw new IllegalArgumentException("at least one of the following parameters mustn't be null nor empty: projection, selection, sortOrder");
        }

        Cursor result;

        if (chunkSize > minSplitCount) {
            throw new IllegalArgumentException("chunkSize must be <= minSplitCount! (chunkSize=" + chunkSize + ", minSplitCount=" + minSplitCount + ")");
        }

        ContentResolver cr = context.getContentResolver();

        if (SPEW) {
            Log.d(TAG, "minSplitCount=" + minSplitCount +
                    ", chunkSize=" + chunkSize +
                    ", uri=" + uri +
                    ", projection=" + Arrays.toString(projection) +
                    ", selection=" + selection +
                    ", selectionArgs=" + Arrays.toString(selectionArgs) +
                    ", sortOrder=" + sortOrder);
        }

        int count = getCountValue(cr, uri, projection, selection, selectionArgs);
        if (count < 0) {
            // Count query failed - abort.
            result = null;

        } else {
            // A count equal to minSplitCount is still queried in one piece.
            if (count > minSplitCount) {
                int offset = 0;
                int totalLeftToGather = count;
                List<Cursor> cursors = new ArrayList<Cursor>();
                Cursor cursor;
                while (totalLeftToGather > 0) {
                    String limitStr = null;
                    String currSortOrder = sortOrder;
                    String currSelection = selection;
                    // The LIMIT is carried by the sort order when there is one, otherwise by the
                    // selection. The argument check above guarantees that at least one of the
                    // three parts is non-empty.
                    if (!emptySortOrder) {
                        // Example: count 250 and chunkSize 100 give LIMIT 0,100, then 100,100,
                        // then 200,50.
                        limitStr = " LIMIT " + offset + "," + Math.min(chunkSize, totalLeftToGather);
                        currSortOrder = currSortOrder.concat(limitStr);
                    } else if (!emptySelection) {
                        // The unbalanced parentheses rely on the provider wrapping the selection
                        // as "(selection)", so the WHERE clause ends "(sel) LIMIT offset,(n)".
                        limitStr = ") LIMIT " + offset + ",(" + Math.min(chunkSize, totalLeftToGather);
                        currSelection = currSelection.concat(limitStr);
                    } else {
                        // Only the projection is non-empty here; the LIMIT follows an always-true
                        // selection, which the provider wraps as above.
                        limitStr = ") LIMIT " + offset + ",(" + Math.min(chunkSize, totalLeftToGather);
                        currSelection = "1".concat(limitStr);
                    }

                    if (SPEW)
                        Log.d(TAG, "num of existing cursors=" + cursors.size() + ", curr limitStr=" + limitStr);

                    // Interruption is checked before each chunk, and an interrupted thread is
                    // handled like a failed query.
                    if (!Thread.currentThread().isInterrupted()) {
                        cursor = cr.query(uri, projection, currSelection, selectionArgs, currSortOrder);
                    } else {
                        cursor = null;
                    }
                    if (cursor != null) {
                        int currCursorCount = cursor.getCount();
                        // The offset advances by the rows actually returned, not by the requested
                        // chunk size.
                        offset += currCursorCount;
                        totalLeftToGather -= currCursorCount;
                        cursors.add(cursor);
                        if (currCursorCount == 0) {
                            // No more rows are available; stop gathering.
                            break;
                        }
                    } else {
                        // If the current cursor is null - the query failed or the current thread
                        // has been interrupted. Close what was gathered and return null.
                        for (Cursor cursor2 : cursors) {
                            if (cursor2 != null && !cursor2.isClosed()) {
                                cursor2.close();
                            }
                        }
                        return null;
                    }
                }

                Cursor[] cursorsArray = new Cursor[cursors.size()];
                cursors.toArray(cursorsArray);
                MergeCursor mergeCursor = new MergeCursor(cursorsArray);
                result = mergeCursor;
                // Registers the merged cursor for change notifications on uri.
                mergeCursor.setNotificationUri(cr, uri);

                if (SPEW) {
                    Log.d(TAG, "result merged Cursor count=" + mergeCursor.getCount());
                }

            } else {
                // The cursor has small enough data - just create it normally
                if (SPEW)
                    Log.d(TAG, "count <= minSplitCount; querying normally");

                result = cr.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        }

        return result;
    }
}
