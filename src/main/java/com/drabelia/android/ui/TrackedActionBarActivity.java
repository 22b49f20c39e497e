/*
 * Base activity that writes the runtime subclass's simple name to a VWLog custom key for each
 * lifecycle stage, and sets App's focus flag to true on resume and false on pause.
 */
package com.drabelia.android.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.drabelia.android.App;
import com.drabelia.android.util.VWLog;

public class TrackedActionBarActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getClass gives the runtime subclass, so an activity named MainActivity extending this
        // records "MainActivity".
        VWLog.setCustomKey("activity_onCreate", getClass().getSimpleName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        VWLog.setCustomKey("activity_onStart", getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.get().setHasFocus(false);
        VWLog.setCustomKey("activity_onPause", getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.get().setHasFocus(true);
        VWLog.setCustomKey("activity_onResume", getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        VWLog.setCustomKey("activity_onStop", getClass().getSimpleName());
    }
}
