/*
 * Shows, captures, imports, shares and deletes the single image or PDF attached to one custom
 * field, working either from a stored database row or from a folder named by an attachment id for
 * a field that has no row yet. onActivityCreated binds the views, loads the row, decides
 * allowEditing, then loads the file from disk or starts a download service; toggleViews then
 * chooses between the viewer and the camera preview. Captured photos and picked files go to
 * ProcessImageService, and its results come back as local broadcasts to the receiver built in
 * setupReceiver. That receiver saves the resulting mime type, removes files of the other type and
 * finishes the activity after a short delay. hasImage, isCameraMode, customField and allowEditing
 * are shared by every path, and they must be set before toggleViews reads them.
 */
package com.drabelia.android.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.snackbar.Snackbar
import com.otaliastudios.cameraview.BitmapCallback
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Flash
import com.drabelia.android.App
import com.drabelia.android.ConditionalLog
import com.drabelia.android.R
import com.drabelia.android.db.Daos
import com.drabelia.android.db.dao.CustomFieldDao
import com.drabelia.android.events.CustomFields
import com.drabelia.android.model.CustomField
import com.drabelia.android.model.Hazard
import com.drabelia.android.model.ImageCustomFieldUpdate
import com.drabelia.android.model.Job
import com.drabelia.android.service.DestinationBuilder
import com.drabelia.android.service.GeolocateUpdatesService
import com.drabelia.android.service.ImageDownloadService
import com.drabelia.android.service.PDFDownloadService
import com.drabelia.android.service.ProcessImageService
import com.drabelia.android.util.CustomFieldFileManager
import com.drabelia.android.util.JobStateChecker
import com.drabelia.android.util.PrefsHelper
import com.drabelia.android.util.Util
import com.drabelia.android.util.VWLog

import java.io.File
import java.io.FileOutputStream
import java.sql.SQLException

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.apache.commons.io.FileUtils
import org.greenrobot.eventbus.EventBus

import uk.co.senab.photoview.PhotoViewAttacher

class CameraFragment : BaseFragment() {

    private lateinit var cameraViewButtons: LinearLayout
    private lateinit var cameraFlashButton: ImageButton

    private lateinit var captureButton: ImageButton
    private lateinit var cameraView: CameraView
    private lateinit var imageView: ImageView
    private lateinit var pdfView: PDFView
    private lateinit var cameraButton: ImageButton

    private lateinit var shareButton: ImageButton

    private lateinit var addButton: ImageButton
    private lateinit var deleteButton: ImageButton
    /**
     * True once an image or PDF for the field is on screen or its download has started;
     * toggleViews and the back-key handler use it to choose between the viewer and the camera.
     */
    var hasImage: Boolean = false
    private lateinit var imageViewButtons: LinearLayout

    private lateinit var progressBar: ProgressBar
    /**
     * Set when the user asks to retake while a file exists, so the camera shows over it. It is
     * saved in onSaveInstanceState so a recreated fragment comes back to the same mode.
     */
    var isCameraMode: Boolean = false

    /**
     * Guards startCamera so the lifecycle binding and capture listener are set up only once,
     * although toggleViews and onStart may call prepareCamera many times.
     */
    var isCameraStarted: Boolean = false

    /**
     * Stays null when no row is found for either id; the new-field flow then works only from
     * customFieldAttachmentId.
     */
    @JvmField var customField: CustomField? = null
    @JvmField var startable: Boolean = false
    @JvmField var allowEditing: Boolean = false
    /**
     * Name of the folder under the upload directory used for a field without a row;
     * loadImageForNewField looks for large.jpg and thumb.jpg inside it.
     */
    @JvmField var customFieldAttachmentId: String? = null
    /**
     * A value above zero selects a row to copy in setupForExistingField's counterpart,
     * setupForNewField; -1 means none.
     */
    @JvmField var newCustomFieldSourceId: Long = -1
    /**
     * A value above zero selects the existing-row path throughout (setup, loading, processing and
     * the download-success reload); -1 selects the new-field path.
     */
    @JvmField var existingCustomFieldId: Long = -1
    /**
     * Sent back to the calling activity as custom_field_order when the image of a field without a
     * row is deleted.
     */
    @JvmField var customFieldOrder: Int = -1

    // When set, editing stays disabled even if the job would allow it
    @JvmField var forceReadonly: Boolean = false

    /**
     * Holds the one registered local receiver; setupReceiver always tears down the previous one
     * first, so no more than one is registered at a time.
     */
    private var receiver: BroadcastReceiver? = null

    @JvmField val TAG: String = "CameraFragment"

    companion object {
        @JvmStatic
        fun newInstance(): CameraFragment {
            return CameraFragment().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.camera_fragment, container, false)
    }

