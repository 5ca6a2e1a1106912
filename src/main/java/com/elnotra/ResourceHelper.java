/*
 * Caches the activity's Resources and package name in static fields, so resource IDs can be looked
 * up by type and name. init must run before getResourceId.
 */
package com.elnotra;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

public class ResourceHelper {
	public static Resources resources;
	public static String packageName;

	public static void init(FragmentActivity activity) {
		resources = activity.getResources();
		packageName = activity.getApplicationContext().getPackageName();
	}

	public static int getResourceId(String pVariableType, String pVariableName) {
	    return resources.getIdentifier(pVariableName, pVariableType, packageName);
	}
}
