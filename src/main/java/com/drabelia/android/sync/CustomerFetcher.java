/*
 * Downloads the customer list and mirrors it into the local customer table, streaming the JSON
 * array one record at a time. Each record keeps its raw JSON and takes its coordinates and
 * formatted address from its delivery_contact object. It is then inserted, or updated when its
 * updated_at differs, in batches of 1000 through the DAO's callBatchTasks. After the array is
 * exhausted, rows whose _id was not in the response are deleted. A response served from cache is
 * closed and skipped, leaving the table as it is.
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
import com.drabelia.android.db.dao.CustomerDao;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.Customer;
import com.drabelia.android.model.LocationAttributes;
import com.drabelia.android.network.rest.VworkServiceInstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CustomerFetcher extends BaseFetcher {

	public CustomerFetcher(Context context, SyncEvents syncEvents) {
		super(context, syncEvents);
	}

	@Override
	public void fetch(final float min, final float max) throws Exception {
		final Response response;
		// The request has its own try so a RetrofitError from it is recorded to Crashlytics before
		// being rethrown.
		try {
			response =
					VworkServiceInstance.get().getCustomers(
							getPrefs().getAccessToken());
		} catch (RetrofitError e) {
			FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
			throw e;
		}
		if (response == null) {
			return;
		}

		// The body stream is closed before returning, so the cached body is not left open.
		if (VworkServiceInstance.responseIsFromCache(response)) {
			response.getBody().in().close();
			return;
		}

		final CustomerDao customerDao =
				Daos.get(Customer.class);
		final InputStream is =
				response.getBody().in();
		final JsonReader reader =
				new JsonReader(new InputStreamReader(is));
		final HashSet<Long> ids = new HashSet<Long>();
		final JsonParser parser = new JsonParser();

		try {

			reader.beginArray();
			// One-element array so the anonymous Callable can increment the counter; it spans
			// batches, so batches end at 1000, 2000 and so on.
			final Integer[] processedCustomers = { 0 };
			boolean tasksSucceeded = false;

			// Repeats until a batch returns true, which happens only when the reader runs out
			// before a 1000-record mark; exactly 1000 records take a second, empty call that only
			// prunes.
			while (!tasksSucceeded) {
				tasksSucceeded =
						customerDao
								.callBatchTasks(new Callable<Boolean>() {

									@Override
									public Boolean call()
											throws IOException,
											SQLException {

										boolean done = false;
										while (!done && reader.hasNext()) {
											final JsonElement jsonElement = parser.parse(reader);
											final Customer
													initialCustomer =
													GsonInstance.getInstance()
															.fromJson(jsonElement,
																	Customer.class);
											Customer customer = initialCustomer;
											customer.json = jsonElement.toString();

											// getAsJsonObject throws when the element is not a
											// JSON object, so a null entry in the array ends the
											// fetch with an exception.
											final JsonElement deliveryContact = jsonElement.getAsJsonObject().
													get("delivery_contact");
											LocationAttributes locationAttributes = LocationAttributes.fromJsonElement(
													deliveryContact != null && deliveryContact.isJsonObject()
															? deliveryContact.getAsJsonObject() : null);
											// Location fields come only from delivery_contact;
											// when it is missing, not an object or without
											// location info, they are cleared, replacing whatever
											// Gson mapped from the record.
											if (locationAttributes != null && locationAttributes.hasLocationInfo()) {
												customer.is_geocoded = true;
												customer.lat = locationAttributes.lat;
												customer.lng = locationAttributes.lng;
												customer.formatted_address = locationAttributes.formatted_address;
											}
											else {
												customer.is_geocoded = false;
												customer.lat = null;
												customer.lng = null;
												customer.formatted_address = null;

											}

											final Customer
													existingCustomer =
													customerDao
															.queryForId(customer._id);
											// An existing row is rewritten only when its stored
											// updated_at is null or differs, so an unchanged
											// record keeps its stored json and location fields.
											if (existingCustomer == null) {
												customerDao.create(customer);
											} else if (existingCustomer.updated_at == null ||
													!existingCustomer.updated_at.equals(
															customer.updated_at)) {
												customerDao.update(customer);
											}

											// The id is recorded even when no write happened, so
											// unchanged customers survive the prune.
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
										}

										// Reached only in the call that exhausts the array, so the
										// delete sees every id from the response.
										if (!done) {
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
										}

										final boolean
												tasksSucceeded =
												!done;
										return tasksSucceeded;
									}

								});
			}
		} catch (RetrofitError e) {
			// Only RetrofitError is recorded before the rethrow; other exceptions propagate after
			// the finally closes the reader and stream.
			FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
			throw e;
		} finally {
			reader.close();
			is.close();
		}
	}
}
