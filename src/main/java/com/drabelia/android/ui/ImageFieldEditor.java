/*
 * Lets the user view or replace the picture of one image custom field. onCreate reads the launch
 * extras, loads the field from the database and shows its current file; the two buttons then start
 * a camera capture, after a runtime camera permission check, or a gallery pick. onActivityResult
 * turns either result into a source string for ProcessImageService, and a local broadcast receiver
 * registered just before that call waits for the service's success or failure. On success an
 * existing field's record gets the new MIME type, an event is posted and the activity finishes; on
 * failure the buttons are enabled again. The receiver and the static active flag are released in
 * onDestroy.
 */
package com.drabelia.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CustomFieldDao;
import com.drabelia.android.events.CustomFields;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.service.DestinationBuilder;
import com.drabelia.android.service.ProcessImageService;
import com.drabelia.android.util.CustomFieldFileManager;

import java.io.File;
import java.sql.SQLException;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the picture of one image custom field and replaces it with a photo from the camera or the
 * gallery. Started by ImageCustomFieldViewBuilder (inside the job creator) with these extras:
 * custom_field_mode (1 for an existing CustomField, 2 for a field of a new job),
 * existing_custom_field_id, new_custom_field_source_id (template field whose picture a new field
 * still shows, or null), custom_field_attachment_id, custom_field_order and read_only.
 *
 * The picture goes through ProcessImageService: a new field's files are written to
 * upload/&lt;attachment id&gt;/, an existing field gets an image update queued. When processing
 * succeeds the editor finishes with RESULT_OK and custom_field_order, which the job creator
 * (request code 1178) uses to refresh that field's thumbnail.
 */
public class ImageFieldEditor extends TrackedActionBarActivity {

    private static final String TAG = "ImageFieldEditor";

    /**
     * Keys read in onCreate; EXTRA_ORDER is also put back into the result intent so the caller
     * knows which field changed.
     */
    public static final String EXTRA_ATTACHMENT_ID = "custom_field_attachment_id";
    public static final String EXTRA_EXISTING_CUSTOM_FIELD_ID = "existing_custom_field_id";
    public static final String EXTRA_READ_ONLY = "read_only";
    public static final String EXTRA_MODE = "custom_field_mode";
    public static final String EXTRA_ORDER = "custom_field_order";
    public static final String EXTRA_NEW_CUSTOM_FIELD_SOURCE_ID = "new_custom_field_source_id";

    /**
     * Any other mode value, including the default 2 when the extra is missing, is handled as a
     * field of a new job.
     */
    private static final int MODE_EXISTING_FIELD = 1;

    /**
     * Distinct codes let onActivityResult and onRequestPermissionsResult tell the camera, gallery
     * and permission replies apart.
     */
    private static final int REQUEST_TAKE_PICTURE = 1;
    private static final int REQUEST_CHOOSE_PICTURE = 2;
    private static final int REQUEST_CAMERA_PERMISSION = 3;

    /**
     * True from creation to destruction of an editor, so that a second tap on the field does not
     * open another one.
     */
    public static boolean active = false;

    /**
     * Bound by ButterKnife in onCreate and released by unbind in onDestroy; they are null outside
     * that span.
     */
    ImageView imageView;
    ProgressBar processingBar;
    LinearLayout emptyView;
    TextView emptyViewText;
    Button choosePicButton;
    Button takePicButton;

    private Unbinder unbinder;

    private String attachmentId;
    private Long existingCustomFieldId;
    private Long newCustomFieldSourceId;
    private int mode;
    private int order;
    private boolean readOnly;

    /** The existing field (mode 1) or the template field a new field was created from. */
    private CustomField customField;
    private BroadcastReceiver processReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        setContentView(R.layout.image_field_editor);
        // Binding needs the layout set first, because it looks the views up in the content view.
        unbinder = ButterKnife.bind(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.activity_photo_title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        attachmentId = intent.getStringExtra(EXTRA_ATTACHMENT_ID);
        // A missing extra gives null, which loadCustomField takes as nothing to load.
        existingCustomFieldId = (Long) intent.getSerializableExtra(EXTRA_EXISTING_CUSTOM_FIELD_ID);
        newCustomFieldSourceId = (Long) intent.getSerializableExtra(EXTRA_NEW_CUSTOM_FIELD_SOURCE_ID);
        mode = intent.getIntExtra(EXTRA_MODE, 2);
        // Not used here except to be echoed back in the result; -1 when the caller gave none.
        order = intent.getIntExtra(EXTRA_ORDER, -1);
        readOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, false);

