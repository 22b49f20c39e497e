/*
 * Downloads thumbnail images for image-type custom fields whose local thumbnail file is missing,
 * then passes the set of current attachment keys to the file manager for pruning. Each custom
 * field row is checked. A key is recorded for every image field with a non-null attachment, but a
 * download starts only for a non-zero attachment. Each download runs asynchronously and holds a
 * wakelock that its callback releases on success or failure. The pruning call runs right after the
 * requests are queued, not after they finish.
 */
package com.drabelia.android.sync;

import android.content.Context;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.util.CustomFieldFileManager;
import com.drabelia.android.util.Wakelocks;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ThumbnailFetcher extends BaseFetcher {

    public ThumbnailFetcher(Context context, SyncEvents events) {
        super(context, events);
    }

    @Override
    public void fetch(float progressOffset, float progressMultiplier) throws SQLException {
        List<CustomField> customFields = Daos.get(CustomField.class).queryForAll();
        CustomFieldFileManager cffm = new CustomFieldFileManager();
        Wakelocks wakelocks = new Wakelocks(getContext());

        Set<String> attachmentKeys = new HashSet<>();

        for(CustomField cf : customFields) {
            if(!"image".equals(cf.type)) {
                continue;
            }

            if(cf.attachment_id != null) {
                // The key joins field id and attachment id, for example field 7 with attachment 12
                // gives "7_12"; an attachment id of 0 is still recorded here even though no
                // download follows.
                attachmentKeys.add(String.format("%d_%d", cf.id, cf.attachment_id));
            }

            if(cf.attachment_id != null && cf.attachment_id != 0) {
                File file = cffm.getFileForWriting(cf, "thumb");

                // An existing thumbnail is never downloaded again, so a stale file stays until it
                // is removed elsewhere.
                if(file != null && file.exists()) {
                    ConditionalLog.i(TAG, String.format("   Skipping thumbnail for %d_%d. File exists: %b", cf.id, cf.attachment_id, file.exists()));
                    continue;
                }

                ConditionalLog.i(TAG, String.format("Downloading thumbnail for %d_%d", cf.id, cf.attachment_id));

                // The wakelock is acquired before the asynchronous call, and exactly one of the
                // callback's success or failure methods releases it, keeping acquires and releases
                // paired.
                wakelocks.acquire(TAG);
                SaveCustomFieldThumbnailsCallback callback = new SaveCustomFieldThumbnailsCallback(file, cf, wakelocks);
                VworkServiceInstance.get().getAttachment(cf.attachment_id, "thumbnail", getPrefs().getAccessToken(), callback);
            }
        }

        // The downloads above may still be in flight at this point; only the set of keys is final.
        cffm.deleteUnwantedFields(attachmentKeys);
    }

    /**
     * Writes one thumbnail response into the file chosen by the fetcher and releases the shared
     * wakelock under this callback's own tag.
     */
    private static class SaveCustomFieldThumbnailsCallback implements Callback<Response> {
        public static final String TAG = "SaveCustomFieldThumbnailsCallback";

        private final File thumbFile;
        private final CustomField cf;
        private final Wakelocks wakelocks;

        public SaveCustomFieldThumbnailsCallback(File file, CustomField cf, Wakelocks wakelocks) {
            thumbFile = file;
            this.cf = cf;
            this.wakelocks = wakelocks;
        }

        @Override
        public void success(Response response, Response response2) {
            try {
                ConditionalLog.i(TAG, "Saving " + response.getBody().mimeType());
                // The release sits in finally so that a failed write still frees the wakelock.
                HttpUtil.copyBodyToFile(response, thumbFile);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                wakelocks.release(TAG);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            ConditionalLog.e(TAG, "Error saving attachment: ");
            error.printStackTrace();

            // Failures only log and release; no retry is made, so the thumbnail stays missing
            // until the next fetch finds no file.
            wakelocks.release(TAG);
        }
    }
}
