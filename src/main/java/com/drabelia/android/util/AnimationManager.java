/*
 * Holds one eagerly created instance and a private helper that reads a text file from the app's
 * assets into a string, keeping line breaks and logging each line through ConditionalLog. Read
 * errors are printed, and whatever text was gathered before the error is returned.
 */
package com.drabelia.android.util;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AnimationManager {

    private static final String TAG = "AnimationManager";
    private static final AnimationManager instance = new AnimationManager();

    public static AnimationManager getInstance() {
        return  instance;
    }

    private AnimationManager() {

    }

    /**
     * Each line gets a trailing "\n", so a file with lines "a" and "b" gives "a\nb\n"; an asset
     * that cannot be opened gives "".
     */
    private String getJSON(String filename) {

        StringBuilder builder = new StringBuilder();
        InputStream is = null;
        BufferedReader br = null;

        try {

            is = App.get().getApplicationContext().getAssets().open(filename);
            br = new BufferedReader(new InputStreamReader(is));

            String tmp;
            while ((tmp = br.readLine()) != null) {
                ConditionalLog.i(TAG, tmp);
                builder.append(tmp)
                        .append("\n");
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {

            // Each stream is closed in its own try, so a failure closing one still lets the other
            // be closed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }

            }
        }
        return builder.toString();
    }
}
