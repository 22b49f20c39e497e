/*
 * Upgrade data sent by the server, mapped by Gson through android_-prefixed keys.
 * shouldShowUpgradeMessage compares it with the installed version code and the device SDK level.
 */
package com.drabelia.android.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppUpgradeInfo
{
	@SerializedName("android_app_version") @Expose public int app_version;
	@SerializedName("android_os_version") @Expose public int os_version;
	@SerializedName("android_upgrade_url") @Expose public String upgrade_url;

	/**
	 * A no-argument constructor, so Gson can create the object before filling its fields.
	 */
	public AppUpgradeInfo()
	{
	}

	public AppUpgradeInfo(int app_version, int os_version, String upgrade_url)
	{
		this.app_version = app_version;
		this.os_version = os_version;
		this.upgrade_url = upgrade_url;
	}

	public boolean shouldShowUpgradeMessage(Context context)
	{
		int currentVersion;
		try
		{
			// This looks up a fixed package name, so the result depends on that package and not on
			// whichever app is running the code.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.drabelia.nestegg.android", 0);
			currentVersion = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			// With -1, any app_version of 0 or more counts as newer when the package is missing.
			currentVersion = -1;
		}

		// For example, app_version 42 against installed 40 with os_version 21 shows on SDK 28 but
		// not on SDK 19.
		int currentSDK_INT = Build.VERSION.SDK_INT;
		//show only if a newer version exists and this SDK supports it
		return app_version > currentVersion && currentSDK_INT >= os_version;
	}
}
