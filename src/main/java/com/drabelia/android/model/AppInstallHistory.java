/*
 * Records the app's install date and version for serialization. The install date comes from the
 * last-modified time of the installed APK file, and the version fields come from BuildConfig.
 */
package com.drabelia.android.model;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.drabelia.android.BuildConfig;
import com.drabelia.android.ISO8601Serializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public class AppInstallHistory
{
    /**
     * Gives Gson the generic List type, so it can rebuild a list of these from JSON.
     */
    public static Type appInstallList = new TypeToken<List<AppInstallHistory>>() {}.getType();

    @Expose public String install_date;
    @Expose public String versionName;
    @Expose public String versionCode;

    public AppInstallHistory(Context context)
    {
        PackageManager manager = context.getPackageManager();
        Long installDate = null;
        try
        {
            String path = manager.getApplicationInfo("com.drabelia.android", 0).sourceDir;
            File file = new File(path);
            // File.lastModified returns 0 if the file cannot be read, which would give the 1970
            // epoch and not the current time.
            installDate = file.lastModified();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Falls back to now only when the package lookup failed and installDate stayed null.
        this.install_date = ISO8601Serializer.iso8601Date((installDate == null)? new Date() : new Date(installDate));
        this.versionName = BuildConfig.VERSION_NAME;
        this.versionCode = String.valueOf(BuildConfig.VERSION_CODE);
    }
}
