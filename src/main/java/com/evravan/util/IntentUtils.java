package com.evravan.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.selnolix.provider.structs.ComigoNotification;
import com.selnolix.provider.structs.OnlineVideoSource;
import com.evravan.file.media.EpgItem;
import com.evravan.file.media.MediaObject;
import com.evravan.file.media.Resource;
import com.evravan.file.media.VideoChannel;
import com.evravan.file.media.VodMovie;

import java.util.Locale;

public class IntentUtils {
    private static final String TAG = IntentUtils.class.getSimpleName();
    private static final boolean SPEW = true;
    /**
     * Hours, minutes and seconds are each zero-padded to at least two digits; hours above 99
     * simply take more digits.
     */
    private static final String UPNP_SEEK_FORMAT = "%02d:%02d:%02d"; 
    
    public static Intent getMoviePlayIntent(Context context, Uri file) {
        return IntentUtils.getMoviePlayIntent(context, file, "video/*");
    }
    public static Intent getMoviePlayIntent(Context context, Uri file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity Context; it is left
        // off only when isComigoTablet reports true.
        if (!ComigoUtils.isComigoTablet(context)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(file, mimeType);
        intent.addCategory("com.selnolix.intent.cateogry.video.local");
        return intent;
    }
    
    public static Intent getHomeMoviePlayIntent(Context context, Uri file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!ComigoUtils.isComigoTablet(context)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(file, "video/*");
        intent.addCategory("com.selnolix.intent.cateogry.video.unrecognized");
        return intent;
    }
    
    public static Intent getOnlineVideoPlayIntent(Context context, Uri file) {
        return getOnlineVideoPlayIntent(context, file, null);
    }
    
    public static Intent getOnlineVideoPlayIntent(Context context, Uri file, OnlineVideoSource video) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!ComigoUtils.isComigoTablet(context)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(file, "video/*");
        // A null source adds no extra at all, so the receiver finds the key absent rather than
        // holding null.
        if (video != null) {
            intent.putExtra("com.evravan.file.media.VideoItem.EXTRA_VIDEO_ITEM", video);
        }
        intent.addCategory("com.selnolix.intent.cateogry.video.online");
        return intent;
    }
        
