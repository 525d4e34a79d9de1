/*
 * Keeps process-wide static caches of video channels, channel groups, the EPG item airing on each
 * channel, and scheduled EPG reminder alarms, and keeps them in step with content providers.
 * Registering the observer hooks up content observers, a once-a-minute time-tick receiver and a
 * UserObserver. Each change restarts an AsyncTask that builds fresh data off the main thread,
 * swaps it into the static maps in onPostExecute, and then notifies EpgCallbacks listeners. A
 * successful channel reload always starts an EPG reload afterwards, because EPG filtering reads
 * the channel map. Reminder alarms are refreshed by a debounced task and set one minute before
 * each program starts. Query methods read only the cached snapshots, most of them after
 * assertIsOpen, and shift "now" back by the operator timeshift setting.
 */
package com.selnolix.observers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.selnolix.provider.structs.UserInfo;
import com.selnolix.sdk.R;
import com.evravan.file.media.ChannelGroup;
import com.evravan.file.media.EpgItem;
import com.evravan.file.media.Resource;
import com.evravan.file.media.VideoChannel;
import com.evravan.provider.wrapper.ChannelsWrapper;
import com.evravan.provider.wrapper.EpgWrapper;
import com.evravan.provider.wrapper.UserEpgRemindersWrapper;
import com.evravan.provider.wrapper.UserFavoriteChannelsWrapper;
import com.evravan.provider.wrapper.ViewStatesWrapper;
import com.evravan.util.ContentProviderUtils;
import com.evravan.util.DebouncedAsyncTask;
import com.evravan.util.IntentUtils;
import com.evravan.util.MediaObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

public class EpgObserver extends ComigoObserver<EpgObserver.EpgCallbacks> {

   /**
    * Set by getArchiveType: NONE when the program lies outside the channel's archive window,
    * START_OVER when it started inside the window and is still on air, ARCHIVED when it started
    * inside the window and has already ended.
    */
   public enum ArchiveType {NONE, START_OVER, ARCHIVED}

   private static final String TAG = EpgObserver.class.getSimpleName();

   /**
    * Holds every channel, plus copies of the favorite channels placed at the front when a user is
    * connected, so the same channel can appear twice; TaskInitChannels replaces the whole contents
    * on the main thread.
    */
   private static final List<VideoChannel> sChannelsList = Collections.synchronizedList(new ArrayList<VideoChannel>());

   /**
    * Maps channel id to channel, one entry per channel in provider order; it backs all the
    * "Distinct" lookups and the EPG filtering used when DVB-T channels are excluded.
    */
   private static final Map<Integer, VideoChannel> sChannelsMap = Collections.synchronizedMap(new LinkedHashMap<Integer, VideoChannel>());

   /**
    * Maps group id to group; the favorites group, when present, is inserted first, followed by
    * real groups in the order their first channel appears.
    */
   private static final Map<String, ChannelGroup> sCategoriesMap = Collections.synchronizedMap(new LinkedHashMap<String, ChannelGroup>());

   /**
    * Maps channel id to the EPG item airing at the shifted current time; it is replaced only when
    * a reload returns a non-empty map.
    */
   private static final Hashtable<Integer, EpgItem> sCurrentEpgMap = new Hashtable<Integer, EpgItem>();

   /**
    * Maps EPG item id to item for each reminder whose alarm has been set, so a refresh can skip
    * items already scheduled and cancel alarms for dropped ones.
    */
   private static Map<String, EpgItem> sEpgReminders = Collections.synchronizedMap(new LinkedHashMap<String, EpgItem>());

   /**
    * The alarm fires this many milliseconds before the scheduled start, e.g. a start of 1,000,000
    * ms gives an alarm at 940,000 ms.
    */
   private static final long EPG_REMINDER_MILLIS_BEFORE = 60000L;

   /**
    * Debounce interval handed to the reminders refresh task.
    */
   private static final long INIT_DEBOUNCE = 5000;

   /**
    * Fetched lazily in getAlarmManager and shared by every instance.
    */
   private static AlarmManager sAlarmManager;

   /**
    * Bound to the thread that constructs the observer; all the content observers below deliver
    * onChange through it.
    */
   private final Handler mHandler = new Handler();

   /**
    * Holds the last started channel task, which is cancelled before a new one starts; a cancelled
    * AsyncTask never runs onPostExecute, so outdated data is not swapped in.
    */
   private TaskInitChannels mTaskInitChannels;

   /**
    * Holds the last started EPG task, replaced in the same way, so only the newest query result
    * can reach sCurrentEpgMap.
    */
   private TaskInitEpg mTaskInitEpg;

   /**
    * Created in registerObservers; TaskInitChannels asks it whether a user is connected, so it has
    * to exist before any channel reload runs.
    */
   private UserObserver mUserObserver;

