package com.selnolix.remotecontrol.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock;

import android.app.Activity;
import android.widget.TabHost;

import com.selnolix.aremote.phone.R;
import com.selnolix.remotecontrol.host.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlActivityTest {

    @Test
    public void launcherResumesWithFivePadTabsAndTheOptionsMenuItem() throws Exception {
        ActivityController<? extends Activity> controller = AppLauncher.launch();
        Activity activity = controller.get();
        assertTrue(activity instanceof RemoteControlActivity);
        assertTrue(activity.isResumed());

        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        int[] labels = {R.string.tab_button_control, R.string.tab_button_extra,
                R.string.tab_button_touchpad, R.string.tab_button_gesture, R.string.tab_button_keyboard};
        for (int label : labels) {
            assertNotNull(shadowOf(tabHost).getSpecByTag("tab" + label));
        }
        assertEquals(0, tabHost.getCurrentTab());
        assertNotNull(activity.findViewById(R.id.back));
        assertNotNull(activity.findViewById(R.id.comigo_options_menu));
    }

    @Test
    public void theScreenIsKeptOnAgainWhenTheRemoteComesBack() throws Exception {
        ActivityController<? extends Activity> controller = AppLauncher.launch();
        assertTrue(getLatestWakeLock().isHeld());
        controller.pause().stop();
        assertFalse(getLatestWakeLock().isHeld());
        controller.restart().resume();
        assertTrue(getLatestWakeLock().isHeld());
    }
}
