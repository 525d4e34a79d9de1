package com.selnolix.util;

import android.os.Build;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.text.Bidi;

import org.apache.commons.lang3.StringUtils;

public class TextUtils {

	/**
	 * Only for right-to-left strings on API 10 and below. Each run of two or more digits is
	 * reversed first; after the first digit, : . , - + continue a run. The whole string is then
	 * reversed, which restores digit order. Example: "12:30" becomes "03:21", then reads "12:30"
	 * again. Single digits are left alone because end stays -1. Each run is reversed in place
	 * at its own position only.
	 */
	public static String fixPreHoneycombCanvasRtlTextDrawing(String str) { // Apply if and only if API sdk is 10 or below
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && isRtlString(str)) {
			char c[] = str.toCharArray();
			int start = -1, end = -1;
			// reverse every run of digits (with inner separators) so it reads correctly after the full reverse below
			for (int i = 0; i < c.length || (start != -1 && end != -1); ++i) {
				if (i >= c.length) {
					String temp = String.valueOf(c, start, end - start + 1);
					String tempReverse = StringUtils.reverse(temp);
					tempReverse.getChars(0, tempReverse.length(), c, start);
					start = end = -1;
				} else if (Character.isDigit(c[i]) || (start != -1 &&
					(c[i] == ':' || c[i] == '.' || c[i] == ',' || c[i] == '-' || c[i] == '+')
					)) {
					if (start == -1) {
						start = i;
					} else if (end == -1) {
						end = start + 1;
					} else {
						++end;
					}
				} else if (start != -1) {
					if (end != -1) {
						String temp = String.valueOf(c, start, end - start + 1);
						String tempReverse = StringUtils.reverse(temp);
						tempReverse.getChars(0, tempReverse.length(), c, start);
					}
					start = end = -1;
				}
			}
			String temp = new String(c);
			str = android.text.TextUtils.getReverse(temp, 0, temp.length()).toString();
		}
		return str;
	}

	/**
	 * Splits on the first of space, comma or hyphen that occurs. Returns true if any piece is
	 * right-to-left by Bidi. A null or empty input is false.
	 */
	public static boolean isRtlString(String str) {
		boolean result = false;
		if (!android.text.TextUtils.isEmpty(str)) {
			char splitChar = 0;
			if (str.contains(" ")) {
				splitChar = ' ';
			} else if (str.contains(",")) {
				splitChar = ',';
			} else if (str.contains("-")) {
				splitChar = '-';
			}
			if (splitChar != 0) {
				String[] parts = str.split(String.valueOf(splitChar));
				for (int i = 0; i < parts.length; ++i) {
					if (isBidiRtl(parts[i])) {
						result = true;
						break;
					}
				}
			} else {
				result = isBidiRtl(str);
			}
		}
		return result;
	}

	private static boolean isBidiRtl(String part) {
		return !android.text.TextUtils.isEmpty(part) && new Bidi(part, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).isRightToLeft();
	}

	public static void flipCharacters(char[] chars, int start, int end) {
		int j = end;
		for (int i = start; i < j; ++i) {
			char temp = chars[j];
			chars[j--] = chars[i];
			chars[i] = temp;
		}
	}
	
	public static void colorfyTextView(TextView textView, int color, int start, int end) {
		CharSequence text = textView.getText();
		if (text instanceof Spannable) {
			colorfyText((Spannable) text, color, start, end);
		}
	}

	public static void colorfyText(Spannable text, int color, int start, int end) {
		text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Returns the input unchanged when it is empty or already starts uppercase.
	 */
	public static CharSequence capitalize(CharSequence charSquence) {
		if (!android.text.TextUtils.isEmpty(charSquence)) {
			char c = charSquence.charAt(0);
			if (!Character.isUpperCase(c)) {
				charSquence = android.text.TextUtils.concat(String.valueOf(Character.toUpperCase(c)),
						charSquence.subSequence(1, charSquence.length()));
			}
		}
		return charSquence;
	}
}
