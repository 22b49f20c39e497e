package com.drabelia.android.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.ImageCustomFieldUpdate;
import com.drabelia.android.util.BitmapUtil;
import com.drabelia.android.util.CustomFieldFileManager;
import com.drabelia.android.util.VWLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Service that is responsible for processing images and associating them with a custom field.
 *
 * The intent extras handled by this service are:
 *
 * action: action name
 * path: path to the image that needs to be processed
 * mimetype: mimetype of the image file
 * destinations: List of DestinationFormat of intended destinations for the new image.
 *
 * <b>POST-PROCESSING ACTIONS</b>
 * Specify the post-processing action with extra parameter POSTPROCESS_ACTION.
 * Refer to the constants for how-to setup the additional extra parameters.
 */
public class ProcessImageService extends IntentService {
    public static final String TAG = "vwork.ProcessImageService";
    public static final String PROCESS_IMAGE_ACTION = "action";
    public static final String PROCESS_IMAGE_PATH = "path";
    public static final String PROCESS_MIME_TYPE = "mimetype";
    public static final String PROCESS_DESTINATIONS_LIST = "destinations";

    /**
     * Action string for an image acquired from the camera.
     */
    public static final String PROCESS_IMAGE_ACTION_CAMERA = "camera";

    /**
     * Action string for an image acquired from the gallery.
     */
    public static final String PROCESS_IMAGE_ACTION_GALLERY = "gallery";

    public static final String PROCESS_SUCCEEDED_BROADCAST = "com.drabelia.android.service.ProcessImageService.success";
    public static final String FILE_TO_UPLOAD_EXTRA = "uploadfile";

    public static final String PROCESS_FAILED_BROADCAST = "com.drabelia.android.service.ProcessImageService.failure";

    public static final String POSTPROCESS_ACTION = "postprocess_action";
    public static final String POSTPROCESS_MIME_TYPE = "postprocess_mime_type";

    // POST-PROCESSING ACTIONS
    public static final String POSTPROCESS_ACTION_CREATE_UPDATE = "postprocess_action_create_update";
    public static final String POSTPROCESS_ACTION_CREATE_UPDATE_JOB_ID = "postprocess_action_create_update_job_id";
    public static final String POSTPROCESS_ACTION_CREATE_UPDATE_HAZARD_UUID = "postprocess_action_create_update_hazard_uuid";
    public static final String POSTPROCESS_ACTION_CREATE_UPDATE_CUSTOM_FIELD_ID = "postprocess_action_create_update_custom_field_id";
    public static final String POSTPROCESS_ACTION_CREATE_UPDATE_CUSTOM_FIELD_LABEL = "postprocess_action_create_update_custom_field_label";

    public CustomFieldFileManager fileManager;

    /**
     * Although CREATE_UPDATE is requested, no custom field, job or hazard extras are set, so
     * sendFile stores an update with ids 0 and a null hazard UUID and label.
     */
    public static void process(Context context, String action, String originalImagePath,
                                 ArrayList<DestinationFormat> destinations, String mimeType) {
        Intent intent = new Intent(context, ProcessImageService.class);
        intent.putExtra(PROCESS_IMAGE_ACTION, action);
        intent.putExtra(PROCESS_IMAGE_PATH, originalImagePath);
        intent.putExtra(PROCESS_DESTINATIONS_LIST, destinations);
        intent.putExtra(PROCESS_MIME_TYPE, mimeType);
        intent.putExtra(POSTPROCESS_ACTION, POSTPROCESS_ACTION_CREATE_UPDATE);
        context.startService(intent);
    }

    /**
     * field must be non-null. A job field sends its own job id; any other field must have a hazard
     * with a job, and sends that job id plus the hazard UUID.
     */
    public static void processAndCreateUpdate(Context context, String action,
                                              String originalImagePath, ArrayList<DestinationFormat> destinations,
                                              String mimeType, CustomField field) {
        Intent intent = new Intent(context, ProcessImageService.class);
        intent.putExtra(PROCESS_IMAGE_ACTION, action);
        intent.putExtra(PROCESS_IMAGE_PATH, originalImagePath);
        intent.putExtra(PROCESS_DESTINATIONS_LIST, destinations);
        intent.putExtra(PROCESS_MIME_TYPE, mimeType);
        intent.putExtra(POSTPROCESS_ACTION, POSTPROCESS_ACTION_CREATE_UPDATE);
        if (field.isJobField()) {
            intent.putExtra(POSTPROCESS_ACTION_CREATE_UPDATE_JOB_ID, field.job._id);
        } else {
            intent.putExtra(POSTPROCESS_ACTION_CREATE_UPDATE_JOB_ID, field.hazard.job._id);
            intent.putExtra(POSTPROCESS_ACTION_CREATE_UPDATE_HAZARD_UUID, field.hazard.uuid);
        }
        intent.putExtra(POSTPROCESS_ACTION_CREATE_UPDATE_CUSTOM_FIELD_ID, field.id);
        intent.putExtra(POSTPROCESS_ACTION_CREATE_UPDATE_CUSTOM_FIELD_LABEL, field.label);
        context.startService(intent);
    }

