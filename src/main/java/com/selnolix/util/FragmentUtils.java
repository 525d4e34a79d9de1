package com.selnolix.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * 
 * Fragment utils.
 *
 */
public class FragmentUtils {
	
	/**
	 * Add a fragment to the given container, use its class name as tag.
	 * If tag exists, replace the fragment with the new one, if not -
	 * add the fragment.
	 */
	public static void addFragment(Fragment fragment,
			int layoutId, FragmentManager manager) {
		FragmentTransaction transaction = manager.beginTransaction();
		// The class name is the tag, so this finds an instance of the same class in any container,
		// not only layoutId.
		Fragment existing = manager.findFragmentByTag(fragment.getClass().getName());
		if (existing == null) {
			transaction.add(layoutId, fragment, fragment.getClass().getName()).commit();
		}
		else{
			// Remove and add commit in one transaction, so the old and new instances never show
			// together.
			transaction.remove(existing);
			transaction.add(layoutId, fragment, fragment.getClass().getName()).commit();
		}
	}
	

}
