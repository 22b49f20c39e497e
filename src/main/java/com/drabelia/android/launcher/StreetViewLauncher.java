/*
 * Opens Street View at a point through a google.streetview intent, and offers to install Street
 * View through InstallManager if launching fails.
 */
package com.drabelia.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewLauncher
{
	public static void streetView(LatLng latLng, Context context)
	{

		try
		{
			String latitude = Double.toString(latLng.latitude);
			String longitude = Double.toString(latLng.longitude);
			String coordinates = latitude + "," + longitude;
			// For example, latitude 51.5 and longitude -0.12 give
			// google.streetview:cbll=51.5,-0.12.
			Uri streetMap = Uri.parse("google.streetview:cbll=" + coordinates);
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, streetMap);
			context.startActivity(mapIntent);
		}
		catch (Exception e)
		{
			// Any exception lands here, including a null latLng, and not just a missing app.
			InstallManager.promptToInstall(context, "market://details?id=com.google.android.street", "Street View");
		}
	}
}
