/*
 * Wraps a context to read the running app's version name from its package manager.
 */
package com.evtatro.gap;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class CheckVersion {
	private Context context;

	public CheckVersion(Context context) {
		this.context = context;
	}

	/**
	 * @return 应用的版本名称（AndroidManifest.xml 中的 versionName）
	 */
	public String getVersion() {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// Failing to find the app's own package yields an empty string instead of an
			// exception.
			return "";
		}
	}

}
