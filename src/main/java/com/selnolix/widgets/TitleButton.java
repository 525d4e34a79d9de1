/*
 * Shows a title in front of the button's text, with an optional colour and size applied to the
 * title only through spans. The body text is kept in mText. Every title setter passes it back
 * through the overridden setText, which rebuilds the combined string.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.Button;

import com.selnolix.sdk.R;

/**
 * button with title and text
 */
public class TitleButton extends Button {

	private CharSequence mText;
	private CharSequence mTitle;
	private ForegroundColorSpan mTitleTextColor;
	private AbsoluteSizeSpan mTitleTextSize;

	public TitleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Keeps the text set by the XML text attribute, so setTitle below can rebuild it with the
		// title in front.
		mText = super.getText();
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleButton, 0, 0);
		// styleable indices: 0 = title text, 1 = title text size, 2 = title text color
		final int titleTextColor = typedArray.getColor(R.styleable.TitleButton_titleColor, -1);
		// Only a present attribute sets the title color, so white (-1) is kept too.
		if (typedArray.hasValue(R.styleable.TitleButton_titleColor)) {
			mTitleTextColor = new ForegroundColorSpan(titleTextColor);
		}
		// -1 marks the attribute as absent, so no size span is made.
		final int titleTextSize = typedArray.getDimensionPixelSize(R.styleable.TitleButton_titleSize, -1);
		if (titleTextSize != -1) {
			mTitleTextSize = new AbsoluteSizeSpan(titleTextSize);
		}
		CharSequence title = typedArray.getText(R.styleable.TitleButton_android_title);
		setTitle(title);
		typedArray.recycle();
	}
	
	public void setTitle(CharSequence title) {
		mTitle = title;
		setText(mText);
	}
	
	public void setTitleColor(final int titleTextColor) {
		// Rebuilds the text only when the colour actually changes.
		if (mTitleTextColor == null || mTitleTextColor.getForegroundColor() != titleTextColor) {
			mTitleTextColor = new ForegroundColorSpan(titleTextColor);
			setText(mText);
		}
	}

	public void setTitleSize(final int titleTextSize) {
		if (mTitleTextSize == null || mTitleTextSize.getSize() != titleTextSize) {
			mTitleTextSize = new AbsoluteSizeSpan(titleTextSize);
			setText(mText);
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		mText = text;
		if (TextUtils.isEmpty(mTitle)) {
			super.setText(text, type);
		} else {
			// A colour span is added only when it differs from the default text colour. Likewise,
			// a size span is added only when it differs from the current text size.
			boolean diffTextColor = mTitleTextColor != null && 
					(getTextColors() == null || mTitleTextColor.getForegroundColor() != getTextColors().getDefaultColor());
			boolean diffTextSize = mTitleTextSize != null && mTitleTextSize.getSize() != getTextSize();
			// Joining with "" makes a plain String, so spans already in the title or text are
			// lost. Example: title "Size: " and text "XL" give "Size: XL", and the spans cover
			// indices 0 to 6.
			super.setText(mTitle + "" + (text == null ? "" : text), diffTextColor || diffTextSize ? BufferType.SPANNABLE : type);
			CharSequence innerTxt = getText();
			// With no span needed, the caller's buffer type may not be spannable, so the type is
			// checked before casting.
			if (innerTxt instanceof Spannable) {
				if (diffTextColor) {
					((Spannable) innerTxt).setSpan(mTitleTextColor, 0, mTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (diffTextSize) {
					((Spannable) innerTxt).setSpan(mTitleTextSize, 0, mTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}
}
