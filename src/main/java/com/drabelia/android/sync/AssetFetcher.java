/*
 * Downloads the asset list when the user holds the "mobile_jobs_create" permission and streams the
 * JSON array into the local asset table. Elements are upserted by id inside repeated batch
 * transactions of up to 1000 assets each. Once the array is exhausted, assets whose ids were
 * absent from the response are deleted. A null response ends the fetch without changes.
 */
package com.drabelia.android.sync;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.AssetDao;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.Asset;
import com.drabelia.android.network.rest.VworkServiceInstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AssetFetcher extends BaseFetcher {

    public AssetFetcher(Context context, SyncEvents syncEvent) {
        super(context, syncEvent);
    }

    @Override
    public void fetch(final float beginPct, final float endPct) throws Exception {
        if (!getPrefs().getUserPermissions().contains("mobile_jobs_create")) {
            return;
        }

        final Response response = VworkServiceInstance.get().getAssets(getPrefs().getAccessToken());
        if (response == null) {
            return;
        }
        final AssetDao assetDao = (AssetDao)Daos.get(Asset.class);
        // The body is read incrementally rather than loaded whole; the finally block closes the
        // reader and the stream.
        final InputStream in = response.getBody().in();
        final JsonReader jsonReader = new JsonReader(new InputStreamReader(in));
        // Collects every id seen across all batches, so the final delete can keep exactly the
        // assets in the response.
        final HashSet<Long> ids = new HashSet<>();
        final JsonParser parser = new JsonParser();
        try {
            jsonReader.beginArray();
            boolean final_batch = false;
            // One-element array so the anonymous Callable can keep counting across batch calls.
            final Integer[] processedAssets = {0};
            // Each callBatchTasks call returns true only once the array is exhausted. Example:
            // 2500 assets run as batches of 1000, 1000 and 500, and the third returns true after
            // deleting stale rows.
            while (! final_batch) {
                final_batch = assetDao.callBatchTasks(new Callable<Boolean>() {
                    public Boolean call() throws IOException, SQLException {
                        boolean done = false;
                        while (!done && jsonReader.hasNext()) {
                            // Consumes exactly one array element from the stream.
                            final JsonElement element = parser.parse(jsonReader);
                            final Asset asset = GsonInstance.getInstance().fromJson(element, Asset.class);
                            Asset existingAsset = assetDao.queryForId(asset._id);
                            if (existingAsset == null) {
                                assetDao.create(asset);
                            } else {
                                assetDao.update(asset);
                            }
                            ids.add(asset._id);

                            processedAssets[0]++;
                            final int MESSAGES_PER_COMMIT = 100;
                            final int PROGRESS_INTERVAL = 10 * MESSAGES_PER_COMMIT;
                            // End this batch so it is committed before continuing
                            if ((processedAssets[0] % PROGRESS_INTERVAL) == 0) {
                                done = true;
                            }
                        }
                        // Reached only when the stream ran out within this batch, so ids now holds
                        // every asset from the response.
                        if (!done) {
                            // Delete any updates that weren't in the updated list
                            DeleteBuilder<Asset,Long> deleteBuilder = assetDao.deleteBuilder();
                            deleteBuilder.where().not().in("_id", ids);
                            long deleted = assetDao.delete(deleteBuilder.prepare());
                            ConditionalLog.i(TAG, "Deleted %d canned responses", deleted);
                        }
                        return ! done;
                    }
                });
            }
        } catch (RetrofitError retrofitError) {
            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(retrofitError));
            throw retrofitError;
        } finally {
            jsonReader.close();
            in.close();
        }
    }

}
