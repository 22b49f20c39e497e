/*
 * Shows whether camera, location and storage permissions are held, then moves the user on to
 * MainActivity. updatePermissionsStatus sets up the screen on each refresh. The next button opens
 * system settings when a permission is permanently denied, and otherwise requests the missing
 * permissions. A skip button appears only once a denial has been recorded in prefs. When the
 * permission result comes back, grants and denials are recorded in prefs and MainActivity is
 * launched whatever the outcome.
 */
package com.drabelia.android.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.util.PermissionsChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom {@link com.drabelia.android.ui.TrackedActionBarActivity} that shows the status of the
 * app's runtime permissions and lets the user request them.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionsActivity extends TrackedActionBarActivity {

  /**
   * Ties the result callback to the request made in requestPermissions; results with any other
   * code are ignored.
   */
  private static final int REQUEST_CODE_PERMISSIONS = 8888;

  @BindView(R.id.permissions_status_location)
  TextView statusLocation;

  @BindView(R.id.permissions_status_camera)
  TextView statusCamera;

  @BindView(R.id.permissions_status_storage)
  TextView statusStorage;

  @BindView(R.id.permissions_go_to_settings_text)
  TextView gotoSettingsText;

  @BindView(R.id.permissions_next_button)
  Button nextButton;

  @BindView(R.id.permissions_nope_button)
  Button nopeButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_permissions);
    ButterKnife.bind(this);

    updatePermissionsStatus();
  }

  private void updatePermissionsStatus() {
    // The next button's listener is chosen again on each refresh, so after a denial it can switch
    // from requesting to opening settings.
    if (PermissionsChecker.permissionIsPermanentlyDenied(this, PermissionsChecker.allPermissions)) {
      gotoSettingsText.setVisibility(View.VISIBLE);
      nextButton.setOnClickListener(new LaunchSettingsListener());
    } else {
      gotoSettingsText.setVisibility(View.INVISIBLE);
      nextButton.setOnClickListener(new RequestPermissionsAndLaunchAppListener());

    }

    setPermissionsStatus(statusCamera, PermissionsChecker.hasCameraPermissions(this));
    setPermissionsStatus(statusLocation, PermissionsChecker.hasLocationPermissions(this));
    setPermissionsStatus(statusStorage, PermissionsChecker.hasStoragePermissions(this));

    // The skip button depends on recorded denials, not on current grants, so it stays hidden until
    // a denial is saved.
    if (App.prefs().getDeniedPermissions().isEmpty()) {
      nopeButton.setVisibility(View.INVISIBLE);
    } else {
      nopeButton.setVisibility(View.VISIBLE);
      nopeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          launchMainActivity();
        }
      });
    }
    nextButton.requestFocus();
  }

  private void setPermissionsStatus(TextView status, boolean hasPermission) {
    // A missing permission shows empty text rather than a denial label; getColor(int) needs API
    // 23, which the TargetApi annotation covers.
    if (hasPermission) {
      status.setText("GRANTED");
      status.setTextColor(getColor(R.color.green_700));
    } else {
      status.setText(null);
      status.setTextColor(getColor(R.color.green_700));
    }
  }

  /**
   * This no-argument method is the screen's own entry point, and the two-argument call below is
   * the platform request. When nothing is missing it skips the prompt and goes straight on.
   */
  public void requestPermissions() {
    String[] missingPermissions = PermissionsChecker.missingPermissions(this);
    if (missingPermissions.length == 0) {
      launchMainActivity();
    } else {
      // The permissions are recorded as requested before the prompt is shown.
      App.prefs().addRequestedPermissions(missingPermissions);
      requestPermissions(PermissionsChecker.missingPermissions(this), REQUEST_CODE_PERMISSIONS);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // The screen is refreshed first, though launchMainActivity below finishes it when the request
    // code matches.
    updatePermissionsStatus();
    List<String> grantedPermissions = new ArrayList<>();
    List<String> deniedPermissions = new ArrayList<>();
    if (requestCode == REQUEST_CODE_PERMISSIONS) {
      // permissions and grantResults are parallel arrays, so index i pairs a name with its result.
      // An empty array, as when the prompt is interrupted, records nothing but still launches
      // MainActivity.
      for (int i = 0; i < permissions.length; i++) {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          deniedPermissions.add(permissions[i]);
        } else {
          grantedPermissions.add(permissions[i]);
        }
      }

      if (deniedPermissions.size() > 0) {
        App.prefs().addDeniedPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]));
      }
      if (grantedPermissions.size() > 0) {
        App.prefs().addGrantedPermissions(grantedPermissions.toArray(new String[grantedPermissions.size()]));
      }

      launchMainActivity();

    }
  }

  private void launchMainActivity() {
    startActivity(new Intent(this, MainActivity.class));
    finish();
  }

  private class RequestPermissionsAndLaunchAppListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      requestPermissions();
    }
  }

  private class LaunchSettingsListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      PermissionsChecker.launchSettingsPage(PermissionsActivity.this);
    }
  }


}
