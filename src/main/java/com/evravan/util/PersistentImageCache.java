package com.evravan.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Simple persistent cache implementation which stores file in a pre-defined folder.
 * Cache limits are enforced after a new file is cached. Writes and cache maintenance run
 * asynchronously on an internal thread pool.
 * 
 */
public class PersistentImageCache {
 
	private static final boolean LOG = false;
	
	private static final String TAG = "comigo.PersistentImageCache";
	
	private static final int MAX_THREADS = 7;
	private static final int CACHE_SIZE_DIFF_THRESHOLD = 200000;
	private static final float CACHE_DELETE_FACTOR = 0.15f;
	
	private static final int MIN_CACHE_SIZE_BYTES = 1000000;
	private static final int DEFAULT_MAX_CACHE_SIZE_BYTES = 50000000;
	private static final long MIN_MAX_CACHE_ENTRY_AGE_MILLIS = 1000 * 60 * 60;
	private static final long DEFAULT_MAX_CACHE_ENTRY_AGE_MILLIS = MIN_MAX_CACHE_ENTRY_AGE_MILLIS * 24 * 7;
	private static final String CACHE_FILE_PREFIX = "__prsst_cache_";
	private static final String CACHE_CTRL_DB_NAME = ".cache_ctrl.db";
	private static final String USER_IMAGES_CACHE_DIR = ".user_images_cache";
	private static final String MEDIA_IMAGES_CACHE_DIR = ".media_images_cache";
	
	private static final int NUM_RETRIES_ON_FAILURE = 5;
	
	private static final String TABLE_CACHE_CTRL = "cache_ctrl";
	private static final String COL_URI = "uri";
	private static final String COL_SIZE_BYTES = "size_bytes";
	private static final String COL_CACHE_PATH = "cache_path";
	private static final String COL_CACHE_TIME = "cache_time";
	
	public static final CacheParams sUserImagesCacheParams = new CacheParams(
			USER_IMAGES_CACHE_DIR, 100000000/*100MB*/, DEFAULT_MAX_CACHE_ENTRY_AGE_MILLIS);
	public static final CacheParams sMediaImagesCacheParams = new CacheParams(
			MEDIA_IMAGES_CACHE_DIR, 200000000/*200MB*/, DEFAULT_MAX_CACHE_ENTRY_AGE_MILLIS);
	
	public static final String PRELOAD_METADATA_FILENAME = "preload_metadata.csv";
		
	private static Map<CacheParams, PersistentImageCache> sCreatedCaches =
			new ConcurrentHashMap<PersistentImageCache.CacheParams, PersistentImageCache>();
		
	private SQLiteDatabase mCacheCtrlDB;
	private ReentrantLock mDBLock = new ReentrantLock();
	private CountDownLatch mSetupCompleteLatch = new CountDownLatch(1);
	
	private CacheParams mCacheParams;
	
	/**
	 * Elements of a PriorityBlockingQueue must be Comparable, so every task handed to mExecutor
	 * has to be a PrioritizedCacheTask. Tasks only wait here once all MAX_THREADS threads are
	 * busy, and a smaller priority number is taken first.
	 */
	private BlockingQueue<Runnable> mCacheTasksQueue = new PriorityBlockingQueue<Runnable>();		
	private ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(
			MAX_THREADS, MAX_THREADS, 0, TimeUnit.SECONDS, mCacheTasksQueue);
	
	private ConcurrentHashMap<URL, FileInputStream> mActiveInputStreams =
			new ConcurrentHashMap<URL, FileInputStream>();
	
	private ConcurrentHashMap<String, CacheEntry> mPersistedEntries =
			new ConcurrentHashMap<String, CacheEntry>();
	// stores the URL of objects which are currently being persisted (asynchronously) to avoid
	// duplicate puts on the same object
	private ConcurrentSkipListSet<String> mPersistInProgress = new ConcurrentSkipListSet<String>();
	
	/**
	 * One generator is seeded per process and shared by all cache instances.
	 */
	private static final Random sRandom = new Random(System.nanoTime());
	
	/**
	 * Structure to hold cache parameters
	 */
	public static class CacheParams {
		public File cacheDir;
		private String mAbsoluteCacheDirStr;
		public int maxCacheSize;
		public long maxEntryAgeMillis;
		private static CacheParams sDefaultParams = null;
		
