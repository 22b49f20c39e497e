/*
 * Answers permission questions about a fixed set of location, camera and storage permissions. It
 * combines live checks through ContextCompat with the granted and denied sets the app keeps in its
 * preferences. allPermissions joins the three group arrays, and the no-argument checks,
 * missingPermissions and allPermissionsHaveBeenAcceptedOrDenied all work from it.
 * permissionIsPermanentlyDenied and shouldShowRationale take an Activity because they ask the
 * system whether a rationale would be shown.
 */
package com.drabelia.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drabelia.android.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class PermissionsChecker {

    public static final String[] LOCATION_PERMISSIONS =
            new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION};
    public static final String[] CAMERA_PERMISSIONS =
            new String[]{
                    Manifest.permission.CAMERA};
    public static final String[] STORAGE_PERMISSIONS =
            new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE};
    public static String[] allPermissions;

    static {
        // The capacity 4 matches the two location, one camera and one storage permission.
        // allPermissions ends up in the order coarse location, fine location, camera, read
        // external storage.
        List<String> permItems = new ArrayList<>(4);
        permItems.addAll(Arrays.asList(LOCATION_PERMISSIONS));
        permItems.addAll(Arrays.asList(CAMERA_PERMISSIONS));
        permItems.addAll(Arrays.asList(STORAGE_PERMISSIONS));
        allPermissions = permItems.toArray(new String[permItems.size()]);
    }

    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Returns false at the first denied entry. An empty array yields true.
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED)
                return false;

        }
        return true;
    }

    public static boolean hasAllPermissions(Context context) {
        return hasAllPermissions(context, allPermissions);
    }

    public static String[] missingPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : allPermissions) {
            // Tests != GRANTED rather than == DENIED, so it collects every permission that is not
            // granted. The result keeps allPermissions order and is empty when everything is
            // granted.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missingPermissions.add(permission);
        }
        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    public static boolean hasCameraPermissions(Context context) {
        return hasAllPermissions(context, CAMERA_PERMISSIONS);
    }

    public static boolean hasStoragePermissions(Context context) {
        return hasAllPermissions(context, STORAGE_PERMISSIONS);
    }

    public static boolean hasLocationPermissions(Context context) {
        return hasAllPermissions(context, LOCATION_PERMISSIONS);
    }

    public static boolean permissionIsPermanentlyDenied(Activity act, @NonNull String... permissions) {
        // Before API 23 permissions are granted at install time, so none can be permanently
        // denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        Set<String> deniedPermissions = App.prefs().getDeniedPermissions();
        for (String p : permissions) {
            // A permission counts as permanently denied when the app has recorded a denial and the
            // system no longer offers a rationale for it. Returns true at the first such
            // permission.
            if (deniedPermissions.contains(p) && !act.shouldShowRequestPermissionRationale(p)) return
                    true;
        }
        return false;
    }

    public static boolean allPermissionsHaveBeenAcceptedOrDenied() {
        Set<String> acceptedPermissions = App.prefs().getGrantedPermissions();
        Set<String> deniedPermissions = App.prefs().getDeniedPermissions();
        // Uses only the stored sets, not the live grant state. The result becomes true once each
        // entry of allPermissions appears in either set.
        for (String p : allPermissions) {
            if (!acceptedPermissions.contains(p) && !deniedPermissions.contains(p)) {
                return false;
            }
        }
        return true;
    }

    public static boolean shouldShowRationale(Activity act, @NonNull String... permissions) {
        for (String p : permissions) {
            // True if any one of the given permissions would show a rationale. An empty argument
            // list yields false.
            if (ActivityCompat.shouldShowRequestPermissionRationale(act, p)) return true;
        }
        return false;
    }

    public static void launchSettingsPage(Context context) {
        Intent appInfo = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package-scheme Uri points the settings screen at this app's own details page.
        appInfo.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(appInfo);
    }
}
