package com.evravan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import com.evravan.util.ImageDownloaderBinder.Callbacks;
import com.evravan.util.PersistentImageCache.CacheParams;
import com.evravan.util.PersistentImageCache.CacheResponse.CacheResult;
import com.selnolix.search.ExtendedSearchUtils;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderBinderTest {
	private static final Map<String, byte[]> served = new ConcurrentHashMap<>();
	private static final Map<String, Integer> hits = new ConcurrentHashMap<>();
	private static HttpServer server;
	private final Context context = RuntimeEnvironment.getApplication();
	private final Bitmap loading = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);

	@BeforeClass
	public static void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			byte[] body = served.get(path);
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void downloadBindsThroughCallbacksThenAnswersFromMemoryAndFailuresShowTheFallback() throws Exception {
		served.put("/red.png", png(Color.RED, 0));
		ImageDownloaderBinder binder = new ImageDownloaderBinder(context, loading, Callbacks.imageViewCallbacks);
		ImageView first = download(binder, "/red.png");
		assertNull(shown(first));
		assertEquals(Color.RED, await(first).getPixel(1, 1));
		binder.clearCache();
		assertEquals(Color.RED, shown(download(binder, "/red.png")).getPixel(1, 1));

		binder.setInFastScroll(true);
		ImageView missing = download(binder, "/missing.png");
		assertNull(hits.get("/missing.png"));
		binder.setInFastScroll(false);
		assertEquals(loading, await(missing));
		assertEquals(1, (int) hits.get("/red.png"));
		assertEquals(1, (int) hits.get("/missing.png"));
	}

	@Test
	public void persistentCacheStoresDownloadsAndServesPreloadedImagesWithoutTheNetwork() throws Exception {
		served.put("/green.png", png(Color.GREEN, 0));
		CacheParams params = new CacheParams("bind_cache", 2000000, 7200000);
		ImageDownloaderBinder binder = new ImageDownloaderBinder(context, loading, Callbacks.imageViewCallbacks, params);
		assertEquals(Color.GREEN, await(download(binder, "/green.png")).getPixel(1, 1));
		PersistentImageCache cache = PersistentImageCache.createPersistentImageCache(context, params);
		assertEquals(Color.GREEN, awaitHit(cache, url("/green.png")).getPixel(1, 1));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(PersistentImageCache.PRELOAD_METADATA_FILENAME));
			out.write((url("/pre1.png") + ",a.png\n" + url("/pre2.png") + ",b.png\n").getBytes());
			out.putNextEntry(new ZipEntry("a.png"));
			out.write(png(Color.BLUE, 0));
			out.putNextEntry(new ZipEntry("b.png"));
			out.write(png(Color.YELLOW, 0));
		}
		boolean[] preloaded = new boolean[1];
		Thread worker = new Thread(() -> preloaded[0] = binder.preloadPersistentCache(
				new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))));
		worker.start();
		worker.join();
		assertTrue(preloaded[0]);
		assertEquals(Color.BLUE, await(download(binder, "/pre1.png")).getPixel(1, 1));
		binder.loadFromPersistentToMemCache(new String[] {url("/pre2.png")});
		assertEquals(Color.YELLOW, shown(download(binder, "/pre2.png")).getPixel(1, 1));
		assertTrue(hits.get("/pre1.png") == null && hits.get("/pre2.png") == null);
	}

	@Test
	public void expiredEntriesRefreshAndTrimDropsTheOldestOnesWhichCanBeStoredAgain() throws Exception {
		served.put("/fresh.png", png(Color.RED, 0));
		served.put("/stale.png", png(Color.RED, 500000));
		PersistentImageCache first = PersistentImageCache.createPersistentImageCache(context,
				new CacheParams("trim_cache", 1000001, 7200000));
		first.put(new URL(url("/fresh.png")));
		first.put(new URL(url("/stale.png")));
		awaitHit(first, url("/fresh.png"));
		awaitHit(first, url("/stale.png"));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(context.getCacheDir(), "trim_cache/.cache_ctrl.db")
				.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE cache_ctrl SET cache_time = 0");
		db.close();

		// Opened again with other limits, the cache reads both entries as long expired.
		PersistentImageCache cache = PersistentImageCache.createPersistentImageCache(context,
				new CacheParams("trim_cache", 1000002, 7200000));
		served.put("/fresh.png", png(Color.BLUE, 0));
		served.remove("/stale.png");
		assertEquals(Color.RED, cache.get(url("/fresh.png"), null).bmp.getPixel(1, 1));
		assertEquals(Color.RED, cache.get(url("/stale.png"), null).bmp.getPixel(1, 1));
		// The refreshed copy is stored as JPEG, so its blue is near, not exactly, 0xFF.
		awaitTrue(() -> Color.blue(cache.get(url("/fresh.png"), null).bmp.getPixel(1, 1)) > 0xF0);

		served.put("/big1.png", png(Color.GREEN, 500000));
		served.put("/big2.png", png(Color.GREEN, 500000));
		cache.put(new URL(url("/big1.png")));
		awaitHit(cache, url("/big1.png"));
		cache.put(new URL(url("/big2.png")));
		awaitTrue(() -> cache.get(url("/big1.png"), null).res == CacheResult.MISS);
		assertEquals(CacheResult.MISS, cache.get(url("/stale.png"), null).res);
		assertEquals(CacheResult.HIT, cache.get(url("/big2.png"), null).res);

		served.put("/stale.png", png(Color.YELLOW, 0));
		// A put is refused while the failed refresh of that URL still ends, so it is asked again.
		awaitTrue(() -> {
			cache.put(new URL(url("/stale.png")));
			return cache.get(url("/stale.png"), null).res == CacheResult.HIT;
		});
		assertEquals(Color.YELLOW, cache.get(url("/stale.png"), null).bmp.getPixel(1, 1));
	}

	@Test
	public void digitsBindTheDrawableOfThatIdAndUrlsStillDownload() throws Exception {
		served.put("/white.png", png(Color.WHITE, 0));
		ResourceSupportedImageDownloaderBinder binder = new ResourceSupportedImageDownloaderBinder(context,
				loading, Callbacks.imageViewCallbacks);
		// Search suggestions carry their category icon as a drawable id in digits.
		ImageView icon = new ImageView(context);
		binder.download(String.valueOf(ExtendedSearchUtils.getCategoryIconId(ExtendedSearchUtils.SEARCH_CATEGORY_CHANNELS)), icon);
		assertEquals(0xFF1E88E5, shown(icon).getPixel(5, 5));
		assertEquals(Color.WHITE, await(download(binder, "/white.png")).getPixel(1, 1));
	}

	@Test
	public void aLateFailureOfAnEarlierUrlDoesNotReplaceTheImageBoundSince() throws Exception {
		ResourceSupportedImageDownloaderBinder binder = new ResourceSupportedImageDownloaderBinder(context,
				loading, Callbacks.imageViewCallbacks);
		ImageView icon = download(binder, "/gone.png");
		AsyncTask<?, ?, ?> task = ((ImageDownloaderBinder.DownloadedDrawable) icon.getDrawable()).getBitmapDownloaderTask();
		binder.download(String.valueOf(ExtendedSearchUtils.getCategoryIconId(ExtendedSearchUtils.SEARCH_CATEGORY_CHANNELS)), icon);
		Bitmap bound = shown(icon);
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(bound, shown(icon));
	}

	@Test
	public void aCachedImageWhoseFileWentMissingIsStoredAgain() throws Exception {
		served.put("/lost.png", png(Color.RED, 0));
		PersistentImageCache cache = PersistentImageCache.createPersistentImageCache(context,
				new CacheParams("lost_cache", 2000000, 7200000));
		cache.put(new URL(url("/lost.png")));
		awaitHit(cache, url("/lost.png"));
		for (File file : new File(context.getCacheDir(), "lost_cache").listFiles()) {
			if (file.getName().startsWith("__prsst_cache_")) assertTrue(file.delete());
		}
		assertEquals(CacheResult.MISS, cache.get(url("/lost.png"), null).res);
		cache.put(new URL(url("/lost.png")));
		assertEquals(Color.RED, awaitHit(cache, url("/lost.png")).getPixel(1, 1));
	}

	private ImageView download(ImageDownloaderBinder binder, String path) {
		ImageView view = new ImageView(context);
		binder.download(url(path), view);
		return view;
	}

	private static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** A 4x3 PNG of one colour, followed by that many padding bytes. */
	private static byte[] png(int color, int padding) throws Exception {
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 4; x++) for (int y = 0; y < 3; y++) image.setRGB(x, y, color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		out.write(new byte[padding]);
		return out.toByteArray();
	}

	private static Bitmap shown(ImageView view) {
		Drawable shown = view.getDrawable();
		return shown instanceof BitmapDrawable && !(shown instanceof ImageDownloaderBinder.DownloadedDrawable)
				? ((BitmapDrawable) shown).getBitmap() : null;
	}

	private static Bitmap await(ImageView view) throws Exception {
		awaitTrue(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return shown(view) != null;
		});
		return shown(view);
	}

	private static Bitmap awaitHit(PersistentImageCache cache, String url) throws Exception {
		awaitTrue(() -> cache.get(url, null).res == CacheResult.HIT);
		return cache.get(url, null).bmp;
	}

	private static void awaitTrue(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (condition.call()) return;
			Thread.sleep(50);
		}
		fail("condition not met in 10 s");
	}
}