		public CacheParams(String cacheDirName, int maxCacheSize, long maxEntryAgeMillis) {
			cacheDir = new File(cacheDirName);
			mAbsoluteCacheDirStr = cacheDir.getAbsolutePath();
			
			// Values at or below the minimum fall back to the default rather than to the minimum.
			// For example, 500,000 bytes becomes 50,000,000.
			if (maxCacheSize > MIN_CACHE_SIZE_BYTES) {
				this.maxCacheSize = maxCacheSize;
			} else {
				this.maxCacheSize = DEFAULT_MAX_CACHE_SIZE_BYTES;
			}
			
			// The default age is one hour × 24 × 7, one week, or 604,800,000 ms.
			if (maxEntryAgeMillis > MIN_MAX_CACHE_ENTRY_AGE_MILLIS) {
				this.maxEntryAgeMillis = maxEntryAgeMillis;
			} else {
				this.maxEntryAgeMillis = DEFAULT_MAX_CACHE_ENTRY_AGE_MILLIS;
			}
		}
		
		public CacheParams(CacheParams other) {
			this.cacheDir = other.cacheDir;
			this.mAbsoluteCacheDirStr = other.mAbsoluteCacheDirStr;
			this.maxCacheSize = other.maxCacheSize;
			this.maxEntryAgeMillis = other.maxEntryAgeMillis;
		}
		