    public ProcessImageService(String name) {
        super(name);
    }

    public ProcessImageService() {
        super("ProcessImageService");
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time. The extras must include
     * a non-null mime type, or the equals check below throws.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Created only when unset, so a manager assigned to the public field beforehand is kept.
        if(fileManager == null) {
            fileManager = new CustomFieldFileManager();
        }

        ConditionalLog.i(TAG, "Processing image...");
        String action = intent.getStringExtra(PROCESS_IMAGE_ACTION);
        String uriString = intent.getStringExtra(PROCESS_IMAGE_PATH);
        String mimeType = intent.getStringExtra(PROCESS_MIME_TYPE);
        ArrayList<DestinationFormat> destinations = intent.getParcelableArrayListExtra(PROCESS_DESTINATIONS_LIST);

        ConditionalLog.i(TAG, "Image URI: " + uriString);
        // PDFs skip the gallery copy, the move and all re-encoding. They are written unchanged to
        // the first destination only.
        if (mimeType.equals("application/pdf")) {
            ConditionalLog.i(TAG, "PDF URI: " + uriString);
            String pdfFileName = savePDFToFile(uriString, destinations);
            sendFile(intent, pdfFileName, mimeType);
        } else {
            ConditionalLog.i(TAG, "Image URI: " + uriString);
            // Only copy to the gallery if the app is configured to do so
            if(App.prefs().isCopyImagesToGalleryEnabled()) {
                // This must run before the move below, because for camera images the move deletes
                // the original at uriString.
                copyImageToGalleryIfPossible(uriString);
            }

            // Move the image file in to our local storage area before we modify it
            String imageFileName = moveImageToLocalStorage(action, uriString, mimeType);
            // The path becomes that of the last saved destination marked useAsResult. If none is
            // marked or none was saved, it is null and sendFile broadcasts failure.
            imageFileName = saveImageToDestinations(destinations, imageFileName);
            sendFile(intent, imageFileName, mimeType);
        }
    }

