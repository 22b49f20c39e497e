package com.drabelia.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class NavigationLauncher
{
	/**
	 * Starts turn-by-turn navigation to coordinates ("lat,lng"). If no navigation app takes it,
	 * the user is offered the install prompt instead.
	 */
	public static void navigateTo(String coordinates, Context context)
	{
		try
		{
			Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + coordinates));
			context.startActivity(navIntent);
		}
		catch (Exception e)
		{
			InstallManager.promptToInstall(context, "market://details?id=com.google.android.apps.maps", "Google Maps");
		}
	}
}
