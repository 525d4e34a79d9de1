/*
 * Keeps an in-memory map of provisioned features, keyed by feature, in step with a content
 * provider. Starting the observer and each change reported on the provider's URI or any URI below
 * it launch the same getter task. Its background step queries the provider and builds a fresh map,
 * and its post-execute step replaces the cached map wholesale and then tells every listener.
 * Lookups read only the cache, so they return null until a first query has completed. Closing
 * cancels the task.
 */
package com.selnolix.observers;

import static com.evravan.provider.wrapper.FeatureProvisioningWrapper.CONTENT_URI;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import com.evravan.provider.wrapper.FeatureProvisioningWrapper;
import com.evravan.provider.wrapper.FeatureProvisioningWrapper.ProvisionFeature;
import com.evravan.provider.wrapper.FeatureProvisioningWrapper.ProvisionFeatureItem;
import com.evravan.util.DebouncedAsyncTask;
import com.evravan.util.DebouncedAsyncTask.Callbacks;

import java.util.HashMap;
import java.util.Map;

public class FeatureProvisioningObserver extends ComigoObserver<FeatureProvisioningObserver.FeatureProvisioningCallback> {
	private static final String TAG = FeatureProvisioningObserver.class.getSimpleName();

	/**
	 * Written only in onPostExecute, where it is cleared and refilled in one step; a null task
	 * result leaves the previous contents in place and sends no notification.
	 */
	private final Map<ProvisionFeature, ProvisionFeatureItem> mProvisionFeaturesMap = new HashMap<ProvisionFeature, ProvisionFeatureItem>();
	
	/**
	 * The second argument is 3 × DateUtils.SECOND_IN_MILLIS = 3000 ms.
	 */
	private final DebouncedAsyncTask mFeatureProvisioningGetterTask = new DebouncedAsyncTask(new Callbacks() {

		@Override
		public void onPreExecute() {
			if (SPEW) { Log.d(TAG, "mFeatureProvisioningGetterTask.onPreExecute()"); }
		}

		@Override
		public void onPostExecute(Object result) {
			if (SPEW) { Log.d(TAG, "mFeatureProvisioningGetterTask.onPostExecute(); result=" + result); }

			// Null means the task was cancelled before querying or the provider returned no
			// cursor; in either case the old cache stays and no listener is called.
			if (result != null) {
				mProvisionFeaturesMap.clear();
				// Raw cast: the result is the HashMap built in doInBackground.
				mProvisionFeaturesMap.putAll((Map)result);
				
				for (FeatureProvisioningCallback listener : getListeners()) {
					listener.onFeatureProvisioningChanged();
				}			
			}
		}

		@Override
		public void onCancel(Object doInBackgroundObj) {	}

		@Override
		public Object doInBackground(DebouncedAsyncTask taskRunner, Object... params) {
			Map<ProvisionFeature, ProvisionFeatureItem> provisionFeaturesMap = null;

			// The cancel flag is checked once, before the query; once past this check the whole
			// cursor is read.
			if (!taskRunner.isCancelled()) {
				final Context context = getContext();
				final Cursor c = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
				if (c != null) {
					
					// Presized from the row count so the map does not grow while it is filled.
					provisionFeaturesMap = new HashMap<ProvisionFeature, ProvisionFeatureItem>(c.getCount());

					while (c.moveToNext()) {
						// Each row becomes an item keyed by its own provisionFeature; if two rows
						// share a feature, the later row replaces the earlier one.
						ProvisionFeatureItem item = FeatureProvisioningWrapper.getProvisionFeature(c, c.getPosition());						
						provisionFeaturesMap.put(item.provisionFeature, item);
					}

					c.close();
				}
			}
			
			return provisionFeaturesMap;
		}
		
	}, DateUtils.SECOND_IN_MILLIS * 3);

	/**
	 * Bound to the main looper, so onChange runs on the main thread whichever thread creates this
	 * observer.
	 */
	private final ContentObserver mFeatureProvisioningObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			// Every change re-runs the full query rather than applying a delta.
			mFeatureProvisioningGetterTask.execute();
		}
	};

	public FeatureProvisioningObserver(Context context) {
		super(context);
	}
	
	public ProvisionFeatureItem getProvisionFeatureItem(ProvisionFeature provisionFeature) {
		assertIsOpen();

		return mProvisionFeaturesMap.get(provisionFeature);
	}

	@Override
	protected void registerObservers(final Context context) {
		// true also delivers notifications for URIs that descend from CONTENT_URI.
		context.getContentResolver().registerContentObserver(CONTENT_URI, true, mFeatureProvisioningObserver);
	}
	
	@Override
	protected void unregisterObservers(final Context context) {
		context.getContentResolver().unregisterContentObserver(mFeatureProvisioningObserver);
	}
	
	@Override
	protected void onStart() {
		// Initial load; without it the cache would stay empty until the first provider change.
		mFeatureProvisioningGetterTask.execute();
	}
	
	@Override
	protected void onClosed() {
		// doInBackground checks isCancelled before querying and returns null once it is set.
		mFeatureProvisioningGetterTask.cancel(true);
	}
	
	
	
	public interface FeatureProvisioningCallback extends ComigoObserverCallback {
		public void onFeatureProvisioningChanged();
	}
}
