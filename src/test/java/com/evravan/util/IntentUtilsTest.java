package com.evravan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;

import com.evravan.EvravanIntent;
import com.evravan.file.media.EpgItem;
import com.evravan.file.media.Resource;
import com.evravan.file.media.VideoChannel;
import com.evravan.file.media.VodMovie;
import com.selnolix.provider.structs.OnlineVideoSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Uri web = Uri.parse("http://127.0.0.1/a.m3u8");

	@Test
	public void playIntentsCarryTheDataCategoryAndExtrasTheirTargetsRead() {
		Uri file = Uri.parse("file:///sdcard/a.mkv");
		assertPlay(IntentUtils.getMoviePlayIntent(context, file), file, "video/*", "video.local");
		assertPlay(IntentUtils.getHomeMoviePlayIntent(context, file), file, "video/*", "video.unrecognized");
		assertPlay(IntentUtils.getMusicPlayIntent(context, "/sdcard/a.mp3"), Uri.parse("file:///sdcard/a.mp3"), "audio/*", "music");
		Intent picture = IntentUtils.getPictureViewIntent(context, "/sdcard/a.jpg");
		assertEquals(Uri.parse("file:///sdcard/a.jpg"), picture.getData());
		assertEquals("image/*", picture.getType());

		OnlineVideoSource video = new OnlineVideoSource();
		video.setMediaId(5);
		Intent online = delivered(IntentUtils.getOnlineVideoPlayIntent(context, web, video));
		assertPlay(online, web, "video/*", "video.online");
		assertEquals(5, ((OnlineVideoSource) online.getParcelableExtra(EvravanIntent.EXTRA_VIDEO_ITEM)).getMediaId());
		assertFalse(IntentUtils.getOnlineVideoPlayIntent(context, web).hasExtra(EvravanIntent.EXTRA_VIDEO_ITEM));

		Intent channel = delivered(IntentUtils.getVideoChannelPlayIntent(context, 7));
		assertEquals(EvravanIntent.ACTION_PLAY_CHANNEL, channel.getAction());
		assertEquals(7, channel.getIntExtra(EvravanIntent.EXTRA_CHANNEL_ID, -1));

		Intent upnp = delivered(IntentUtils.getUpnpStreamIntent(web, video, "video/mp4", 3725));
		assertTrue(upnp.hasCategory(EvravanIntent.CATEGORY_UPNP));
		assertEquals(web, upnp.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("01:02:05", upnp.getStringExtra(EvravanIntent.EXTRA_SEEK_TO));
		assertEquals(5, ((OnlineVideoSource) upnp.getParcelableExtra(EvravanIntent.EXTRA_MEDIA_OBJECT)).getMediaId());
	}

	@Test
	public void catchupIntentSendsTheProgrammeWithTheChannelStreamFromItsStartInSeconds() {
		VideoChannel channel = new VideoChannel();
		channel.setResource(new Resource());
		channel.getResource().setPlayableUri(web);
		EpgItem programme = new EpgItem();
		programme.setScheduledStartTime(1500000000000L);
		Intent catchup = delivered(IntentUtils.getCatchupTvIntent(channel, programme));
		assertTrue(catchup.hasCategory(EvravanIntent.CATEGORY_VIDEO_CATCHUP));
		assertEquals("video/*", catchup.getType());
		Resource sent = ((EpgItem) catchup.getParcelableExtra(EvravanIntent.EXTRA_MEDIA_OBJECT)).getResource();
		assertEquals(web, sent.getPlayableUri());
		assertEquals(1500000000L, sent.getValidityStart());
		assertEquals(0, channel.getResource().getValidityStart());
	}

	@Test
	public void vodIntentTagsTheImportUriWithTheMediaIdAndRefusesWhatItCannotPlay() {
		VodMovie movie = new VodMovie();
		movie.setMediaId(42);
		movie.setResource(new Resource());
		assertNull(IntentUtils.getVodMoviePlayIntent(context, movie));
		movie.getResource().setImportUri(Uri.parse("ref://vod/9"));
		Intent vod = IntentUtils.getVodMoviePlayIntent(context, movie);
		assertPlay(vod, Uri.parse("ref://vod/9?vod_media_id=42"), "video/*", "video.vod");
		movie.getResource().setImportUri(null);
		movie.getResource().setPlayableUri(web);
		movie.getResource().setProtocolType("video/mp4");
		assertPlay(IntentUtils.getVodMoviePlayIntent(context, movie), web, "video/mp4", "video.vod");

		MatrixCursor rows = new MatrixCursor(new String[] {"source_url", "source_type", "vod_media_id"});
		rows.addRow(new Object[] {web.toString(), null, 3});
		rows.addRow(new Object[] {"", "video/mp4", 4});
		rows.moveToFirst();
		assertPlay(IntentUtils.getVodMoviePlayIntent(context, rows), web, "video/*", "video.vod");
		rows.moveToNext();
		assertNull(IntentUtils.getVodMoviePlayIntent(context, rows));
		rows.close();
	}

	private static void assertPlay(Intent intent, Uri data, String type, String category) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(data, intent.getData());
		assertEquals(type, intent.getType());
		assertTrue(intent.hasCategory("com.selnolix.intent.cateogry." + category));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** The intent as its target gets it, through a parcel. */
	private static Intent delivered(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent back = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		back.setExtrasClassLoader(IntentUtilsTest.class.getClassLoader());
		return back;
	}
}
