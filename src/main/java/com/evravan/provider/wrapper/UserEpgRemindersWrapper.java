/*
 * Stores EPG programme reminders in a content provider table and reads back the matching EPG
 * items. addEpgReminder inserts an item's id, media id and start time; removeEpgReminder deletes
 * by epg id. getEpgRemindersItems runs two queries. getEpgRemindersIds first collects the epg ids
 * of reminders whose show time is after a cutoff. The second query reads those rows from
 * EpgWrapper's table, and EpgWrapper.getEpgItem maps each row.
 */
package com.evravan.provider.wrapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import com.evravan.file.media.EpgItem;
import com.evravan.util.ContentProviderUtils;

import java.util.ArrayList;
import java.util.List;

public class UserEpgRemindersWrapper extends Wrapper {
    private static final String TAG = UserEpgRemindersWrapper.class.getSimpleName();
    public static final boolean SPEW = false;

    public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/user_epg_reminders");
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_REMINDERS_ID = "id";
    public static final String COLUMN_EPG_ID = "epg_id";
    public static final String COLUMN_EPG_REMOTE_ID = "epg_remote_id";
    public static final String COLUMN_MEDIA_ID = "media_id";
    public static final String COLUMN_EIDR = "EIDR";
    public static final String COLUMN_ORIGINAL_SHOW_TIME = "original_show_time";

    public static boolean addEpgReminder(Context context, EpgItem epgItem) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_EPG_ID, epgItem.getId());
        values.put(COLUMN_MEDIA_ID, epgItem.getMediaId());
        // The start time is stored as RFC 3339 text; format3339(false) includes the time of day as
        // well as the date.
        Time expiringTimeObj = new Time();
        expiringTimeObj.set(epgItem.getScheduledStartTime());
        values.put(COLUMN_ORIGINAL_SHOW_TIME, expiringTimeObj.format3339(false));
        Uri insertUri = context.getContentResolver().insert(CONTENT_URI, values);
        return insertUri != null;
    }

    /**
     * Deletes every reminder row for the item's epg id and returns true if at least one row went.
     */
    public static boolean removeEpgReminder(Context context, EpgItem epgItem) {
        String where = COLUMN_EPG_ID + "=?";
        String[] whereArgs = new String[] { epgItem.getId() };
        int numOfRows = context.getContentResolver().delete(CONTENT_URI, where, whereArgs);
        return numOfRows > 0;
    }

    /**
     * The selection is a strict ">" so a reminder exactly at onOrAfter is left out. The cutoff is
     * formatted with format3339(false), like the stored values, so both sides are compared as the
     * same text format.
     */
    private static List<String> getEpgRemindersIds(Context context, long onOrAfter) {
        List<String> retIds = new ArrayList<String>();
        String whereClause = COLUMN_ORIGINAL_SHOW_TIME + ">?";
        Time onOrAfterTime = new Time();
        onOrAfterTime.set(onOrAfter);
        String[] args = new String[] { onOrAfterTime.format3339(false) };
        Cursor c = context.getContentResolver().query(CONTENT_URI, new String[] { COLUMN_EPG_ID }, whereClause, args, null);
        if (c != null) {
            // Column 0 is epg_id, the only column in the projection.
            while (c.moveToNext()) {
                retIds.add(c.getString(0));
            }
            c.close();
        }
        return retIds;
    }

    public static List<EpgItem> getEpgRemindersItems(Context context, long onOrAfter) {
        List<EpgItem> epgItems = new ArrayList<EpgItem>();

        // Copied into a String array for the second query; with no reminders the array is empty.
        List<String> ids = getEpgRemindersIds(context, onOrAfter);
        String inArgs[] = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            inArgs[i] = ids.get(i);
        }

        // The second query goes to EpgWrapper's table, keyed on its id column, with the reminder
        // ids as arguments.
        Cursor c = ContentProviderUtils.inQuery(context, EpgWrapper.CONTENT_URI, null, "id", inArgs, null, null, null, true);

        if (c != null) {
            // moveToFirst only guards against an empty cursor; getEpgItem takes a position, so
            // rows are read by index and keep the cursor's order, not the reminder order.
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    epgItems.add(EpgWrapper.getEpgItem(c, i));
                }
            }
            c.close();
        }

        return epgItems;
    }
}
