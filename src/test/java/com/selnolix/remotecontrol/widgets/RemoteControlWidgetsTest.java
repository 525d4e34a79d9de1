package com.selnolix.remotecontrol.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;

import com.selnolix.aremote.phone.R;
import com.selnolix.remotecontrol.listeners.FlyMouseListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlWidgetsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void remoteControlButtonTakesTitleAndIconFromItsLayout() {
        View pad = LayoutInflater.from(activity).inflate(R.layout.control_pad_layout, null);
        RemoteControlButton back = (RemoteControlButton) pad.findViewById(R.id.back);
        assertEquals("Back", back.getText());
        assertNotNull(back.getBackground());
        assertTrue(back.isClickable());

        RemoteControlButton withIcon = new RemoteControlButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rc_actionButton_icon, "@drawable/box")
                .addAttribute(R.attr.rc_actionButton_text, "@string/button_menu").build());
        withIcon.layout(0, 0, 100, 100);
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        withIcon.draw(new Canvas(out));
        assertEquals(0xff546e7a, out.getPixel(50, 40));
        assertEquals(0, out.getPixel(5, 5));
        assertEquals("Menu", withIcon.getText());
    }

    @Test
    public void buttonConnectPrefixesItsTextInGrey() {
        ButtonConnect button = new ButtonConnect(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Living room").build());
        assertEquals("Connected to Living room", button.getText().toString());
        ForegroundColorSpan[] spans = ((Spanned) button.getText()).getSpans(0, 12, ForegroundColorSpan.class);
        assertEquals(0xff9f9f9f, spans[0].getForegroundColor());
        assertEquals(12, ((Spanned) button.getText()).getSpanEnd(spans[0]));
    }

    @Test
    public void flyMouseWithoutAGyroscopeRestsAtItsTiltAndMovesWhenTiltedAway() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        List<Point> points = new ArrayList<>();
        FlyMouseListener listener = new FlyMouseListener(1, activity, new FlyMouseListener.FlyMouseCallBacks() {
            public void onFlyMouseEnable(boolean newState) {}
            public void onPointRecived(Point p) { points.add(p); }
        });
        listener.start();
        // the first reading only starts the listener
        for (float y : new float[] {4.3f, 4.3f, 3.5f, 0f}) {
            listener.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, y, 9}).build());
        }
        assertEquals(List.of(new Point(0, 20)), points);
    }
}
