/*
 * Previews the back camera and reads barcodes from it with zxing, returning the decoded text to
 * the caller. The camera opens only once both the camera permission and the preview surface exist,
 * whichever comes last, and closes in onPause. Frames are pulled one at a time with a one-shot
 * preview callback: onPreviewFrame sets decoding, hands the frame to a DecodeTask, and its
 * onPostExecute either handles the result or asks for the next frame, so a new frame is not
 * requested while a decode is running. In single mode the first code returns at once; in bulk mode
 * codes collect in results and the next frame waits scanDelay.
 */
package com.drabelia.android.scanner;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.scanner.camera.open.OpenCameraInterface;
import com.drabelia.android.scanner.common.executor.AsyncTaskExecInterface;
import com.drabelia.android.scanner.common.executor.DefaultAsyncTaskExecInterface;
import com.drabelia.android.ui.TrackedActionBarActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * The in-app barcode scanner, started with the action {@link #ACTION_SCAN}. It previews the back
 * camera and decodes the part of each frame inside the viewfinder's rectangle with zxing.
 *
 * Extras read: SCAN_MODE ("QR_CODE_MODE" looks for QR codes only, anything else for every
 * format), bulk_scan (keep scanning and collect codes until Done or Back), allow_duplicates (in
 * bulk mode, whether a code already collected is added again), scan_delay (ms to wait after a
 * code before the next one is read in bulk mode) and barcode_search (title only).
 *
 * The result is RESULT_OK with the caller's own extras handed back (callers read e.g.
 * custom_field_id and insertion_point from the result) and SCAN_RESULT, an ArrayList of the
 * decoded texts: one in single mode, every collected code in bulk mode.
 */