    /**
     * Only the camera mode is saved; the field, flags and file state are rebuilt from the database
     * and disk in onActivityCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isCameraMode", isCameraMode)
    }

    /**
     * The order of steps matters: views are bound first, the receiver is registered before any
     * download can start, the data setup sets allowEditing before the buttons read it, and
     * toggleViews needs hasImage.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            isCameraMode = savedInstanceState.getBoolean("isCameraMode")
        }
        cameraFlashButton =  requireView().findViewById(R.id.camera_flash_button)
        cameraViewButtons = requireView().findViewById(R.id.camera_view_buttons)
        cameraView = requireView().findViewById(R.id.camera_kit_view)
        imageView = requireView().findViewById(R.id.image_view)
        pdfView = requireView().findViewById(R.id.pdf_view)

        captureButton = requireView().findViewById(R.id.capture_button)
        shareButton = requireView().findViewById(R.id.share_button)

        addButton = requireView().findViewById(R.id.add_button)
        deleteButton = requireView().findViewById(R.id.delete_button)
        cameraButton = requireView().findViewById(R.id.camera_button)

        progressBar = requireView().findViewById(R.id.camera_progress_bar)

        progressBar.visibility = View.GONE

        // Only still pictures are taken, so audio capture is turned off on the camera view.
        cameraView.audio = Audio.OFF

        attacher = PhotoViewAttacher(imageView)


        // Registered before loading because loadImageForExistingField may start
        // PDFDownloadService, and its success broadcast has to find a receiver.
        setupReceiver()


        // Setup data
        if (existingCustomFieldId > 0) {
            setupForExistingField()
            hasImage = loadImageForExistingField()
        } else {
            setupForNewField()
            hasImage = loadImageForNewField()
        }
        toggleViews()

        updateCameraButton()

        // PDF fields share vworkfile.pdf from the field's folder, and image fields share the full
        // image. Each file is turned into a FileProvider URI with the authority packageName +
        // ".provider" so the receiving app can read it. If no file is present, nothing is shared.
        shareButton.setOnClickListener {
            var mimeType = "image/*"
            var fileToShare: File? = null
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            if(customField?.isPDFType == true) {
                mimeType = "application/pdf"
                val cfm = CustomFieldFileManager()
                fileToShare = cfm.getFileForWriting(customField, "vworkfile.pdf")
                if (fileToShare != null && fileToShare.exists()) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.provider", fileToShare)
                    )
                    shareIntent.type = mimeType
                    val shareTitle = "Share PDF To:"
                    startActivity(Intent.createChooser(shareIntent, shareTitle))
                }
            } else {
                val cfm = CustomFieldFileManager()
                fileToShare = cfm.getImageIfExists(customField)
                // Nothing is shared when no full-size image is on disk; a thumbnail alone is not
                // offered.
                if (fileToShare == null) return@setOnClickListener
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.provider", fileToShare)
                )
                shareIntent.type = mimeType
                val shareTitle = "Share Image To:"
                startActivity(Intent.createChooser(shareIntent, shareTitle))
            }
        }

        // allowEditing has already been decided by the setup call above, and these three buttons
        // are configured from it together with their default system icons.
        Util.setImageButtonEnabled(context, allowEditing, deleteButton, resources.getDrawable(android.R.drawable.ic_menu_delete))
        Util.setImageButtonEnabled(context, allowEditing, cameraButton, resources.getDrawable(android.R.drawable.ic_menu_camera))
        Util.setImageButtonEnabled(context, allowEditing, addButton, resources.getDrawable(android.R.drawable.ic_menu_add))

        if (allowEditing) {
            deleteButton.setOnClickListener {
                showDeleteConfirmationDialog()
            }

            cameraButton.setOnClickListener {
                isCameraMode = true
                toggleViews()
            }

            // Cycles the stored flash mode AUTO to ON to OFF and back to AUTO; for example, a
            // stored ON becomes OFF. updateCameraButton then applies the new value to the camera
            // and changes the icon.
            cameraFlashButton.setOnClickListener{
                val flash = PrefsHelper(context).getCameraFlashMode()
                when {
                    flash == Flash.AUTO -> {
                        PrefsHelper(context).setCameraFlashMode(Flash.ON)
                    }
                    flash == Flash.ON -> {
                        PrefsHelper(context).setCameraFlashMode(Flash.OFF)
                    }
                    flash == Flash.OFF -> {
                        PrefsHelper(context).setCameraFlashMode(Flash.AUTO)
                    }
                }
                updateCameraButton()
            }

            addButton.setOnClickListener {
                // PDF fields open a document picker with request code 45124, and image fields open
                // the gallery through pickImageFromGallery with code 1000; both results arrive in
                // onActivityResult.
                if(customField?.isPDFType == true) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Import PDF?")
                        .setMessage("Do you want to import a PDF?")
                        .setPositiveButton("Ok") { _, _ ->
                            val pdfIntent = Intent()
                            // KitKat and older use ACTION_GET_CONTENT; newer versions use
                            // ACTION_OPEN_DOCUMENT. Both are filtered to application/pdf.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                pdfIntent.action = Intent.ACTION_GET_CONTENT;
                                pdfIntent.type = "application/pdf";
                            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                pdfIntent.action = Intent.ACTION_OPEN_DOCUMENT;
                                pdfIntent.setType("application/pdf");
                            }
                            startActivityForResult(pdfIntent, 45124)
                        }
                        .show()
                } else {
                    androidx.appcompat.app.AlertDialog.Builder(requireContext())
                        .setTitle("Import Image?")
                        .setMessage("Do you want to import an image?")
                        .setPositiveButton("Ok") { _, _ ->
                            pickImageFromGallery()
                        }
                        .show()
                }
            }
        } else {
            // Read-only mode hides every control that could change the attachment; the share
            // button still follows toggleViews.
            captureButton.visibility = View.GONE
            cameraButton.visibility = View.GONE
            deleteButton.visibility = View.GONE
            addButton.visibility = View.GONE
            cameraFlashButton.visibility = View.GONE
        }
        // An image field with nothing to show opens the camera straight away; PDF fields never
        // start it here.
        if (!hasImage && customField?.isPDFType != true) {
            prepareCamera()
        }

        // Give the view focus, so key events can be caught
        requireView().setFocusableInTouchMode(true)
        // The root view must hold focus for the key listener below to receive the back key.
        requireView().requestFocus()
        requireView().setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // While retaking over an existing image, back returns to the image instead of
                // leaving; in every other case false lets the normal back handling run.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (isCameraMode) {
                        if (hasImage) {
                            isCameraMode = false
                            toggleViews()
                            return true
                        }
                    }
                }
                return false
            }
        })
    }

    /**
     * Works out which of the viewer, PDF view and camera preview is shown from hasImage,
     * isCameraMode and the field type. For example, an image field with hasImage true and
     * isCameraMode false shows the image, shows delete, retake and share, and hides capture, add
     * and flash. A PDF field shows its view whenever camera mode is off, even before the file has
     * loaded.
     */
    private fun toggleViews() {
        val showImage = hasImage && !isCameraMode && customField?.isPDFType != true
        imageView.visibility = if (showImage) View.VISIBLE else View.GONE
        val showPDF = customField?.isPDFType == true && !isCameraMode
        pdfView.visibility = if (showPDF) View.VISIBLE else View.GONE

        // Delete becomes INVISIBLE rather than GONE, so it keeps its place in the button row.
        deleteButton.visibility = if (showImage || showPDF) View.VISIBLE else View.INVISIBLE
        cameraButton.visibility = if (showImage || showPDF) View.VISIBLE else View.GONE
        shareButton.visibility = if (showImage || showPDF) View.VISIBLE else View.GONE
        captureButton.visibility = if (showImage || showPDF) View.GONE else View.VISIBLE
        addButton.visibility =  if (showImage || showPDF) View.GONE else View.VISIBLE
        cameraFlashButton.visibility =  if (showImage || showPDF) View.GONE else View.VISIBLE

        cameraView.visibility = if (showImage || showPDF) View.GONE else View.VISIBLE
        // Called whenever the preview is visible; the isCameraStarted flag in startCamera keeps
        // repeated calls from setting up the camera again.
        if (!showImage && !showPDF) {
            prepareCamera()
        }
    }

