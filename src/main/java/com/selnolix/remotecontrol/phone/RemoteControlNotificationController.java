/*
 * Posts a notification whose expanded view holds remote-control buttons, and runs
 * RemoteControlNotificationService alongside it. Every button gets a PendingIntent that starts
 * that service with a key code extra. Swiping the notification away starts the same service with
 * Integer.MIN_VALUE under a separate key. show() and destroy() form a pair around notification id
 * 0: show posts it and starts the service, and destroy stops the service and cancels that id.
 * mIntent is the activity launched when the notification body is tapped.
 */
package com.selnolix.remotecontrol.phone;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.selnolix.aremote.phone.R;
import com.selnolix.remotecontrol.notification.RemoteControlNotificationService;

public class RemoteControlNotificationController {

    private Context mContext;

    /**
     * Activity intent wrapped as the notification's content intent.
     */
    private Intent mIntent;

    public RemoteControlNotificationController(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
    }

    /**
     * The notification is posted before the service is started.
     */
    public void show() {
        showNotification(mIntent);
        Intent serviceIntent = new Intent(mContext, RemoteControlNotificationService.class);
        mContext.startService(serviceIntent);
    }

    public void destroy() {
        mContext.stopService(new Intent(mContext, RemoteControlNotificationService.class));
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 must match the id passed to notify in showNotification, or the wrong notification
        // (or none) is cancelled.
        notificationManager.cancel(0);
    }

    /**
     * All three groups write click intents into the same RemoteViews before it is attached to the
     * notification.
     */
    private void setupButtons(RemoteViews rv) {
        setupDpadButtons(rv);
        setupComigoButtons(rv);
        setupCommonButtons(rv);
    }

    private void setupDpadButtons(RemoteViews rv) {
        rv.setOnClickPendingIntent(R.id.select, getPendingIntent(KeyEvent.KEYCODE_ENTER));
        rv.setOnClickPendingIntent(R.id.up, getPendingIntent(KeyEvent.KEYCODE_DPAD_UP));
        rv.setOnClickPendingIntent(R.id.down, getPendingIntent(KeyEvent.KEYCODE_DPAD_DOWN));
        rv.setOnClickPendingIntent(R.id.left, getPendingIntent(KeyEvent.KEYCODE_DPAD_LEFT));
        rv.setOnClickPendingIntent(R.id.right, getPendingIntent(KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    /**
     * Menu and info send the literal codes 110 and 131 as they stand, channel codes come from
     * integer resources, and volume uses the platform KeyEvent constants.
     */
    private void setupComigoButtons(RemoteViews rv) {

        rv.setOnClickPendingIntent(R.id.launch_menu_button, getPendingIntent(110));
        rv.setOnClickPendingIntent(R.id.launch_info_button, getPendingIntent(131));

        rv.setOnClickPendingIntent(R.id.btn_channel_down,
                getPendingIntent(mContext.getResources().getInteger(R.integer.key_code_channel_doun)));
        rv.setOnClickPendingIntent(R.id.btn_channel_up,
                getPendingIntent(mContext.getResources().getInteger(R.integer.key_code_channel_up)));

        rv.setOnClickPendingIntent(R.id.btn_volume_down, getPendingIntent(KeyEvent.KEYCODE_VOLUME_DOWN));
        rv.setOnClickPendingIntent(R.id.btn_volume_up, getPendingIntent(KeyEvent.KEYCODE_VOLUME_UP));
    }

    private void setupCommonButtons(RemoteViews rv) {
        rv.setOnClickPendingIntent(R.id.back, getPendingIntent(KeyEvent.KEYCODE_BACK));
        rv.setOnClickPendingIntent(R.id.home, getPendingIntent(KeyEvent.KEYCODE_HOME));
    }

    @TargetApi(16)
    private void showNotification(Intent intent) {
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with flags 0: if an equal PendingIntent already exists, it is reused with
        // its original extras.
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);

        // Auto-cancel removes the notification when its body is tapped. The delete intent fires
        // only when the user dismisses it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.tv_icon_small).setAutoCancel(true)
                .setTicker(mContext.getString(R.string.remote_control))
                .setContentTitle(mContext.getString(R.string.remote_control)).setContentIntent(pi)
                .setDeleteIntent(getDeletePendingIntent());

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.notification);
        setupButtons(rv);

        Notification notification = builder.build();
        // bigContentView exists only from API 16, which is why the method carries @TargetApi(16).
        // Below that level the notification shows its title and icon with no buttons.
        if (Build.VERSION.SDK_INT >= 16) {
            notification.bigContentView = rv;
        }

        // Posting again with id 0 replaces the earlier notification rather than adding a second
        // one.
        notificationManager.notify(0, notification);
    }

    private PendingIntent getDeletePendingIntent() {
        Intent intent = new Intent(mContext, RemoteControlNotificationService.class);
        // Uses a different extra key from the button intents, so the service can tell a dismissal
        // apart from a key press.
        intent.putExtra("CANCELE_NOTIFICATION_KEY", Integer.MIN_VALUE);

        // PendingIntent matching ignores extras, so only the request code separates this intent
        // from a button intent whose request code is also 0.
        return PendingIntent.getService(mContext.getApplicationContext(), 0, intent, 0);
    }

    private PendingIntent getPendingIntent(int keyCode) {
        Intent intent = new Intent(mContext, RemoteControlNotificationService.class);
        intent.putExtra("com.selnolix.remotecontrol.REMOTE_CONTROLE_KEY", keyCode);

        // The key code doubles as the request code, so each distinct code gets its own
        // PendingIntent. For example, KEYCODE_DPAD_UP (19) uses request code 19. Two buttons with
        // the same code would share one PendingIntent.
        return PendingIntent.getService(mContext.getApplicationContext(), keyCode, intent, 0);
    }

}
