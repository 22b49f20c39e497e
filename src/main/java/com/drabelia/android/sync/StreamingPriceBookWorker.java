/*
 * WorkManager job that mirrors the server's pricebooks into the local database by streaming each
 * one as JSON. The static builders pack sync type, worker index, worker count and job id into the
 * input Data and return a one-time request. doWork passes that input to sendProgressEvent, fetches
 * the pricebook list and runs refreshPricebooks. refreshPricebooks upserts or deletes items as
 * they are parsed, prunes stale items on full snapshots, and drops local pricebooks the server no
 * longer lists.
 */
package com.drabelia.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.PricebookDao;
import com.drabelia.android.db.dao.PricebookItemDao;
import com.drabelia.android.model.Pricebook;
import com.drabelia.android.model.PricebookItem;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SyncService2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

import retrofit.client.Response;

public class StreamingPriceBookWorker extends BaseWorker{

    public StreamingPriceBookWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context,workerParams);
    }

    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder){
        // An index of -1 fails the >= 0 test in the overload below, so the request carries no
        // workerIndex key.
        return getOneTimeWorkRequest(dataBuilder,-1);
    }

    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder, int index){

        if(index >= 0){
            dataBuilder.putInt("workerIndex",index);
        }

        Data input = dataBuilder.build();

        // Request object construction
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(StreamingPriceBookWorker.class)
                .setInputData(input)
                .build();

        return oneTimeWorkRequest;
    }

    /**
     * Negative index, count or jobId are left out of the Data instead of being stored, so a reader
     * finds the key absent. The request is also tagged with the sync type's tag, which lets
     * WorkManager look up or cancel requests by that tag.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SyncService2.SyncType syncType, int index, int count, long jobId){

        Data.Builder builder = new Data.Builder();

        builder.putInt("syncType",syncType.getValue());

        if(index >= 0){
            builder.putInt("workerIndex",index);
        }

        if(count >= 0){
            builder.putInt("workerCount",count);
        }

        if(jobId >= 0){
            builder.putLong("jobId",jobId);
        }

        Data input = builder.build();

        // Request object construction
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(StreamingPriceBookWorker.class)
                .setInputData(input)
                .addTag(syncType.getTag())
                .build();

        return oneTimeWorkRequest;
    }

    @Override
    public ListenableWorker.Result doWork() {

        // The whole input Data goes to the base class for the progress event before any network
        // work starts.
        super.sendProgressEvent(getInputData(),false);

        List<Pricebook> remotePricebooks = VworkServiceInstance.get().getPricebooks(
                getPrefs().getAccessToken());

        // A null list skips the refresh entirely, leaving local pricebooks untouched.
        if (remotePricebooks != null) {
            // Database, JSON and IO failures are only printed. The pricebook that failed and any
            // after it are not processed, and the final pricebook delete does not run.
            try {
                refreshPricebooks(remotePricebooks);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ConditionalLog.i(TAG, "doWork Result.success()");

        // Success is returned in every case, so WorkManager does not retry this work even after a
        // caught failure.
        return ListenableWorker.Result.success();
    }

    private void refreshPricebooks(List<Pricebook> pricebooks)
            throws SQLException, JSONException, IOException {
        InputStream body = null;
        PricebookDao pricebookDao = (PricebookDao) Daos.get(Pricebook.class);
        PricebookItemDao pricebookItemDao = (PricebookItemDao) Daos.get(PricebookItem.class);
        HashSet<Long> goodRemoteIds = new HashSet<>();
        for (Pricebook pricebook : pricebooks) {
            Pricebook localPricebook = pricebookDao.queryForId(pricebook.id);
            // Added before the request, so a null or cached stream still keeps this pricebook out
            // of the final delete.
            goodRemoteIds.add(pricebook.id);
            // Passing the local updated_at requests only changes since that time; null, used when
            // no local row exists, requests the full pricebook.
            Response stream = (localPricebook != null)
                    ? VworkServiceInstance.get().streamPricebook(pricebook.id,
                    ISO8601Serializer.iso8601Date(localPricebook.updated_at),
                    getPrefs().getAccessToken())
                    : VworkServiceInstance.get().streamPricebook(pricebook.id, null,
                    getPrefs().getAccessToken());
            if (stream == null) {
                continue;
            }
            if (VworkServiceInstance.responseIsFromCache(stream)) {
                // Cached bodies are closed and skipped because they hold nothing newer than what
                // is stored.
                stream.getBody().in().close();
                continue;
            }
            // body is reassigned for each pricebook, and the finally below closes it together with
            // the reader on every pass, even when parsing throws.
            body = stream.getBody().in();
            JsonReader reader = null;
            try {
                reader = new JsonReader(new InputStreamReader(body));
                HashSet<Long> goodItems = new HashSet<>();

                JsonParser parser = new JsonParser();
                JsonElement root;

                Pricebook rawPricebook = new Pricebook();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key;
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    key = reader.nextName();
                    if (key.equals("id")) {
                        rawPricebook.id = reader.nextLong();
                    } else if (key.equals("is_delta")) {
                        rawPricebook.is_delta = reader.nextBoolean();
                    } else if (key.equals("updated_at")) {
                        rawPricebook.updated_at = ISO8601Serializer.parseDate(reader.nextString());
                    } else if (key.equals("description")) {
                        if (reader.peek() != JsonToken.NULL) {
                            rawPricebook.description = reader.nextString();
                        } else {
                            rawPricebook.description = null;
                        }
                    } else if (key.equals("name")) {
                        rawPricebook.name = reader.nextString();
                    } else if (key.equals("items")) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            PricebookItem rawItem;
                            // Parsing one array element at a time keeps only the current item in
                            // memory; the shared Gson instance maps that tree to a PricebookItem.
                            root = parser.parse(reader);
                            rawItem = GsonInstance.getInstance().fromJson(root, PricebookItem.class);
                            // deleted_at marks a removal, so that row is deleted; other items are
                            // upserted and their _id collected for the snapshot prune.
                            if (rawItem.deleted_at != null) {
                                pricebookItemDao.delete(rawItem);
                            } else {
                                pricebookItemDao.createOrUpdate(rawItem);
                                goodItems.add(rawItem._id);
                            }
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();

                // Saved only after endObject succeeds, so a malformed body leaves the header
                // unchanged while items upserted before the error remain.
                pricebookDao.createOrUpdate(rawPricebook);

                // For a full snapshot, this pricebook's items that were not streamed are deleted,
                // e.g. local items 10, 11, 12 with 10 and 12 streamed removes 11. Delta bodies
                // skip this because they carry only changes.
                if (!rawPricebook.is_delta) {
                    DeleteBuilder<PricebookItem, Long> builder = pricebookItemDao.deleteBuilder();
                    builder.where().eq("pricebook_id", rawPricebook.id).and().notIn("_id", goodItems);
                    pricebookItemDao.delete(builder.prepare());
                }

            } finally {
                if (reader != null) {
                    reader.close();
                }
                if (body != null) {
                    body.close();
                }
            }
        }
        // what's left is pricebooks that we need to delete, as they are no longer returned from server
        DeleteBuilder<Pricebook, Long> pbItemsBuilder = pricebookDao.deleteBuilder();
        // Example: listed ids 3 and 7 against local 3, 5 and 7 removes 5.
        pbItemsBuilder.where().notIn("id", goodRemoteIds);
        pricebookDao.delete(pbItemsBuilder.prepare());
    }

}
