package com.selnolix.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Builds bitmaps that carry a fading mirror reflection below the image.
 */
public class ShadowDrawable {

	private static final int DEFAULT_REFLECTION_DIVIDER = 3;

	/**
	 * Returns a new bitmap, reflectionLength pixels taller than the given one, with the mirrored
	 * image fading out below it. -1 takes a third of the height; a null bitmap gives null.
	 */
	public static Bitmap getBitmapWithReflection(Bitmap bitmap, int reflectionLength) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (reflectionLength == -1) {
			reflectionLength = height / DEFAULT_REFLECTION_DIVIDER;
		}
		Bitmap result = Bitmap.createBitmap(width, height + reflectionLength, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0, 0, null);
		Matrix mirror = new Matrix();
		mirror.setScale(1, -1, 0, height);
		canvas.drawBitmap(bitmap, mirror, null);
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height, 0, height + reflectionLength,
				0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, height + reflectionLength, fade);
		return result;
	}
}
