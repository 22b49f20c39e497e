/*
 * Maps custom-field attachments to files under the app's internal files directory and manages
 * their lifecycle. buildFileName holds the path rule: cf/<field id>/<local attachment id>/<type>,
 * except that a replaced template thumbnail on a new field lives in the upload directory. The
 * exists, delete and writing helpers all go through buildFileName. Other helpers hand out tmp,
 * external tmp, upload and photo locations, creating directories on demand. The class also sets
 * the attachment_pending column of CustomField rows and prunes field directories that are no
 * longer wanted.
 */
package com.drabelia.android.util;

import android.content.Context;
import android.os.Environment;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CustomFieldDao;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.model.NewCustomField;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class CustomFieldFileManager {

    public static final String TAG = "vwork.CustomFieldFileManager";

    /**
     * Filled with the internal files directory, the field id (created_from_field for new fields),
     * the local attachment id and the image type, e.g. <files>/files/cf/42/7/thumb.
     */
    private static final String FILE_TEMPLATE = "%s/files/cf/%s/%s/%s";
    private static final String CF_ROOT_DIR_TEMPLATE = "%s/files/cf";
    private static final String TMP_DIR_TEMPLATE = "%s/tmp/";
    private static final String UPLOAD_DIR_TEMPLATE = "%s/files/upload/";

    public static final String IMAGE_TYPE_PDF = "vworkfile.pdf";
    public static final String IMAGE_TYPE_ORIGINAL = "original";
    public static final String IMAGE_TYPE_LARGE = "large";
    public static final String IMAGE_TYPE_THUMB = "thumb";

    /**
     * Read when the instance is created, so App.get() must already return the application whenever
     * a manager is constructed.
     */
    private Context appContext = App.get();
    private File internalStorageDir;
    private File externalStorageDir;

    public CustomFieldFileManager() {
        this.internalStorageDir = appContext.getFilesDir();
        // The external root is a drabeLia folder at the top of shared external storage; only
        // getExternalTempDir uses it.
        this.externalStorageDir = new File(Environment.getExternalStorageDirectory(), "drabeLia/");
    }

    public File getRootDir() {
        return new File(String.format(CF_ROOT_DIR_TEMPLATE, internalStorageDir.getAbsolutePath()));
    }

    public File getTempDir() {
        // mkdirs runs on every call so the directory exists before callers write into it; its
        // boolean result is not checked.
        File tmp = new File(String.format(TMP_DIR_TEMPLATE, internalStorageDir.getAbsolutePath()));
        tmp.mkdirs();
        return tmp;
    }

    public File getExternalTempDir() {
        File tmp = new File(String.format(TMP_DIR_TEMPLATE, externalStorageDir.getAbsolutePath()));
        tmp.mkdirs();
        return tmp;
    }

    public File getTempPhotoFile() {
        // Always the same fixed name in the first external media directory, so each new capture
        // replaces the previous one.
        return new File(appContext.getExternalMediaDirs()[0], "photo");
    }

    public void tagImageFieldPending(long whichFieldId) {
        // The update is built on the string-id DAO but executed through CustomFieldDao; the row is
        // loaded first so refresh can reload it with the new flag for the log line. An
        // SQLException only prints its stack trace.
        UpdateBuilder<CustomField, String> builder = Daos.getStringId(CustomField.class).updateBuilder();
        try {
            CustomFieldDao dao = Daos.get(CustomField.class);
            CustomField field = dao.queryForId(whichFieldId);
            builder.where().eq("id",whichFieldId);
            builder.updateColumnValue("attachment_pending", true);
            dao.update(builder.prepare());
            dao.refresh(field);
            ConditionalLog.i(TAG, "%s", field);

        } catch (SQLException e) {
            // should never happen
            // just in case, if it does log stack
            e.printStackTrace();
        }
    }

    public void clearImageFieldPending(long whichFieldId) {
        // Same update as tagImageFieldPending with the flag set to false, but without loading or
        // logging the row.
        UpdateBuilder<CustomField, String> builder = Daos.getStringId(CustomField.class).updateBuilder();
        try {
            builder.where().eq("id", whichFieldId);
            builder.updateColumnValue("attachment_pending", false);
            Daos.getStringId(CustomField.class).update(builder.prepare());
        } catch (SQLException e) {
            // should never happen
            // just in case, if it does log stack
            e.printStackTrace();
        }
    }

    /** If the thumbnail for this file exists, return it. Otherwise return null. */
    public File getThumbnailIfExists(CustomFieldBase file) {
        File f = buildFileName(file, IMAGE_TYPE_THUMB);
        if (f == null) {
            return null;
        }
        if (f.exists()) {
            return f;
        }
        return null;
    }

    public File getFileIfExists(CustomFieldBase file, String type) {
        // Returns null both for a null field and when the built path does not exist on disk; type
        // is one of the IMAGE_TYPE values or another file name.
        File f = buildFileName(file, type);
        if (f == null) {
            return null;
        }
        if (f.exists()) {
            return f;
        }
        return null;
    }

    /** Delete all files for a file and any created thumbnails. */
    public void deleteAllFiles(CustomFieldBase file) {
        // Two levels up from the thumbnail path is the <field id> directory in the cf layout, so
        // every attachment stored for that field is removed, not only this one; deleteQuietly
        // ignores a missing directory.
        File f = buildFileName(file, IMAGE_TYPE_THUMB);
        File toDelete = f.getParentFile().getParentFile();
        org.apache.commons.io.FileUtils.deleteQuietly(toDelete);
    }

    public void deleteFileForType(CustomFieldBase file, String type) {
        // Removes only the file of the given type; the other renditions of the same attachment
        // stay.
        File f = buildFileName(file, type);
        org.apache.commons.io.FileUtils.deleteQuietly(f);
    }

    /** Delete a thumbnail, if one exists.  Do nothing otherwise. */
    public void deleteThumbnail(CustomFieldBase file) {
        File thumb = buildFileName(file, IMAGE_TYPE_THUMB);
        org.apache.commons.io.FileUtils.deleteQuietly(thumb);
    }

    public File getFileForWriting(CustomFieldBase file, String fileType) {
        // Parent directories are created first; checking isDirectory rather than the mkdirs result
        // also accepts a directory that already existed. Null means the directory could not be
        // created.
        File f = buildFileName(file, fileType);
        File parentDirectory = f.getParentFile();
        parentDirectory.mkdirs();
        if (parentDirectory.isDirectory()) {
            return f;
        }
        return null;
    }

    private File buildFileName(CustomFieldBase file, String fileType) {
        if (file == null) {
            return null;
        }
        // A new field whose template image was replaced keeps its thumbnail as upload/<attachment
        // identifier>/thumb.jpg; every other type for it still uses the cf path.
        if (file instanceof NewCustomField) {
           NewCustomField newCustomField = (NewCustomField) file;
           if (newCustomField.isTemplateImageWasReplaced() && IMAGE_TYPE_THUMB.equals(fileType)) {
               return new File(new File(getUploadDirectory(), file.getAttachmentIdentifier()), "thumb.jpg");

           }
        }
        // New fields are filed under created_from_field rather than their own custom field id.
        return new File(String.format(
                FILE_TEMPLATE,
                internalStorageDir.getAbsolutePath(),
                file instanceof NewCustomField ? ((NewCustomField) file).created_from_field : file.getCustomFieldId(),
                file.getAttachmentIdLocal(), fileType));
    }

    public File getImageIfExists(CustomFieldBase file) {
        // Looks for the large rendition only; the original and the thumbnail are not used as
        // fallbacks.
        File f = buildFileName(file, IMAGE_TYPE_LARGE);
        if (f == null) {
            return null;
        }
        if (f.exists()) {
            return f;
        }
        return null;
    }

    public void deleteTmpFiles() {
        ConditionalLog.i(TAG, "****************************** Cleaning up the tmp file cache");

        // Only the contents of tmp/drabeLia are removed, not the rest of tmp. listFiles gives null
        // if the folder cannot be read.
        File[] files = getInternalPhotoStorageLocation().listFiles();
        if (files == null) {
            return;
        }
        // Each entry, file or subdirectory, is removed recursively; failures are ignored and the
        // loop continues.
        for (File file : files) {
            org.apache.commons.io.FileUtils.deleteQuietly(file);
        }
    }

    public void deleteUnwantedFields(Set<String> fieldsToKeep) {
        // Top-level entries of the cf root are the <field id> directories, so their names are
        // compared with the ids in fieldsToKeep.
        File root = getRootDir();
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            ConditionalLog.i(TAG, "****************************** File name is %s, attachment ids is %s", file.getName(), fieldsToKeep);
            ConditionalLog.i(TAG, "****************************** File location is %s", file.getAbsolutePath());
            if (!fieldsToKeep.contains(file.getName())) {
                // we aren't going to delete immediately. Check the lastModified date.
                long fiveDays = 432_000_000L;
                // An unwanted directory survives until its lastModified time is more than five
                // days old. One touched 6 days ago gives 518,400,000 ms, above 432,000,000, and is
                // deleted. One touched 4 days ago is kept until a later run.
                if (System.currentTimeMillis() - file.lastModified() > fiveDays) {
                    FileUtils.deleteQuietly(file);
                    ConditionalLog.i("FILES-DEL-NOW", "" + file.getName());
                } else {
                    ConditionalLog.i(TAG, "****************************** ~ Not deleting %s", file.getName());
                    ConditionalLog.i("FILES-DEL-LATER", "" + file.getName());
                }
            } else {
                ConditionalLog.i(TAG, "****************************** ~ Keeping %s", file.getName());
                ConditionalLog.i("FILES-KEEP", "" + file.getName());
            }
        }
    }

    public File getUploadDirectory() {
        // Creates the directory on every call; LogoutManager deletes this same path to wipe all
        // uploads.
        File uploadDirectory = new File(String.format(UPLOAD_DIR_TEMPLATE, internalStorageDir.getAbsolutePath()));
        uploadDirectory.mkdirs();
        return uploadDirectory;
    }

    /** Photo storage location inside the tmp directory. */
    public File getInternalPhotoStorageLocation() {
        // Lives inside getTempDir, so calling this also creates tmp; deleteTmpFiles empties only
        // this folder.
        File d = new File(getTempDir(), "drabeLia");
        d.mkdirs();
        return d;
    }

    public static String getUniqueFileName() {
        // Names have one-second resolution, so two calls within the same second return the same
        // name; Locale.US keeps the digits ASCII whatever the device locale.
        return "drabelia_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpeg";

    }

    public static String getUniquePDFName() {
        // Same timestamp scheme as getUniqueFileName with a .pdf suffix.
        return "drabelia_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".pdf";
    }

    public File getNewFieldDestinationDir(String thereCustomFieldId) {
        File parentUploadDir = getUploadDirectory();
        // Only the upload directory is created here; the per-field subdirectory is left for the
        // caller to create.
        return new File(parentUploadDir, thereCustomFieldId);
    }
}
