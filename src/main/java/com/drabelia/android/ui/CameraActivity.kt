/*
 * Hosts a CameraFragment and passes it its settings. onCreate copies the launching intent's extras
 * onto the fragment under the companion's key strings. When the activity is recreated, it then
 * restores the camera flags from the saved bundle. onSaveInstanceState writes the camera mode flag
 * under the shared key.
 */
package com.drabelia.android.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.drabelia.android.R

class CameraActivity : AppCompatActivity() {
    companion object {
        @JvmField
        var mExistingCustomFieldId = "mExistingCustomFieldId"
        @JvmField
        var mNewCustomFieldSourceId = "newCustomFieldSourceId"
        @JvmField
        var mCustomFieldAttachmentId = "customFieldAttachmentId"
        @JvmField
        var mForceReadonly = "forceReadonly"
        @JvmField
        var mCustomFieldOrder = "customFieldOrder"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // setSupportActionBar must run first; otherwise supportActionBar is null and the !!
        // throws.
        supportActionBar!!.hide()

        // The cast throws unless the layout's R.id.fragment slot holds a CameraFragment.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment) as CameraFragment

        val cameraCallback = intent

        // Absent extras fall back to -1 for the ids and order, false for readonly and null for the
        // attachment id.
        fragment.existingCustomFieldId =
            cameraCallback.getLongExtra(mExistingCustomFieldId, -1)
        fragment.newCustomFieldSourceId =
            cameraCallback.getLongExtra(mNewCustomFieldSourceId, -1)
        fragment.customFieldAttachmentId = cameraCallback.getStringExtra(mCustomFieldAttachmentId)
        fragment.forceReadonly = cameraCallback.getBooleanExtra(mForceReadonly, false)
        fragment.customFieldOrder = cameraCallback.getIntExtra(mCustomFieldOrder, -1)

        // Restore the camera state when the activity is recreated
        if (savedInstanceState != null) {
            fragment.isCameraMode = savedInstanceState.getBoolean(STATE_IS_CAMERA_MODE)
            fragment.isCameraStarted = savedInstanceState.getBoolean(STATE_IS_CAMERA_STARTED)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val fragment = supportFragmentManager.findFragmentById(R.id.fragment) as CameraFragment

        outState.putBoolean(STATE_IS_CAMERA_MODE, fragment.isCameraMode)
    }
}