    public static Intent getBrowserIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        return intent;
    }
    
    public static Intent getApplicationLaunchIntent(ResolveInfo info) {
        return getApplicationLaunchIntent(info.activityInfo);
    }
    
    public static Intent getApplicationLaunchIntent(ActivityInfo info) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The ComponentName targets the activity directly, so resolution does not depend on the
        // category or the action.
        intent.setComponent(new ComponentName(info.packageName, info.name));
        // RESET_TASK_IF_NEEDED together with NEW_TASK and the LAUNCHER category starts the app the
        // way a home screen does, bringing an existing task forward instead of stacking a new
        // copy.
        int flag = Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK;
        intent.addFlags(flag);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }
    
    public static Intent getVideoChannelPlayIntent(Context context, int channel) {
        // Carries only the action and the channel id extra; no data, type, category or flags are
        // set, and the context is not read.
        Intent intent = new Intent("com.evravan.videomanager.ACTION_PLAY_CHANNEL");
        intent.putExtra("com.evravan.videomanager.EXTRA_CHANNEL_ID", channel);
        return intent;
    }
    
    public static Intent getVodMoviePlayIntent(Context context, VodMovie vodMovie) {
        // Returns null when validation fails; passing false accepts an empty protocol info as long
        // as an import or playable URI exists.
        if (!MediaObjectUtils.validateMediaObject(vodMovie, false)) return null;
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (!ComigoUtils.isComigoTablet(context)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Resource res = vodMovie.getResource();
        Uri uri = res.getImportUri();
        if (uri != null) {
            uri = uri.buildUpon().appendQueryParameter("vod_media_id", String.valueOf(vodMovie.getMediaId())).build();
        } else {
            uri = res.getPlayableUri();
        }
        
        String mime;
        if (TextUtils.isEmpty(mime = res.getProtocolType()))
            mime = "video/*";
        i.setDataAndType(uri, mime);
        i.addCategory("com.selnolix.intent.cateogry.video.vod");
        return i;
    }
    
    public static Intent getVodMoviePlayIntent(Context context, Cursor cursor) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (!ComigoUtils.isComigoTablet(context)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The cursor must already sit on a row that has source_url, source_type and vod_media_id
        // columns; this method does not move it.
        String sUrl = cursor.getString(cursor.getColumnIndex("source_url"));
        // With no source URL the method logs and returns null instead of an intent; vod_media_id
        // is read only for that log line.
        if (TextUtils.isEmpty(sUrl)) {
            int vodMediaId = cursor.getInt(cursor.getColumnIndex("vod_media_id"));
            Log.e(TAG, "source_url is null! vod_media_id " + vodMediaId);
            i = null;
        } else {
            String type = cursor.getString(cursor.getColumnIndex("source_type"));
            Uri uri = Uri.parse(sUrl);
            
            if (TextUtils.isEmpty(type))
                type = "video/*";
            i.setDataAndType(uri, type);
            i.addCategory("com.selnolix.intent.cateogry.video.vod");
        }
        return i;
    }
    
    public static Intent getMusicPlayIntent(Context context, String path) {
        if (!path.startsWith("file://"))
            path = "file://" + path;
        return getMusicPlayIntent(context, Uri.parse(path));
    }
    
    public static Intent getMusicPlayIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!ComigoUtils.isComigoTablet(context)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(uri, "audio/*");
        intent.addCategory("com.selnolix.intent.cateogry.music");
        return intent;
    }
    
    public static Intent getPictureViewIntent(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;
        if (!path.startsWith("file://"))
            path = "file://" + path;
        uri = Uri.parse(path);
        intent.setDataAndType(uri, "image/*");
        // Unlike the other view builders, this one adds NEW_TASK on every device with no tablet
        // check, and sets no category.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    
    public static Intent getCatchupTvIntent(VideoChannel channel, EpgItem epgItem) {
        // The caller's epgItem is changed in place before it is put into the extra.
        makeEpgItemPlayable(channel, epgItem);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory("com.selnolix.intent.cateogry.video.catchup");
        // Only a type is set and no data URI; the playable source travels inside the EpgItem
        // extra.
        intent.setType("video/*");
        intent.putExtra("com.selnolix.intent.EXTRA_MEDIA_OBJECT", epgItem);
        return intent;
    }
    
    public static void makeEpgItemPlayable(VideoChannel channel, EpgItem epgItem) {
        Resource epgResource = new Resource(channel.getResource());
        // The scheduled start is divided by 1000, so 90,000 ms becomes a validity start of 90.
        epgResource.setValidityStart(epgItem.getScheduledStartTime() / 1000L);
        epgItem.setResource(epgResource);
    }
    
    public static Intent getUpnpStreamIntent(Uri playableUri, MediaObject mediaObject, String mime, int startTimePos) {
        Intent intent = IntentUtils.getUpnpStreamIntent(playableUri, mediaObject, mime);
        // Splits seconds into hours, minutes and seconds, e.g. 3725 gives 1, 2 and 5 and so
        // "01:02:05"; Locale.US keeps ASCII digits whatever the device locale.
        String seekTimeFormatted = String.format(Locale.US, UPNP_SEEK_FORMAT,
                (startTimePos / 3600), ((startTimePos % 3600) / 60),
                (startTimePos % 60));
        intent.putExtra("com.evravan.EXTRA_SEEK_TO", seekTimeFormatted);
        return intent;
    }
    
    public static Intent getUpnpStreamIntent(Uri playableUri, MediaObject mediaObject, String mime) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Uses ACTION_SEND, with the stream URI in EXTRA_STREAM and the media object alongside it;
        // setFlags replaces any flags instead of adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType(mime);
        intent.addCategory("com.selnolix.intent.cateogry.upnp");
        intent.putExtra(Intent.EXTRA_STREAM, playableUri);
        intent.putExtra("com.selnolix.intent.EXTRA_MEDIA_OBJECT", mediaObject);
        return intent;
    }
    
    public static Intent getWatchappManagerIntent(ComigoNotification[] notifs) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Routes only by the plain type string "watchapp" with no data URI; the notifications
        // array travels in the extra.
        intent.setType("watchapp");
        intent.putExtra("com.selnolix.notifications.EXTRA_COMIGO_NOTIFICATIONS", notifs);
        return intent;
    }
    
    private static final String FILE_PREFIX = "file://";
}