    /**
     * A null path always ends in a failure broadcast. A non-null path broadcasts nothing unless
     * the post-process action is CREATE_UPDATE.
     */
    private void sendFile(Intent intent, String imageFileName, String mimeType) {
        if (imageFileName != null) {
            if (POSTPROCESS_ACTION_CREATE_UPDATE.equals(intent.getStringExtra(POSTPROCESS_ACTION))) {
                // Missing extras read as 0 or null; for example, the hazard UUID is null for job
                // fields.
                long customFieldId = intent.getLongExtra(POSTPROCESS_ACTION_CREATE_UPDATE_CUSTOM_FIELD_ID, 0);
                long jobId = intent.getLongExtra(POSTPROCESS_ACTION_CREATE_UPDATE_JOB_ID, 0);
                String hazardUuid = intent.getStringExtra(POSTPROCESS_ACTION_CREATE_UPDATE_HAZARD_UUID);
                String customFieldLabel = intent.getStringExtra(POSTPROCESS_ACTION_CREATE_UPDATE_CUSTOM_FIELD_LABEL);

                ImageCustomFieldUpdate fieldUpdate = new ImageCustomFieldUpdate(customFieldId,
                        jobId, hazardUuid, imageFileName, mimeType, customFieldLabel);

                // spin up service that will geolocate updates
                startService(new Intent(this, GeolocateUpdatesService.class));

                // store the update directly through the dao
                try {
                    // A database error is only printed. The field is still tagged pending and
                    // success is still broadcast.
                    Daos.get(ImageCustomFieldUpdate.class).create(fieldUpdate);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // make sure we tag pending fields as pending
                fileManager.tagImageFieldPending(customFieldId);

                sendSuccessBroadcast(imageFileName, mimeType);
            }
        } else {
            sendFailureBroadcast();
        }
    }

    /**
     * destinations must hold at least one entry. Its fileName is overwritten, not appended to.
     * Returns null on any I/O error.
     */
    private String savePDFToFile(String uriString, List<DestinationFormat> destinations) {
        try {
            Uri pdfUri = Uri.parse(uriString);
            File file = new File(destinations.get(0).fileName);
            InputStream is = getContentResolver().openInputStream(pdfUri);
            int size = is.available();
            BufferedInputStream bis = new BufferedInputStream(is);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file, false));
            // available() only sizes the buffer, with a floor of 1024 bytes: 0 available gives
            // 1024, 5000 gives 5000. The read loop, not available(), decides how much is copied.
            byte[] fileBytes = new byte[Math.max(size, 1024)];
            int read;
            while ((read = bis.read(fileBytes)) != -1) {
                bos.write(fileBytes, 0, read);
            }
            bos.flush();
            bos.close();
            bis.close();
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the file at imagePath to a uniquely named file under Pictures/drabeLia and asks the
     * media scanner to index it. Failures are logged only, and processing continues either way.
     */
    private void copyImageToGalleryIfPossible(String imagePath) {
        //If Pictures folder does not exist, external storage is not writable
        File picsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (picsDir != null) {
            // create picture drabeLia directory if one doesn't exist
            File dir = new File(picsDir, "drabeLia");
            File file = new File(imagePath);
            File outFile = new File(dir, CustomFieldFileManager.getUniqueFileName());
            // An existing directory is reused; otherwise it is created. If creation fails, the
            // copy is skipped.
            if ((dir.exists() && dir.isDirectory()) || dir.mkdirs()) {
                try {
                    FileUtils.copyFile(file, outFile);

                    // add file to gallery
                    addPhotoToGallery(outFile.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                ConditionalLog.i(TAG, "Unable to create dir %s", dir);
            }
        }
    }

    /**
     * Writes the given image to each of the given destinations.
     * Returns the absolute path of the image that was stored for the destination marked as the result
     */
    private String saveImageToDestinations(List<DestinationFormat> destinations, String imageFileName) {
        // Each destination decodes the source again, at that destination's size limits. An I/O
        // error or null pointer in one destination is logged and the loop moves on, leaving that
        // destination unwritten.
        String saveAsResult = null;
        for (DestinationFormat format: destinations) {
            Bitmap bitmap = null;
            FileOutputStream out = null;
            try {
                ExifInterface exif = new ExifInterface(imageFileName);
                // A missing tag reads as 0. That matches no case below and leaves the identity
                // matrix.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                Matrix matrix = new Matrix();
                // The matrix turns the pixels upright, because the re-encoded JPEG carries no
                // orientation tag. For the flipped variants, postScale(-1, 1) mirrors horizontally
                // after the rotation.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.setScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                        matrix.setRotate(180);
                        matrix.postScale(-1, 1);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        matrix.setRotate(90);
                        break;
                    }
                    case ExifInterface.ORIENTATION_TRANSPOSE: {
                        matrix.setRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        matrix.setRotate(-90);
                        break;
                    }
                    case ExifInterface.ORIENTATION_TRANSVERSE: {
                        matrix.setRotate(-90);
                        matrix.postScale(-1, 1);
                        break;
                    }
                }

                // Downsample so that it fits inside [maxX, maxY]
                bitmap = BitmapUtil.loadBitmap(imageFileName, format.maxX, format.maxY);

                // filter=true smooths the transform. The copy is a mutable ARGB_8888 bitmap
                // because a Canvas can only draw into a mutable bitmap. A 90 or -90 rotation swaps
                // width and height; for example, 1600x1200 becomes 1200x1600.
                Bitmap transformedBitmap = Bitmap.createBitmap(bitmap,
                                       0,
                                      0,
                                       bitmap.getWidth(),
                                       bitmap.getHeight(),
                                       matrix,
                                      true).copy(Bitmap.Config.ARGB_8888, true);

                Canvas canvas1 = new Canvas(transformedBitmap);
                // draw timestamp over the photo
                if (App.prefs().timestampImages()) {
                    Canvas canvas = new Canvas(transformedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // Text is 35 px and blue regardless of the image size.
                    paint.setTextSize(35);
                    paint.setColor(Color.BLUE);
                    paint.setStyle(Paint.Style.FILL);

                    // draw original image on the canvas
                    canvas.drawBitmap(transformedBitmap, 0, 0, null);

                    // The baseline sits at the measured width of "yY" plus 15 px from the top, and
                    // the text starts 20 px from the left edge.
                    float currentHeight = paint.measureText("yY");

                    // Stamps the time of processing, not of capture, using the device's default
                    // time zone and locale.
                    canvas.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()), 20f, currentHeight+15, paint);

                    transformedBitmap = Bitmap.createBitmap(transformedBitmap);
                }

                File fileName = new File(format.fileName);
                out = new FileOutputStream(fileName);
                // Always JPEG at quality 90, whatever the incoming mime type. An existing file at
                // fileName is overwritten.
                transformedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();

                if (format.useAsResult) {
                    saveAsResult = fileName.getAbsolutePath();
                }

            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                VWLog.logExceptionToCrashlytics(e);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only the decoded source bitmap is recycled here. This happens even when writing
                // this destination failed.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        return saveAsResult;
    }

    /**
     * Ensures the original image is put in local storage before further actions take place.
     */
    private String moveImageToLocalStorage(String action, String imageFileName, String mimeType) {
        // Camera images are copied into internal photo storage and the original is deleted.
        // Gallery images are downloaded to the temp directory. Any other action returns null
        // without a broadcast here.
        String fileName = null;
        if (PROCESS_IMAGE_ACTION_CAMERA.equals(action)) {
            // get internal image storage area
            File imageStorageLocation = fileManager.getInternalPhotoStorageLocation();

            // General pattern for moving image from external storage to internal storage

            // first get internal storage file path and filename that this image will be stored under
            File file = new File(imageStorageLocation, CustomFieldFileManager.getUniqueFileName());
            fileName = file.getAbsolutePath();
            ConditionalLog.i(TAG, "****************************** COPYING NEW FILE TO %s", fileName);
            try {
                FileUtils.copyFile(new File(imageFileName),
                      file);

                // since we have it locally, we can safely delete this file
                FileUtils.deleteQuietly(new File(imageFileName));
            } catch (IOException e) {
                e.printStackTrace();
                fileName = null;
            }
        } else if (PROCESS_IMAGE_ACTION_GALLERY.equals(action)) {
            /*
             * If the image came from a gallery, it is possible it is not local to the
             * device and needs to be downloaded first.
             */
            fileName = loadGalleryImage(imageFileName, mimeType);
        }
        return fileName;
    }

    /**
     * Local broadcasts reach only receivers registered in this app's process.
     */
    public void sendSuccessBroadcast(String filePath, String mimeType) {
        Intent intent = new Intent(PROCESS_SUCCEEDED_BROADCAST);
        intent.putExtra(FILE_TO_UPLOAD_EXTRA, filePath);
        intent.putExtra(POSTPROCESS_MIME_TYPE, mimeType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void sendFailureBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PROCESS_FAILED_BROADCAST));
    }

    /**
     * Loads a gallery image from a URI into a file in the temp directory.
     * Returns the absolute path of that file, or null if it could not be loaded.
     */
    private String loadGalleryImage(String ufileName, String mimeType) {
        // A null URI string yields null, and the caller then broadcasts failure.
        if(ufileName == null) {
            return null;
        }
        File file;
        Uri uri = Uri.parse(ufileName);

        String pathToCheckFileName = "_data";
        String[] filePathColumn = {pathToCheckFileName, MediaStore.Images.Media.DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);

        String filename;
        if (mimeType == "application/pdf") {
            filename = CustomFieldFileManager.getUniquePDFName();
        } else {
            filename = CustomFieldFileManager.getUniqueFileName();
        }
        file = new File(fileManager.getTempDir(), filename);

        // Only whether the DISPLAY_NAME column exists decides the download. A null cursor still
        // downloads when the URI string is non-empty.
        if(cursor != null) {
            // getColumnIndex needs no current row, so the moveToFirst result does not affect the
            // check.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            cursor.close();
            if (columnIndex != -1){
                return doDownload(uri, file) ? file.getAbsolutePath() : null;
            }
        } else {
            if (uri != null && uri.toString().length() > 0) {
                return doDownload(uri, file) ? file.getAbsolutePath() : null;
            }
        }
        return null;
    }

    /**
     * content URIs go through the ContentResolver. Any other scheme is opened with java.net.URL; a
     * scheme URL cannot handle raises MalformedURLException, an IOException, so false is returned.
     */
    private boolean doDownload(Uri uri, File file) {
        try {
            InputStream input;
            if("content".equals(uri.getScheme())) {
                ContentResolver cr = getContentResolver();
                input = cr.openInputStream(uri);
            } else {
                URL url = new URL(uri.toString());
                input = url.openStream();
            }

            if(input == null) {
                return false;
            }

            try (InputStream in = input; OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
            }
            return true;
        } catch (IOException e) {
            ConditionalLog.i(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Make the photo known to system media provider so that other apps
     * can find it too
     * @param path the absolute path of the file
     */
    private void addPhotoToGallery(final String path) {
        // A null path is ignored.
        if(path == null) {
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        final File f = new File(path);
        intent.setData(Uri.fromFile(f));

        sendBroadcast(intent);
    }
}