    /**
     * Loads the row whose id is existingCustomFieldId, limited to one result. It then refreshes
     * the owning job or hazard so their current state is read before the field's editability is
     * worked out.
     */
    private fun setupForExistingField() {
        try {
            val customFieldDao = Daos.get(CustomField::class.java) as CustomFieldDao
            val queryBuilder = customFieldDao.queryBuilder()
            queryBuilder.where().eq("id", existingCustomFieldId)
            queryBuilder.limit(1L)
            val cfs = customFieldDao.query(queryBuilder.prepare())
            val customField = cfs.first()
            this.customField = customField

            if (customField != null) {
                if (customField.isJobField) {
                    val prefsHelper = PrefsHelper(context)

                    val jobDao = Daos.get(Job::class.java)
                    jobDao.refresh(customField.job)
                    // Whether the job can be started depends on its state and on the permissions
                    // stored in the user's preferences.
                    startable = JobStateChecker.jobIsEditable(customField.job, prefsHelper.userPermissions)

                    // allowEditing needs all four conditions: the job is editable, the field is
                    // not read_only, the field is not both required and on a completed job, and
                    // forceReadonly is off. For example, a required field on a completed job stays
                    // read-only even when the job is editable.
                    val jobCompleted = customField.required && customField.job.isCompleted
                    allowEditing = startable
                    allowEditing = allowEditing && !customField.read_only
                    allowEditing = allowEditing && !jobCompleted
                    allowEditing = allowEditing && !forceReadonly
                } else {
                    val hazardDao = Daos.get(Hazard::class.java)
                    // The hazard and then its job are refreshed, so both are loaded before later
                    // code reads them.
                    hazardDao.refresh(customField.hazard)

                    val jobDao = Daos.get(Job::class.java)
                    jobDao.refresh(customField.hazard.job)

                    // Hazard fields are always startable here; editing still honours forceReadonly.
                    startable = true
                    allowEditing = startable && !forceReadonly
                }
            }
        } catch (e: SQLException) {
            // Database errors are only printed; customField, startable and allowEditing keep
            // whatever values they already had.
            e.printStackTrace()
        }
    }

