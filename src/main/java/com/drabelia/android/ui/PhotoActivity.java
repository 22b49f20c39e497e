/*
 * Lets the user take, retake or discard the proof-of-delivery photo for one job, and saves that
 * choice to the database. On resume it loads the newest stored photo for the job. If there is none
 * on first launch, it starts the camera through the permissions dispatcher, and the camera writes
 * to the output URI that getPhotoPath computes. When the camera returns OK, processPhoto moves the
 * captured file to a uniquely named file in the POD storage directory and marks the photo as
 * changed. photoFilename, photoChanged and photoState are shared by all these steps and are kept
 * in the saved-instance bundle so they survive re-creation. Leaving through the Up button, or
 * confirming the back-press dialog, runs savePhoto, which writes the row and queues a sync.
 */
package com.drabelia.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.ProofOfDelivery;
import com.drabelia.android.model.ProofOfDeliveryUpdate;
import com.drabelia.android.service.GeolocateUpdatesService;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.util.Arguments;
import com.drabelia.android.util.BitmapUtil;
import com.drabelia.android.util.ExceptionHandler;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.VWLog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * Manages taking photos with the camera.
 */
@RuntimePermissions
public class PhotoActivity extends TrackedActionBarActivity {

    private static final String TAG = "PhotoActivity";
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int TAKE_PICTURE = 0;
    /**
     * Output URI handed to the camera. It is not stored in the saved-instance bundle, so
     * getPhotoPath recomputes it on every resume, before each capture and on each result.
     */
    private Uri imageUri;

