package com.selnolix.widgets.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ComigoVideoViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final ComigoVideoView view = new ComigoVideoView(activity, null);
    private final List<String> events = new ArrayList<>();

    { activity.setContentView(view); }

    @Test
    public void plainVideoPlaysThroughAVideoViewAndReportsSeeks() throws Exception {
        Uri uri = Uri.parse("http://127.0.0.1/clip.mp4");
        view.setOnPreparedListener(mp -> events.add("prepared"));
        view.setOnSeekCompleteListener(mp -> events.add("seek " + mp.getCurrentPosition()));
        assertTrue(view.getChildAt(0) instanceof SurfaceView);
        view.setVideoURI(uri, "video/mp4");
        VideoView video = view.getVideoView();
        assertEquals(1, view.getChildCount());
        assertEquals(video, view.getChildAt(0));
        assertEquals(uri.toString(), shadowOf(video).getVideoURIString());

        // Robolectric's media player stands in for the decoder that the video view prepares
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(activity, uri);
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        view.start();
        assertTrue(view.isPlaying());
        view.seekTo(30000);
        assertEquals(30000, view.getCurrentPosition());
        player.seekTo(30000);
        ShadowLooper.idleMainLooper();
        view.pause();
        assertFalse(view.isPlaying());
        assertEquals(List.of("prepared", "seek 30000"), events);

        view.setVisibility(View.GONE);
        assertNull(view.getVideoView());
        assertEquals(-1, view.getDuration());
    }

    @Test
    public void htmlVideoLoadsItsPageAndReportsAPageWithoutVideo() {
        view.setOnErrorListener((mp, what, extra) -> events.add("error " + what));
        view.setVideoURI(Uri.parse("http://127.0.0.1/page.html"), ComigoVideoView.HTML5_MIME_TYPE);
        view.start();
        assertNull(view.getVideoView());
        assertEquals("true", System.getProperty("com.selnolix.widgets.launch_videoManager"));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(List.of("error -8"), events);
        view.stopPlayback();
        assertNull(System.getProperty("com.selnolix.widgets.launch_videoManager"));
    }
}