    /**
     * A new field is always editable, and forceReadonly is not checked here. A row is copied into
     * customField only when newCustomFieldSourceId is above zero.
     */
    private fun setupForNewField() {
        allowEditing = true

        if (newCustomFieldSourceId > 0) {
            try {
                customField = (Daos.get(CustomField::class.java)).queryForId(newCustomFieldSourceId)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }



    /**
     * Reads the flash mode from preferences, applies it to the camera view, and then picks the
     * icon that matches the value now on the camera. It is called at start-up and after each flash
     * tap.
     */
    fun updateCameraButton() {
        cameraView.flash = PrefsHelper(context).getCameraFlashMode()
        if(cameraView.flash == Flash.AUTO) {
            Util.setImageButtonEnabled(context, allowEditing, cameraFlashButton,  resources.getDrawable(R.drawable.camera_flash_auto))
        } else if(cameraView.flash == Flash.ON) {
            Util.setImageButtonEnabled(context, allowEditing, cameraFlashButton,  resources.getDrawable(R.drawable.camera_flash_on))
        } else if(cameraView.flash == Flash.OFF) {
            Util.setImageButtonEnabled(context, allowEditing, cameraFlashButton,  resources.getDrawable(R.drawable.camera_flash_off))
        }
    }


    /**
     * Returns true when something is shown or a download has started, and that result becomes
     * hasImage. With no row, a toast is shown and it returns false.
     */
    private fun loadImageForExistingField(): Boolean {
        if (customField == null) {
            Toast.makeText(context, getString(R.string.image_editor_not_available), Toast.LENGTH_SHORT).show()
            return false
        }

        // The PDF path is taken only when the field has a remote or local attachment id. The
        // progress bar stays visible until openFile, openFile(File) or the failure broadcast hides
        // it.
        if(customField!!.isPDFType && (customField!!.attachment_id != null || customField!!.attachment_id_local != null)) {
            progressBar.visibility = View.VISIBLE

            val manager = CustomFieldFileManager()
            val file = manager.getFileForWriting(customField, "vworkfile.pdf")
            if (file != null && file.exists()) {
                openFile()
                return true
            }

            // With no local copy but a remote id, PDFDownloadService is started. Its success
            // broadcast reruns this method, which then finds the file and opens it. Returning true
            // lets toggleViews show the PDF view while the download runs.
            if (customField!!.attachment_id != null) {
                VWLog.logToCrashlytics("FieldEditor: Creating downloadIntent")
                VWLog.logToCrashlytics("  field: " + customField.toString())
                if (customField!!.attachment_id != null) {
                    VWLog.logToCrashlytics("  field.attachment_id: " + customField!!.attachment_id.toLong())
                }
                if (customField!!.attachment_type != null) {
                    VWLog.logToCrashlytics("  field.content_type: " + customField!!.attachment_type.toString())
                }

                val downloadIntent = Intent(context, PDFDownloadService::class.java)
                downloadIntent.putExtra("url", customField!!.attachment_id)
                downloadIntent.putExtra("", file.absolutePath)
                context?.startService(downloadIntent)
                return true
            }
        } else {
            // A full image already on disk is shown straight away. Otherwise, if a thumbnail
            // exists, it is shown and ImageDownloadService is asked for the "large" size, which is
            // written to the path getFileForWriting gives for "large".
            val manager = CustomFieldFileManager()
            val imageFile = manager.getImageIfExists(customField)
            val thumbnailFile = manager.getThumbnailIfExists(customField)
            if (imageFile != null) {
                val drawable = Drawable.createFromPath(imageFile.toString())
                imageView.setImageDrawable(drawable)
                attacher?.update()
                return true
            } else {
                if (thumbnailFile != null) {
                    VWLog.logToCrashlytics("ImageFieldEditor: Creating downloadIntent")
                    VWLog.logToCrashlytics("  field: $customField")
                    VWLog.logToCrashlytics("  field.attachment_id: " + customField!!.attachment_id.toLong())
                    if (customField!!.attachment_type != null) {
                        VWLog.logToCrashlytics("  field.content_type: " + customField!!.attachment_type.toString())
                    }

                    val downloadIntent = Intent(context, ImageDownloadService::class.java)
                    downloadIntent.putExtra("attachment_id", customField!!.attachment_id)
                    downloadIntent.putExtra("size", "large")

                    val path = manager.getFileForWriting(customField, "large").absolutePath

                    downloadIntent.putExtra("path", path)
                    context?.startService(downloadIntent)

                    val drawable = Drawable.createFromPath(thumbnailFile.toString())
                    imageView.setImageDrawable(drawable)
                    attacher?.update()
                    return true
                }
            }
        }

        return false
    }

    /**
     * For a field with a row, looks for its stored image and thumbnail. Otherwise it looks in the
     * folder under the upload directory named by customFieldAttachmentId. The full image is
     * preferred over thumb.jpg, and it returns false when neither exists or both ids are missing.
     */
    private fun loadImageForNewField(): Boolean {
        var imageFile: File? = null
        var thumbnailFile: File? = null
        val manager = CustomFieldFileManager()

        if (customField != null) {
            imageFile = manager.getImageIfExists(customField)
            thumbnailFile = manager.getThumbnailIfExists(customField)
        } else if (customFieldAttachmentId != null) {
            val fileDir = File(manager.uploadDirectory, customFieldAttachmentId)
            imageFile = File(fileDir, "large.jpg")
            thumbnailFile = File(fileDir, "thumb.jpg")
        }
        if (imageFile != null && imageFile.exists()) {
            val drawable = Drawable.createFromPath(imageFile.toString())
            imageView.setImageDrawable(drawable)
            attacher?.update()
            return true
        } else if (thumbnailFile != null && thumbnailFile.exists()) {
            val drawable = Drawable.createFromPath(thumbnailFile.toString())
            imageView.setImageDrawable(drawable)
            attacher?.update()
            return true
        }
        return false
    }

    override fun onDestroy() {
        // The receiver is unregistered here so broadcasts stop once the fragment is gone.
        teardownReceiver()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // The views are worked out again each time the fragment becomes visible, which may also
        // start the camera.
        toggleViews()
    }


    /**
     * Request code 10 is the one onRequestPermissionsResult matches to start the camera after the
     * user grants access.
     */
    private fun prepareCamera() {
        if (cameraPermissionsGranted()) {
            startCamera()
        } else {
            requestPermissions(CAMERA_PERMISSIONS, 10)
        }
    }

    private fun startCamera() {
        if (isCameraStarted) return;
        isCameraStarted = true

        // Binding to the view's lifecycle owner lets the camera library open and close the camera
        // along with the fragment's view.
        cameraView.setLifecycleOwner(viewLifecycleOwner)
        if (allowEditing) {
            captureButton.isEnabled = true
            // Capture stays disabled unless allowEditing is set. Before each shot, old listeners
            // are cleared and a fresh Listener is added so only one of them handles the picture.
            // The controls stay disabled until the bitmap turns out to be null or processing
            // finishes.
            captureButton.setOnClickListener { view ->
                if (!cameraView.isTakingPicture) {
                    // show progress
                    progressBar.visibility = View.VISIBLE
                    captureButton.isEnabled = false
                    shareButton.isEnabled = false

                    // take picture
                    cameraView.clearCameraListeners()
                    cameraView.addCameraListener(Listener())
                    cameraView.takePicture()
                }
                // show progress
                progressBar.visibility = View.VISIBLE
                captureButton.isEnabled = false
                shareButton.isEnabled = false
            }
        }
    }

    /**
     * The receiver can only be unregistered while a context is available, but the reference is
     * cleared either way.
     */
    private fun teardownReceiver() {
        if (receiver != null) {
            if (context != null) {
                LocalBroadcastManager.getInstance(context!!)
                        .unregisterReceiver(receiver!!)
            }
            receiver = null
        }
    }

    /**
     * Replaces any existing receiver with a new one. It is called at start-up and again before
     * each capture or import, so a result always has a listener.
     */
    internal fun setupReceiver() {
        teardownReceiver()
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                ConditionalLog.i(TAG, "Received a broadcast! $intent")
                // A failed PDF download shows a message over the PDF view and hides the progress
                // bar.
                if (intent.action == "com.drabelia.android.service.PDFDownloadService.failure") {
                    Snackbar.make(pdfView, R.string.pdf_editor_unable_to_load_pdf, Snackbar.LENGTH_LONG).show()
                    progressBar.visibility = View.GONE
                } else if (intent.action == "com.drabelia.android.service.PDFDownloadService.success") {
                    // A finished download reruns the same setup and load as onActivityCreated, so
                    // the new file is found on disk and opened.
                    if (existingCustomFieldId > 0) {
                        setupForExistingField()
                        hasImage = loadImageForExistingField()
                    } else {
                        setupForNewField()
                        hasImage = loadImageForNewField()
                    }

                    toggleViews()
                } else if(intent.action == "com.drabelia.android.service.ProcessImageService.success") {
                    // A result is used only when the uploaded path contains the field's id as
                    // text; for example, a field with id 42 matches any path containing "42".
                    val updatedfile = intent.getStringExtra("uploadfile")
                    val cf = customField ?: return
                    if(updatedfile.contains(cf.id.toString())) {
                        val mimetype = intent.getStringExtra("postprocess_mime_type")
                        // The processed mime type is saved to the row. Files of the other type are
                        // then removed so that only the current attachment kind stays on disk: a
                        // PDF drops the thumbnail and large image, and an image drops
                        // vworkfile.pdf.
                        cf.attachment_type = mimetype
                        val customFieldDao = Daos.get(CustomField::class.java)
                        customFieldDao.update(cf)

                        if(mimetype == "application/pdf") {
                            val cfm = CustomFieldFileManager()
                            cfm.deleteThumbnail(cf)
                            cfm.deleteFileForType(cf, "large")
                        } else {
                            val cfm = CustomFieldFileManager()
                            cfm.deleteFileForType(cf, "vworkfile.pdf")
                        }

                        // The receiver is unregistered before finishing so no later broadcast
                        // reaches a closing fragment.
                        teardownReceiver()

                        updateAndFinish()
                    }
                }
            }
        }

        // Six actions are registered, but only the PDF download failure and success and the
        // processing success have branches; the other three are only logged.
        val filter = IntentFilter().apply {
            addAction("com.drabelia.android.service.PDFDownloadService.failure")
            addAction("com.drabelia.android.service.PDFDownloadService.success")
            addAction("com.drabelia.android.service.ImageDownloadService.download_success")
            addAction("com.drabelia.android.service.ImageDownloadService.download_failed")
            addAction("com.drabelia.android.service.ProcessImageService.success")
            addAction("com.drabelia.android.service.ProcessImageService.failure")
        }

        // Registration needs an attached context, which onActivityCreated and the later callers
        // have.
        LocalBroadcastManager.getInstance(context!!)
            .registerReceiver(receiver!!, filter)
    }

