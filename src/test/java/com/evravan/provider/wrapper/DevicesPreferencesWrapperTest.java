package com.evravan.provider.wrapper;

import static com.evravan.provider.wrapper.StandInCloud.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.evravan.provider.wrapper.FeatureProvisioningWrapper.ProvisionFeature;
import com.selnolix.provider.structs.ComigoNotification;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicesPreferencesWrapperTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = StandInCloud.start();
        resolver = context.getContentResolver();
    }

    private static ArrayList<Integer> list(Integer... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    @Test
    public void notificationsAreReadUpdatedDeletedAndCleared() {
        int first = (int) insert("user_apps_notifications", "application_id", 4, "title", "Hi", "message", "New match",
                "created_at", "2024-05-01 10:00");
        int second = (int) insert("user_apps_notifications", "application_id", 5, "title", "Rent");
        insert("user_apps_notifications", "application_id", 5, "title", "Offer");
        try (Cursor c = resolver.query(ComigoNotificationsWrapper.CONTENT_URI, null, null, null, "id")) {
            c.moveToFirst();
            assertEquals("New match", ComigoNotificationsWrapper.getComigoNotification(c).message);
        }

        assertTrue(ComigoNotificationsWrapper.updateNotifications(context, list(second), list(1), list(2)));
        try (Cursor c = resolver.query(ComigoNotificationsWrapper.CONTENT_URI, null, "id=?", new String[] {"" + second}, null)) {
            c.moveToFirst();
            assertTrue(ComigoNotificationsWrapper.getComigoNotification(c).wasRead);
            assertEquals(2, ComigoNotificationsWrapper.getComigoNotification(c).status);
        }
        assertTrue(ComigoNotificationsWrapper.deleteNotifications(context, list(first)));
        assertFalse(ComigoNotificationsWrapper.deleteNotifications(context, list(first)));
        assertTrue(ComigoNotificationsWrapper.clearAllNotifications(context, 5));
        try (Cursor c = resolver.query(ComigoNotificationsWrapper.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }

        ComigoNotification pushed = ComigoNotificationsWrapper.getComigoNotification("a:5|i:3|m:fish||chips|n:Menu");
        assertEquals(5, pushed.watchappId);
        assertEquals("fish|chips", pushed.message);
        assertTrue(pushed.isPushedNotification);
    }

    @Test
    public void devicesApplicationsPreferencesAndFeatureProvisioning() {
        insert("devices", DevicesWrapper.COLUMN_DEV_ID, "box-1", DevicesWrapper.COLUMN_DEV_TYPE, DevicesWrapper.DEV_TYPE_STB);
        try (Cursor c = resolver.query(DevicesWrapper.CONTENT_URI, new String[] {DevicesWrapper.COLUMN_DEV_ID},
                DevicesWrapper.COLUMN_DEV_TYPE + "=?", new String[] {"0"}, null)) {
            c.moveToFirst();
            assertEquals("box-1", c.getString(0));
        }
        insert("device_applications", DeviceApplicationsWrapper.COLUMN_PACKAGE_NAME, "org.example.guide",
                DeviceApplicationsWrapper.COLUMN_VERSION_CODE, 7);
        try (Cursor c = resolver.query(DeviceApplicationsWrapper.CONTENT_URI, null,
                DeviceApplicationsWrapper.COLUMN_PACKAGE_NAME + "=?", new String[] {"org.example.guide"}, null)) {
            c.moveToFirst();
            assertEquals(7, c.getInt(c.getColumnIndex(DeviceApplicationsWrapper.COLUMN_VERSION_CODE)));
        }

        insert("sys_preferences", "name", SysPreferencesWrapper.SYS_PREFS_FACEBOOK_APP_ID, "value", "4242");
        assertEquals("4242", SysPreferencesWrapper.getFacebookComigoAppId(context));
        assertNull(SysPreferencesWrapper.getChromecastComigoAppId(context));

        insert("feature_provisioning", "feature", "Video_Wall", "state", 1, "extra_cfg", "{\"rows\":2}");
        insert("feature_provisioning", "feature", "radio", "state", 1);
        try (Cursor c = resolver.query(FeatureProvisioningWrapper.CONTENT_URI, null, null, null, null)) {
            assertEquals(ProvisionFeature.VIDEO_WALL, FeatureProvisioningWrapper.getProvisionFeature(c, 0).provisionFeature);
            assertEquals("{\"rows\":2}", FeatureProvisioningWrapper.getProvisionFeature(c, 0).extraConfiguration);
            assertNull(FeatureProvisioningWrapper.getProvisionFeature(c, 1).provisionFeature);
        }
    }
}
