/*
 * Maps rows of the feature_provisioning URI to ProvisionFeatureItem values. Each value holds the
 * feature string resolved to a ProvisionFeature constant, an integer state and an extra
 * configuration string. The wrapper cannot be instantiated, and getProvisionFeature is its row
 * converter, which uses ProvisionFeature.findByName for the lookup.
 */
package com.evravan.provider.wrapper;

import android.database.Cursor;
import android.net.Uri;

public final class FeatureProvisioningWrapper extends Wrapper {
	
	public final static Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/feature_provisioning");

	public static final String COLUMN_FEATURE = "feature";
	public static final String COLUMN_STATE = "state";
	public static final String COLUMN_EXTRA_CONFIGURATION = "extra_cfg";
	
	public enum ProvisionFeature {
		VIDEO_WALL("video_wall"),
		BROWSER("browser"),
		GAMES_CENTER("games_center"),
		;

		String name;
		ProvisionFeature(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		/**
		 * Matches names without regard to case, so "Browser" gives BROWSER. Returns null for an
		 * unknown name, and for null, since equalsIgnoreCase(null) is false.
		 */
		public static ProvisionFeature findByName(String targetName) {
			ProvisionFeature found = null;
			for(ProvisionFeature feature : ProvisionFeature.values()) {
				if(feature.getName().equalsIgnoreCase(targetName)) {
					found = feature;
					break;
				}
			}
			
			return found;
		}
	}
	
	/**
	 * Immutable holder of one provisioning row, and its feature may be null.
	 */
	public static class ProvisionFeatureItem {

		public final ProvisionFeature provisionFeature;
		public final int state;
		public final String extraConfiguration;

		public ProvisionFeatureItem(ProvisionFeature provisionFeature, int state, String extraConfiguration) {
			this.provisionFeature = provisionFeature;
			this.state = state;
			this.extraConfiguration = extraConfiguration;
		}
		
		@Override
		public String toString() {
			return "ProvisionFeatureItem [provisionFeature=" + provisionFeature
					+ ", state=" + state + ", extraConfiguration="
					+ extraConfiguration + "]";
		}
		
	}
	
	private FeatureProvisioningWrapper() {}
	
	/**
	 * Returns null when the cursor is null or the row is out of range. Missing columns give a null
	 * feature, state 0 and null configuration. An unrecognized feature string still yields an
	 * item, with a null feature.
	 */
	public static ProvisionFeatureItem getProvisionFeature(Cursor c, int row) {
		ProvisionFeatureItem item = null;
		if (c != null && c.moveToPosition(row)) {
			ProvisionFeature feature = null;
			int column = c.getColumnIndex(COLUMN_FEATURE);
			if(column >= 0) {
				String rawFeature = c.getString(column);
				feature = ProvisionFeature.findByName(rawFeature);
			}
			
			int state = 0;
			column = c.getColumnIndex(COLUMN_STATE);
			if(column >= 0) {
				state = c.getInt(column);
			}

			String extraConfiguration = null;
			column = c.getColumnIndex(COLUMN_EXTRA_CONFIGURATION);
			if(column >= 0) {
				extraConfiguration = c.getString(column);
			}

			item = new ProvisionFeatureItem(feature, state, extraConfiguration);
		}
	    
		return item;
	}
	
}
