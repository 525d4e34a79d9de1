package com.selnolix.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnolix.sdk.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageAndProgressControlsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final FrameLayout root = new FrameLayout(activity);

    { activity.setContentView(root); }

    private <T extends View> T attach(T view, int width, int height) {
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        ShadowLooper.idleMainLooper();
        return view;
    }

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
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
        view.setPadding(3, 3, 3, 3);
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
        File png = tmp.newFile("box.png");
        Files.copy(new File("src/main/res/drawable/box.png").toPath(), png.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ShadowDrawableDownloaderBinder binder = new ShadowDrawableDownloaderBinder(activity, bitmap(30, 30));
        ImageView view = new ImageView(activity);
        binder.download(null, view);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());

        binder.setOverlay(new ColorDrawable(0x80000000));
        binder.download(png.toURI().toString(), view);
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof LayerDrawable); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Bitmap bound = ((BitmapDrawable) ((LayerDrawable) view.getDrawable()).getDrawable(0)).getBitmap();
        Bitmap original = android.graphics.BitmapFactory.decodeFile(png.getPath());
        assertEquals(original.getHeight() + original.getHeight() / 3, bound.getHeight());
    }

    @Test
    public void betterProgressBarShowsTimesAndProgressOrSeekPosition() {
        BetterProgressBar bar = new BetterProgressBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textColor, "#ff0000").addAttribute(R.attr.clearShadow, "true").build());
        TextView left = (TextView) bar.findViewById(R.id.progress_bar_leftText);
        ProgressBar progress = (ProgressBar) bar.findViewById(R.id.progress_bar_progressBar);
        assertEquals(0xffff0000, left.getCurrentTextColor());
        bar.setProgressValues(1000, 5000, 2000);
        assertEquals(4000, progress.getMax());
        assertEquals(1000, progress.getProgress());
        bar.setProgressValues(-1, -1, 0);
        assertEquals("--:--", left.getText().toString());

        bar.enableSeekMode(true, null, null);
        assertTrue(bar.isInSeekMode());
        bar.setSeekValues(65000, 125000);
        assertEquals("01:05", left.getText().toString());
        assertEquals(65000, ((SeekBar) bar.findViewById(R.id.progress_bar_progressSeekBar)).getProgress());
    }

    @Test
    public void delayedProgressBarAppearsOnlyAfterItsDelay() {
        DelayedProgressBar bar = attach(new DelayedProgressBar(activity), 50, 50);
        assertEquals(View.GONE, bar.getVisibility());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, bar.getVisibility());

        DelayedProgressBar hidden = attach(new DelayedProgressBar(activity), 50, 50);
        hidden.setVisibility(View.GONE);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, hidden.getVisibility());
    }

    @Test
    public void adapteredScrollViewFillsFromItsAdapterAndLocksTheSelection() {
        AdapteredHorizontalScrollView view = new AdapteredHorizontalScrollView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.unselectedAlpha, "0.5").build());
        List<String> items = new ArrayList<>(List.of("Movies", "Series", "Music"));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items);
        view.setAdapter(adapter);
        attach(view, 300, 50);
        assertEquals(3, view.getContainerChildCount());
        int[] clicked = {-1};
        view.setOnItemClickListener((parent, v, position, id) -> clicked[0] = position);
        view.setSelection(1);
        assertEquals(1, view.getLogicalSelectedPosition());
        assertEquals(255, ((TextView) view.getContainerChildAt(1)).getCurrentTextColor() >>> 24);
        assertEquals(127, ((TextView) view.getContainerChildAt(0)).getCurrentTextColor() >>> 24);
        view.getContainerChildAt(2).performClick();
        assertEquals(2, clicked[0]);

        items.add("Apps");
        adapter.notifyDataSetChanged();
        assertEquals(4, view.getContainerChildCount());
    }

    @Test
    public void sizeAnimationsReachTheirTargets() {
        View view = attach(new View(activity), 100, 100);
        int[] reported = new int[2];
        Animations.HeightAndWidthChangeAnim both = new Animations.HeightAndWidthChangeAnim(view, 200, 50);
        both.setCallbacksListener((w, h) -> { reported[0] = w; reported[1] = h; });
        run(both);
        assertEquals(200, view.getLayoutParams().width);
        assertEquals(50, view.getLayoutParams().height);
        assertEquals(50, reported[1]);

        run(new Animations.HeightChangeAnim(view, 0, 80, true));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        run(new Animations.DropDownAnim(view, 70, false));
        assertEquals(0, view.getLayoutParams().height);
    }

    private static void run(android.view.animation.Animation animation) {
        animation.setDuration(100);
        animation.getTransformation(0, new Transformation());
        animation.getTransformation(50, new Transformation());
        animation.getTransformation(100, new Transformation());
    }

    @Test
    public void windowWidthAnimationStepsToItsTarget() {
        android.app.Dialog dialog = new android.app.Dialog(activity);
        dialog.show();
        android.view.WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
        attrs.width = 100;
        dialog.getWindow().setAttributes(attrs);
        List<String> events = new ArrayList<>();
        Animations.WindowWidthChangeAnim anim = new Animations.WindowWidthChangeAnim(dialog.getWindow(), 190);
        anim.setCallbacksListener(new Animations.WindowWidthChangeAnim.Callbacks() {
            public void onStartAnimation() { events.add("start"); }
            public void onWidthChanged(int width) { events.add("" + width); }
            public void onFinishAnimation(int width) { events.add("end " + width); }
        });
        assertEquals(90, anim.getWishfulDuration());
        anim.start();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(List.of("start", "140", "180", "end 190"), events);
        assertFalse(anim.isAnimating());
        assertEquals(190, dialog.getWindow().getAttributes().width);
    }

    @Test
    public void frameAnimationViewLoadsItsFramesAndPlaysThemOnce() throws Exception {
        File dir = tmp.newFolder("frames");
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/box.png").toPath());
        for (int i = 0; i < 3; i++) {
            Files.write(new File(dir, String.format("frame%05d.png", i)).toPath(), png);
        }
        FrameAnimationView view = new FrameAnimationView(activity);
        assertFalse(view.setAnimationFrames(dir.getPath() + "/frame", 0, 3));
        assertTrue(view.setAnimationFrames(dir.getPath() + "/frame", 2));
        List<String> events = new ArrayList<>();
        view.setFrameAnimationListener(new FrameAnimationView.FrameAnimationListener() {
            public void onAnimationStart() { events.add("start"); }
            public void onAnimationEnd() { events.add("end"); }
        });
        view.start();
        attach(view, 50, 50);
        view.surfaceCreated(view.getHolder());
        for (int i = 0; i < 100 && events.size() < 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(List.of("start", "end"), events);
    }
}
