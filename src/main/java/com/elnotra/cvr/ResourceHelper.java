/*
 * Looks up resource ids by type and name in the app's own package at run time. initialize must run
 * first, because getResourceId reads the static resources and package name it stores.
 */
package com.elnotra.cvr;

import android.content.res.Resources;

public class ResourceHelper {
	public static Resources resources;
	public static String packageName;

	public static void initialize(android.support.v4.app.FragmentActivity activity) {
		ResourceHelper.resources = activity.getResources();
		ResourceHelper.packageName = activity.getApplicationContext().getPackageName();
	}
	
	public static int getResourceId(String resourceType, String item) {
		return resources.getIdentifier(item, resourceType, packageName);
	}

}
