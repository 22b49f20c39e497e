/*
 * Downloads the canned-response list and mirrors it into the local table, streaming the JSON array
 * so records are read one at a time. Records are inserted or overwritten by id in batches of 1000
 * through the DAO's callBatchTasks. The same reader, id set and counter carry over from one batch
 * to the next. Once the array is exhausted, rows whose id was not in the response are deleted, and
 * the reader and stream are closed on every exit.
 */
package com.drabelia.android.sync;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CannedResponseDao;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.CannedResponse;
import com.drabelia.android.network.rest.VworkServiceInstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CannedResponseFetcher extends BaseFetcher {

	public CannedResponseFetcher(Context context, SyncEvents syncEvents) {
		super(context, syncEvents);
	}

	@Override
	public void fetch(final float min, final float max) throws Exception {
		final Response response = VworkServiceInstance.get()
				.getCannedResponses(getPrefs().getAccessToken());
		// A null response ends the fetch before any stream is opened or row is touched.
		if (response == null) {
			return;
		}
		final CannedResponseDao cannedResponseDao = Daos
				.get(CannedResponse.class);
		final InputStream is = response.getBody().in();
		final JsonReader reader = new JsonReader(new InputStreamReader(is));
		// Holds every id seen across all batches, so the final delete keeps exactly the rows
		// present in the response.
		final HashSet<Long> ids = new HashSet<Long>();
		final JsonParser parser = new JsonParser();

		try {

			reader.beginArray();
			// The one-element array lets the anonymous Callable increment a counter captured from
			// this scope; it counts across batches, so batch ends fall at 1000, 2000 and so on.
			final Integer[] processedCannedResponses = { 0 };
			boolean tasksSucceeded = false;

			// A batch returns false when it stopped at a 1000-record mark and true once the reader
			// is exhausted; with exactly 2000 records the third call finds nothing left and only
			// prunes.
			while (!tasksSucceeded) {
				tasksSucceeded = cannedResponseDao
						.callBatchTasks(new Callable<Boolean>() {

							@Override
							public Boolean call() throws IOException,
									SQLException {

								boolean done = false;
								while (!done && reader.hasNext()) {
									final JsonElement jsonElement = parser
											.parse(reader);
									final CannedResponse cannedResponse = GsonInstance
											.getInstance().fromJson(jsonElement,
													CannedResponse.class);
									CannedResponse existingCannedResponse = cannedResponseDao
											.queryForId(cannedResponse.id);
									if (existingCannedResponse == null) {
										cannedResponseDao
												.create(cannedResponse);
									} else {
										cannedResponseDao
												.update(cannedResponse);
									}

									ids.add(cannedResponse.id);

									processedCannedResponses[0]++;

									if (processedCannedResponses[0] % 100 == 0
											&& processedCannedResponses[0] % 1000 != 0) {
									}

									// Ends this batch after every 1000 records;
									// the next batch continues reading.
									if (processedCannedResponses[0] % 1000 == 0) {
										done = true;
										break;
									}
								}

								// Reached only when the array runs out before a 1000-record mark,
								// so the prune happens once, after every id is known.
								if (!done) {
									final DeleteBuilder<CannedResponse, Long> deleteBuilder = cannedResponseDao
											.deleteBuilder();
									deleteBuilder.where().not()
											.in("id", ids);
									PreparedDelete<CannedResponse> deleteQuery = deleteBuilder
											.prepare();
									final long deleted = cannedResponseDao
											.delete(deleteQuery);
									ConditionalLog.i(TAG,
											"Deleted %d canned responses",
											deleted);
								}

								final boolean
                                        tasksSucceeded = !done;
								return tasksSucceeded;
							}

						});
			}

		} catch (RetrofitError e) {
			// A RetrofitError thrown in this block is recorded to Crashlytics and rethrown; other
			// exceptions propagate after the finally has closed the reader and stream.
			FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
			throw e;
		} finally {
			reader.close();
			is.close();
		}
	}
}
