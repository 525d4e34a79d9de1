package com.selnolix.example;

import static com.evravan.provider.wrapper.StandInCloud.insert;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.ListAdapter;

import com.evravan.file.media.EpgItem;
import com.evravan.file.media.VideoChannel;
import com.evravan.provider.wrapper.ChannelsWrapper;
import com.evravan.provider.wrapper.EpgWrapper;
import com.evravan.provider.wrapper.StandInCloud;
import com.selnolix.widgets.AlertDialogAlternative;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK as a library: an app reads the box's channels and what each shows now through the
 * wrappers, and lists them in an AlertDialogAlternative. The box's cloud is its stand-in here.
 * Run with: mvn test -Dtest=ChannelGuideExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelGuideExample {

    @Test
    public void showWhatIsOnNow() {
        Context context = StandInCloud.start();
        putGuideIntoTheCloud(System.currentTimeMillis() / 1000);

        VideoChannel[] channels = ChannelsWrapper.getAllVideoChannelsArray(context);
        Map<Integer, EpgItem> onNow = EpgWrapper.getCurrentEpgItemsMap(context, System.currentTimeMillis());
        String[] rows = new String[channels.length];
        for (int i = 0; i < channels.length; i++) {
            VideoChannel channel = channels[i];
            EpgItem programme = onNow.get(channel.getChannelId());
            rows[i] = channel.getChannelLineupIndex() + "  " + channel.getChannelName() + ": " + (programme == null
                    ? "no programme"
                    : programme.getTitle() + " until " + DateFormat.format("HH:mm", programme.getScheduledEndTime()));
        }

        Activity activity = Robolectric.setupActivity(Activity.class);
        AlertDialogAlternative dialog = new AlertDialogAlternative(activity);
        dialog.setTitle("On now");
        dialog.setListItems(rows, null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Close", (DialogInterface.OnClickListener) null);
        dialog.show();

        ListAdapter items = dialog.getListView().getAdapter();
        System.out.println("Dialog \"On now\", showing: " + dialog.isShowing());
        for (int i = 0; i < items.getCount(); i++) {
            System.out.println("  " + items.getItem(i));
        }
    }

    /** A line-up and its guide as the box's cloud holds them (times in seconds). */
    private static void putGuideIntoTheCloud(long now) {
        insert("channels", "id", 1, "name", "News 24", "lineup_evravan", 1);
        insert("channels", "id", 2, "name", "Sports One", "lineup_evravan", 2);
        insert("channels", "id", 3, "name", "Kids", "lineup_evravan", 3);
        insert("epg", "id", 10, "linear_channel_id", 1, "title", "Morning Briefing", "start_sec", now - 1800, "stop_sec", now + 1800);
        insert("epg", "id", 11, "linear_channel_id", 1, "title", "Markets", "start_sec", now + 1800, "stop_sec", now + 3600);
        insert("epg", "id", 20, "linear_channel_id", 2, "title", "Cup Final", "start_sec", now - 3600, "stop_sec", now + 2700);
        insert("epg", "id", 30, "linear_channel_id", 3, "title", "Cartoons", "start_sec", now - 7200, "stop_sec", now - 3600);
    }
}