    /**
     * Path of the photo currently shown; null means no photo, either because none is stored or
     * because the user discarded it.
     */
    private String photoFilename = null;
    /**
     * Set once the user captures or discards a photo. It gates savePhoto and the back-press
     * dialog, and stops onResume from reloading the stored photo over the unsaved choice.
     */
    private boolean photoChanged = false;
    private ImageView photoView;
    private TextView noPhotoView;
    /**
     * photoState goes FIRST_LAUNCH to PENDING when the camera is launched automatically. It then
     * goes to TAKEN on an OK result, or to CANCELLED on the next resume otherwise, so the
     * automatic launch happens at most once.
     */
    private static final int STATE_FIRST_LAUNCH = 0;
    private static final int STATE_PHOTO_PENDING = 1;
    private static final int STATE_PHOTO_CANCELLED = 2;
    private static final int STATE_PHOTO_TAKEN = 3;
    private int photoState = STATE_FIRST_LAUNCH;
    /**
     * Read from the launching intent in onCreate. It is the job_id filter for both queries and the
     * job set on new ProofOfDelivery rows.
     */
    long jobId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_layout);

        photoView = (ImageView) findViewById(R.id.photo_view);
        noPhotoView = (TextView) findViewById(R.id.photo_text_no_image);
        jobId = Arguments.getJobId(getIntent());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.activity_photo_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // The Up button is shown as a done icon because pressing it saves and closes (see
        // onOptionsItemSelected).
        actionBar.setHomeAsUpIndicator(R.drawable.ic_done_white_24dp);
        actionBar.show();
        // The keys must match those written in onSaveInstanceState; onRestoreInstanceState reads
        // the same three values again.
        if (savedInstanceState != null) {
            photoState = savedInstanceState.getInt("photoState");
            photoFilename = savedInstanceState.getString("photoFilename");
            photoChanged = savedInstanceState.getBoolean("photoChanged");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        savedState.putInt("photoState", photoState);
        savedState.putString("photoFilename", photoFilename);
        savedState.putBoolean("photoChanged", photoChanged);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        photoState = savedInstanceState.getInt("photoState");
        photoFilename = savedInstanceState.getString("photoFilename");
        photoChanged = savedInstanceState.getBoolean("photoChanged");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_photo_retake) {
            // Retake goes through the dispatcher so camera and storage permissions are checked, or
            // requested, before takePhoto runs.
            PhotoActivityPermissionsDispatcher.takePhotoWithCheck(this);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Up saves without a prompt, unlike back; savePhoto does nothing unless photoChanged
            // is set.
            savePhoto();
            finish();
            return true;
        }
        if (item.getItemId() == R.id.menu_photo_discard) {
            // Discarding clears the filename but marks the photo changed, so a later save writes a
            // null filename to the row, and the preview switches to the no-photo text.
            photoFilename = null;
            photoChanged = true;
            updatePhotoPreview();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onActivityResult runs before onResume, so a state still PENDING here means the camera
        // returned without an OK result. Example: on first launch the camera opens, the user backs
        // out, and this resume turns PENDING into CANCELLED, so the check below does not launch it
        // again.
        if (photoState == STATE_PHOTO_PENDING) {
            photoState = STATE_PHOTO_CANCELLED;
        }

        // only load the photo when the activity initializes / is re-created
        if (photoFilename == null && !photoChanged) {
            // loadPhoto runs before the first-launch check, so a photo already stored for the job
            // prevents the automatic camera launch.
            loadPhoto();
        }

        // on first launch, there's no photo file associated with the job.
        // Kick off taking a photo.
        if (photoFilename == null && photoState == STATE_FIRST_LAUNCH) {
            // The state is set before the dispatcher call so that the resume after the camera
            // returns can tell a cancelled capture apart.
            photoState = STATE_PHOTO_PENDING;
            PhotoActivityPermissionsDispatcher.takePhotoWithCheck(this);
        }
        updatePhotoPreview();
        getPhotoPath();
    }

    /**
     * Fetches the newest row for the job that has a photo filename, ordered by signed_at
     * descending with a limit of 1. On a SQL error it only prints the stack trace and leaves
     * photoFilename null.
     */
    private void loadPhoto() {
    	  List<ProofOfDelivery> rows;
    	try {
            QueryBuilder<ProofOfDelivery,Long> qb = Daos.get(ProofOfDelivery.class).queryBuilder();
            qb.where().eq("job_id", jobId).and().isNotNull("photo_filename");
            qb.limit(1L);
            qb.orderBy("signed_at", false);
            rows = qb.query();
            if (rows.size() > 0) {
                photoFilename = rows.get(0).getPhotoFilename();
                updatePhotoPreview();
            }
       } catch (SQLException e) {
          e.printStackTrace();
       }
    }

    /**
     * When exiting the PhotoActivity using the back button,
     * if any changes to the photo have happened, prompt the
     * user to Keep or Undo.
     */
    @Override
    public void onBackPressed() {
        if (photoChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String msg;
            String saveBtnLabel;
            String undoBtnLabel;
            // A discarded photo (null filename) gets Save/Undo labels, and a new capture gets
            // Keep/Discard. Both buttons share one listener class that tells them apart by the
            // button id.
            if (photoFilename == null) {
                msg = getResources().getString(R.string.photo_prompt_deleted);
                saveBtnLabel = getResources().getString(R.string.btn_save);
                undoBtnLabel = getResources().getString(R.string.btn_undo);
            } else {
                msg = getResources().getString(R.string.photo_prompt_changed);
                saveBtnLabel = getResources().getString(R.string.btn_keep);
                undoBtnLabel = getResources().getString(R.string.btn_discard);
            }
            builder.setMessage(msg)
                .setPositiveButton(saveBtnLabel, new KeepDiscardPhotoListener())
                .setNegativeButton(undoBtnLabel, new KeepDiscardPhotoListener())
                .setTitle(getResources().getString(R.string.photo_title_change_dialog)).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The positive button saves and closes; the negative button closes without writing anything to
     * the database.
     */
    private class KeepDiscardPhotoListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    savePhoto();
                    finish();
                    // fall through to finish()
                case DialogInterface.BUTTON_NEGATIVE:
                    finish();
                    break;
            }
        }
    }

    /**
     * Does nothing unless the photo changed. Unlike loadPhoto, the query takes the newest row for
     * the job even if it has no photo, so that row is updated. A new row is created only when none
     * is found or the query fails.
     */
    private void savePhoto() {
        if (!photoChanged) {
            return;
        }

        ConditionalLog.i(TAG, "Photo changed.");
        ProofOfDelivery pod = null;
        try {
            QueryBuilder<ProofOfDelivery,Long> qb = Daos.get(ProofOfDelivery.class).queryBuilder();
            qb.where().eq("job_id", jobId);
            qb.limit(1L);
            qb.orderBy("signed_at", false);
            List<ProofOfDelivery> rows = qb.query();
            if (rows.size() > 0) {
              pod = rows.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (pod == null) {
            pod = new ProofOfDelivery();
            pod.setJobId(jobId);
        }
        // The filename may be null here after a discard, which clears the photo on the row. The
        // time is set to the current milliseconds.
        pod.setPhotoFilename(photoFilename);
        pod.setTime(System.currentTimeMillis());
        PrefsHelper prefsHelper = new PrefsHelper(this);
        // A preference flag chooses between the two sync mechanisms.
        if (prefsHelper.isSyncVersion2()) {
            SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
        } else {
            SyncService.requestSendOnlySync(this);
        }
        try {
			// createOrUpdate inserts a new row or updates the existing one. Each save also inserts
			// a ProofOfDeliveryUpdate built from the row, then starts geolocation and sending. If
			// a SQL error occurs, only the stack trace is printed and that service is not started.
			Daos.get(ProofOfDelivery.class).createOrUpdate(pod);
	        ProofOfDeliveryUpdate podUpdate;
	        podUpdate = new ProofOfDeliveryUpdate(pod);
	        Daos.get(ProofOfDeliveryUpdate.class).create(podUpdate);
	        
	        // Kick off the geolocation and send process
			GeolocateUpdatesService.startGeolocationAndSend(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }

    private void updatePhotoPreview() {
        ConditionalLog.i(TAG, "updatePhotoPreview(): %s", photoFilename);
        if (photoFilename != null) {
            photoView.setVisibility(View.VISIBLE);
            noPhotoView.setVisibility(View.GONE);

            // The previous bitmap is recycled to free its memory before the next one is decoded.
            // The new drawable replaces it right away, so the recycled bitmap is not drawn again.
            Drawable d = photoView.getDrawable();
            if (d != null && d instanceof BitmapDrawable) {
                Bitmap currentBitmap = ((BitmapDrawable)d).getBitmap();
                if (currentBitmap != null) {
                	currentBitmap.recycle();
                }
            }
            Bitmap newPhotoBitmap = orientPodImage(photoFilename);
            photoView.setImageDrawable(new BitmapDrawable(getResources(), newPhotoBitmap));
        } else {
            photoView.setVisibility(View.GONE);
            noPhotoView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Decodes the file with BitmapUtil using 1024 by 1024 as the size arguments, then applies the
     * EXIF orientation. A missing tag reads as 0, and 0 or any unlisted value keeps an identity
     * matrix. On an IOException or NullPointerException it logs the error and returns the
     * unrotated bitmap, whatever loadBitmap produced.
     */
    public Bitmap orientPodImage(String imgPath) {
    	  Bitmap bitmap = BitmapUtil.loadBitmap(imgPath, 1024, 1024);
    	  try {
    	    ExifInterface exif = new ExifInterface(imgPath);
    	    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,0);
    	 
    	    Matrix matrix = new Matrix();
    	    switch (orientation) {
    	    case ExifInterface.ORIENTATION_NORMAL:
    	    	// No rotate needed
    	    	break;
    	    case ExifInterface.ORIENTATION_ROTATE_90:
    	      matrix.setRotate(90);
    	      break;
    	    case ExifInterface.ORIENTATION_ROTATE_180:
    	      matrix.setRotate(180);
    	      break;
    	    case ExifInterface.ORIENTATION_ROTATE_270:
    	      // Rotation by -90 degrees is the same as the 270-degree clockwise turn the tag
    	      // describes.
    	      matrix.setRotate(-90);
    	      break;
    	    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
    	      matrix.setScale(-1, 1);
    	      break;
    	    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
    	      // A vertical flip is built as a 180-degree rotation followed by a horizontal mirror.
    	      matrix.setRotate(180);
    	      matrix.postScale(-1, 1);
    	      break;
    	    case ExifInterface.ORIENTATION_TRANSPOSE:
    	      matrix.setRotate(90);
    	      matrix.postScale(-1, 1);
    	      break;
    	    case ExifInterface.ORIENTATION_TRANSVERSE:
    	      matrix.setRotate(-90);
    	      matrix.postScale(-1, 1);
    	      break;
    	    }
    	 
    	    int h = bitmap.getHeight();
    	    // The full bitmap from the origin is redrawn through the matrix; the true argument
    	    // enables filtering for smoother rotated pixels.
    	    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), h, matrix, true);
    	
    	  } catch (IOException | NullPointerException e) {
    	    e.printStackTrace();
    	    VWLog.logExceptionToCrashlytics(e);
    	  }
    	
    	  return bitmap;
    	}
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets the dispatcher call takePhoto on a grant, or
        // cameraStoragePermissionsDenied otherwise.
        PhotoActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied({Manifest.permission.WRITE_EXTERNAL_STORAGE,
                         Manifest.permission.CAMERA})
    public void cameraStoragePermissionsDenied() {
        // The snackbar is anchored on photoView, which is bound in onCreate before any permission
        // request can happen.
        Snackbar.make(photoView, R.string.permissions_take_picture_requires_storage_and_camera, Snackbar.LENGTH_LONG).show();
    }

    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE,
                      Manifest.permission.CAMERA})
    public void takePhoto() {
        // Refreshes imageUri so EXTRA_OUTPUT points at the fixed capture file.
        getPhotoPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Replaces the process-wide default uncaught-exception handler for all threads before the
        // camera opens.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        startActivityForResult(intent, TAKE_PICTURE);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ConditionalLog.i(TAG, "onActivityResult");
        // imageUri is recomputed first because after re-creation it would be null when
        // processPhoto reads it.
        getPhotoPath();

        if (requestCode == TAKE_PICTURE) {
            // Only an OK result counts as taken. Any other result leaves the state PENDING, and
            // onResume then makes it CANCELLED.
            if (resultCode == Activity.RESULT_OK) {
                photoState = STATE_PHOTO_TAKEN;
                processPhoto();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
	    	// Recycle and free the bitmap if activity is being destroyed
	        super.onDestroy();
	        Drawable d = photoView.getDrawable();
	        if (d != null && d instanceof BitmapDrawable) {
		        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
		        if (bitmap != null) {
		            bitmap.recycle();
		        }
	    	}
    }
    
  
    @SuppressWarnings("unused")
	private void getPhotoPath() {
        // Every capture is written to the same file, drabeLia/vwork_pod.jpg. processPhoto moves it
        // away so the next capture can use that path.
        File mediaStorage = new File(Environment.getExternalStorageDirectory(), "drabeLia");
        mediaStorage.mkdirs();
        File mediaFile = new File(mediaStorage, "vwork_pod.jpg");

		ConditionalLog.i(TAG, "Photo file exists? %b", (mediaFile.exists()));
        Boolean photoFileExists = mediaFile.exists();
        // On API 19 and below a plain file URI is used. Newer releases reject file URIs shared
        // with other apps, so a FileProvider content URI is built instead.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
        	imageUri = Uri.fromFile(mediaFile);
        }
        else {
        	imageUri = FileProvider.getUriForFile(this, "com.drabelia.nestegg.android.provider", mediaFile);
        }
	    ConditionalLog.i(TAG, "imageUri? %s", imageUri);
    }
    /**
     * Moves the camera's output to a new UUID-named file in the POD storage directory, then
     * records that path as the changed photo. The onResume that follows the result refreshes the
     * preview.
     */
    public void processPhoto(){
    	ConditionalLog.i(TAG, "imageuri: %s", String.valueOf(imageUri));
  	  	Uri imageUri = this.imageUri;
  	  	getContentResolver().notifyChange(imageUri, null);
  	
	    try {
         File photoFile = getNewPODStorageFile();
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            requestPermissions(
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    1);
	            requestPermissions(
	                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
	                    1);
	    	}
	    		// Only a file URI's path is a real file path. On newer releases the fixed capture
	    		// path is rebuilt directly, because imageUri is a content URI there.
	    		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ){
		        // Commons IO moveFile throws IOException if the source is missing or the
		        // destination exists. On failure photoFilename and photoChanged stay as they were
		        // and only a stack trace is printed.
		        FileUtils.moveFile(new File(imageUri.getPath()), photoFile);
	    		} else {
	    		FileUtils.moveFile(new File(Environment.getExternalStorageDirectory(),"drabeLia/vwork_pod.jpg"), photoFile);
	    		}
	        photoFilename = photoFile.getPath();
	        photoChanged = true;
	    } catch (NullPointerException | IOException e) {
	        e.printStackTrace();
	    }
  
    }
    /**
     * Returns true when external storage is mounted either read-write or read-only.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    // Build a new file in the POD storage directory to move the photo to.
    private File getNewPODStorageFile() {
        File dir = App.getPodStorageDirectory();
        // A random UUID name such as "<uuid>.jpg" keeps each capture from overwriting an earlier
        // one.
        String filename = String.format("%s.jpg", UUID.randomUUID().toString());
        return new File(dir, filename);
    }

    /**
     * Stores the job id with Arguments.putJobIds, which onCreate reads back with getJobId.
     */
    public static Intent newIntent(Context context, long jobId) {
        Intent intent = new Intent(context, PhotoActivity.class);
        Arguments.putJobIds(intent, jobId);
        return intent;
    }
}