   private final BroadcastReceiver mBroadcastsReceiver = new BroadcastReceiver() {

      public void onReceive(Context context, Intent intent) {

         // ACTION_TIME_TICK arrives once a minute and only reaches dynamically registered
         // receivers; reloading then moves each channel's current item forward as programs end.
         if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
            updateEpg();
         }
      }
   };

   /**
    * A synchronized set still needs a lock on the set while it is iterated, which the reminders
    * task takes when it copies it.
    */
   private final Set<RefreshReminderListener> mRefreshReminderListeners =
      Collections.synchronizedSet(new HashSet<RefreshReminderListener>());

   /**
    * A null listener is rejected with false, and adding a listener that is already present also
    * returns false.
    */
   public boolean addRefreshReminderListener(RefreshReminderListener listener) {

      return listener != null ? mRefreshReminderListeners.add(listener) : false;
   }

   public boolean removeRefreshReminderListener(RefreshReminderListener listener) {

      return listener != null ? mRefreshReminderListeners.remove(listener) : false;
   }

   /**
    * Cancels the alarm of every reminder whose EPG id is absent from currentItems and drops it
    * from sEpgReminders; null input cancels all of them, as done when no user is connected. The
    * method is synchronized on the instance so two refreshes do not interleave.
    */
   private synchronized void updateEpgReminders(List<EpgItem> currentItems) {

      List<String> currentEpgIds = new ArrayList<String>();

      List<String> toRemoveEpgIds = new ArrayList<String>();

      if (currentItems != null) {

         for (EpgItem item : currentItems) {
            currentEpgIds.add(item.getId());
         }
      }

      // Iterating a view of a synchronizedMap requires holding the map's lock.
      synchronized (sEpgReminders) {
         for (Map.Entry<String, EpgItem> reminder : sEpgReminders.entrySet()) {

            // alarm item is no longer intended to be notified about, need to remove correspondent entry from itemsStore+observer
            if (currentEpgIds == null || !currentEpgIds.contains(reminder.getKey())) {
               // The entry is only cancelled here and removed after the loop, because removing
               // from the map during entrySet iteration would throw
               // ConcurrentModificationException; this is why removeFromCache is false.
               removeAlarm(false, reminder.getValue());
               toRemoveEpgIds.add(reminder.getKey());
            }
         }
      }

      for(String key : toRemoveEpgIds){

         sEpgReminders.remove(key);
      }
   }
   
   private void addAlarm(EpgItem epgItem) {

      if (SPEW)
         Log.d(TAG, "epg reminder alarm added to: " + epgItem.getTitle());

      PendingIntent alarmPI = getAlarmPendingIntent(epgItem);

      // The start time is used without the timeshift; if the result is already in the past,
      // AlarmManager fires the alarm right away.
      long when = epgItem.getScheduledStartTime() - EPG_REMINDER_MILLIS_BEFORE;

      // RTC uses wall-clock time and does not wake the device.
      getAlarmManager().set(AlarmManager.RTC, when, alarmPI);

      // The item is recorded only after scheduling; the refresh task checks this map so it does
      // not reschedule existing alarms.
      sEpgReminders.put(epgItem.getId(), epgItem);
   }

   public synchronized AlarmManager getAlarmManager() {

      if (sAlarmManager == null) {
         sAlarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
      }

      return sAlarmManager;
   }

   /**
    * Callers iterating sEpgReminders pass false and remove the keys themselves afterwards.
    */
   private void removeAlarm(boolean removeFromCache, EpgItem epgItem) {

      if (SPEW)
         Log.d(TAG, "epg reminder alarm removed: " + epgItem.getTitle());

      // Rebuilds the PendingIntent from the same action and data URI; AlarmManager.cancel matches
      // on those intent fields, so the alarm set by addAlarm is cancelled.
      getAlarmManager().cancel(getAlarmPendingIntent(epgItem));

      if (removeFromCache) {
         sEpgReminders.remove(epgItem.getId());
      }
   }

   /**
    * Each item gets its own data URI, and intent equality includes the data but not the extras, so
    * PendingIntents for different items stay distinct even with request code 0.
    * FLAG_CANCEL_CURRENT replaces any existing one for the same item, so the current extras are
    * used.
    */
   protected PendingIntent getAlarmPendingIntent(EpgItem epgItem) {

      Intent alarmIntent = new Intent("com.selnolix.action.EPG_REMINDER_ALARM");
      alarmIntent.setData(Uri.parse("epg_reminder://" + epgItem.getId()));
      alarmIntent.putExtra("com.evravan.videomanager.EXTRA_CHANNEL_ID", epgItem.getChannelId());
      alarmIntent.putExtra(Intent.EXTRA_TITLE, epgItem.getTitle());
      PendingIntent alarmPI = PendingIntent.getBroadcast(getContext(), 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

      return alarmPI;
   }

   /**
    * Static flag that is true while the reminders content observer is registered; EPG and user
    * changes refresh reminders only when it is set.
    */
   private static boolean sRemindersObserved;

   private final ContentObserver mEpgRemindersObserver = new ContentObserver(mHandler) {

      public void onChange(boolean selfChange) {

         super.onChange(selfChange);
         if (SPEW)
            Log.d(TAG, "Reminders EpgObserver.onChange(selfChange=" + selfChange + ")");
         // This is the non-forced path, so bursts of provider changes go through the debounce.
         refreshEpgReminders(false);

      }
   };

   private final ContentObserver mEpgObserver = new ContentObserver(mHandler) {

      public void onChange(boolean selfChange) {

         super.onChange(selfChange);
         if (SPEW)
            Log.d(TAG, "EpgObserver.onChange(selfChange=" + selfChange + ")");
         // An EPG table change reloads the current items and, when reminders are being watched,
         // the reminder alarms as well.
         updateEpg();
         if (sRemindersObserved)
            refreshEpgReminders(false);
      }
   };

   private final ContentObserver mChannelsObserver = new ContentObserver(mHandler) {

      public void onChange(boolean selfChange) {

         super.onChange(selfChange);
         if (SPEW)
            Log.d(TAG, "ChannelsObserver.onChange(selfChange=" + selfChange + ")");
         // Reloads both channels and EPG; the channel task starts one more EPG reload after its
         // swap.
         updateAll();
      }
   };

   /**
    * Kept in the same milliseconds as System.currentTimeMillis; -1 means "not yet read", and the
    * next TaskInitEpg run reads the setting.
    */
   private long mTimeshift = -1;

   private final ContentObserver mTimeshiftSettingsObserver = new ContentObserver(mHandler) {

      public void onChange(boolean selfChange) {
         super.onChange(selfChange);
         if (SPEW)
            Log.d(TAG, "SettingsObserver.onChange(selfChange=" + selfChange + ")");
         // Resetting to -1 makes the next EPG task reread the setting before it queries.
         mTimeshift = -1;
         updateEpg();
      }
   };

   private final ContentObserver mUserFavoriteChannelsObserver = new ContentObserver(mHandler) {

      public void onChange(boolean selfChange) {
         super.onChange(selfChange);
         if (SPEW)
            Log.d(TAG, "UserFavoriteChannelsObserver.onChange(selfChange=" + selfChange + ")");
         // The favorites group is built inside the channel task, so a favorites change needs only
         // a channel reload.
         updateChannels();
      }
   };

   private final UserObserver.UserCallbacks mUsersCallbacks = new UserObserver.UserCallbacks() {

      // With no user, the channel reload leaves out the favorites group, which is built only for a
      // connected user, and every reminder alarm is cancelled.
      public void onNoConnectedUsers() {

         updateChannels();
         updateEpgReminders(null);
      }

      public void onGlobalStateChanged(int newGlobalState) {

      }

      public void onConnectedUsersChanged(UserInfo[] connectedUsers) {

         updateChannels();
         // A forced refresh is used when the connected users change.
         if (sRemindersObserved)
            refreshEpgReminders(true);
      }
   };

   /**
    * When true, all channels including DVB-T are loaded; when false, only IPTV channels are loaded
    * and EPG entries for channels outside the map are dropped.
    */
   private final boolean mEnableDvbtChannels;

   public EpgObserver(Context context, boolean includeDvb) {

      super(context);
      mEnableDvbtChannels = includeDvb;
   }

   public EpgObserver(Context context) {

      // The default includes DVB-T channels.
      this(context, true);
   }

   public ChannelGroup[] getCategories() {

      assertIsOpen();
      // Returns an array snapshot in map order, with favorites first when that group exists.
      ChannelGroup[] channelGroups = new ChannelGroup[sCategoriesMap.size()];
      synchronized (sCategoriesMap) {
         sCategoriesMap.values().toArray(channelGroups);
         return channelGroups;
      }
   }

   /**
    * The result may contain duplicates: favorite copies come first, followed by all channels.
    */
   public VideoChannel[] getChannelsWithFavorites() {

      assertIsOpen();
      VideoChannel[] channels = new VideoChannel[sChannelsList.size()];
      sChannelsList.toArray(channels);
      return channels;
   }

   /**
    * Moves to the neighbouring channel in distinct-channel order and returns its current EPG item.
    * The channel is located by lineup index, so an unknown channel or a lineup index of 0 or less
    * gives the placeholder for channel -1.
    */
   public EpgItem getNextToEpg(EpgItem epgItem, boolean toUp) {

      assertIsOpen();
      VideoChannel channel = getVideoChannel(epgItem.getChannelId());
      int lineupId = -1;
      EpgItem result;
      if (channel != null) {
         lineupId = channel.getChannelLineupIndex();
      }
      int innerIndex = getChannelIndex(lineupId);
      if (innerIndex >= 0) {
         VideoChannel[] channels = getChannelsDistinct();
         // Wraps at both ends: with 3 channels, index 2 going up gives index 0, and index 0 going
         // down gives index 2.
         result = toUp
            ? getEpgItem(innerIndex == channels.length - 1 ? channels[0].getChannelId() : channels[innerIndex + 1].getChannelId())
            : getEpgItem(innerIndex == 0 ? channels[channels.length - 1].getChannelId() : channels[innerIndex - 1].getChannelId());
      } else {
         if (SPEW)
            Log.d(TAG, "getUpperChannelId(); invalid index for lineupId=" + lineupId);
         result = getEpgItem(-1);
      }
      return result;
   }

   /**
    * Cycles through the favorites group with wrap-around: for favorites 10, 20, 30, current 20 up
    * gives 30, current 30 up gives 10, and a current channel of 99 that is not a favorite gives
    * 10. With no favorites, the placeholder for channel -1 is returned.
    */
   public EpgItem getNextFavoriteToEpg(EpgItem epgItem, boolean toUp) {

      assertIsOpen();
      VideoChannel[] channels = getFavoriteChannelsDistinct();

      if (SPEW)
         Log.d(TAG, "getNextFavoriteToEpg(); distinct favorite channel list: " + ArrayUtils.toString(channels));

      if (!ArrayUtils.isEmpty(channels)) {
         int curChannelIdx = -1;
         for (int i = 0; i < channels.length; i++) {
            if (channels[i].getChannelId() == epgItem.getChannelId()) {
               curChannelIdx = i;
               break;
            }
         }
         return curChannelIdx == -1 ? getEpgItem(channels[0].getChannelId())
            : toUp
               ? getEpgItem(curChannelIdx == channels.length - 1 ? channels[0].getChannelId() : channels[curChannelIdx + 1].getChannelId())
               : getEpgItem(curChannelIdx == 0 ? channels[channels.length - 1].getChannelId() : channels[curChannelIdx - 1].getChannelId());
      }
      return getEpgItem(-1);
   }

   /**
    * Returns null when there is no favorites group; the order is by lineup index as sorted by the
    * channel task, except that setFavoriteChannelState appends at the end.
    */
   public VideoChannel[] getFavoriteChannelsDistinct() {

      ChannelGroup favorites = getChannelGroup("favorite_channels_group");
      VideoChannel[] channels = null;
      if (favorites != null) {
         Collection<VideoChannel> channelsCollecion = favorites.getGroupChannels();
         channels = new VideoChannel[channelsCollecion.size()];
         channelsCollecion.toArray(channels);
      }
      return channels;
   }

   /**
    * Returns the cached item for the channel. Otherwise it builds a new placeholder with start and
    * end of -1 and the "no EPG" text, and adds the channel's name, icon and id when the channel is
    * known. A cached item that is faked is changed in place, so the shared cached object receives
    * the text, name and icon.
    */
   public EpgItem getEpgItem(int channelId) {

      assertIsOpen();
      EpgItem epgItem = sCurrentEpgMap.get(channelId);
      if (epgItem == null) {
         if (SPEW)
            Log.w(TAG, "getEpgItem() couldn't find channelId=" + channelId + " in sCurrentEpgMap");
         epgItem = new EpgItem(true);
         // Times of -1 make isBroadcastedAtTime false for any time of -1 or later, since the end
         // is never after it.
         epgItem.setScheduledStartTime(-1L);
         epgItem.setScheduledEndTime(-1L);
         epgItem.setDescription(getContext().getString(R.string.no_available_epg));
         VideoChannel channel = getVideoChannel(channelId);
         if (channel != null) {
            epgItem.setTitle(channel.getChannelName());
            epgItem.setThumbnail(channel.getIcon());
            epgItem.setChannelId(channelId);
         } else {
            if (SPEW)
               Log.w(TAG, "getEpgItem() couldn't find VideoChannel with channelId=" + channelId + " in sChannelsList");
         }
      } else if (epgItem.isFaked()) {
         epgItem.setDescription(getContext().getString(R.string.no_available_epg));
         VideoChannel channel = getVideoChannel(channelId);
         if (channel != null) {
            epgItem.setTitle(channel.getChannelName());
            epgItem.setThumbnail(channel.getIcon());
         }
      }
      return epgItem;
   }

   /***
    * Attempts to get an EpgItem thumbnail. In case the EpgItem passed in has no thumbnail
    * it attempts to get the thumbnail of the corresponding VideoChannel
    * 
    * @param epgItem
    * @return a valid or null thumbnail url
    */
   public String getEpgThumbnail(EpgItem epgItem) {

      assertIsOpen();
      String thumbnail = null;
      if (epgItem != null) {
         thumbnail = epgItem.getThumbnail();
         if (TextUtils.isEmpty(thumbnail)) {
            int channelId = epgItem.getChannelId();
            VideoChannel videoChannel = getVideoChannel(channelId);
            if (videoChannel != null)
               thumbnail = videoChannel.getIcon();
         }
      }
      return thumbnail;
   }

   /**
    * Uses the distinct channels and no parent filter.
    */
   public int getChannelIndex(int lineupId) {

      return getChannelIndex(lineupId, null);
   }

   /**
    * Uses no parent filter; useUnique=false searches the list that begins with the favorite
    * copies.
    */
   public int getChannelIndex(int lineupId, boolean useUnique) {

      return getChannelIndex(lineupId, null, useUnique);
   }

   /**
    * Filters by parent id and uses the distinct channels.
    */
   public int getChannelIndex(int lineupId, String parentId) {

      return getChannelIndex(lineupId, parentId, true);
   }

   /**
    * Returns the position of the first channel with this lineup index, and with this parentId when
    * one is given, or -1. For example, with useUnique=false and lineup 5 present as a favorite
    * copy at index 0 and as the real channel at index 7, a null parentId gives 0 and the real
    * group's id gives 7.
    */
   public int getChannelIndex(int lineupId, String parentId, boolean useUnique) {

      assertIsOpen();
      if (lineupId > 0) {
         int i = 0;
         boolean isValidParentId = false;
         VideoChannel[] channels = null;
         if (useUnique)
            channels = getChannelsDistinct();
         else
            channels = getChannelsWithFavorites();
         if (!TextUtils.isEmpty(parentId))
            isValidParentId = true;
         for (VideoChannel videoChannel : channels) {
            if (videoChannel.getChannelLineupIndex() == lineupId) {
               if (!isValidParentId || parentId.equals(videoChannel.getParentId()))
                  return i;
            }
            i++;
         }
      }
      return -1;
   }

   /**
    * Unlike most queries, this does not call assertIsOpen; it returns a snapshot in provider
    * order.
    */
   public VideoChannel[] getChannelsDistinct() {

      synchronized (sChannelsMap) {
         Collection<VideoChannel> channelsCollecion = sChannelsMap.values();
         VideoChannel[] channels = new VideoChannel[channelsCollecion.size()];
         channelsCollecion.toArray(channels);
         return channels;
      }
   }

   public VideoChannel getVideoChannel(int channelId) {

      assertIsOpen();
      return sChannelsMap.get(Integer.valueOf(channelId));
   }

   /**
    * Returns the instance held by the favorites group, which is usually a copy carrying the
    * favorites parent id, or null.
    */
   public VideoChannel getFavoriteVideoChannel(int channelId) {

      ChannelGroup favorites = getChannelGroup("favorite_channels_group");
      if (favorites != null) {
         List<VideoChannel> channels = favorites.getGroupChannels();
         for (VideoChannel videoChannel : channels) {
            if (videoChannel.getChannelId() == channelId)
               return videoChannel;
         }
      }
      return null;
   }

   public ChannelGroup getChannelGroup(String parentId) {

      assertIsOpen();
      ChannelGroup group = null;
      if (!TextUtils.isEmpty(parentId)) {
         synchronized (sCategoriesMap) {
            group = sCategoriesMap.get(parentId);
         }
      }
      return group;
   }

   /**
    * Returns the position in getCategories order, or -1 for an empty or unknown id.
    */
   public int getChannelGroupIndex(String groupId) {

      assertIsOpen();
      if (!TextUtils.isEmpty(groupId)) {
         int i = 0;
         ChannelGroup[] groups = getCategories();
         for (ChannelGroup group : groups) {
            if (groupId.equals(group.getId())) {
               return i;
            }
            i++;
         }
      }
      return -1;
   }

   public EpgItem[] getCurrentEpgItems() {

      assertIsOpen();
      EpgItem[] items = new EpgItem[sCurrentEpgMap.size()];
      // Hashtable methods are synchronized, but iterating values() still needs the table's own
      // lock.
      synchronized (sCurrentEpgMap) {
         sCurrentEpgMap.values().toArray(items);
         return items;
      }
   }

   @Override
   protected void registerObservers(Context context) {

      // Starts an EPG load at once; this method does not start a channel reload itself.
      updateEpg();
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_TIME_TICK);
      context.registerReceiver(mBroadcastsReceiver, filter);
      ContentResolver cr = context.getContentResolver();
      cr.registerContentObserver(EpgWrapper.CONTENT_URI, true, mEpgObserver);
      cr.registerContentObserver(ChannelsWrapper.CONTENT_URI, true, mChannelsObserver);
      cr.registerContentObserver(Settings.Secure.getUriFor("operator_timeshift"), true, mTimeshiftSettingsObserver);
      cr.registerContentObserver(UserFavoriteChannelsWrapper.CONTENT_URI, true, mUserFavoriteChannelsObserver);
      mUserObserver = new UserObserver(context);
      mUserObserver.addListener(mUsersCallbacks);
      mUserObserver.start();
   }

   /**
    * Sets the flag before registering; it does not start a refresh by itself.
    */
   public void registerRemindersObserver(Context context) {

      sRemindersObserved = true;

      ContentResolver cr = context.getContentResolver();
      cr.registerContentObserver(UserEpgRemindersWrapper.CONTENT_URI, true, mEpgRemindersObserver);
   }

   public void unregisterRemindersObserver(Context context) {

      sRemindersObserved = false;

      ContentResolver cr = context.getContentResolver();
      cr.unregisterContentObserver(mEpgRemindersObserver);
   }

   @Override
   protected void unregisterObservers(Context context) {

      // Unregisters everything registered in registerObservers except the reminders observer,
      // which has its own unregister method.
      context.unregisterReceiver(mBroadcastsReceiver);
      ContentResolver cr = context.getContentResolver();
      cr.unregisterContentObserver(mEpgObserver);
      cr.unregisterContentObserver(mChannelsObserver);
      cr.unregisterContentObserver(mTimeshiftSettingsObserver);
      cr.unregisterContentObserver(mUserFavoriteChannelsObserver);
      mUserObserver.close();
      if (mTaskInitChannels != null)
         mTaskInitChannels.cancel(true);
      if (mTaskInitEpg != null)
         mTaskInitEpg.cancel(true);
      // The caches are static, so clearing them empties the data for every instance until the next
      // successful load; reminder alarms are left scheduled.
      sCategoriesMap.clear();
      sChannelsMap.clear();
      sChannelsList.clear();
      sCurrentEpgMap.clear();
   }

   private void updateAll() {

      if (!isClosed()) {
         if (SPEW)
            Log.d(TAG, "updateAll()");
         updateChannels();
         updateEpg();
      }
   }

   private void updateEpg() {

      if (!isClosed()) {
         if (SPEW)
            Log.d(TAG, "updateEpg()");
         if (mTaskInitEpg != null)
            mTaskInitEpg.cancel(true);
         mTaskInitEpg = new TaskInitEpg();
         mTaskInitEpg.execute();
      }
   }

   /**
    * force calls forceExecute; otherwise execute goes through the INIT_DEBOUNCE interval.
    */
   protected void refreshEpgReminders(boolean force) {

      if (force) {
         mTaskRefreshEpgReminders.forceExecute();
      } else {
         mTaskRefreshEpgReminders.execute();
      }
   }

   private void updateChannels() {

      if (!isClosed()) {
         if (SPEW)
            Log.d(TAG, "updateChannels()");
         if (mTaskInitChannels != null)
            mTaskInitChannels.cancel(true);
         mTaskInitChannels = new TaskInitChannels();
         mTaskInitChannels.execute();
      }
   }

   public Intent getEpgItemPlayIntent(EpgItem epgItem) {

      VideoChannel channel = getVideoChannel(epgItem.getChannelId());
      // ARCHIVED items get a catch-up intent built from the channel and the item; START_OVER and
      // NONE items get the live channel intent; an unknown channel gives null.
      return channel != null
         ? getArchiveType(epgItem) == EpgObserver.ArchiveType.ARCHIVED ? IntentUtils.getCatchupTvIntent(channel, epgItem)
            : IntentUtils.getVideoChannelPlayIntent(getContext(), channel.getChannelId()) : null;
   }

   public boolean hasCategories() {
      
      int numOfCateogries = sCategoriesMap.size();
      // True for more than one group, or for a single group that is not favorites; a favorites
      // group on its own does not count.
      return numOfCateogries > 1 ||
         (numOfCateogries == 1 && getChannelGroup("favorite_channels_group")==null );
   }
   
   public boolean hasChannels() {

      return !sChannelsList.isEmpty();
   }

   public boolean hasEpg() {

      return !sCurrentEpgMap.isEmpty();
   }

   public ArchiveType getArchiveType(EpgItem epgItem) {

      assertIsOpen();

      ArchiveType result = ArchiveType.NONE;

      if (epgItem != null && epgItem.hasInfo()) {

         VideoChannel channel = getVideoChannel(epgItem.getChannelId());

         if (channel != null && channel.getArchivePeriod() != 0) {

            // Before the setting is first read, mTimeshift is -1, which puts "now" one millisecond
            // ahead.
            long currentTime = System.currentTimeMillis() - getTimeshift();
            long archivedPeriodStart = currentTime - channel.getArchivePeriod();
            long archivedPeriodEnd = currentTime - channel.getArchiveMinTimeshift();

            long programStartTime = epgItem.getScheduledStartTime();

            // Worked example with an archive period of 10,800,000, a minimum timeshift of 300,000
            // and shifted time T: the window is [T-10,800,000, T-300,000). A program that started
            // at T-3,600,000 and ends at T+1,800,000 is START_OVER; if it ended at T-600,000 it is
            // ARCHIVED; one that started at T-100,000 is NONE.
            if (programStartTime >= archivedPeriodStart && programStartTime < archivedPeriodEnd) {

               long programEndTime = epgItem.getScheduledEndTime();
               result = programEndTime > currentTime ? ArchiveType.START_OVER : ArchiveType.ARCHIVED;
            }
         }
      }

      return result;
   }

   public boolean isBroadcastedNow(EpgItem epgItem) {

      long currentTime = System.currentTimeMillis() - getTimeshift();
      return isBroadcastedAtTime(epgItem, currentTime);
   }

   public boolean isBroadcastedNowInMainChannel(EpgItem epgItem) {

      // Only items on the local default channel are checked; all others give false.
      return epgItem != null && ChannelsWrapper.getLocalDefaultChannelId(getContext()) == epgItem.getChannelId() ? isBroadcastedNow(epgItem)
         : false;
   }

   /**
    * Checks the view state for archived playback first, and then live playback.
    */
   public boolean isPlayingNow(EpgItem epgItem) {

      boolean result = false;

      if (epgItem != null) {
         VideoChannel channel = getVideoChannel(epgItem.getChannelId());
         if (channel != null) {
            ArchiveType archiveType = getArchiveType(epgItem);
            switch (archiveType) {
               case START_OVER:
               case ARCHIVED:
                  // The archive check uses the program's start time, as a string, as the source
                  // value.
                  result =
                     ViewStatesWrapper.isPlayingNow(getContext(), 2,
                        String.valueOf(epgItem.getScheduledStartTime()), epgItem.getChannelId());
                  // A START_OVER program is still on air, so a negative archive check falls
                  // through to the live check; for ARCHIVED, or when the check succeeds, the
                  // result is returned.
                  if (!result && !(archiveType == ArchiveType.ARCHIVED)) {
                     break;
                  } else {
                     return result;
                  }
               case NONE:
                  break;
               default:
                  return result;
            }
            // The live check needs the program to be on air at the shifted time and the view state
            // to match the channel's source.
            if (isBroadcastedNow(epgItem) &&
               ViewStatesWrapper.isPlayingNow(getContext(), 2, channel.getSource(),
                  epgItem.getChannelId()))
               result = true;
         }
      }
      return result;
   }

   public long getTimeshift() {

      return mTimeshift;
   }

   public String getEpgTitle(EpgItem epgItem) {

      assertIsOpen();
      String title = null;
      if (epgItem != null) {
         // Items without info show the channel name, or the "no EPG" text when the channel is
         // unknown; faked items also show the "no EPG" text.
         if (!epgItem.hasInfo()) {
            VideoChannel channel = getVideoChannel(epgItem.getChannelId());
            if (channel != null) {
               title = channel.getChannelName();
            } else {
               title = getContext().getString(R.string.no_available_epg);
            }
         } else if (!epgItem.isFaked()) {
            title = epgItem.getTitle();
         } else {
            title = getContext().getString(R.string.no_available_epg);
         }
      }
      return title;
   }

   public boolean isFavoriteChannel(int channelId) {

      ChannelGroup favoriteGroup = getChannelGroup("favorite_channels_group");
      if (favoriteGroup != null) {
         List<VideoChannel> channels = favoriteGroup.getGroupChannels();
         for (VideoChannel videoChannel : channels) {
            if (videoChannel.getChannelId() == channelId)
               return true;
         }
      }
      return false;
   }

   public boolean hasEpgReminder(EpgItem epgItem) {

      return hasEpgReminder(epgItem.getId());

   }

   private boolean hasEpgReminder(String epgItemId) {

      return sEpgReminders.containsKey(epgItemId);
   }

   public boolean setEpgReminderState(EpgItem epgItem, boolean add) {

      // Only the provider is written here; alarms and sEpgReminders change on a later reminders
      // refresh.
      return add
         ? UserEpgRemindersWrapper.addEpgReminder(getContext(), epgItem) : UserEpgRemindersWrapper.removeEpgReminder(getContext(), epgItem);
   }

   public boolean setFavoriteChannelState(int channelId, boolean add) {

      boolean result = false;
      if (add) {
         result = UserFavoriteChannelsWrapper.addFavoriteChannel(getContext(), channelId);
      } else {
         result = UserFavoriteChannelsWrapper.removeFavoriteChannel(getContext(), channelId);
      }

      // After a successful provider write, the in-memory favorites group is updated at once. The
      // sChannelsMap instance, with its parent id unchanged, is appended without sorting,
      // sChannelsList is left as is, and nothing happens if no favorites group exists yet.
      if (result) {
         VideoChannel videoChannel = getVideoChannel(channelId);
         ChannelGroup defaultGroup = getChannelGroup("favorite_channels_group");
         if (videoChannel != null && defaultGroup != null) {
            if (add) {
               defaultGroup.getGroupChannels().add(videoChannel);
            } else {
               defaultGroup.getGroupChannels().remove(videoChannel);
            }
         }
      }
      return result;
   }

   public static boolean isBroadcastedAtTime(EpgItem epgItem, long timeInMillis) {

      // Uses a half-open interval: for start 100 and end 200, a time of 100 is true and a time of
      // 200 is false.
      return epgItem != null && epgItem.getScheduledEndTime() > timeInMillis && epgItem.getScheduledStartTime() <= timeInMillis;
   }

   /**
    * Observer Callbacks
    */
   public interface EpgCallbacks extends ComigoObserverCallback {

      /**
       * Called on the main thread after a non-empty EPG map has been swapped in.
       */
      void onEpgDataChanged();

      /**
       * Called on the main thread after a successful channel swap.
       */
      void onChannelsDataChanged();
   }

   public interface RefreshReminderListener {

      /**
       * Called after each non-null reminders refresh, once the alarms have been updated.
       */
      void onRefresh();
   }

   /**
    * Tasks
    */

   private final DebouncedAsyncTask mTaskRefreshEpgReminders = new DebouncedAsyncTask(new DebouncedAsyncTask.Callbacks() {

      public void onPreExecute() {

      }

      // A null result leaves the alarms untouched. Otherwise stale alarms are cancelled first, new
      // reminders are scheduled next, and listeners are notified last.
      public void onPostExecute(Object result) {

         if (result != null) {
            List<EpgItem> reminders = (List<EpgItem>) result;

            updateEpgReminders(reminders);

            if (SPEW)
               Log.d(TAG, "mTaskRefreshEpgReminders() has succeeded! resultCount=" + reminders.size());

            for (EpgItem epgItem : reminders) {
               // Items that already have an alarm are skipped, so repeated refreshes do not set
               // them again.
               if (!hasEpgReminder(epgItem)) {
                  addAlarm(epgItem);
               }
            }

            final Set<RefreshReminderListener> listeners;
            synchronized (mRefreshReminderListeners) {
               // The copy is taken under the set's lock so listeners can add or remove themselves
               // during onRefresh without ConcurrentModificationException.
               listeners = new HashSet<RefreshReminderListener>(mRefreshReminderListeners);
            }
            for (RefreshReminderListener listener : listeners) {
               listener.onRefresh();
            }

         }
      }

      public Object doInBackground(DebouncedAsyncTask taskRunner, Object... params) {

         // The query uses the shifted current time, the same clock the EPG uses.
         return UserEpgRemindersWrapper.getEpgRemindersItems(getContext(), System.currentTimeMillis() - getTimeshift());
      }

      public void onCancel(Object doInBackgroundObj) {

      }

   }, INIT_DEBOUNCE);

   /**
    * Queries the current item for each channel in the background and publishes it in
    * onPostExecute.
    */
   private class TaskInitEpg extends AsyncTask<Void, Void, Hashtable<Integer, EpgItem>> {

      @Override
      protected void onPreExecute() {

         if (SPEW)
            Log.d(TAG, "TaskInitEpg.onPreExecute()");
      }

      @Override
      protected Hashtable<Integer, EpgItem> doInBackground(Void... params) {

         if (isCancelled()) {
            return null;
         }
         Context context = getContext();
         // Reads the timeshift setting lazily, with a default of 0.
         if (mTimeshift < 0) {
            mTimeshift = Settings.Secure.getInt(context.getContentResolver(), "operator_timeshift", 0);
         }
         Hashtable<Integer, EpgItem> epgMap = EpgWrapper.getCurrentEpgItemsMap(context, System.currentTimeMillis() - mTimeshift);
         // With DVB-T excluded, sChannelsMap holds only IPTV channels, so EPG entries for any
         // other channel are removed here; this is why the EPG reload has to follow the channel
         // swap.
         if (epgMap != null && !mEnableDvbtChannels) {
            Iterator<Map.Entry<Integer, EpgItem>> it = epgMap.entrySet().iterator();
            while (it.hasNext())
               if (getVideoChannel(it.next().getValue().getChannelId()) == null)
                  it.remove();
         }
         return epgMap;
      }

      @Override
      protected void onPostExecute(Hashtable<Integer, EpgItem> result) {

         // A null or empty result keeps the previous map, and no listener is notified.
         if (result != null && result.size() > 0) {
            if (SPEW)
               Log.d(TAG, "TaskInitEpg() has succeeded! resultCount=" + result.size() + "\nonEpgDataChanged()");
            sCurrentEpgMap.clear();
            sCurrentEpgMap.putAll(result);
            for (EpgCallbacks epgCallback : getListeners()) {
               if (epgCallback != null) {
                  epgCallback.onEpgDataChanged();
               }
            }
         } else {
            if (SPEW)
               Log.w(TAG, "TaskInitEpg() has failed; epgMap is " + (result == null ? "null" : "empty") + "!");
         }
      }
   }

   /**
    * Builds new channel, group and list containers in the background, then swaps them into the
    * static caches on the main thread.
    */
   private class TaskInitChannels extends AsyncTask<Void, Void, Boolean> {

      List<VideoChannel> mChannelsList;

      Map<Integer, VideoChannel> mChannelsMap;

      Map<String, ChannelGroup> mGroupsMap;

      @Override
      protected void onPreExecute() {

         if (SPEW)
            Log.d(TAG, "TaskInitChannels.onPreExecute()");
         // Fresh containers are created on the main thread for each run, so no data is carried
         // over from an earlier run.
         mGroupsMap = new LinkedHashMap<String, ChannelGroup>();
         mChannelsMap = new LinkedHashMap<Integer, VideoChannel>();
         mChannelsList = new ArrayList<VideoChannel>();

      }

      @Override
      protected Boolean doInBackground(Void... params) {

         boolean isCancelled = isCancelled();
         if (SPEW)
            Log.d(TAG, "TaskInitChannels.doInBackground(); isCancelled=" + isCancelled);

         if (isCancelled) {
            return false;
         }

         Context context = getContext().getApplicationContext();
         // The DVB-T flag chooses between all channels and IPTV channels only.
         VideoChannel[] allChannelsArr = mEnableDvbtChannels ? ChannelsWrapper.getAllVideoChannelsArray(context) : ChannelsWrapper
            .getIptvVideoChannelsArray(context);
         // No channels gives false, which leaves the caches as they were.
         if (ArrayUtils.isEmpty(allChannelsArr))
            return false;

         LinkedHashMap<String, ChannelGroup> realGroupsMap = new LinkedHashMap<String, ChannelGroup>();

         for (VideoChannel channel : allChannelsArr) {

            mChannelsList.add(channel);
            mChannelsMap.put(channel.getChannelId(), channel);

            String parentId = channel.getParentId();
            // Only positive numeric parent ids form groups, and a non-numeric parentId makes
            // Integer.valueOf throw NumberFormatException. Channels without a parent still go into
            // the list and map.
            if (!TextUtils.isEmpty(parentId) && Integer.valueOf(parentId).intValue() > 0) {

               ChannelGroup parentGroup = realGroupsMap.get(parentId);
               if (parentGroup == null) {
                  parentGroup = new ChannelGroup();
                  parentGroup.setId(parentId);
                  realGroupsMap.put(parentId, parentGroup);
               }
               List<VideoChannel> parentGroupChannelsList = parentGroup.getGroupChannels();
               parentGroupChannelsList.add(channel);
            }
         }

         if (!realGroupsMap.isEmpty()) {

            // Group details come from channel provider rows whose id matches a group id; the
            // column order fixes the indices 0 to 5 read below.
            Cursor c =
               ContentProviderUtils.inQuery(context, ChannelsWrapper.CONTENT_URI,
                  new String[]{"id", "thumbnail", "name", "pg_rating", "source", "source_type"}, "id",
                  realGroupsMap.keySet().toArray(), null, null, null, true);

            // A null cursor fails the whole reload, so no partial data is swapped in.
            if (c == null)
               return false;

            while (c.moveToNext()) {

               String categoryId = c.getString(0);
               ChannelGroup group = realGroupsMap.get(categoryId);
               // Rows with no matching group are skipped, and groups with no row keep only their
               // id and channels.
               if (group != null) {
                  group.setIcon(c.getString(1));
                  group.setTitle(c.getString(2));
                  group.setPgRating(c.getInt(3));

                  Resource res = new Resource();
                  group.setResource(res);
                  String source = c.getString(4);
                  if (!TextUtils.isEmpty(source)) {
                     MediaObjectUtils.setResourceUri(res, Uri.parse(source));
                  }
                  String sourceType = c.getString(5);
                  if (!TextUtils.isEmpty(sourceType)) {
                     res.setProtocolType(sourceType);
                  }
               }
            }
            c.close();
         }
         // The favorites group is built only while a user is connected.
         if (mUserObserver.hasConnectedUser()) {
            int[] favoriteChannels = UserFavoriteChannelsWrapper.getFavoriteChannels(getContext());

            if (SPEW)
               Log.d(TAG, "TaskInitChannels; favoriteChannels=" + Arrays.toString(favoriteChannels));

            if (!ArrayUtils.isEmpty(favoriteChannels)) {
               ChannelGroup favoritesGroup = new ChannelGroup();
               favoritesGroup.setId("favorite_channels_group");
               favoritesGroup.setTitle(getContext().getString(R.string.favorite_channels_group_title));
               favoritesGroup.setIcon(String.valueOf(R.drawable.group_fav));
               String favoriteGroupId = favoritesGroup.getId();
               mGroupsMap.put(favoriteGroupId, favoritesGroup);
               for (int i = 0; i < favoriteChannels.length; i++) {
                  int favoriteChannelId = favoriteChannels[i];
                  VideoChannel channel = mChannelsMap.get(favoriteChannelId);
                  if (channel != null) {
                     // Copies are made so the parent id can be set to the favorites group without
                     // changing the instance in sChannelsMap; this lets getChannelIndex with a
                     // parentId tell favorite entries apart.
                     VideoChannel copyOfChannel = new VideoChannel(channel);
                     copyOfChannel.setParentId(favoriteGroupId);
                     favoritesGroup.add(copyOfChannel);
                  } else {
                     if (SPEW)
                        Log.w(TAG, "couldn't find VideoChannel reference for favortie channelId=" + favoriteChannelId);
                  }
               }

               // Sorts by lineup index using explicit comparisons, which cannot overflow the way
               // subtraction could.
               Collections.sort(favoritesGroup.getGroupChannels(), new Comparator<VideoChannel>() {

                  public int compare(VideoChannel object1, VideoChannel object2) {

                     int channelLineup1 = object1.getChannelLineupIndex();
                     int channelLineup2 = object2.getChannelLineupIndex();
                     return channelLineup1 < channelLineup2 ? -1 : channelLineup1 > channelLineup2 ? 1 : 0;
                  }
               });

               // Favorites are prepended: with favorite lineups 3 and 7 and channels 1 to 10, the
               // list becomes 3, 7, 1, 2, ..., 10, which has 12 entries.
               mChannelsList.addAll(0, favoritesGroup.getGroupChannels());
            }
         }
         // Adding the real groups after the favorites group was put keeps favorites first in
         // iteration order.
         mGroupsMap.putAll(realGroupsMap);
         return true;
      }

      @Override
      protected void onPostExecute(Boolean result) {

         if (SPEW)
            Log.println(result ? Log.DEBUG : Log.WARN, TAG, result ? ("TaskInitChannels() has succeeded! result count=" +
               sChannelsList.size() + "\nonChannelsDataChanged()") : "TaskInitChannels() has failed;");

         // The autoboxed true returned by doInBackground is Boolean.TRUE, so the identity
         // comparison holds; a false result leaves every cache unchanged.
         if (result == Boolean.TRUE) {
            // Swapping Data below
            sCategoriesMap.clear();
            sCategoriesMap.putAll(mGroupsMap);
            sChannelsMap.clear();
            sChannelsMap.putAll(mChannelsMap);
            sChannelsList.clear();
            sChannelsList.addAll(mChannelsList);
            // Each channel reload also reloads the EPG. When DVB-T channels are excluded, the EPG
            // filtering depends on the channel map, so it starts after the swap.
            updateEpg();

            // Listeners run after all three caches have been swapped and the EPG reload has
            // started.
            for (EpgCallbacks callback : getListeners()) {
               if (callback != null) {
                  callback.onChannelsDataChanged();
               }
            }
         }
      }
   }

}
