package com.selnolix.widgets;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnolix.sdk.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private static final String LINES = "one\ntwo\nthree\nfour\nfive\nsix\nseven\neight\nnine\nten";
    private static final File BOX_PNG = new File("src/main/res/drawable/box.png");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final FrameLayout root = new FrameLayout(activity);
    private final List<String> events = new ArrayList<>();

    { activity.setContentView(root); }

    private <T extends View> T attach(T view, int width, int height) {
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        idle(0);
        return view;
    }

    private static AttributeSetBuilder attrs() {
        return Robolectric.buildAttributeSet();
    }

    private int px(int dimen) {
        return activity.getResources().getDimensionPixelSize(dimen);
    }

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
    }

    private static int colourAt(CharSequence text, int index) {
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(index, index + 1, ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }

    @Test
    public void titleButtonPutsItsColouredTitleBeforeTheText() {
        TitleButton button = new TitleButton(activity, attrs().addAttribute(android.R.attr.title, "Now: ")
                .addAttribute(R.attr.titleColor, "#ff0000").addAttribute(android.R.attr.text, "News").build());
        assertEquals("Now: News", button.getText().toString());
        assertEquals(0xffff0000, colourAt(button.getText(), 0));
        button.setText(null);
        assertEquals("Now: ", button.getText().toString());
    }

    @Test
    public void gradientTextViewPaintsWithTwoColoursAndPlainWithOne() {
        GradientTextView gradient = new GradientTextView(activity, attrs().addAttribute(android.R.attr.startColor, "#ffffff")
                .addAttribute(android.R.attr.endColor, "#0000ff").build());
        gradient.setText("Remote");
        gradient.draw(new Canvas(bitmap(10, 10)));
        assertTrue(gradient.getPaint().getShader() instanceof LinearGradient);
        gradient.setGradient(new int[] {0xff0000ff}, Shader.TileMode.CLAMP);
        gradient.draw(new Canvas(bitmap(10, 10)));
        assertNull(gradient.getPaint().getShader());
        GradientTextView single = new GradientTextView(activity, attrs().addAttribute(android.R.attr.startColor, "#ffffff").build());
        single.draw(new Canvas(bitmap(10, 10)));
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
        assertEquals(0xff00ff00, colourAt(view.getText(), 1));
    }

    @Test
    public void scrollingTextViewScrollsLongTextAndStopsWhenDetached() {
        ScrollingTextView view = attach(new ScrollingTextView(activity, null), 300, 40);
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
    public void scrollingTextViewGoesBackToTheTopForShortText() {
        ScrollingTextView view = attach(new ScrollingTextView(activity, null), 300, 40);
        view.setText(LINES);
        idle(2600);
        assertTrue(view.getScrollY() > 0);
        view.setText("one");
        idle(0);
        assertEquals(0, view.getScrollY());
        idle(5000);
        assertEquals(0, view.getScrollY());
    }

    @Test
    public void scrollableTextViewShowsTheButtonsItsTextNeeds() {
        ScrollableTextView view = attach(new ScrollableTextView(activity), 300, 60);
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
        assertEquals(0xffff0000, colourAt(shown.getText(), 0));
        switcher.setCurrentText("Plain");
        assertFalse(shown.getText() instanceof Spanned);
    }

    @Test
    public void debouncedEditTextReportsTextPastItsThresholdAfterTheDelay() {
        DebouncedEditText edit = attach(new DebouncedEditText(activity, attrs().addAttribute(R.attr.threshold, "2")
                .addAttribute(R.attr.debounce, "300").build()), 300, 60);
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
    public void debouncedEditTextReportsEmptyAfterGoingBackToTheReportedText() {
        DebouncedEditText edit = attach(new DebouncedEditText(activity, attrs().addAttribute(R.attr.threshold, "2")
                .addAttribute(R.attr.debounce, "300").build()), 300, 60);
        edit.addCallbacksListener(new DebouncedEditText.Callbacks() {
            public void onSearch(CharSequence query) { events.add("search:" + query); }
            public void onSearchDisplayed() { }
            public void onSearchRemoved() { }
        });
        edit.setText("abc");
        idle(300);
        edit.setText("ab");
        edit.setText("abc");
        edit.setText("ab");
        idle(300);
        assertEquals(List.of("search:abc", "search:"), events);
    }

    @Test
    public void checkedTextViewAlternativeTogglesItsBox() {
        CheckedTextViewAlternative row = new CheckedTextViewAlternative(activity);
        row.setOnCheckedChangeListener((box, checked) -> events.add("" + checked));
        row.setText("Remember me");
        row.toggle();
        assertTrue(row.isChecked());
        assertEquals(List.of("true"), events);
        assertEquals(px(R.dimen.checked_textview_height), row.getLayoutParams().height);
    }

    @Test
    public void radioButtonAlternativeSizesAndPlacesItsButton() {
        RadioButtonAlternative radio = new RadioButtonAlternative(activity, attrs().addAttribute(R.attr.button_width, "20px")
                .addAttribute(R.attr.button_height, "20px").build());
        BitmapDrawable button = new BitmapDrawable(activity.getResources(), bitmap(40, 40));
        radio.setButtonDrawable(button);
        assertEquals(button, radio.getCompoundDrawables()[2]);
        assertEquals(new Rect(20, 10, 40, 30), button.getBounds());
        radio.setButtonDirection(RadioButtonAlternative.BUTTON_LEFT);
        assertEquals(button, radio.getCompoundDrawables()[0]);
        assertEquals(new Rect(0, 10, 20, 30), button.getBounds());
        radio.setButtonDrawable(null);
        assertNull(radio.getCompoundDrawables()[0]);
    }

    @Test
    public void autoCroppedImageViewCropsAcrossOrientationsAndStretchesWithin() {
        AutoCroppedImageView view = attach(new AutoCroppedImageView(activity), 100, 200);
        view.setImageBitmap(bitmap(200, 100));
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.getScaleType());
        view.setImageBitmap(bitmap(50, 150));
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
    }

    @Test
    public void shadowedImageViewFillsItsInsetRectangle() {
        ShadowedImageView view = new ShadowedImageView(activity, null);
        view.setShadowSize(3);
        view.setColors(0xffff0000, 0xff000000);
        view.layout(0, 0, 20, 20);
        Bitmap out = bitmap(20, 20);
        view.draw(new Canvas(out));
        assertEquals(0xffff0000, out.getPixel(10, 10));
        assertTrue(out.getPixel(1, 1) != 0xffff0000);
    }

    @Test
    public void shadowDrawableBinderBindsReflectedImagesUnderItsOverlay() throws Exception {
        ShadowDrawableDownloaderBinder binder = new ShadowDrawableDownloaderBinder(activity, bitmap(30, 30));
        ImageView view = new ImageView(activity);
        binder.download(null, view);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());
        binder.setOverlay(new ColorDrawable(0x80000000));
        binder.download(BOX_PNG.getAbsoluteFile().toURI().toString(), view);
        await(() -> view.getDrawable() instanceof LayerDrawable);
        Bitmap bound = ((BitmapDrawable) ((LayerDrawable) view.getDrawable()).getDrawable(0)).getBitmap();
        int height = BitmapFactory.decodeFile(BOX_PNG.getPath()).getHeight();
        assertEquals(height + height / 3, bound.getHeight());
    }

    @Test
    public void betterProgressBarShowsTimesAndProgressOrSeekPosition() {
        BetterProgressBar bar = new BetterProgressBar(activity, attrs().addAttribute(android.R.attr.textColor, "#ff0000")
                .addAttribute(R.attr.clearShadow, "true").build());
        TextView left = (TextView) bar.findViewById(R.id.progress_bar_leftText);
        ProgressBar progress = (ProgressBar) bar.findViewById(R.id.progress_bar_progressBar);
        assertEquals(0xffff0000, left.getCurrentTextColor());
        bar.setProgressValues(1000, 5000, 2000);
        assertEquals(4000, progress.getMax());
        assertEquals(1000, progress.getProgress());
        bar.setProgressValues(-1, -1, 0);
        assertEquals("--:--", left.getText().toString());
        bar.enableSeekMode(true, null, null);
        bar.setSeekValues(65000, 125000);
        assertTrue(bar.isInSeekMode());
        assertEquals("01:05", left.getText().toString());
        assertEquals(65000, ((ProgressBar) bar.findViewById(R.id.progress_bar_progressSeekBar)).getProgress());
    }

    @Test
    public void delayedProgressBarAppearsOnlyAfterItsDelay() {
        DelayedProgressBar bar = attach(new DelayedProgressBar(activity), 50, 50);
        DelayedProgressBar hidden = attach(new DelayedProgressBar(activity), 50, 50);
        hidden.setVisibility(View.GONE);
        assertEquals(View.GONE, bar.getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, hidden.getVisibility());
    }

    @Test
    public void adapteredScrollViewFillsFromItsAdapterAndLocksTheSelection() {
        AdapteredHorizontalScrollView view = new AdapteredHorizontalScrollView(activity,
                attrs().addAttribute(android.R.attr.unselectedAlpha, "0.5").build());
        List<String> items = new ArrayList<>(List.of("Movies", "Series", "Music"));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items);
        view.setAdapter(adapter);
        attach(view, 300, 50);
        view.setOnItemClickListener((parent, v, position, id) -> events.add("click " + position));
        view.setSelection(1);
        assertEquals(1, view.getLogicalSelectedPosition());
        assertEquals(255, ((TextView) view.getContainerChildAt(1)).getCurrentTextColor() >>> 24);
        assertEquals(127, ((TextView) view.getContainerChildAt(0)).getCurrentTextColor() >>> 24);
        view.getContainerChildAt(2).performClick();
        assertEquals(List.of("click 2"), events);
        items.add("Apps");
        adapter.notifyDataSetChanged();
        assertEquals(4, view.getContainerChildCount());
    }

    @Test
    public void sizeAnimationsReachTheirTargets() {
        View view = attach(new View(activity), 100, 100);
        Animations.HeightAndWidthChangeAnim both = new Animations.HeightAndWidthChangeAnim(view, 200, 50);
        both.setCallbacksListener((w, h) -> events.add(w + "x" + h));
        run(both);
        assertEquals(200, view.getLayoutParams().width);
        assertEquals("200x50", events.get(events.size() - 1));
        run(new Animations.HeightChangeAnim(view, 0, 80, true));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        run(new Animations.DropDownAnim(view, 70, false));
        assertEquals(0, view.getLayoutParams().height);
    }

    private static void run(Animation animation) {
        animation.setDuration(100);
        for (int time = 0; time <= 100; time += 50) {
            animation.getTransformation(time, new Transformation());
        }
    }

    private Dialog dialogOfWidth(int width) {
        Dialog dialog = new Dialog(activity);
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = width;
        dialog.getWindow().setAttributes(params);
        return dialog;
    }

    @Test
    public void windowWidthAnimationStepsToItsTarget() {
        Dialog dialog = dialogOfWidth(100);
        Animations.WindowWidthChangeAnim anim = new Animations.WindowWidthChangeAnim(dialog.getWindow(), 190);
        anim.setCallbacksListener(new Animations.WindowWidthChangeAnim.Callbacks() {
            public void onStartAnimation() { events.add("start"); }
            public void onWidthChanged(int width) { events.add("" + width); }
            public void onFinishAnimation(int width) { events.add("end " + width); }
        });
        assertEquals(90, anim.getWishfulDuration());
        anim.start();
        idle(200);
        assertEquals(List.of("start", "140", "180", "end 190"), events);
        assertFalse(anim.isAnimating());
    }

    @Test
    public void windowWidthAnimationEndsWithoutAListener() {
        Dialog dialog = dialogOfWidth(100);
        Animations.WindowWidthChangeAnim anim = new Animations.WindowWidthChangeAnim(dialog.getWindow(), 190);
        anim.start();
        idle(200);
        assertEquals(190, dialog.getWindow().getAttributes().width);
        assertFalse(anim.isAnimating());
    }

    @Test
    public void frameAnimationViewLoadsItsFramesAndPlaysThemOnce() throws Exception {
        File dir = tmp.newFolder("frames");
        for (int i = 0; i < 3; i++) {
            Files.copy(BOX_PNG.toPath(), new File(dir, String.format("frame%05d.png", i)).toPath());
        }
        FrameAnimationView view = new FrameAnimationView(activity);
        assertFalse(view.setAnimationFrames(dir.getPath() + "/frame", 0, 3));
        assertTrue(view.setAnimationFrames(dir.getPath() + "/frame", 2));
        view.setFrameAnimationListener(new FrameAnimationView.FrameAnimationListener() {
            public void onAnimationStart() { events.add("start"); }
            public void onAnimationEnd() { events.add("end"); }
        });
        view.start();
        attach(view, 50, 50);
        view.surfaceCreated(view.getHolder());
        await(() -> events.size() == 2);
        assertEquals(List.of("start", "end"), events);
    }

    @Test
    public void frameAnimationViewTakesTheFramesOfADirectoryInNameOrder() throws Exception {
        File dir = tmp.newFolder("numbered");
        for (int i = 0; i < 12; i++) {
            Files.write(new File(dir, String.format("frame%05d.png", i)).toPath(), new byte[] {(byte) i});
        }
        FrameAnimationView view = new FrameAnimationView(activity);
        assertTrue(view.setAnimationFrames(dir.getPath()));
        Field frames = FrameAnimationView.class.getDeclaredField("mFramesByteArray");
        frames.setAccessible(true);
        List<Integer> order = new ArrayList<>();
        for (Object frame : (List<?>) frames.get(view)) {
            order.add((int) ((byte[]) frame)[0]);
        }
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), order);
    }

    private int bottomMargin(View view) {
        return ((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin;
    }

    @Test
    public void alertDialogShowsTitleMessageViewListAndButtons() {
        AlertDialogAlternative dialog = new AlertDialogAlternative(activity);
        dialog.setTitle("Pick");
        dialog.setMessage("Which box?");
        View custom = new View(activity);
        dialog.setView(custom);
        dialog.setListItems(new CharSequence[] {"Living room", "Bedroom"}, (d, which) -> events.add("row " + which));
        dialog.setButton(BUTTON_POSITIVE, "OK", (d, which) -> events.add("button " + which));
        dialog.setButton(BUTTON_NEUTRAL, "Later", (DialogInterface.OnClickListener) null);
        dialog.setButton(BUTTON_NEGATIVE, "", (DialogInterface.OnClickListener) null);
        dialog.show();
        assertEquals("Pick", ((TextView) dialog.getTitle()).getText().toString());
        assertEquals("Which box?", dialog.getMessageView().getText().toString());
        assertSame(dialog.getContentView().findViewById(R.id.dialogContent), custom.getParent());
        // content follows the message, only buttons follow the list; a button follows the positive one
        assertEquals(px(R.dimen.non_comigo_dialog_gap_small), bottomMargin(dialog.getMessageView()));
        assertEquals(px(R.dimen.non_comigo_dialog_gap_large), bottomMargin(dialog.getListView()));
        assertEquals(px(R.dimen.non_comigo_dialog_button_gap), ((LinearLayout.LayoutParams) dialog.getButton(BUTTON_POSITIVE).getLayoutParams()).rightMargin);
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).getVisibility());

        shadowOf(dialog.getListView()).performItemClick(1);
        assertTrue(dialog.isShowing());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("row 1", "button " + BUTTON_POSITIVE), events);
    }

    @Test
    public void singleChoiceRowsAreRadioButtonsWithTheCheckedOneMarked() {
        AlertDialogAlternative dialog = new AlertDialogAlternative(activity);
        dialog.setSingleChoiceItems(new CharSequence[] {"a", "b", "c"}, 2, null);
        dialog.show();
        ListView list = dialog.getListView();
        shadowOf(list).populateItems();
        assertTrue(((RadioButtonAlternative) list.getChildAt(2)).isChecked());
        assertEquals(View.GONE, dialog.getContentView().findViewById(R.id.buttonPanel).getVisibility());
    }

    @Test
    public void alertDialogActivityFitsItsDialogToTheDisplayOnStart() {
        AlertDialogActivity dialog = Robolectric.setupActivity(AlertDialogActivity.class);
        Display display = dialog.getWindowManager().getDefaultDisplay();
        int maxHeight = Math.min(dialog.getResources().getDimensionPixelSize(R.dimen.non_comigo_dialog_max_height),
                (int) (display.getHeight() * 0.92f));
        assertEquals((display.getHeight() - maxHeight) / 2, dialog.getContentView().getPaddingTop());
        assertEquals(Math.min(dialog.getResources().getDimensionPixelSize(R.dimen.non_comigo_dialog_width),
                (int) (display.getWidth() * 0.92f)), dialog.findViewById(R.id.dialogBody).getLayoutParams().width);
    }

    @Test
    public void alertDialogActivityClosesOnItsButtonAndIgnoresBackWhenNotCancelable() {
        AlertDialogActivity dialog = Robolectric.setupActivity(AlertDialogActivity.class);
        dialog.setMessage(R.string.disconnected_blocked_dialog_exit);
        dialog.setButton(BUTTON_NEGATIVE, "Close", v -> events.add("close"));
        dialog.setCancelable(false);
        dialog.onBackPressed();
        assertFalse(dialog.isFinishing());
        assertEquals("Exit", ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(List.of("close"), events);
    }

    @Test
    public void listPreferenceShowsItsEntriesAndTakesTheTappedValue() {
        ListPreferenceAlternative preference = new ListPreferenceAlternative(activity, attrs().build());
        preference.setEntries(new CharSequence[] {"Small", "Large"});
        preference.setEntryValues(new CharSequence[] {"s", "l"});
        preference.setValue("l");
        preference.showDialog();
        AlertDialogAlternative dialog = (AlertDialogAlternative) preference.getDialog();
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        assertEquals(View.GONE, dialog.getButton(BUTTON_POSITIVE).getVisibility());
        shadowOf(dialog.getListView()).performItemClick(0);
        idle(0);
        assertFalse(dialog.isShowing());
        assertEquals("s", preference.getValue());
    }

    @Test
    public void disconnectedBlockerShowsWhileOfflineAndOffersSettingsAndExit() {
        DisconnectedBlockerDialog dialog = new DisconnectedBlockerDialog(activity);
        setNetwork(true);
        setNetwork(false);
        assertTrue(dialog.isShowing());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        setNetwork(true);
        assertFalse(dialog.isShowing());
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
        dialog.destroy();
    }

    private void setNetwork(boolean online) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("inetCondition", 100));
        idle(0);
    }

    @Test
    public void cleanProgressDialogShowsItsLabelOnlyWithTextAndDimsMoreWhenAsked() {
        CleanProgressDialog dialog = new CleanProgressDialog(activity, "Loading");
        dialog.show();
        TextView label = (TextView) dialog.findViewById(R.id.clean_progress_dialog_label);
        assertEquals("Loading", label.getText().toString());
        dialog.setText("");
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(0.5f, dialog.getWindow().getAttributes().dimAmount, 0.001f);
        assertEquals(0.8f, new CleanProgressDialog(activity, true).getWindow().getAttributes().dimAmount, 0.001f);
    }

    @Test
    public void timeoutProgressDialogDismissesAfterTheLatestTimeoutAndCallsBack() {
        TimeoutProgressDialog dialog = new TimeoutProgressDialog(activity, "Connecting");
        dialog.setTimeoutCallbacks(() -> events.add("timeout"));
        dialog.show(1000);
        dialog.show(5000, "Still connecting");
        idle(1000);
        assertTrue(dialog.isShowing());
        idle(4000);
        assertFalse(dialog.isShowing());
        dialog.show(1000);
        dialog.dismiss();
        idle(2000);
        assertEquals(List.of("timeout"), events);
    }
}