		private static synchronized CacheParams createDefault(Context context) {
			if (sDefaultParams == null) {
				sDefaultParams = new CacheParams(context.getCacheDir().getAbsolutePath(),
						DEFAULT_MAX_CACHE_SIZE_BYTES, DEFAULT_MAX_CACHE_ENTRY_AGE_MILLIS);
			}
			return sDefaultParams;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof CacheParams)) return false;
			CacheParams other = (CacheParams) o;
			return (mAbsoluteCacheDirStr.equals(other.mAbsoluteCacheDirStr) &&
					(this.maxCacheSize == other.maxCacheSize) &&
					(this.maxEntryAgeMillis == other.maxEntryAgeMillis));
		}
		
		@Override
		public int hashCode() {
			int part1 = mAbsoluteCacheDirStr.hashCode();
			int retVal = 17;
			retVal = 37 * retVal + part1;
			retVal = 37 * retVal + maxCacheSize;
			// The cast keeps only the low 32 bits of the age. Params that are equal still hash
			// equally.
			retVal = 37 * retVal + (int) (maxEntryAgeMillis & 0xffffffff);
			return retVal;
		}
	}
	
	/**
	 * Simple structure to hold cache entry response
	 */
	public static class CacheResponse {
		public enum CacheResult {
			HIT,
			MISS,
			INTERRUPTED,
			ERROR
		};
		public CacheResult res;
		public Bitmap bmp;
		
		public CacheResponse() {
			// A response starts as ERROR with no bitmap until a result is assigned.
			this.res = CacheResult.ERROR;
			this.bmp = null;
		}
	}
	
	/**
	 * represents a cache entry
	 */
	static class CacheEntry {
		public long id;
		public URL url;
		public String path;
		public long ts;
		public long sizeBytes;
		
		public CacheEntry(long id, URL url, String path, long ts, long sizeBytes) {
			this.id = id;
			this.url = url;
			this.path = path;
			this.ts = ts;
			this.sizeBytes = sizeBytes;
		}
	}
	
	private PersistentImageCache(Context context, CacheParams params) throws IOException,
			IllegalArgumentException 
	{
		if (params == null) {
			throw new IllegalArgumentException("Cache parameters can't be null in CTOR");
		}
		mCacheParams = params;
		if (!mCacheParams.cacheDir.exists()) {
			mCacheParams.cacheDir.mkdirs();
		} else {
			if (!mCacheParams.cacheDir.canWrite()) {
				throw new IllegalArgumentException("Can't write to: " + params.cacheDir);
			}
			if (!mCacheParams.cacheDir.isDirectory()) {
				throw new IllegalArgumentException("Invalid cache dir: " + params.cacheDir);
			}
		}
				
		// The control DB name has no CACHE_FILE_PREFIX, so housekeeping never lists it as an entry
		// file.
		mCacheCtrlDB = SQLiteDatabase.openOrCreateDatabase(
				new File(mCacheParams.cacheDir, CACHE_CTRL_DB_NAME), null);
		
		mCacheCtrlDB.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CACHE_CTRL + " (" +
									BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
									COL_URI + " TEXT NOT NULL, " +
									COL_SIZE_BYTES + " INTEGER DEFAULT -1, " +
									COL_CACHE_PATH + " TEXT DEFAULT -1, " +
									COL_CACHE_TIME + " INTEGER DEFAULT -1," +
									"UNIQUE(" + COL_URI + ") ON CONFLICT FAIL" +
									")");
		
		performInitialSetup();
	}
	
	/**
	 * returns a handle to the PersistentImageCache instance based on the params passed
	 * @param cacheParams either cache parameters or null for default cache parameters
	 * @return the PersistentImageCache instance for these parameters, created if needed
	 */
	public static synchronized PersistentImageCache createPersistentImageCache(
			Context context,
			CacheParams cacheParams) throws IOException, IllegalArgumentException 
	{
		CacheParams usedParams;
		if (cacheParams == null) {
			usedParams = CacheParams.createDefault(context);
		} else {
			usedParams = new CacheParams(cacheParams);
			// The relative cacheDir name is placed under the app cache dir. equals and hashCode
			// still use mAbsoluteCacheDirStr copied from the original params, so the map key
			// depends on the name given, not on this rewritten path.
			usedParams.cacheDir = new File(context.getCacheDir() + File.separator +
					usedParams.cacheDir.getPath());
		}
				
		// This method is synchronized, so the lookup and creation happen once per distinct params.
		PersistentImageCache retCache = sCreatedCaches.get(usedParams);
		if (retCache == null) {
			retCache = new PersistentImageCache(context, usedParams);
			sCreatedCaches.put(usedParams, retCache);
		}
		return retCache;
	}
	
	/**
	 * retrieves a Bitmap object from the cache (synchronously) if one exists
	 * @param url the URL of the object to be fetched
	 * @param bmpOpts decoding options passed to BitmapFactory
	 * @return a CacheResponse object indicating the status of the fetch operation and the returned
	 * 		   Bitmap if successful. The response can indicate a HIT, MISS, INTERRUPTED or ERROR
	 */
	public CacheResponse get(URL url, BitmapFactory.Options bmpOpts) {
		CacheResponse resp = new CacheResponse();
		try {
			// Setup runs asynchronously. An interrupted wait returns ERROR without touching the
			// cache.
			mSetupCompleteLatch.await();
		} catch (InterruptedException e) {
			resp.res = CacheResponse.CacheResult.ERROR;
			return resp;
		}
		CacheEntry cacheEntry = getEntryFromCache(url);
		if (cacheEntry == null) {
			// entry doesn't exist in cache
			resp.res = CacheResponse.CacheResult.MISS;
			resp.bmp = null;
		} else {
			// Read once: a refresh of this entry may change its path while the file is opened.
			String entryPath = cacheEntry.path;
			try {
				File entryFile = new File(entryPath);
				
				FileInputStream bmpIs = new FileInputStream(entryFile);
				// Registering the stream lets interruptURL close it from another thread while it
				// is being decoded.
				mActiveInputStreams.put(url, bmpIs);
				Bitmap bmp;
				try {
					notInterruptedOrThrow();
					bmp = BitmapFactory.decodeStream(bmpIs, null, bmpOpts);
				} finally {
					bmpIs.close();
					mActiveInputStreams.remove(url);
				}
				if (bmp != null) {
					resp.res = CacheResponse.CacheResult.HIT;
				} else {
					// corrupted file
					entryFile.delete();
					
					mDBLock.lock();
					mCacheCtrlDB.delete(TABLE_CACHE_CTRL, COL_URI + "=?", new String[]{
						cacheEntry.url.toString()});
					mDBLock.unlock();
					mPersistedEntries.remove(cacheEntry.url.toString());
					
					resp.res = CacheResponse.CacheResult.ERROR;
				}
				resp.bmp = bmp;
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Couldn't find: " + cacheEntry.path);
				// Only the row still pointing at the missing file goes; a refresh may have moved
				// the row to a new file meanwhile.
				mDBLock.lock();
				try {
					mCacheCtrlDB.delete(TABLE_CACHE_CTRL, COL_URI + "=? AND " + COL_CACHE_PATH + "=?",
							new String[]{cacheEntry.url.toString(), entryPath});
				} finally {
					mDBLock.unlock();
				}
				mPersistedEntries.remove(cacheEntry.url.toString());
				resp.res = CacheResponse.CacheResult.MISS;
				resp.bmp = null;
			} catch (IOException | InterruptedException e) {
				resp.res = CacheResponse.CacheResult.INTERRUPTED;
				resp.bmp = null;
			} catch (Exception e) {
				Log.e(TAG, "get(" + url + ") Error! Unexpected exception!");
				resp.res = CacheResponse.CacheResult.ERROR;
				resp.bmp = null;
			}
			// The age check runs whatever the decode result was. The refresh happens in the
			// background, and the bitmap read here is still returned.
			if (System.currentTimeMillis() - cacheEntry.ts > mCacheParams.maxEntryAgeMillis) {
				handleExpiredEntry(cacheEntry);
			}
		}
		
		return resp;
	}
	
	public CacheResponse get(String urlStr, BitmapFactory.Options bmpOpts) {
		CacheResponse cacheResp;
		try {
			URL url = new URL(urlStr);
			cacheResp = this.get(url, bmpOpts);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Error parsing URL: " + urlStr);
			cacheResp = new CacheResponse();
			cacheResp.res = CacheResponse.CacheResult.ERROR;
			cacheResp.bmp = null;
		}
		return cacheResp;
	}
	
	/**
	 * asynchronously attempt to persist the object at the URL
	 * @param url the URL of the object to be persisted
	 */
	public void put(final URL url) {
		try {
			mSetupCompleteLatch.await();
		} catch (InterruptedException e1) {
			return;
		}
		
		// Holding the lock makes the check and the add one step, so two concurrent puts of the
		// same URL queue only one download.
		synchronized (mPersistInProgress) {
			if (mPersistInProgress.contains(url.toString())) return;
			
			mPersistInProgress.add(url.toString());
		}
		// Only the in-memory map is consulted here, not the database.
		if (existsInCache(url)) {
			Log.e(TAG, "put(" + url + "): Already exists in cache!");
			mPersistInProgress.remove(url.toString());
		} else {
			// Priority 0 runs before expiry refreshes (1) and maintenance tasks (2).
			Runnable putRunnable = new PrioritizedCacheTask(0) {
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					
					long ts = System.currentTimeMillis();
					String filePath = generateUniqueName(url);
					File bmpFile = new File(filePath);
					InputStream is = null;
					FileOutputStream fos = null;
					URLConnection connection;
					try {
						connection = url.openConnection();
						byte[] buf = new byte[65536];
						int bytesRead = -1;
						int totBytesRead = 0;
						is = new BufferedInputStream(connection.getInputStream(), buf.length);
						fos = new FileOutputStream(bmpFile);
						while ((bytesRead = is.read(buf)) != -1) {
							fos.write(buf, 0, bytesRead);
							totBytesRead += bytesRead;
						}
						
						long length = totBytesRead;
						
						// The row is inserted only after the whole body has been written to
						// bmpFile.
						insertPersistedEntry(url.toString(), bmpFile, filePath, length, ts);
					} catch (FileNotFoundException e) {
						Log.e(TAG, "Error! Couldn't create file: " + filePath);
					} catch (IOException ioe) {
						Log.e(TAG, "Encountered IOException while persisting file: " + ioe);
					} finally {
						try {
							if (fos != null) fos.close();
						} catch (IOException e) {
							Log.e(TAG, e.toString());
						}
						try {
							if (is != null) is.close();
						} catch (IOException e) {
							Log.e(TAG, e.toString());
						}
						// The marker is cleared on every outcome, so a later put of the same URL
						// can try again.
						mPersistInProgress.remove(url.toString());
					}
				}
			};
			mExecutor.execute(putRunnable);
		}
		return;
	}
	
	public boolean preloadCache(ZipInputStream zis) {
		try {			
			// we'll need the cache to be ready in order to insert the entries into the cache
			// control database
			mSetupCompleteLatch.await();
			
			String filePrefix = mCacheParams.cacheDir.getAbsolutePath() + File.separator;
			// mapping from URL to the file on the file system so we can populate the database
			Map<String, File> urlToFileMap = new HashMap<String, File>();
			ZipEntry zipEntry = zis.getNextEntry();
			byte[] buf = new byte[1024*128];
			while (zipEntry != null) {
				String entryName = zipEntry.getName();
			
				// first read the metadata file if possible
				if (PRELOAD_METADATA_FILENAME.equals(entryName)) {
					// process each line of the file which has the format: URL<comma>fileName
					BufferedReader metadataReader = new BufferedReader(new InputStreamReader(zis));
					String line;
					while ((line = metadataReader.readLine()) != null) {
						String[] splittedStr = line.split(",");
						urlToFileMap.put(splittedStr[0],
								resolveInCacheDir(filePrefix, splittedStr[1]));
					}
				} else {
					if (zipEntry.isDirectory()) {
						throw new RuntimeException("Zipped preload shouldn't create directories");
					} else {
						FileOutputStream fos = new FileOutputStream(resolveInCacheDir(filePrefix,
								zipEntry.getName()));
						// Each read takes at most 1024 bytes even though buf holds 128K.
						for (int n; (n = zis.read(buf, 0, 1024)) > -1; ) {
				            fos.write(buf, 0, n);
						}
						fos.close();
					}
				}
				zis.closeEntry();
				zipEntry = zis.getNextEntry();
			}
			// This closes the caller's stream as well.
			zis.close();
			
			// we now have a mapping in 'urlToFileMap' from URL->File pointing to the original
			// filename in the zip file.
			// iterate over this map, inserting each entry to the database and cache.
			long ts = System.currentTimeMillis();			
			// Preloaded files keep their zip names, which lack CACHE_FILE_PREFIX, so housekeeping
			// never deletes them as unreferenced.
			for (Map.Entry<String, File> entry : urlToFileMap.entrySet()) {
				String url = entry.getKey();	
				File f = entry.getValue();
				long size = f.length();
				String filePath = f.getAbsolutePath();
				insertPersistedEntry(url, f, filePath, size, ts);
			}
			
			return true;			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private File resolveInCacheDir(String filePrefix, String name) throws IOException {
		File f = new File(filePrefix + name);
		String base = mCacheParams.cacheDir.getCanonicalPath() + File.separator;
		// The separator appended to base stops a sibling such as "<cacheDir>2/x" from passing the
		// prefix test. Canonical paths resolve "..", so an entry named "../x" ends up outside base
		// and is rejected.
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("Entry outside cache dir: " + name);
		}
		return f;
	}
	
	private void insertPersistedEntry(String url, File f, String filePath, long size, long ts)
			throws MalformedURLException 
	{
		ContentValues cvs = new ContentValues();	
		cvs.put(COL_URI, url);
		cvs.put(COL_CACHE_TIME, ts);
		cvs.put(COL_CACHE_PATH, filePath);
		cvs.put(COL_SIZE_BYTES, size);
		
		mDBLock.lock();
		
		int retryCount = 0;
		long id = -1;
		try {
			while (true) {
				try {
					id = mCacheCtrlDB.insertOrThrow(TABLE_CACHE_CTRL, null, cvs);
				} catch (SQLiteConstraintException sqlce) {
					break;
				} catch (SQLException se) {
					// retried below
				}
				retryCount++;
				
				// Any other SQLException is retried, for up to NUM_RETRIES_ON_FAILURE insert
				// attempts in total.
				if (id == -1 && retryCount < NUM_RETRIES_ON_FAILURE) {
					continue;
				} else {
					break;
				}
			}
		} finally {
			mDBLock.unlock();
		}
		if (id == -1) {
			Log.e(TAG, "Error! while trying to persist: " + url);
			// A failed insert leaves no row, so the downloaded or preloaded file is removed to
			// avoid an orphan.
			f.delete();
		} else {
			CacheEntry cacheEntry = new CacheEntry(id, new URL(url), filePath, ts, size);
			mPersistedEntries.put(url.toString(), cacheEntry);
			adjustSize();
		}
	}
	
	public void interruptURL(URL url) {
		FileInputStream fis = mActiveInputStreams.get(url);
		if (fis != null) {
			try {
				// The channel is closed first, then the stream. The map entry is always removed,
				// even when no stream was registered.
				fis.getChannel().close();
				fis.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			} finally {
				mActiveInputStreams.remove(url);
			}
		} else {
			mActiveInputStreams.remove(url);
		}
		return;
	}

	private static void notInterruptedOrThrow() throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
	}
	
	private long getCacheSize() {
		long size = 0;
		// SUM over an empty table yields NULL rather than a row of zero.
		Cursor cursor = mCacheCtrlDB.rawQuery("SELECT SUM(" + COL_SIZE_BYTES +
				") FROM " + TABLE_CACHE_CTRL, null);
		if (cursor.moveToFirst()) size = cursor.getLong(0);
		cursor.close();
		return size;
	}
	
	/**
	 * method which removes entries from the cache if necessary
	 * (asynchronously using an internal thread)
	 */
	private synchronized void adjustSize() {
		try {
			mSetupCompleteLatch.await();
		} catch (InterruptedException e) {
			return;
		}
		// TASK_SIZE_ADJUST is one shared instance, so this check keeps at most one copy waiting in
		// the queue. A copy that is already running has left the queue, so one more can still be
		// queued behind it.
		if (!mCacheTasksQueue.contains(TASK_SIZE_ADJUST)) {
			mExecutor.execute(TASK_SIZE_ADJUST);
		}
	}

	private synchronized void performInitialSetup() {
		mExecutor.execute(TASK_INITIAL_SETUP);
	}
	
	private synchronized void performHouseKeeping() {
		try {
			mSetupCompleteLatch.await();
		} catch (InterruptedException e) {
			return;
		}
		if (!mCacheTasksQueue.contains(TASK_HOUSE_KEEPING)) {
			mExecutor.execute(TASK_HOUSE_KEEPING);
		}
	}
	
	private void handleExpiredEntry(final CacheEntry cacheEntry) {
		try {
			mSetupCompleteLatch.await();
		} catch (InterruptedException e1) {
			return;
		}
		// Marking the URL stops put from starting a second download while the refresh runs.
		mPersistInProgress.add(cacheEntry.url.toString());
		// remove first
		mPersistedEntries.remove(cacheEntry.url.toString());
		
		PrioritizedCacheTask expiryTask = new PrioritizedCacheTask(1) {
			@Override
			public void run() {
				long ts = System.currentTimeMillis();
				Bitmap bitmap = NetUtils.getBitmapFromWeb(cacheEntry.url.toString());
				if (bitmap != null) {
					// set entry's path to be a unique file
					String filePath = generateUniqueName(cacheEntry.url);
					File bmpFile = new File(filePath);
					try {
						FileOutputStream fos = new FileOutputStream(bmpFile);
						
						// The refreshed copy is always stored as JPEG at quality 100, whatever the
						// original format was. Its size is read back from the written file.
						boolean res;
						try {
							res = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						} finally {
							fos.close();
						}
						if (res) {								
							long length = bmpFile.length();
							
							ContentValues cvs = new ContentValues();	
							cvs.put(COL_URI, cacheEntry.url.toString());
							cvs.put(COL_CACHE_TIME, ts);
							cvs.put(COL_CACHE_PATH, filePath);
							cvs.put(COL_SIZE_BYTES, length);

							int rowsAffected = -1;
							mDBLock.lock();
							try {
								// Updating by _id keeps the same row, so only time, path and size
								// change.
								rowsAffected = mCacheCtrlDB.update(TABLE_CACHE_CTRL, cvs, "_id=?",
										new String[]{String.valueOf(cacheEntry.id)});
							} catch (SQLiteException e) {
								// rowsAffected stays -1
							} finally {
								mDBLock.unlock();
							}
							if (rowsAffected < 1) {
								Log.e(TAG, "Error! while trying to refresh: " + cacheEntry.url);
								bmpFile.delete();
							} else {
								// delete the old file and update timestamp, path, and size_bytes
								// then put the entry back into mPersistedEntries
								new File(cacheEntry.path).delete();
								
								cacheEntry.path = filePath;
								cacheEntry.ts = ts;
								cacheEntry.sizeBytes = length;
								
								mPersistedEntries.put(cacheEntry.url.toString(), cacheEntry);
								
								adjustSize();
							}
						}
					} catch (FileNotFoundException e) {
						Log.e(TAG, "Error! Couldn't create file: " + filePath);
					} catch (IOException e) {
						Log.e(TAG, "Error! Couldn't write file: " + filePath);
						bmpFile.delete();
					} finally {
						mPersistInProgress.remove(cacheEntry.url.toString());
					}
				} else {
					mPersistInProgress.remove(cacheEntry.url.toString());
				}
			}
		};
		mExecutor.execute(expiryTask);
	}
	
	/**
	 * check to see if the URL is available in the cache. The calling method needs
	 * to synchronize if it wants atomic invocation of 'existsInCache' and
	 * 'getEntryFromCache'
	 * @return the cache entry if it exists in the cache, null otherwise
	 */
	private CacheEntry getEntryFromCache(URL url) {
		CacheEntry retEntry = mPersistedEntries.get(url.toString());
		
		if (retEntry == null) {
			// check the database
			Cursor cursor = mCacheCtrlDB.query(TABLE_CACHE_CTRL, null, COL_URI + "=?",
					new String[]{url.toString()}, null, null, null);
			
			// this query shouldn't return more than 1 row (uri is UNIQUE)
			if (cursor.moveToFirst()) {
				retEntry = new CacheEntry(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
									url,
									cursor.getString(cursor.getColumnIndex(COL_CACHE_PATH)),
									cursor.getLong(cursor.getColumnIndex(COL_CACHE_TIME)),
									cursor.getLong(cursor.getColumnIndex(COL_SIZE_BYTES)));
				// A row found in the database is also cached in memory for later lookups.
				mPersistedEntries.put(url.toString(), retEntry);
			} else {
				retEntry = null;
			}
			cursor.close();
		}
		return retEntry;
	}

	/**
	 * generates and returns a unique name for an entry that isn't used by any of the existing
	 * files in the cache directory
	 * @return A unique new name that has the URL mixed into it and also cannot clash with existing
	 * file names
	 */
	private synchronized String generateUniqueName(URL url) {
		String retStr = null;
		while (true) {
			retStr = mCacheParams.cacheDir.getAbsolutePath() + File.separator +
					CACHE_FILE_PREFIX + (sRandom.nextLong() ^ url.toString().hashCode());
			if (!(new File(retStr)).exists()) {
				break;
			}
		}
		
		return retStr;
	}
	
	private boolean existsInCache(URL url) {
		return mPersistedEntries.containsKey(url.toString());
	}
	
	// cache setup task which is run immediately after cache construction. Populates the
	// in-memory hash table with the disk entries
	private final PrioritizedCacheTask TASK_INITIAL_SETUP = new PrioritizedCacheTask(0) {
		@Override
		public void run() {
			mDBLock.lock();
			Cursor cursor = mCacheCtrlDB.query(TABLE_CACHE_CTRL, null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					URL url;
					try {
						url = new URL(cursor.getString(cursor.getColumnIndex(COL_URI)));
					} catch (MalformedURLException e) {
						// Rows whose URI no longer parses are skipped and not loaded into memory.
						continue;
					}
					long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
					String path = cursor.getString(cursor.getColumnIndex(COL_CACHE_PATH));
					long ts = cursor.getLong(cursor.getColumnIndex(COL_CACHE_TIME));
					long sizeBytes = cursor.getLong(cursor.getColumnIndex(COL_SIZE_BYTES));
					
					// confirm that the file at 'path' exists - if it does create the CacheEntry and
					// populate the map
					File entryFile = new File(path);
					// Rows whose file has gone missing are left out of memory. Housekeeping
					// removes them from the table.
					if (entryFile.exists()) {
						mPersistedEntries.put(url.toString(), new CacheEntry(id, url, path, ts,
								sizeBytes));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			mDBLock.unlock();
			// The latch opens only after mPersistedEntries is filled and housekeeping has run, so
			// every operation waiting on it sees the disk entries, and no file that a put is
			// still writing, before its row, is taken for an orphan and deleted.
			TASK_HOUSE_KEEPING.run();
			mSetupCompleteLatch.countDown();
		}
	}; // end TASK_INITIAL_SETUP
	
	private final PrioritizedCacheTask TASK_SIZE_ADJUST = new PrioritizedCacheTask(2) {
		@Override
		public void run() {
			// This locks the task object, not the cache, so only runs of this task are serialized
			// against each other.
			synchronized (this) {
				long sizeDiff = getCacheSize() - mCacheParams.maxCacheSize;
				
				// Trimming starts only when the cache is more than CACHE_SIZE_DIFF_THRESHOLD bytes
				// over the limit. It then frees down to CACHE_DELETE_FACTOR below the limit. With
				// a 100,000,000 limit and 100,500,000 stored, sizeDiff is 500,000, so 500,000 +
				// 15,000,000 = 15,500,000 bytes are targeted, oldest cache_time first.
				if (sizeDiff > CACHE_SIZE_DIFF_THRESHOLD) {
					// remove the oldest entries until enough space is freed
					int maxCacheSize = mCacheParams.maxCacheSize;
					try {
						long toRemoveBytes = sizeDiff +
								(long) (maxCacheSize * CACHE_DELETE_FACTOR);
						
						mDBLock.lock();
						Cursor cursor = mCacheCtrlDB.rawQuery("SELECT " + COL_SIZE_BYTES +
								"," + COL_CACHE_PATH + "," + COL_URI + " FROM " +
								TABLE_CACHE_CTRL + " ORDER BY " + COL_CACHE_TIME + " ASC", null);
						if (cursor.moveToFirst()) {
							long bytesToRemoveSoFar = 0;
							
							// for each column that might need to be removed, make a prepared
							// arguments string.
							StringBuilder deleteSB = new StringBuilder("(");
								
							List<String> toDeleteURLs = new ArrayList<String>();
							List<String> toDeleteFiles = new ArrayList<String>();
							do {
								long currSize = cursor.getLong(cursor.getColumnIndex(COL_SIZE_BYTES));
								String path = cursor.getString(cursor.getColumnIndex(COL_CACHE_PATH));
								String urlStr = cursor.getString(cursor.getColumnIndex(COL_URI));

								toDeleteURLs.add(urlStr);
								toDeleteFiles.add(path);
								
								bytesToRemoveSoFar += currSize;
							} while (cursor.moveToNext() &&
									(bytesToRemoveSoFar < toRemoveBytes));
							
							// now we have candidates for removal, remove files before updating db
							if (bytesToRemoveSoFar > sizeDiff) {
								int removeOffset = 0;
								for (int i = 0; i < toDeleteFiles.size(); i++) {
									File f = new File(toDeleteFiles.get(i));
									if (f.delete()) {
										deleteSB.append("?,");
									} else {
										// hopefully this shouldn't happen
										toDeleteURLs.remove(i - removeOffset);
										removeOffset++;
									}
								}
								// update the string builder to close the parenthesis
								deleteSB.setCharAt(deleteSB.length() - 1, ')');
														
								if (toDeleteURLs.size() > 0) {
									int retryCount = 0;
									while (true) {
										boolean success;
										try {
											mCacheCtrlDB.delete(TABLE_CACHE_CTRL,
													COL_URI + " IN " + deleteSB.toString(),
													toDeleteURLs.toArray(new String[
													            	toDeleteURLs.size()]));
											for (String urlStr : toDeleteURLs) {
												mPersistedEntries.remove(urlStr);
											}
											success = true;
										} catch (SQLException se) {
											Log.e(TAG, "sizeAdjust: Error! " +
													se + " Retries: " + retryCount);
											retryCount++;
											success = false;
										}
										if (!success && retryCount < NUM_RETRIES_ON_FAILURE) {
											continue;
										}
										
										// After NUM_RETRIES_ON_FAILURE failed deletes, the
										// database and disk may disagree, so a full housekeeping
										// pass is queued.
										if (!success) {
											// something isn't right with the cache, do clean up !!
											performHouseKeeping();
										}
										break;
									}
								}
							}
						}
						cursor.close();
					} finally {
						mDBLock.unlock();
					}
				} // end if size check
			}
		}
	}; // end TASK_SIZE_ADJUST
	
	// cache cleanup task which runs after the initial setup and when a size adjustment fails;
	// removes entries from the cache file system and database which are out of sync
	private final PrioritizedCacheTask TASK_HOUSE_KEEPING = new PrioritizedCacheTask(2) {
		@Override
		public void run() {
			try {
				mDBLock.lock();
				mCacheCtrlDB.beginTransaction();
				List<String> toDelIds = new ArrayList<String>();
				HashMap<String, Boolean> currFiles = new HashMap<String, Boolean>();
				FilenameFilter onlyCacheEntries = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.startsWith(CACHE_FILE_PREFIX);
					}
				};
				// File.list returns null when the directory can't be listed. The resulting
				// exception lands in the catch, and the transaction ends without being marked
				// successful, so it is rolled back.
				for (String fileName : mCacheParams.cacheDir.list(onlyCacheEntries)) {
					fileName = mCacheParams.cacheDir.getAbsolutePath() + File.separator + fileName;
					currFiles.put(fileName, false);
				}
				
				Cursor cursor = mCacheCtrlDB.query(TABLE_CACHE_CTRL,
						new String[]{BaseColumns._ID, COL_CACHE_PATH, COL_URI},
						null, null, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
						String path = cursor.getString(cursor.getColumnIndex(COL_CACHE_PATH));
						
						File f = new File(path);
						if (!f.exists()) {
							// collect 'id' and delete later
							toDelIds.add(String.valueOf(id));
							mPersistedEntries.remove(cursor.getString(cursor.getColumnIndex(COL_URI)));
						} else {
							// put returns null when path was not among the listed prefixed files,
							// for example a preloaded file. Removing it again keeps currFiles
							// limited to prefixed files. Any of those still false afterwards has
							// no row and is deleted below.
							Object retVal = currFiles.put(path, true);
							if (retVal == null) {
								currFiles.remove(path);
							}
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
				int delIDsSize = toDelIds.size();
				StringBuilder deleteSB = new StringBuilder("(");
				if (delIDsSize > 0) {
					for (int i = 0; i < delIDsSize; i++) {
						deleteSB.append("?").append(",");
					}
					deleteSB.setCharAt(deleteSB.length() - 1, ')');
					
					mCacheCtrlDB.delete(TABLE_CACHE_CTRL, BaseColumns._ID + " IN " +
							deleteSB.toString(), toDelIds.toArray(new String[delIDsSize]));
				}
				
				for (Map.Entry<String, Boolean> entry : currFiles.entrySet()) {
					if (!entry.getValue()) {
						// file is unused, delete
						String fileName = entry.getKey();
						File f = new File(fileName);
						f.delete();
					}
				}
				mCacheCtrlDB.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, "Error! Unexpected exception " + e);
				e.printStackTrace();
			} finally {
				mDBLock.unlock();
				if (mCacheCtrlDB.inTransaction()) mCacheCtrlDB.endTransaction();
			}
		}
	}; // end TASK_HOUSE_KEEPING
	
	/**
	 * Base class of cache tasks which allows sorting based on priority
	 */
	private static abstract class PrioritizedCacheTask implements Runnable,
		Comparable<PrioritizedCacheTask> 
	{		
		// priority determines execution order
		// (priority 1 runs before priority 2)
		private int mPriority = 0;
		
		public PrioritizedCacheTask(int priority) {
			mPriority = priority;
		}
		
		@Override
		public int compareTo(PrioritizedCacheTask another) {
			int anotherPriority = another.getPriority();
			// Equal priorities compare as 0, so their relative order in the queue is not defined.
			return mPriority == anotherPriority ? 0 : (mPriority > anotherPriority ? 1 : -1);
		}
		
		private int getPriority() {
			return mPriority;
		}
		
		@Override
		public abstract void run();
	}
	
	@Override
	protected void finalize() throws Throwable {
		mDBLock.lock();
		mCacheCtrlDB.close();
		mDBLock.unlock();
		super.finalize();
	}
}
