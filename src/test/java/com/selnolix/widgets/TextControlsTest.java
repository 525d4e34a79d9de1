package com.selnolix.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selnolix.sdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TextControlsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final FrameLayout root = new FrameLayout(activity);
    private static final String LINES = "one\ntwo\nthree\nfour\nfive\nsix\nseven\neight\nnine\nten";

    { activity.setContentView(root); }

    private <T extends View> T attach(T view, int height) {
        root.addView(view, new FrameLayout.LayoutParams(300, height));
        ShadowLooper.idleMainLooper();
        return view;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void titleButtonPutsItsColouredTitleBeforeTheText() {
        TitleButton button = new TitleButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.title, "Now: ").addAttribute(R.attr.titleColor, "#ff0000")
                .addAttribute(android.R.attr.text, "News").build());
        assertEquals("Now: News", button.getText().toString());
        ForegroundColorSpan[] spans = ((Spanned) button.getText()).getSpans(0, 5, ForegroundColorSpan.class);
        assertEquals(0xffff0000, spans[0].getForegroundColor());
        button.setText(null);
        assertEquals("Now: ", button.getText().toString());
    }

    @Test
    public void gradientTextViewPaintsWithTwoColoursAndPlainWithOne() {
        GradientTextView gradient = new GradientTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.startColor, "#ffffff").addAttribute(android.R.attr.endColor, "#0000ff").build());
        gradient.setText("Remote");
        gradient.layout(0, 0, 200, 50);
        gradient.draw(new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)));
        assertTrue(gradient.getPaint().getShader() instanceof LinearGradient);

        GradientTextView single = new GradientTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.startColor, "#ffffff").build());
        single.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertNull(single.getPaint().getShader());
    }

    @Test
    public void autoAlignmentTextViewMarksTheDirectionOnceAndColoursTheText() {
        AutoAlignmentTextView view = new AutoAlignmentTextView(activity);
        view.setTextColor(0xff00ff00);
        view.setText("Hello");
        view.setEnabled(false);
        view.setEnabled(true);
        assertEquals("\u200EHello", view.getText().toString());
        ForegroundColorSpan[] spans = ((Spanned) view.getText()).getSpans(1, 6, ForegroundColorSpan.class);
        assertEquals(0xff00ff00, spans[spans.length - 1].getForegroundColor());
    }

    @Test
    public void scrollingTextViewScrollsLongTextAndStopsWhenDetached() {
        ScrollingTextView view = attach(new ScrollingTextView(activity, null), 40);
        view.setText(LINES);
        idle(0);
        assertEquals(0, view.getScrollY());
        idle(2600);
        assertTrue(view.getScrollY() > 0);

        view.setText(LINES + "\neleven");
        root.removeView(view);
        int y = view.getScrollY();
        idle(5000);
        assertEquals(y, view.getScrollY());
    }

    @Test
    public void scrollableTextViewShowsTheButtonsItsTextNeeds() {
        ScrollableTextView view = attach(new ScrollableTextView(activity), 60);
        view.setText(LINES);
        idle(0);
        View up = view.findViewById(R.id.scrollable_textview_btnUp);
        View down = view.findViewById(R.id.scrollable_textview_btnDown);
        assertEquals(View.INVISIBLE, up.getVisibility());
        assertEquals(View.VISIBLE, down.getVisibility());
        down.performClick();
        assertTrue(view.getTextView().getScrollY() > 0);
        assertEquals(View.VISIBLE, up.getVisibility());
    }

    @Test
    public void spannableTextSwitcherKeepsSpans() {
        SpannableTextSwitcher switcher = new SpannableTextSwitcher(activity);
        switcher.setFactory(() -> new TextView(activity));
        SpannableString text = new SpannableString("Live");
        text.setSpan(new ForegroundColorSpan(0xffff0000), 0, 4, 0);
        switcher.setText(text);
        TextView shown = (TextView) switcher.getCurrentView();
        assertEquals(1, ((Spanned) shown.getText()).getSpans(0, 4, ForegroundColorSpan.class).length);
        switcher.setCurrentText("Plain");
        assertFalse(shown.getText() instanceof Spanned);
    }

    @Test
    public void debouncedEditTextReportsTextPastItsThresholdAfterTheDelay() {
        DebouncedEditText edit = attach(new DebouncedEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.threshold, "2").addAttribute(R.attr.debounce, "300").build()), 60);
        List<String> events = new ArrayList<>();
        edit.addCallbacksListener(new DebouncedEditText.Callbacks() {
            public void onSearch(CharSequence query) { events.add("search:" + query); }
            public void onSearchDisplayed() { events.add("displayed"); }
            public void onSearchRemoved() { events.add("removed"); }
        });
        edit.setText("ab");
        edit.setText("abc");
        idle(200);
        assertTrue(events.isEmpty());
        idle(100);
        edit.setText("ab");
        idle(300);
        edit.setText("a");
        idle(300);
        edit.performClick();
        edit.setText("");
        edit.setVisibility(View.GONE);
        assertEquals(List.of("search:abc", "search:", "search:a", "search:", "removed"), events);
    }

    @Test
    public void checkedTextViewAlternativeTogglesItsBox() {
        CheckedTextViewAlternative row = new CheckedTextViewAlternative(activity);
        boolean[] reported = {false};
        row.setOnCheckedChangeListener((box, checked) -> reported[0] = checked);
        row.setText("Remember me");
        row.toggle();
        assertTrue(row.isChecked());
        assertTrue(reported[0]);
        assertEquals("Remember me", row.getText().toString());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.checked_textview_height), row.getLayoutParams().height);
        assertTrue(row.getBackground() instanceof StateListDrawable);
    }

    @Test
    public void radioButtonAlternativeSizesAndPlacesItsButton() {
        RadioButtonAlternative radio = new RadioButtonAlternative(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.button_width, "20px").addAttribute(R.attr.button_height, "20px").build());
        BitmapDrawable button = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        radio.setButtonDrawable(button);
        assertEquals(button, radio.getCompoundDrawables()[2]);
        assertEquals(new Rect(20, 10, 40, 30), button.getBounds());
        radio.setButtonDirection(RadioButtonAlternative.BUTTON_LEFT);
        assertEquals(button, radio.getCompoundDrawables()[0]);
        assertEquals(new Rect(0, 10, 20, 30), button.getBounds());
        radio.setButtonDrawable(null);
        assertNull(radio.getCompoundDrawables()[0]);
    }
}
