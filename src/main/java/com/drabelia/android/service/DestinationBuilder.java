/*
 * Builds the list of output files and size bounds that a captured image or PDF is written to for a
 * custom field. New fields get a directory named after the field id under the upload directory,
 * while existing fields get paths from CustomFieldFileManager.getFileForWriting. Both image lists
 * carry a 1024-pixel full size and a 256-pixel thumbnail, with exactly one entry flagged
 * useAsResult.
 */
package com.drabelia.android.service;

import android.content.Context;

import com.drabelia.android.model.CustomField;
import com.drabelia.android.util.CustomFieldFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class DestinationBuilder {

    public static ArrayList<DestinationFormat> forNewCustomField(String customFieldId, Context context){

        ArrayList<DestinationFormat> paths = new ArrayList<>(2);

        CustomFieldFileManager fileManager = new CustomFieldFileManager();

        // DestinationFormat for full size, used as the result
        DestinationFormat fullSize = new DestinationFormat();
        File directoryPath = new File(fileManager.getUploadDirectory(), customFieldId);
        // Creates the per-field directory before its paths are handed out; the boolean result is
        // not checked, so a directory that already exists is accepted.
        directoryPath.mkdirs();
        fullSize.fileName = new File(directoryPath, "large.jpg").getAbsolutePath();
        fullSize.maxX = 1024;
        fullSize.maxY = 1024;
        fullSize.useAsResult = true;

        // DestinationFormat for thumbnail
        DestinationFormat thumbnail = new DestinationFormat();
        thumbnail.fileName = new File(directoryPath, "thumb.jpg").getAbsolutePath();
        thumbnail.maxX = 256;
        thumbnail.maxY = 256;

        // Full size is added first, so the result entry sits at index 0 in this list.
        paths.add(fullSize);
        paths.add(thumbnail);

        return paths;
    }

    public static ArrayList<DestinationFormat> forNewPDFCustomField(String customFieldId, Context context){

        ArrayList<DestinationFormat> paths = new ArrayList<>(1);

        CustomFieldFileManager fileManager = new CustomFieldFileManager();

        // DestinationFormat for full size
        DestinationFormat fullSize = new DestinationFormat();
        File directoryPath = new File(fileManager.getUploadDirectory(), customFieldId);
        directoryPath.mkdirs();
        // Only the file name is set: the bounds stay 0 and useAsResult stays false.
        fullSize.fileName = new File(directoryPath, "large.jpg").getAbsolutePath();

        paths.add(fullSize);

        return paths;
    }

    public static ArrayList<DestinationFormat> forExistingCustomField(CustomField customField, Context context){

        ArrayList<DestinationFormat> paths = new ArrayList<>(3);

        CustomFieldFileManager customFieldFileManager = new CustomFieldFileManager();

        // DestinationFormat for full size
        DestinationFormat fullSize = new DestinationFormat();

        fullSize.fileName = customFieldFileManager.getFileForWriting(customField, "large").getAbsolutePath();

        fullSize.maxX = 1024;
        fullSize.maxY = 1024;
        paths.add(fullSize);

        // DestinationFormat for thumbnail
        DestinationFormat thumbnailSize = new DestinationFormat();        
        thumbnailSize.fileName = customFieldFileManager.getFileForWriting(customField, "thumb").getAbsolutePath();
        thumbnailSize.maxX = 256;
        thumbnailSize.maxY = 256;
        paths.add(thumbnailSize);


        DestinationFormat watermarkedSize = new DestinationFormat();

        File uploadDirectory = customFieldFileManager.getUploadDirectory();
        // Names the file after the field id and the current time in milliseconds, for example id
        // abc at 12345 gives abc_12345.jpg directly in the upload directory, so each call yields a
        // fresh file.
        watermarkedSize.fileName = new File(uploadDirectory, String.format("%s_%d.jpg", customField.getCustomFieldId(), new Date().getTime())).getAbsolutePath();

        watermarkedSize.maxX = 1024;
        watermarkedSize.maxY = 1024;
        // For existing fields this third entry, not the full size, is the one flagged as the
        // result.
        watermarkedSize.useAsResult = true;
        paths.add(watermarkedSize);

        return paths;
    }

    public static ArrayList<DestinationFormat> forExistingPDFCustomField(CustomField customField, Context context){

        ArrayList<DestinationFormat> paths = new ArrayList<>(1);

        CustomFieldFileManager customFieldFileManager = new CustomFieldFileManager();

        // DestinationFormat for full size
        DestinationFormat fullSize = new DestinationFormat();

        // Passes a name that already includes a .pdf extension, where the image builders pass bare
        // names, and sets no bounds.
        fullSize.fileName = customFieldFileManager.getFileForWriting(customField, "vworkfile.pdf").getAbsolutePath();

        paths.add(fullSize);

        return paths;
    }
}