@SuppressWarnings("deprecation") // android.hardware.Camera
public class BarcodeScanner extends TrackedActionBarActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "BarcodeScanner";

    /**
     * Also the action of the result Intent built in returnResults.
     */
    public static final String ACTION_SCAN = "com.drabelia.nestegg.android.scanner.SCAN";
    public static final String EXTRA_SCAN_MODE = "SCAN_MODE";
    public static final String QR_CODE_MODE = "QR_CODE_MODE";
    public static final String EXTRA_ALLOW_DUPLICATES = "allow_duplicates";
    public static final String EXTRA_BULK_SCAN = "bulk_scan";
    public static final String EXTRA_SCAN_DELAY = "scan_delay";
    public static final String EXTRA_BARCODE_SEARCH = "barcode_search";
    public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

    /**
     * Used when the caller passes no scan_delay extra.
     */
    private static final long DEFAULT_SCAN_DELAY = 1000L;
    /**
     * Matched in onRequestPermissionsResult to pick out this scanner's own request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Bundle key under which the collected codes survive the activity being recreated.
     */
    private static final String KEY_RESULTS = "results";
    /** Preview sizes above this many pixels only slow decoding down. */
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    ViewfinderView viewfinderView;
    TextView lastScannedView;
    Toolbar toolbar;

    private SurfaceView previewView;
    /**
     * True between surfaceCreated and surfaceDestroyed; decides whether initCamera can run now or
     * must wait for surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * onResume runs again after the permission dialog closes, so this flag limits the request to
     * once per activity instance; it is not saved, so a recreated activity asks again.
     */
    private boolean permissionRequested;

    /**
     * Camera.open() with no argument opens the first back-facing camera and returns null when
     * there is none, which initCamera turns into an error.
     */
    private final OpenCameraInterface openCameraInterface = Camera::open;
    private final AsyncTaskExecInterface taskExec = new DefaultAsyncTaskExecInterface();
    /**
     * One reader for every DecodeTask: its hints are set once in onCreate and it is reset after
     * each decode.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Created on the main thread, so the delayed frame request in bulk mode runs there too.
     */
    private final Handler handler = new Handler();

    /**
     * Null whenever the camera is closed; requestFrame, onPreviewFrame and onPostExecute all check
     * it.
     */
    private Camera camera;
    /** Preview frame size, in the camera sensor's orientation. */
    private int previewWidth;
    private int previewHeight;
    /** Degrees the preview is turned clockwise to appear upright on the display. */
    private int rotation;
    /**
     * Set in onPreviewFrame before the task starts and cleared in onPostExecute; while true,
     * requestFrame does nothing.
     */
    private boolean decoding;

    /**
     * Where the rectangle being decoded lies in the (upright) frame, and the frame-to-view scale:
     * set by the decode task before each decode, read by the result point callback on the same
     * thread to place the points on the viewfinder.
     */
    private int cropLeft;
    private int cropTop;
    private float frameToViewX;
    private float frameToViewY;

    private boolean bulkScan;
    private boolean allowDuplicates;
    private long scanDelay;
    /**
     * Kept across recreation through onSaveInstanceState; in single mode it holds at most the one
     * code being returned.
     */
    private final ArrayList<String> results = new ArrayList<>();

    /**
     * A field rather than a fresh Runnable so onPause can remove a delayed request still pending.
     */
    private final Runnable requestFrameRunnable = new Runnable() {
        @Override
        public void run() {
            requestFrame();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as the scanner is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.barcode_scanner_capture);
        ButterKnife.bind(this);
        previewView = (SurfaceView) findViewById(R.id.preview_view);

        Intent intent = getIntent();
        bulkScan = intent.getBooleanExtra(EXTRA_BULK_SCAN, false);
        // Duplicates are kept unless the caller passes false.
        allowDuplicates = intent.getBooleanExtra(EXTRA_ALLOW_DUPLICATES, true);
        scanDelay = intent.getLongExtra(EXTRA_SCAN_DELAY, DEFAULT_SCAN_DELAY);
        // The hints, and with them the format choice, are fixed for the life of the activity.
        reader.setHints(buildHints(intent.getStringExtra(EXTRA_SCAN_MODE)));

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(intent.getBooleanExtra(EXTRA_BARCODE_SEARCH, false)
                ? R.string.barcode_scanner_title_search : R.string.title_activity_barcode_scanner);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // In bulk mode the home button hands back what was collected; otherwise it cancels.
        actionBar.setHomeAsUpIndicator(bulkScan ? R.drawable.ic_done_white_24dp : R.drawable.ic_clear_white_24dp);

        // Only a non-empty list is restored, because showLastScan reads the last element.
        if (savedInstanceState != null) {
            ArrayList<String> saved = savedInstanceState.getStringArrayList(KEY_RESULTS);
            if (saved != null && !saved.isEmpty()) {
                results.addAll(saved);
                showLastScan();
            }
        }
    }

    private Map<DecodeHintType, Object> buildHints(String scanMode) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Without POSSIBLE_FORMATS MultiFormatReader tries every format it knows.
        if (QR_CODE_MODE.equals(scanMode)) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        }
        // zxing calls this on the DecodeTask's worker thread while decoding; points are relative
        // to the cropped rectangle, so they are shifted by the crop origin and scaled to view
        // pixels.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(ResultPoint point) {
                // For example, with cropLeft 200, a point at x 40 and frameToViewX 0.5, the point
                // is drawn at view x (200 + 40) * 0.5 = 120.
                viewfinderView.addPossibleResultPoint(new ResultPoint(
                        (cropLeft + point.getX()) * frameToViewX,
                        (cropTop + point.getY()) * frameToViewY));
            }
        });
        return hints;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asked once; a refusal closes the scanner in onRequestPermissionsResult.
            if (!permissionRequested) {
                permissionRequested = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
            return;
        }
        // With the permission already granted the camera opens here, or from surfaceCreated when
        // the surface is not ready yet.
        startCameraWhenSurfaceReady();
    }

    @Override
    protected void onPause() {
        // Removed first so a delayed bulk-mode request cannot run against the camera being closed.
        handler.removeCallbacks(requestFrameRunnable);
        closeCamera();
        // Without a surface the callback is dropped so a late surfaceCreated cannot open the
        // camera while paused; onResume registers it again.
        if (!hasSurface) {
            previewView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a bulk collection survive a rotation or other recreation.
        outState.putStringArrayList(KEY_RESULTS, results);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults, as when the request is interrupted, counts as a refusal and
            // closes the scanner.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraWhenSurfaceReady();
            } else {
                Toast.makeText(this, R.string.permissions_barcode_scanner_requires_camera, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishScan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the home button, so bulk codes are returned rather than lost.
        finishScan();
    }

    /**
     * Codes collected in bulk mode are handed back; with none the scan is cancelled.
     */
    private void finishScan() {
        if (bulkScan && !results.isEmpty()) {
            returnResults();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The caller's own extras are copied in so it can match the result to its request; SCAN_RESULT
     * is a copy of results.
     */
    private void returnResults() {
        Intent data = new Intent(ACTION_SCAN);
        if (getIntent().getExtras() != null) {
            data.putExtras(getIntent().getExtras());
        }
        data.putStringArrayListExtra(EXTRA_SCAN_RESULT, new ArrayList<>(results));
        setResult(RESULT_OK, data);
        finish();
    }

    private void startCameraWhenSurfaceReady() {
        SurfaceHolder holder = previewView.getHolder();
        // The surface already exists, as when the permission is granted after surfaceCreated has
        // run.
        if (hasSurface) {
            initCamera(holder);
        } else {
            // initCamera runs from surfaceCreated.
            holder.addCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            // The surface can appear before the permission is granted; in that case
            // onRequestPermissionsResult opens the camera instead, seeing hasSurface true.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                initCamera(holder);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview size and orientation are chosen once, when the camera is opened.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open here; onPause is what closes it.
        hasSurface = false;
    }

    private void initCamera(SurfaceHolder holder) {
        // Both surfaceCreated and the resume or permission path can reach this, so a second call
        // returns early.
        if (camera != null) {
            return;
        }
        try {
            camera = openCameraInterface.open();
            if (camera == null) {
                throw new IOException("No back-facing camera");
            }
            // Configured before the preview starts, since the preview size and orientation must be
            // set first.
            configureCamera(camera);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Camera.open throws a RuntimeException when the camera is missing or in use.
            ConditionalLog.e(TAG, "Unable to open the camera", e);
            closeCamera();
            showCameraErrorAndExit();
            return;
        }
        // Starts the frame loop; after this, onPostExecute and the bulk delay keep it going.
        requestFrame();
    }

    private void configureCamera(Camera camera) {
        // 90 is used when no back-facing camera is reported.
        int cameraOrientation = 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraOrientation = info.orientation;
                break;
            }
        }
        int displayDegrees;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                displayDegrees = 90;
                break;
            case Surface.ROTATION_180:
                displayDegrees = 180;
                break;
            case Surface.ROTATION_270:
                displayDegrees = 270;
                break;
            default:
                displayDegrees = 0;
                break;
        }
        // The display's turn is subtracted from the sensor's, and 360 is added to keep the result
        // positive. With a sensor at 90: display ROTATION_0 gives 90, ROTATION_90 gives 0, and
        // ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
        rotation = (cameraOrientation - displayDegrees + 360) % 360;
        camera.setDisplayOrientation(rotation);

        Camera.Parameters parameters = camera.getParameters();
        // findBestPreviewSize reads rotation, so it must run after rotation is set above.
        Camera.Size best = findBestPreviewSize(parameters.getSupportedPreviewSizes());
        // A null size leaves the camera's own default in place.
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
        camera.setParameters(parameters);

        // Read back from the camera rather than from best, because the default stays when no size
        // was chosen.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
    }

    /**
     * The supported size whose shape is closest to the view's (turned to the sensor's
     * orientation), the larger one among equals, up to MAX_PREVIEW_PIXELS.
     */
    private Camera.Size findBestPreviewSize(List<Camera.Size> sizes) {
        // Before layout the view reports zero size and no ratio can be formed, so the camera
        // default is kept.
        if (sizes == null || viewfinderView.getWidth() == 0 || viewfinderView.getHeight() == 0) {
            return null;
        }
        // With a quarter turn the sensor's width lies along the view's height, so the view's sides
        // are swapped before comparing ratios.
        boolean turned = rotation == 90 || rotation == 270;
        float viewWidth = turned ? viewfinderView.getHeight() : viewfinderView.getWidth();
        float viewHeight = turned ? viewfinderView.getWidth() : viewfinderView.getHeight();
        float viewRatio = viewWidth / viewHeight;

        Camera.Size best = null;
        float bestDistortion = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int pixels = size.width * size.height;
            if (pixels > MAX_PREVIEW_PIXELS) {
                continue;
            }
            // For a 1080x1920 view at rotation 90 the ratio is 1920 / 1080 = 1.78; 1920x1080 and
            // 1280x720 both score 0 and the larger 1920x1080 wins, while 2560x1440 is skipped as
            // too large.
            float distortion = Math.abs((float) size.width / size.height - viewRatio);
            if (best == null || distortion < bestDistortion
                    || (distortion == bestDistortion && pixels > best.width * best.height)) {
                best = size;
                bestDistortion = distortion;
            }
        }
        return best;
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before release so no frame arrives for a camera that is
            // gone.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Null marks the camera closed for requestFrame, onPreviewFrame and a DecodeTask still
            // running.
            camera = null;
        }
    }

    private void showCameraErrorAndExit() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_activity_barcode_scanner)
                .setMessage(R.string.barcode_scanner_camera_error)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the button and a cancel close the scanner, because it cannot work
                        // without a camera.
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void requestFrame() {
        if (camera != null && !decoding) {
            // A one-shot callback delivers a single frame; the next one must be asked for again.
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Rect frame = viewfinderView.getFramingRect();
        // A frame can still arrive after closeCamera, or before the viewfinder has a framing
        // rectangle.
        if (this.camera == null || data == null || frame == null) {
            return;
        }
        decoding = true;
        // The framing rectangle is copied so layout changes after this point do not move the
        // rectangle the task crops.
        taskExec.execute(new DecodeTask(previewWidth, previewHeight, rotation, new Rect(frame),
                viewfinderView.getWidth(), viewfinderView.getHeight()), data);
    }

    private void handleDecode(Result result) {
        String text = result.getText();
        ConditionalLog.i(TAG, "Decoded %s: %s", result.getBarcodeFormat(), text);
        if (!bulkScan) {
            results.add(text);
            // Single mode returns on the first code, without waiting for scanDelay.
            returnResults();
            return;
        }
        // A duplicate that is skipped still waits scanDelay before the next frame, so the same
        // code in view is not reread at once.
        if (allowDuplicates || !results.contains(text)) {
            results.add(text);
            showLastScan();
        }
        handler.postDelayed(requestFrameRunnable, scanDelay);
    }

    private void showLastScan() {
        // Shows how many codes are collected and the text of the latest one.
        lastScannedView.setText(getString(R.string.barcode_scanner_scanned, results.size(), results.get(results.size() - 1)));
    }

    /**
     * Decodes the viewfinder's rectangle of one preview frame. The frame's luminance plane is first
     * turned upright, as it is shown, so that the rectangle and 1D barcodes line up with the
     * screen.
     */
    private class DecodeTask extends AsyncTask<byte[], Void, Result> {
        private final int width;
        private final int height;
        private final int rotation;
        private final Rect frame;
        private final int viewWidth;
        private final int viewHeight;

        DecodeTask(int width, int height, int rotation, Rect frame, int viewWidth, int viewHeight) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.frame = frame;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
        }

        @Override
        protected Result doInBackground(byte[]... params) {
            byte[] data = params[0];
            int dataWidth = width;
            int dataHeight = height;
            if (rotation != 0) {
                // The frame is rotated by the angle captured when the task was created, not by a
                // later value of the field.
                data = rotate(data, width, height, rotation);
                if (rotation == 90 || rotation == 270) {
                    // A quarter turn swaps the sides: a 1920x1080 frame becomes 1080x1920.
                    dataWidth = height;
                    dataHeight = width;
                }
            }

            // The preview fills the view, so view coordinates scale straight to frame ones.
            int left = Math.max(0, frame.left * dataWidth / viewWidth);
            int top = Math.max(0, frame.top * dataHeight / viewHeight);
            int right = Math.min(dataWidth, frame.right * dataWidth / viewWidth);
            int bottom = Math.min(dataHeight, frame.bottom * dataHeight / viewHeight);
            // A rectangle with no area gives no result, and onPostExecute then asks for the next
            // frame.
            if (right <= left || bottom <= top) {
                return null;
            }
            // Written before decoding starts, because the result point callback reads them during
            // decodeWithState on this thread.
            cropLeft = left;
            cropTop = top;
            frameToViewX = (float) viewWidth / dataWidth;
            frameToViewY = (float) viewHeight / dataHeight;

            // The source reads only the first dataWidth * dataHeight bytes as luminance, which is
            // all rotate returns.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight,
                    left, top, right - left, bottom - top, false);
            try {
                return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // nothing found in this frame
                return null;
            } finally {
                // In finally so the reader starts the next frame fresh whether or not this one
                // decoded.
                reader.reset();
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            // Cleared before the early return so a later requestFrame, as from onResume, is not
            // blocked.
            decoding = false;
            // The camera is closed when the scanner was paused meanwhile.
            if (camera == null || isFinishing()) {
                return;
            }
            if (result != null) {
                handleDecode(result);
            } else {
                // No code in this frame, so the loop continues at once with the next one.
                requestFrame();
            }
        }
    }

    /**
     * Turns the Y plane (the first width * height bytes of an NV21 frame) clockwise by 90, 180 or
     * 270 degrees.
     */
    static byte[] rotate(byte[] data, int width, int height, int degrees) {
        // Each pixel at column x, row y is moved to its place in the turned image. At 90 it lands
        // in row x, column height - 1 - y of an image height wide: with width 4 and height 2,
        // pixel (0, 0) goes to index 1, the top right. Any value other than 90 or 180 takes the
        // 270 mapping; the caller never passes 0.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte value = data[y * width + x];
                switch (degrees) {
                    case 90:
                        rotated[x * height + (height - 1 - y)] = value;
                        break;
                    case 180:
                        rotated[(height - 1 - y) * width + (width - 1 - x)] = value;
                        break;
                    default:
                        rotated[(width - 1 - x) * height + y] = value;
                        break;
                }
            }
        }
        return rotated;
    }
}
