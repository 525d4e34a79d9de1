package com.selnolix.remotecontrol.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;

import com.selnolix.aremote.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