    /**
     * Deletes through the row when one is loaded, and otherwise through the attachment folder id.
     * If both are null, confirming does nothing.
     */
    private fun showDeleteConfirmationDialog() {
        AlertDialog.Builder(context!!)
                .setMessage(getString(R.string.image_editor_confirm_delete))
                .setTitle(getString(R.string.image_editor_menu_delete_picture))
                .setPositiveButton(getString(R.string.btn_delete)) { dialog, which ->
                    if (customField != null) {
                        deleteImage(customField!!)
                    } else if (customFieldAttachmentId != null) {
                        deleteImage(customFieldAttachmentId!!)
                    }
                }
                .setNegativeButton(getString(R.string.btn_do_not_delete)) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

    /**
     * Clears the attachment fields on the row and saves it, then records an ImageCustomFieldUpdate
     * built for either a job field or a hazard field and starts GeolocateUpdatesService. After
     * that it clears the viewer, deletes the field's files and pending flag, posts the update
     * event and returns to the camera.
     */
    private fun deleteImage(cf: CustomField) {
        customField!!.attachment_type = null
        customField!!.attachment_id = null
        customField!!.attachment_id_local = null
        val customFieldDao = Daos.get(CustomField::class.java)
        customFieldDao.update(customField)
        val imageUpdate = if (cf.isJobField) ImageCustomFieldUpdate(cf, null, null) else ImageCustomFieldUpdate(cf.hazard, cf, null, null)
        try {
            Daos.get(ImageCustomFieldUpdate::class.java).create(imageUpdate)
            if (context != null) {
                val intent = Intent(context, GeolocateUpdatesService::class.java)
                context!!.startService(intent)
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        // Delete the image
        imageView.setImageDrawable(null)
        attacher?.update()
        // Delete the files on disk
        val manager = CustomFieldFileManager()
        manager.deleteAllFiles(cf)
        manager.clearImageFieldPending(cf.id!!)

        // Notify that the image field was updated
        EventBus.getDefault().post(CustomFields.ImageCustomFieldUpdatedEvent(existingCustomFieldId))

        hasImage = false
        toggleViews()

    }

    /**
     * Used for a field without a row. It clears any loaded row, hands customFieldOrder back to the
     * activity as its result, deletes the field's destination folder, and then switches the views
     * back to the camera.
     */
    private fun deleteImage(id: String) {
        customField?.attachment_type = null
        customField?.attachment_id = null
        customField?.attachment_id_local = null
        val customFieldDao = Daos.get(CustomField::class.java)
        customField?.let { customFieldDao.update(it) }
        imageView.setImageDrawable(null)
        attacher?.update()
        val resultIntent = Intent()
        resultIntent.putExtra("custom_field_order", this.customFieldOrder)
        val activity = activity
        activity?.setResult(Activity.RESULT_OK, resultIntent)
        val destDir = CustomFieldFileManager().getNewFieldDestinationDir(id)
        FileUtils.deleteQuietly(destDir)
        // Notify that the image field was updated
        EventBus.getDefault().post(CustomFields.ImageCustomFieldUpdatedEvent(existingCustomFieldId))

        hasImage = false
        toggleViews()
    }

    /**
     * Posts the field-updated event and finishes the activity after a 200 ms delay. The Handler
     * uses the looper of the thread it was created on, which is the main thread for local
     * broadcasts.
     */
    private fun updateAndFinish() {
        val h = Handler()
        h.postDelayed(object : Runnable {
            override fun run() {
                EventBus.getDefault().post(CustomFields.ImageCustomFieldUpdatedEvent(existingCustomFieldId))
                val activity = activity
                activity?.finish()
            }
        }, 200)
    }


    //Permission handling

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray ) {
        // Code 10 comes from prepareCamera and code 1001 is for storage access; when permission is
        // refused, only a toast is shown.
        if(requestCode == 10) {
            if (cameraPermissionsGranted()) {
                startCamera()
            } else {
                Toast.makeText(context, "Camera permission not granted", Toast.LENGTH_SHORT).show()
            }
        } else if(requestCode == 1001) {
            if (galleryPermissionsGranted()) {
                pickImageFromGallery()
            } else {
                Toast.makeText(context, "Storage permission not granted", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Any gallery image is accepted; the result returns to onActivityResult with request code
     * 1000.
     */
    internal fun pickImageFromGallery() {
        //Intent to pick image
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, 1000)
    }

    /**
     * Only successful results for the gallery (1000) or PDF picker (45124) codes are handled;
     * everything else goes straight to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //result is ok
        if(resultCode == Activity.RESULT_OK) {
            //handle selected image
            if (requestCode == 1000 || requestCode == 45124) {
                if (data?.data == null) {
                    //no selected data
                    Toast.makeText(context, R.string.image_editor_error_selecting_image, Toast.LENGTH_SHORT).show()
                    return
                } else {
                    // The receiver is registered again first, so the processing result broadcast
                    // is caught.
                    setupReceiver()
                    // The mime type reported by the content resolver, not the request code,
                    // decides between the PDF and image paths.
                    val type = context!!.contentResolver!!.getType(data?.data!!)
                    if (type == "application/pdf") {
                        val uri = data?.data
                        // The file size is read from the SIZE column of the first row of the
                        // query. PDFs must be under 2,000,000 bytes: 1,500,000 is accepted, while
                        // 2,000,000 shows the size error.
                        val cursor = context!!.contentResolver.query(uri!!, null, null, null, null)
                        val sizeIndex = cursor!!.getColumnIndex(OpenableColumns.SIZE)
                        cursor.moveToFirst()
                        val size = cursor.getLong(sizeIndex)
                        cursor.close()
                        ConditionalLog.e("TAG", "Size: $size")
                        if(size < 2000000) {
                            // A random non-negative local id is stored first, so the field counts
                            // as having a local attachment before processing starts;
                            // loadImageForExistingField checks this id.
                            customField!!.attachment_id_local = (0..Long.MAX_VALUE).random()
                            val customFieldDao = Daos.get(CustomField::class.java)
                            customFieldDao.update(customField)

                            // A field with a row is processed together with its row through
                            // processAndCreateUpdate. A field without a row is processed into the
                            // folder for customFieldAttachmentId. When neither applies, nothing is
                            // started.
                            if (existingCustomFieldId > 0) {
                                val destFile = DestinationBuilder.forExistingPDFCustomField(customField, context)
                                ProcessImageService.processAndCreateUpdate(context, "gallery", data!!.data.toString(), destFile, type, customField)
                            } else if (customFieldAttachmentId != null) {
                                val destFile = DestinationBuilder.forNewPDFCustomField(customFieldAttachmentId!!, context)
                                ProcessImageService.process(context, "gallery", data!!.data.toString(), destFile, type)
                            }
                        } else {
                            Toast.makeText(context, R.string.camera_error_pdf_file_size, Toast.LENGTH_SHORT).show()
                        }

                    } else {
                        // Images follow the same steps as PDFs, but there is no size limit and the
                        // row may be null.
                        customField?.attachment_id_local = (0..Long.MAX_VALUE).random()
                        val customFieldDao = Daos.get(CustomField::class.java)
                        customField?.let { customFieldDao.update(it) }
                        if (existingCustomFieldId > 0) {
                            val destFile = DestinationBuilder.forExistingCustomField(customField, context)
                            ProcessImageService.processAndCreateUpdate(context, "gallery", data!!.data.toString(), destFile, type, customField)
                        } else if (customFieldAttachmentId != null) {
                            val destFile = DestinationBuilder.forNewCustomField(customFieldAttachmentId!!, context)
                            ProcessImageService.process(context, "gallery", data!!.data.toString(), destFile, type)
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Returns false at the first camera permission not granted. When the fragment is detached, the
     * application context from App is used for the check.
     */
    private fun cameraPermissionsGranted() : Boolean {
        for(permission in CAMERA_PERMISSIONS) {
            if(context != null) {
                if (!(ContextCompat.checkSelfPermission(
                        context!!.applicationContext,
                        permission
                    ) == PackageManager.PERMISSION_GRANTED
                    )) {
                    return false
                }
            } else {
                if (!(ContextCompat.checkSelfPermission(
                        App.get().applicationContext,
                        permission
                    ) == PackageManager.PERMISSION_GRANTED
                    )) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Returns false at the first gallery permission not granted; this check needs an attached
     * context.
     */
    internal fun galleryPermissionsGranted() : Boolean {
        for(permission in GALLERY_PERMISSIONS) {
            if(!(ContextCompat.checkSelfPermission(context!!.applicationContext, permission) == PackageManager.PERMISSION_GRANTED)) {
                return false
            }
        }
        return true
    }

    /**
     * Handles the capture result of one shot; startCamera adds a new instance for each picture.
     */
    inner class Listener : CameraListener() {
        override fun onCameraError(exception: CameraException) {
            super.onCameraError(exception)
        }

        override fun onCameraOpened(options: CameraOptions) {
        }

        /**
         * Decodes the picture to a bitmap that fits within 1000 by 1000 pixels, writes it as a
         * JPEG at quality 100 to the temporary photo file, and passes that path to
         * ProcessImageService. It follows the same existing-row or new-folder choice as the
         * gallery import, with "camera" as the source.
         */
        override fun onPictureTaken(result: PictureResult) {
            super.onPictureTaken(result)
            var target = CustomFieldFileManager().getTempPhotoFile()
            val MAX_SIZE = 1000
            result.toBitmap(MAX_SIZE, MAX_SIZE, object : BitmapCallback {
                override fun onBitmapReady(bitmap: Bitmap?) {
                    // When decoding fails, the controls disabled at capture are turned back on, so
                    // the user can try again.
                    if (bitmap == null) {
                        progressBar.visibility = View.GONE
                        captureButton.isEnabled = true
                        shareButton.isEnabled = true
                        return
                    }
                    // Save the captured bitmap and hand it over for processing
                    FileOutputStream(target).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    }
                    // A new receiver is registered before processing starts, so the success
                    // broadcast can finish the activity.
                    setupReceiver()
                    val source = target.absolutePath
                    if (existingCustomFieldId > 0) {
                        val destFile = DestinationBuilder.forExistingCustomField(customField, context)
                        ProcessImageService.processAndCreateUpdate(context, "camera", source, destFile, "image/jpeg", customField)
                    } else if (customFieldAttachmentId != null) {
                        val destFile = DestinationBuilder.forNewCustomField(customFieldAttachmentId!!, context)
                        ProcessImageService.process(context, "camera", source, destFile, "image/jpeg")
                    }
                }
            })
        }

        override fun onZoomChanged(newValue: Float, bounds: FloatArray, fingers: Array<PointF>?) {
            super.onZoomChanged(newValue, bounds, fingers)
        }
    }



    /**
     * Opens the field's vworkfile.pdf when it exists. Otherwise it logs the attachment id and
     * hides the progress bar, and the PDF view stays empty.
     */
    fun openFile() {
        val manager = CustomFieldFileManager()
        val file = manager.getFileForWriting(customField, "vworkfile.pdf")
        if (file != null && file.exists()) {
            openFile(file)
        } else {
            ConditionalLog.i(
                "CameraFragment",
                "Cannot find file: ",
                customField!!.attachment_id
            )
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Loads the file starting at the first page, with vertical swiping, double-tap zoom and no
     * password. The progress bar is hidden right after load is called.
     */
    fun openFile(file: File) {
        pdfView.fromFile(file)
            .password(null)
            .defaultPage(0)
            .enableSwipe(true)
            .swipeHorizontal(false)
            .enableDoubletap(true)
            .load()
        progressBar.visibility = View.GONE
    }
}
