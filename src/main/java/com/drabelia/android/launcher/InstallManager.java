/*
 * Static helpers for opening a store page for a missing app and checking what is installed.
 * promptToInstall shows a yes/no dialog, and only the yes button calls installPackage with the
 * store URI. installPackage fires an ACTION_VIEW intent, and if starting it throws, it shows a
 * dialog that says the store is not available. packageExists and actionAvailable ask the
 * PackageManager, so callers can check before launching.
 */
package com.drabelia.android.launcher;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.drabelia.android.R;

import java.util.List;

public class InstallManager
{
	public static void promptToInstall(Context ctx, String marketURI, String appName)
	{

		// Final copies, so the anonymous listener below can capture them.
		final Context ctx2 = ctx;
		final String marketURI2 = marketURI;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case DialogInterface.BUTTON_POSITIVE:
						installPackage(ctx2, marketURI2); //open market
						dialog.dismiss();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
				}
				// Runs whatever button was pressed, so the dialog closes even for buttons the
				// switch does not handle.
				dialog.dismiss();
			}
		};

		// Title and message both start with the app name, such as "Street View" plus the localized
		// text.
		new AlertDialog.Builder(ctx).setMessage(appName + " " + ctx.getResources().getString(R.string.dlg_not_available))
		                                .setPositiveButton(R.string.btn_install_yes, dialogClickListener)
		                                .setNegativeButton(R.string.btn_install_no, dialogClickListener)
		                                .setTitle(
				                                appName + " " + ctx.getResources().getString(R.string.dlg_title_not_available)
		                                             )
		                                .show();
	}

	public static void installPackage(Context context, String uri)
	{
		// startActivity throws ActivityNotFoundException when no app can view the URI, such as a
		// market: link with no store installed; the catch turns that into a message dialog.
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			context.startActivity(i);
		}
		catch (Exception e)
		{
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			};
			new AlertDialog.Builder(context).setMessage(R.string.dlg_market_not_available_text)
			                                .setNeutralButton(R.string.btn_close, dialogClickListener)
			                                .setTitle(R.string.dlg_market_not_available_title)
			                                .show();
		}
	}

	public static boolean packageExists(Context context, String targetPackage)
	{
		try
		{
			// Only the exception matters here, since getPackageInfo throws NameNotFoundException
			// when the package is not installed.
			context.getPackageManager().getPackageInfo(targetPackage, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
		return true;
	}

	public static boolean actionAvailable(Context context, String action)
	{
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
		// what a plain startActivity with this intent can reach.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return list.size() > 0;
	}
}
