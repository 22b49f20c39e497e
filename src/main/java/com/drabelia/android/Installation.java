package com.drabelia.android;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * A random id for this installation of the app. It is written to a file in the app's files
 * directory on first use, so it stays the same across launches and logins and changes only when
 * the app's data is cleared or the app is reinstalled.
 */
public class Installation {

    private static final String INSTALLATION_FILE = "INSTALLATION";

    private static String id = null;

    public static synchronized String id(Context context) {
        if (id == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION_FILE);
            try {
                if (!installation.exists()) {
                    FileUtils.writeStringToFile(installation, UUID.randomUUID().toString(), "UTF-8");
                }
                id = FileUtils.readFileToString(installation, "UTF-8").trim();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return id;
    }
}
