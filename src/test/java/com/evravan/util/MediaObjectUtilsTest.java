package com.evravan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.evravan.file.media.Resource;
import com.evravan.file.media.VideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaObjectUtilsTest {
	private final Uri ref = Uri.parse("ref://vod/9");
	private final Uri web = Uri.parse("http://127.0.0.1/a.m3u8");

	@Test
	public void setResourceUriSendsRefToImportAndOtherSchemesToPlayable() {
		Resource res = new Resource();
		MediaObjectUtils.setResourceUri(res, ref);
		assertEquals(ref, res.getImportUri());
		assertNull(res.getPlayableUri());
		MediaObjectUtils.setResourceUri(res, web);
		MediaObjectUtils.setResourceUri(res, null);
		assertEquals(web, res.getPlayableUri());
		assertEquals(ref, res.getImportUri());
	}

	@Test
	public void validObjectNeedsResourceWithUriAndProtocolInfoUnlessWaived() {
		assertFalse(MediaObjectUtils.validateMediaObject(null));
		VideoItem item = new VideoItem();
		assertFalse(MediaObjectUtils.validateMediaObject(item, false));
		item.setResource(new Resource());
		assertFalse(MediaObjectUtils.validateMediaObject(item, false));
		MediaObjectUtils.setResourceUri(item.getResource(), ref);
		assertFalse(MediaObjectUtils.validateMediaObject(item));
		assertTrue(MediaObjectUtils.validateMediaObject(item, false));
		item.getResource().setProtocolInfo("http");
		assertTrue(MediaObjectUtils.validateMediaObject(item));
	}
}
