/*
 * Request codes, permission arrays and a shared zoom attacher, which is mutable file-level state.
 */
package com.drabelia.android.ui

import android.Manifest
import uk.co.senab.photoview.PhotoViewAttacher

private const val CAMERA_PERMISSIONS_CODE = 10
private const val IMAGE_PICK_CODE = 1000
private const val GALLERY_PERMISSIONS_CODE = 1001
private const val FIND_FILE_REQUEST_CODE = 45124

internal val CAMERA_PERMISSIONS = arrayOf<String>(Manifest.permission.CAMERA)
internal val GALLERY_PERMISSIONS = arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE)

/**
 * Starts null, so every use must handle the unset case.
 */
internal var attacher: PhotoViewAttacher? =
    null // helps w/zooming
