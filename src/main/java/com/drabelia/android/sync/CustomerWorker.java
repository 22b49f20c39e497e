/*
 * Runs the customer sync as a WorkManager job: it downloads the customer list, and does nothing
 * more when the response came from cache. Otherwise it inserts or updates each record in batches
 * of 1000 through the DAO's callBatchTasks, then deletes local rows whose _id the response no
 * longer lists. Static factories build one-time requests with the sync type, worker index, worker
 * count and job id in the input data, which doWork first passes to the base class's progress
 * event. A read error ends parsing without pruning, a database error on one record is printed and
 * parsing goes on, and every outcome is Result.success().
 */
package com.drabelia.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CustomerDao;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.Customer;
import com.drabelia.android.model.LocationAttributes;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SyncService2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CustomerWorker extends BaseWorker {

    public CustomerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * -1 means no worker index is stored.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder builder) {
        return getOneTimeWorkRequest(builder, -1);

    }

    /**
     * Stores workerIndex only when non-negative, keeps whatever the caller put in the builder, and
     * adds no tag.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder builder, int workerIndex) {

        if (workerIndex >= 0) {
            builder.putInt("workerIndex", workerIndex);
        }

        Data inputData = builder.build();

        OneTimeWorkRequest input = new OneTimeWorkRequest.Builder(CustomerWorker.class)
                .setInputData(inputData)
                .build();
        return input;

    }

    /**
     * Negative workerIndex, workerCount or jobId values are omitted from the input data; the
     * request is tagged with the sync type's tag.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SyncService2.SyncType syncType, int workerIndex, int workerCount, long jobId) {
        Data.Builder builder = new Data.Builder();
        builder.putInt("syncType", syncType.getValue());

        if (workerIndex >= 0) {
            builder.putInt("workerIndex", workerIndex);
        }

        if (workerCount >= 0) {
            builder.putInt("workerCount", workerCount);
        }

        if (jobId >= 0) {
            builder.putLong("jobId", jobId);
        }

        Data inputData = builder.build();

        OneTimeWorkRequest input = new OneTimeWorkRequest.Builder(CustomerWorker.class)
                .setInputData(inputData)
                .addTag(syncType.getTag())
                .build();
        return input;

    }

    @NonNull
    @Override
    public Result doWork() {

        Data data = getInputData();

        // Passes false here; the completion worker passes true.
        super.sendProgressEvent(data, false);

        final Response response;
        final CustomerDao customerDao;
        final InputStream is;
        final JsonReader reader;
        // Setup errors return success at once, so a failed download is neither retried by
        // WorkManager nor reported to it as a failure.
        try {
            response = VworkServiceInstance.get()
                    .getCustomers(getPrefs().getAccessToken());
            if (response == null) {
                return Result.success();
            }

            // A cached reply is closed and treated as nothing new, so no rows are written or
            // deleted.
            if (VworkServiceInstance.responseIsFromCache(response)) {
                response.getBody().in().close();
                return Result.success();
            }

            customerDao = Daos
                    .get(Customer.class);

            is = response.getBody().in();

            reader = new JsonReader(new InputStreamReader(is));

        } catch (RetrofitError e) {
            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
            return Result.success();
        } catch (IOException e) {
            e.printStackTrace();
            return Result.success();
        }

        final HashSet<Long> ids = new HashSet<Long>();
        final JsonParser parser = new JsonParser();

        // Any exception that escapes a batch, such as a Gson error on a malformed record, ends
        // parsing without pruning and is swallowed by the catches below.
        try {


            reader.beginArray();
            // One-element array so the anonymous Callable can increment it; it counts across
            // batches, so a batch ends at 1000, 2000 and so on.
            final Integer[] processedCustomers = {0};
            boolean tasksSucceeded = false;

            // A batch returns false only when it stopped at a 1000-record mark; with 2300
            // customers the calls read 1000, 1000 and 300, and only the third prunes and returns
            // true.
            while (!tasksSucceeded) {

                tasksSucceeded = customerDao
                        .callBatchTasks(new Callable<Boolean>() {

                            // call declares no checked exceptions, so every IOException and
                            // SQLException is handled inside it.
                            @Override
                            public Boolean call() {

                                boolean done = false;
                                boolean readFailed = false;
                                // hasNext and parse sit inside the try so a read failure is caught
                                // here instead of escaping the batch.
                                while (true) {
                                    try {
                                        if (done || !reader.hasNext()) {
                                            break;
                                        }
                                        final JsonElement jsonElement = parser.parse(reader);

                                        // A JSON null is skipped before getAsJsonObject, which
                                        // would throw on it; it is neither counted nor added to
                                        // the ids.
                                        if (jsonElement.isJsonNull()) {
                                            ConditionalLog.d(TAG, "Null customer %s", jsonElement);
                                            continue;
                                        }
                                        final Customer
                                                initialCustomer =
                                                GsonInstance.getInstance()
                                                        .fromJson(jsonElement,
                                                                Customer.class);
                                        Customer customer = initialCustomer;
                                        // Keeps the full record text alongside the mapped fields.
                                        customer.json = jsonElement.toString();

                                        final JsonElement deliveryContact = jsonElement.getAsJsonObject().
                                                get("delivery_contact");
                                        LocationAttributes locationAttributes = LocationAttributes.fromJsonElement(
                                                deliveryContact != null && deliveryContact.isJsonObject()
                                                        ? deliveryContact.getAsJsonObject() : null);
                                        // Location fields are taken only from delivery_contact; if
                                        // it is missing, not an object or without location info,
                                        // they are cleared, overriding whatever Gson mapped.
                                        if (locationAttributes != null && locationAttributes.hasLocationInfo()) {
                                            customer.is_geocoded = true;
                                            customer.lat = locationAttributes.lat;
                                            customer.lng = locationAttributes.lng;
                                            customer.formatted_address = locationAttributes.formatted_address;
                                        } else {
                                            customer.is_geocoded = false;
                                            customer.lat = null;
                                            customer.lng = null;
                                            customer.formatted_address = null;
                                        }

                                        // A database error for this customer is printed, and
                                        // parsing continues with the next record.
                                        try {
                                            final Customer
                                                    existingCustomer =
                                                    customerDao
                                                            .queryForId(customer._id);

                                            // An existing row is rewritten only when its stored
                                            // updated_at is null or differs from the incoming one.
                                            if (existingCustomer == null) {
                                                customerDao.create(customer);
                                            } else if (existingCustomer.updated_at == null ||
                                                    !existingCustomer.updated_at.equals(
                                                            customer.updated_at)) {
                                                customerDao.update(customer);
                                            }
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }

                                        // Added even when the write failed or was skipped, so such
                                        // rows are not removed by the prune.
                                        ids.add(customer._id);

                                        processedCustomers[0]++;

                                        if (processedCustomers[0] % 100 == 0
                                                && processedCustomers[0] % 1000 != 0) {
                                        }

                                        // Ends this batch after every 1000 records;
                                        // the next batch continues reading.
                                        if (processedCustomers[0] % 1000 == 0) {
                                            done = true;
                                            break;
                                        }
                                    } catch (IOException e) {
                                        // A read error ends the loop with done still false. The
                                        // delete below is skipped, and the outer loop stops.
                                        e.printStackTrace();
                                        readFailed = true;
                                        break;
                                    }
                                }

                                // Runs only in the call that exhausts the reader.
                                if (!done && !readFailed) {
                                    // A failed delete is printed and the batch still returns true,
                                    // so the sync ends without pruning.
                                    try {
                                        final DeleteBuilder<Customer, Long> deleteBuilder =
                                                customerDao.deleteBuilder();
                                        deleteBuilder.where().not()
                                                .in("_id", ids);
                                        PreparedDelete<Customer>
                                                deleteQuery =
                                                deleteBuilder
                                                        .prepare();
                                        final long deleted =
                                                customerDao
                                                        .delete(deleteQuery);
                                        ConditionalLog.i(TAG,
                                                "Deleted %d customers",
                                                deleted);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }

                                final boolean
                                        tasksSucceeded =
                                        !done;
                                return tasksSucceeded;
                            }

                        });
            }
        } catch (RetrofitError e) {
            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on every path out of parsing; a failure while closing is
            // printed.
            try {
                reader.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ConditionalLog.i(TAG, "doWork Result.success()");
        return Result.success();
    }
}
