/*
 * Bundle keys for saving and restoring the camera fragment's state.
 */
@file:JvmName("CameraActivityKt")

package com.drabelia.android.ui

internal const val STATE_IS_CAMERA_MODE = "STATE_CAMERA_MODE"
internal const val STATE_IS_CAMERA_STARTED = "STATE_IS_CAMERA_STARTED"
