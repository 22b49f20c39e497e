/*
 * Downloads a template archive from the url extra into the template directory, unzips it there and
 * deletes the archive, all on the IntentService worker thread. One notification id, derived from
 * the URI, is reused for every stage message from downloading to the final result. A failed
 * request stops before anything is written. A save, extract or path-check failure is caught and
 * reported, and the archive file is left in place.
 */
package com.drabelia.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.util.Notifier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class TemplateDownloadService extends IntentService {
  public static final String TAG = "DownloadService";
  public static final int STARTED = 100;
  public static final int COMPLETE = 200;
  public static final int FAILED = 500;


  public TemplateDownloadService(String name) {
    super(name);
  }

  public TemplateDownloadService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String urlPath = intent.getStringExtra("url");
    Uri uri = Uri.parse(urlPath);
    String filename = uri.getLastPathSegment();
    // The same URL always gives the same id, so every status update for one download uses the same
    // notification id.
    int notificationId = uri.hashCode();
    Notifier.showNotification(getApplicationContext(), "Downloading...", notificationId, true, null);

    Bundle resultData = new Bundle();
    resultData.putString("filename", filename);

    final Request request = new Request.Builder().get().url(urlPath).build();
    OkHttpClient client = new OkHttpClient();
    Call httpCall = client.newCall(request);
    Response response = null;
    try {
      response = httpCall.execute();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Null here means execute() threw. A response with an error status is a failed download too.
    if (response == null || !response.isSuccessful()) {
      if (response != null) {
        IOUtils.closeQuietly(response.body());
      }
      Notifier.showNotification(getApplicationContext(), "Download failed.", notificationId, false, null);
      return;
    }

    // The archive is saved under the URL's last path segment, inside the same directory it is
    // extracted into.
    File targetDir = App.getTemplateDirectory();
    File targetFile = new File(targetDir, filename);
    try {
      Notifier.showNotification(getApplicationContext(), "Saving...", notificationId, true, null);
      InputStream bodyStream = response.body().byteStream();
      // Nested finally blocks close the file first and then the response stream, even when the
      // copy throws.
      try {
        FileOutputStream fileStream = new FileOutputStream(targetFile);
        try {
          IOUtils.copy(bodyStream, fileStream);
        } finally {
          fileStream.close();
        }
      } finally {
        bodyStream.close();
      }

      // unzip here
      Notifier.showNotification(getApplicationContext(), "Extracting...", notificationId, true, null);

      // Runs only after the download is fully written and closed. The archive is deleted only when
      // extraction returns without throwing, so on a failure it stays on disk along with any
      // entries already extracted.
      unzipFile(targetFile, targetDir);
      FileUtils.deleteQuietly(targetFile);
      Notifier.showNotification(getApplicationContext(), "Template installed.", notificationId, false, null);
    }
    catch (ZipException e) {
      Notifier.showNotification(getApplicationContext(), "Extract failed.", notificationId, false, null);
    }
    catch (IOException e) {
      e.printStackTrace();
      Notifier.showNotification(getApplicationContext(), "Save failed.", notificationId, false, null);
    } catch (SecurityException e) {
      e.printStackTrace();
      Notifier.showNotification(getApplicationContext(), "Malformed file.", notificationId, false, null);
    }

  }


  private boolean unzipFile(File zipFile, File targetDirectory)
    throws IOException {
    // The ZipFile is closed in finally whether or not an entry fails.
    ZipFile zfile = new ZipFile(zipFile);
    try {
      Enumeration<? extends ZipEntry> entries = zfile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        unzipEntry(zfile, entry, targetDirectory);
      }
    } finally {
      zfile.close();
    }
    return true;
  }

  private void unzipEntry(ZipFile zipfile, ZipEntry entry, File outputDir)
    throws IOException {

    if (entry.isDirectory()) {
      createDir(new File(outputDir, entry.getName()));
      return;
    }

    File outputFile = new File(outputDir, entry.getName());

    // Canonical paths resolve '..' before the comparison, so an entry named ../x resolves outside
    // the directory and throws. The appended separator keeps a sibling such as templates2 from
    // passing as a child of templates.
    if (!outputFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
      // if the normalized path is not a child of the top level dir
      throw new SecurityException();
    }

    // File entries can arrive without a directory entry for their folder, so missing parents are
    // created here.
    if (!outputFile.getParentFile().exists()) {
      createDir(outputFile.getParentFile());
    }

    ConditionalLog.v(TAG, "Extracting: " + entry);
    BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

    try {
      IOUtils.copy(inputStream, outputStream);
    } finally {
      outputStream.close();
      inputStream.close();
    }
  }

  /**
   * Returns quietly when the directory already exists and throws a RuntimeException when mkdirs
   * fails.
   */
  private void createDir(File dir) {
    if (dir.exists()) {
      return;
    }
    ConditionalLog.v(TAG, "Creating dir " + dir.getName());
    if (!dir.mkdirs()) {
      throw new RuntimeException("Can not create dir " + dir);
    }
  }

}