        // Must run before showCurrentPicture, which picks the file to show from customField.
        loadCustomField();

        emptyViewText.setText(R.string.image_editor_no_picture);
        // A read-only editor still shows the picture but offers no way to change it.
        if (readOnly) {
            choosePicButton.setVisibility(View.GONE);
            takePicButton.setVisibility(View.GONE);
        } else {
            choosePicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choosePicture();
                }
            });
            takePicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked on every tap; when not yet granted, the reply arrives in
                    // onRequestPermissionsResult, which starts the capture itself.
                    if (ContextCompat.checkSelfPermission(ImageFieldEditor.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        takePicture();
                    } else {
                        ActivityCompat.requestPermissions(ImageFieldEditor.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }
                }
            });
        }

        showCurrentPicture();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a late broadcast from the service reaching views that are about to be unbound.
        unregisterProcessReceiver();
        unbinder.unbind();
        active = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing here sets no result, so the caller receives RESULT_CANCELED and refreshes
        // nothing.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadCustomField() {
        // Mode 1 loads the field being edited, a new field loads its template so the template
        // picture can be shown.
        Long id = mode == MODE_EXISTING_FIELD ? existingCustomFieldId : newCustomFieldSourceId;
        // Null leaves customField null: the picture then comes from the upload folder, and a mode
        // 1 edit is refused in processPicture.
        if (id == null) {
            return;
        }
        try {
            CustomFieldDao dao = Daos.get(CustomField.class);
            customField = dao.queryForId(id);
            // Job fields skip the hazard refresh.
            if (mode == MODE_EXISTING_FIELD && customField != null && !customField.isJobField()) {
                // A hazard field's update names the hazard's job, which is loaded with the hazard.
                Daos.get(Hazard.class).refresh(customField.hazard);
            }
        } catch (SQLException e) {
            // On a database error customField stays null and the editor carries on as if nothing
            // was found.
            e.printStackTrace();
        }
    }

    /**
     * The full-size picture is preferred, the thumbnail is the fallback. A new field shows its own
     * picture from the upload folder, or the picture of the template field it came from.
     */
    private void showCurrentPicture() {
        File imageFile = null;
        CustomFieldFileManager manager = new CustomFieldFileManager();
        if (customField != null) {
            imageFile = manager.getImageIfExists(customField);
            if (imageFile == null) {
                imageFile = manager.getThumbnailIfExists(customField);
            }
        } else if (attachmentId != null) {
            // For example, a folder holding only thumb.jpg shows the thumbnail; one holding both
            // shows large.jpg.
            File fieldDir = manager.getNewFieldDestinationDir(attachmentId);
            File large = new File(fieldDir, "large.jpg");
            File thumb = new File(fieldDir, "thumb.jpg");
            if (large.exists()) {
                imageFile = large;
            } else if (thumb.exists()) {
                imageFile = thumb;
            }
        }

        // A file that cannot be decoded is handled the same as no file, showing the empty view.
        Drawable drawable = imageFile == null ? null : Drawable.createFromPath(imageFile.getAbsolutePath());
        if (drawable == null) {
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Disabling both buttons keeps a second picture from being started while one is still being
     * processed.
     */
    private void setProcessing(boolean processing) {
        processingBar.setVisibility(processing ? View.VISIBLE : View.GONE);
        choosePicButton.setEnabled(!processing);
        takePicButton.setEnabled(!processing);
    }

    private void takePicture() {
        // onActivityResult calls the same method to find the photo, so both calls must name one
        // file.
        File photoFile = new CustomFieldFileManager().getTempPhotoFile();
        Uri photoUri;
        // Older versions hand the camera app a plain file URI; newer ones get a content URI from
        // the FileProvider.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            photoUri = Uri.fromFile(photoFile);
        } else {
            photoUri = FileProvider.getUriForFile(this, "com.drabelia.nestegg.android.provider", photoFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Lets the camera app write the photo through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // With no app to handle the intent, a toast is shown instead of starting an activity that
        // cannot resolve.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.image_editor_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(intent, REQUEST_TAKE_PICTURE);
    }

    private void choosePicture() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.image_editor_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(intent, REQUEST_CHOOSE_PICTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // The result array can be empty when the request is interrupted; only the first entry
            // matters because only the camera permission was asked for.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                Toast.makeText(this, R.string.permissions_take_picture_requires_storage_and_camera, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or pick leaves the picture and all state unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_TAKE_PICTURE) {
            File photoFile = new CustomFieldFileManager().getTempPhotoFile();
            // The camera reported success but wrote no file.
            if (!photoFile.exists()) {
                Toast.makeText(this, R.string.image_editor_error_selecting_image, Toast.LENGTH_SHORT).show();
                return;
            }
            // The camera action takes a file path; the service moves the file into internal
            // storage.
            processPicture(ProcessImageService.PROCESS_IMAGE_ACTION_CAMERA, photoFile.getAbsolutePath(), "image/jpeg");
        } else if (requestCode == REQUEST_CHOOSE_PICTURE) {
            if (data == null || data.getData() == null) {
                Toast.makeText(this, R.string.image_editor_error_selecting_image, Toast.LENGTH_SHORT).show();
                return;
            }
            // The resolver may not know the type, so JPEG is assumed.
            String type = getContentResolver().getType(data.getData());
            processPicture(ProcessImageService.PROCESS_IMAGE_ACTION_GALLERY, data.getData().toString(), type != null ? type : "image/jpeg");
        }
    }

    /**
     * Hands the picture to ProcessImageService the same way CameraFragment does: an existing field
     * gets a new local attachment id and an image update, a new field gets its files written to
     * its upload folder.
     */
    private void processPicture(String action, String source, String mimeType) {
        // Registered before the service is started, so a quick reply cannot be missed.
        registerProcessReceiver();
        setProcessing(true);
        if (mode == MODE_EXISTING_FIELD) {
            // An existing-field edit cannot go on without the loaded record, so the receiver and
            // the progress state are undone.
            if (customField == null) {
                unregisterProcessReceiver();
                setProcessing(false);
                Toast.makeText(this, R.string.image_editor_not_available, Toast.LENGTH_SHORT).show();
                return;
            }
            // Clearing the sign bit keeps the id non-negative: a random -1 becomes Long.MAX_VALUE,
            // and a positive value is unchanged.
            customField.attachment_id_local = new Random().nextLong() & Long.MAX_VALUE;
            try {
                // A failed save is only printed; processing still goes on with the new id.
                Daos.get(CustomField.class).update(customField);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            ProcessImageService.processAndCreateUpdate(this, action, source,
                    DestinationBuilder.forExistingCustomField(customField, this), mimeType, customField);
        } else {
            // A new field touches no database record; its files go under the attachment id the
            // caller passed in.
            ProcessImageService.process(this, action, source,
                    DestinationBuilder.forNewCustomField(attachmentId, this), mimeType);
        }
    }

    private void registerProcessReceiver() {
        // Dropping any earlier receiver keeps at most one listening, so a repeated pick cannot
        // finish the editor twice.
        unregisterProcessReceiver();
        processReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConditionalLog.i(TAG, "Received %s", intent.getAction());
                // The receiver handles a single broadcast, success or failure, and then stops
                // listening.
                unregisterProcessReceiver();
                if (ProcessImageService.PROCESS_SUCCEEDED_BROADCAST.equals(intent.getAction())) {
                    onPictureProcessed(intent.getStringExtra(ProcessImageService.POSTPROCESS_MIME_TYPE));
                } else {
                    // On failure the editor stays open with the old picture so the user can try
                    // again.
                    setProcessing(false);
                    Toast.makeText(ImageFieldEditor.this, R.string.image_editor_error_selecting_image, Toast.LENGTH_SHORT).show();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ProcessImageService.PROCESS_SUCCEEDED_BROADCAST);
        filter.addAction(ProcessImageService.PROCESS_FAILED_BROADCAST);
        // Local broadcasts stay inside this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(processReceiver, filter);
    }

    private void unregisterProcessReceiver() {
        if (processReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(processReceiver);
            // Clearing the field makes later calls, such as the one in onDestroy, do nothing.
            processReceiver = null;
        }
    }

    private void onPictureProcessed(String mimeType) {
        if (mode == MODE_EXISTING_FIELD) {
            // The MIME type reported by the service is stored with the existing field; a new field
            // has no record here to update.
            customField.attachment_type = mimeType;
            try {
                Daos.get(CustomField.class).update(customField);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Carries the field id so listeners can refresh that field.
            EventBus.getDefault().post(new CustomFields.ImageCustomFieldUpdatedEvent(existingCustomFieldId));
        }

        Intent result = new Intent();
        // The caller matches this order to the field whose thumbnail it refreshes.
        result.putExtra(EXTRA_ORDER, order);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
