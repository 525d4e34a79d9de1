package com.selnolix.users.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowedTextViewTest {

    @Test
    public void whiteTextIsDrawnWithADarkGlowAroundIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0, darkPixels(new TextView(activity)));
        assertTrue(darkPixels(new ShadowedTextView(activity, null)) > 0);
    }

    /** Draws white text on a clear bitmap and counts the dark pixels that are not clear. */
    private static int darkPixels(TextView view) {
        view.setText("Dana");
        view.setTextColor(Color.WHITE);
        view.setTextSize(40);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int dark = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                dark += Color.alpha(pixel) > 0 && Color.red(pixel) < 100 ? 1 : 0;
            }
        }
        return dark;
    }
}
