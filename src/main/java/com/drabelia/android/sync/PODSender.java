/*
 * Uploads queued proof-of-delivery changes to the server and then deletes stored POD images that
 * nothing references any more. `send` reads every `ProofOfDeliveryUpdate` row and handles each one
 * in turn. An empty update asks the server to delete the job's POD; any other update posts a PNG
 * built from it, with the signing time and signer. Each handled row gets a sync-activity entry and
 * is then deleted, and the table is re-read until a pass finds nothing. Only after the queue is
 * drained does `cleanupPodImages` delete unreferenced files.
 */
package com.drabelia.android.sync;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.ProofOfDelivery;
import com.drabelia.android.model.ProofOfDeliveryUpdate;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.model.builder.ProofOfDeliveryBuilder;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.PodFile;
import com.drabelia.android.network.rest.VworkServiceInstance;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import retrofit.RetrofitError;

public class PODSender extends BaseSender {
    public PODSender(Context c, SyncEvents events) {
        super(c, events);
    }

    /**
     * The loop ends only when a fresh query returns no rows. A `RetrofitError` other than 404 or
     * 422 propagates out of `send`, so the failing update and any later ones stay queued and image
     * cleanup is skipped.
     */
    @Override
    public void send(float min, float max) throws SQLException {
        List<ProofOfDeliveryUpdate> updates;
        do {
            updates = Daos.get(ProofOfDeliveryUpdate.class).queryForAll();
            ConditionalLog.i(TAG, "PODs to update: " + updates.size());
            for (ProofOfDeliveryUpdate u : updates) {
                try {
                    // An empty update is sent as a delete of the job's POD, not as an upload.
                    if (u.empty()) {
                        VworkServiceInstance.get().deletePod(u.job_id, getPrefs().getAccessToken());
                    } else {
                        PodFile pod = new PodFile("image/png", ProofOfDeliveryBuilder.buildPODImage(u), "pod.png");
                        // `signed_at` is passed to `new Date(long)`, so it is read as epoch
                        // milliseconds, and is sent as an ISO 8601 string.
                        VworkServiceInstance.get().postPod(u.job_id, pod, ISO8601Serializer.iso8601Date(new Date(u.signed_at)), u.signed_by, getPrefs().getAccessToken());
                    }
                } catch (RetrofitError e) {
                    // The error is recorded before the status check, so even the ignored 404 and
                    // 422 responses are reported.
                    FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));

                    // ignore POD returning 404 or 422
                    if(!HttpUtil.is404or422(e))
                        throw e;
                }
                // Reached after success or a 404/422. Deleting the row afterwards stops it from
                // being retried.
                getSyncActivityDao().create(
                        new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true, getContext().getString(R.string.sync_activity_sent_proof_of_delivery), null, null));
                Daos.get(ProofOfDeliveryUpdate.class).delete(u);
            }
            // While there are still PODs then that means new ones have been added since we fetched the list
            // in the query above.  So we loop around again to clear those out.
        } while (updates.size() > 0);

        cleanupPodImages();
    }

    /**
     * Keeps any `.jpg` file whose absolute path matches a `ProofOfDelivery` photo filename or a
     * pending update's `photo_filename`, and deletes the rest. The match is an exact string
     * comparison, so a stored name that is not an absolute path protects no file.
     */
    private void cleanupPodImages() throws SQLException {
        List<String> inUseImages = new ArrayList<String>();
        for (ProofOfDelivery pod : Daos.get(ProofOfDelivery.class).queryForAll()) {
            if (pod.getPhotoFilename() != null) {
                inUseImages.add(pod.getPhotoFilename());
            }
        }
        // The DAO is iterated directly, so every pending update row is visited, not only the ones
        // that were just sent.
        for (ProofOfDeliveryUpdate update : Daos.get(ProofOfDeliveryUpdate.class)) {
            if (update.photo_filename != null) {
                inUseImages.add(update.photo_filename);
            }
        }

        long now = System.currentTimeMillis();
        //noinspection unchecked
        for (File f : FileUtils.listFiles(App.getPodStorageDirectory(), new String[]{"jpg"}, false)) {
            if (!inUseImages.contains(f.getAbsolutePath())) {
                FileUtils.deleteQuietly(f);
            }
        }
    }
}
