/*
 * Uploads every locally queued job change to the server in the order the changes were made,
 * removing each queued row once the server accepts it. send reads all rows from the tables listed
 * in models, sorts them by update time and hands each one to a type-specific method. That method
 * makes the REST call, records a SyncActivityEntry and deletes the row. A network error stops the
 * run and leaves the remaining rows queued, except 404, 422 or 400 responses, which drop the
 * rejected update through cleanup and move on. getAllUpdates and getPipeBlockingUpdate expose the
 * same ordered queue, and sendUpdateEmail packs a list of updates into a support email.
 */
package com.drabelia.android.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.AbstractUpdate;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldUpdate;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.model.HazardCustomFieldUpdate;
import com.drabelia.android.model.HazardField;
import com.drabelia.android.model.HazardFieldUpdate;
import com.drabelia.android.model.HazardSignatureUpdate;
import com.drabelia.android.model.HazardUpdate;
import com.drabelia.android.model.ImageCustomFieldUpdate;
import com.drabelia.android.model.Invoice;
import com.drabelia.android.model.InvoiceUpdate;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.JobEvent;
import com.drabelia.android.model.JobNoteUpdate;
import com.drabelia.android.model.JobUpdate;
import com.drabelia.android.model.ShiftStateUpdate;
import com.drabelia.android.model.StepCompletion;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.model.wrapper.DeviceTime;
import com.drabelia.android.model.wrapper.JsonWrapper;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.ui.events.InvoiceNotUpdatedEvent;
import com.drabelia.android.ui.events.InvoiceUpdatedEvent;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.VWLog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class OrderedJobUpdateSender extends BaseSender {
	/**
	 * Update tables that make up the queue, read by both send and getAllUpdates. A new update type
	 * needs an entry here, a branch in send and a branch in cleanup, or its rows are never sent or
	 * cannot be dropped.
	 */
	public static final Class[] models = new Class[]{
			JobUpdate.class,
			JobEvent.class,
			JobNoteUpdate.class,
			StepCompletion.class,
			CustomFieldUpdate.class,
			ImageCustomFieldUpdate.class,
			ShiftStateUpdate.class,
			HazardUpdate.class,
			HazardSignatureUpdate.class,
			InvoiceUpdate.class
	};
	
	public OrderedJobUpdateSender(Context context, SyncEvents events) {
		super(context, events);
	}
	/**
	 * startingPoint and sendingAllocation are not read in this method. A SQLException from any
	 * query or delete propagates to the caller, as does any RetrofitError other than a 404, 422 or
	 * 400.
	 */
	@Override
	public void send(float startingPoint, float sendingAllocation) throws SQLException {
		ArrayList<AbstractUpdate> updates = new ArrayList<>();
		
		// Unlike getAllUpdates, a failing query here aborts the whole send rather than skipping
		// that table.
		for (Class c: models) {
			Dao<AbstractUpdate, ?> d = Daos.get(c);
			List<AbstractUpdate> l = d.queryForAll();
			updates.addAll(l);
		}
		
		// Ensure we send updates in the correct order
		Collections.sort(updates, new Comparator<AbstractUpdate>() {

			@Override
			public int compare(AbstractUpdate lhs, AbstractUpdate rhs) {
				// Collections.sort is stable, so rows with equal update times keep the order in
				// which their tables appear in models. For example, a JobUpdate and a JobEvent
				// stamped with the same time go out JobUpdate first.
				return lhs.getUpdateTime().compareTo(rhs.getUpdateTime());
			}
		});

		// The whole pending list goes to the Crashlytics log before anything is sent, so a later
		// crash report shows what was queued.
		VWLog.logToCrashlytics(String.format("Pending updates: %s", updates));
		ConditionalLog.i(TAG, String.format("Pending updates: %s", updates));

		// An index loop is used because sendCustomFieldUpdate needs the position to scan the
		// entries that follow it.
		for (int i = 0; i < updates.size(); i++) {
			AbstractUpdate update = updates.get(i);

			ConditionalLog.i("OrderedJobUpdateSender", "Sending %s created at %s",
					update.getClass().getSimpleName(), update.update_time);

			try {
				if (update instanceof JobUpdate) {
					sendJobUpdate((JobUpdate)update);
				} else if (update instanceof JobNoteUpdate) {
					sendJobNoteUpdate((JobNoteUpdate)update);
				} else if (update instanceof JobEvent) {
					sendJobEvent((JobEvent)update);
				} else if (update instanceof StepCompletion) {
					sendStepUpdate((StepCompletion)update);
				} else if (update instanceof CustomFieldUpdate) {
					// Custom field updates are the only type given the whole list, so a later edit
					// of the same field can replace an earlier one.
					sendCustomFieldUpdate((CustomFieldUpdate)update, updates, i);
				} else if (update instanceof ImageCustomFieldUpdate) {
					sendImageFieldUpdate((ImageCustomFieldUpdate)update);
				} else if (update instanceof HazardSignatureUpdate) {
					sendHazardSignatureUpdate((HazardSignatureUpdate)update);
				} else if (update instanceof ShiftStateUpdate) {
					sendShiftEvent((ShiftStateUpdate)update);
				} else if (update instanceof HazardUpdate) {
					sendHazardUpdate((HazardUpdate)update);
				} else if (update instanceof InvoiceUpdate) {
					// sendInvoiceUpdate catches its own RetrofitError, so invoice failures never
					// reach the catch below.
					sendInvoiceUpdate((InvoiceUpdate) update);
				} else {
					String errorMessage = String.format("OrderedJobUpdateSendersen.send IllegalStateException %s", update);
					VWLog.logToCrashlytics(errorMessage);
					// An unrecognised type ends the run, because IllegalStateException is not
					// caught by the RetrofitError handler.
					throw new IllegalStateException();
				}
			} catch (RetrofitError e) {
				// Every network failure is recorded, including the ones that are then dropped.
				FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
				// Rethrow the error unless it is a 404, 422 or 400
				if (!HttpUtil.is404or422or400(e)) {
					// Leaving the loop keeps this update and all later ones stored, because each
					// send method deletes its row only after the call succeeds. The next sync
					// retries them in the same time order.
					throw e;
				} else {
					// The server rejected this update, so drop it and carry on with the rest
					cleanup(update);
				}
			}
		}
	}

	/**
	 * Identify the custom field in question.  Check through the later updates to see if another
	 * update exists for the same job and custom field.  If it does, delete this one without
	 * sending it, otherwise send it through.
	 * @param update The custom field update to send
	 * @param allUpdates A full list of updates that are pending send
	 * @param currentPosition The position of the update in the list
	 * @throws RetrofitError
	 * @throws SQLException
	 */
	private void sendCustomFieldUpdate(CustomFieldUpdate update,
									   List<AbstractUpdate> allUpdates, int currentPosition) throws RetrofitError, SQLException {
		
		ConditionalLog.i("OrderedJobUpdateSender", "Sending %s created at %s",
				update.getClass().getSimpleName(), update.update_time);
		
		boolean sendUpdate = true;
		
		// Loop through the remaining updates, and check if a later one replaces this one
		for (int i = currentPosition + 1; i < allUpdates.size(); i++) {
			// Example: entries 2 and 5 are both for job 7, field 3. At position 2 the scan finds
			// entry 5, so entry 2 is deleted unsent. At position 5 nothing later matches, so entry
			// 5 is sent.
			AbstractUpdate pos = allUpdates.get(i);
			
			if (pos instanceof CustomFieldUpdate) {
				CustomFieldUpdate posCustomFieldUpdate = (CustomFieldUpdate) pos;
				// longValue is compared because job_id and cf_id are boxed, and == on two Long
				// objects compares references, not values.
				if (update.job_id.longValue() == posCustomFieldUpdate.job_id.longValue() &&
						update.cf_id.longValue() == posCustomFieldUpdate.cf_id.longValue()) {
					// The superseded row is removed locally with no network call and no activity
					// entry. It stays in the caller's list, but the loop has already moved past
					// it.
					deleteCustomFieldUpdate(update);
					sendUpdate = false;
					break;
				}
			}
		}
		
		if (sendUpdate) {
			sendCustomFieldUpdate(update);
		}
	}
	
	/**
	 * The queued row is deleted only after the PUT returns, so a failed call leaves it for the
	 * next sync.
	 */
	private void sendCustomFieldUpdate(CustomFieldUpdate update) throws SQLException, RetrofitError {
		VworkServiceInstance.get().putCustomFieldUpdate(update.job_id,
				update.getUpdateBody(), getPrefs().getAccessToken());
		Daos.get(CustomFieldUpdate.class).delete(update);
		
		SyncActivityEntry syncActivity = new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
				true, getContext().getString(R.string.sync_activity_sent_field_update),
				(Intent) null,
				(Throwable) null);
		getSyncActivityDao().create(syncActivity);
	}

	/**
	 * Returns the earliest queued update, which is the one every other update waits behind, or
	 * null when the queue is empty.
	 */
	public AbstractUpdate getPipeBlockingUpdate() {
		List<AbstractUpdate> updates = getAllUpdates();

		if (updates.size() == 0) {
			return null;
		} else {
			return updates.get(0);
		}
	}

	/**
	 * Builds the same time-ordered list that send processes, but without sending anything.
	 */
	public List<AbstractUpdate> getAllUpdates() {
		ArrayList<AbstractUpdate> updates = new ArrayList<>();

		for (Class c : models) {
			try {
				Dao<AbstractUpdate, ?> d = Daos.get(c);
				List<AbstractUpdate> l = d.queryForAll();
				updates.addAll(l);
			} catch (SQLException e) {
				// A table that cannot be queried is skipped with a log line, so the remaining
				// tables are still returned.
				ConditionalLog.i(TAG, "Couldn't find an update on the stack....");
			}
		}

		// Ensure we send updates in the correct order
		Collections.sort(updates, new Comparator<AbstractUpdate>() {

			@Override
			public int compare(AbstractUpdate lhs, AbstractUpdate rhs) {
				return lhs.getUpdateTime().compareTo(rhs.getUpdateTime());
			}
		});

		return updates;
	}
	
	/**
	 * The note is sent as a single-element list under job.notes_attributes. The server's reply is
	 * then used to refresh the local job.
	 */
	private void sendJobNoteUpdate(JobNoteUpdate nu) throws SQLException{
		Response retrofitResponse = VworkServiceInstance.get().putJobUpdate(nu.jobId, 
				JsonWrapper.doubleWrapInList("job", "notes_attributes", nu), 
				getPrefs().getAccessToken());

		// The notes from the returned job replace the local job's notes, so locally held notes
		// match the server after any create, edit or delete.
		final Job updatedJob = VworkServiceInstance.getConvertedBody(retrofitResponse, Job.class);
		Job jobToUpdate = Daos.get(Job.class).queryForId(nu.jobId);
		jobToUpdate.notes = updatedJob.notes;
		Daos.get(Job.class).update(jobToUpdate);

		// A null remote_id means the server has not seen this note, so it counts as a create.
		// Otherwise _destroy set to true marks a deletion, and anything else is an edit.
		if (nu.remote_id == null) {
			getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
					true, getContext().getString(R.string.sync_activity_note_created),
					(Intent) null,
					(Throwable) null));
		} else {
			if (nu._destroy != null && nu._destroy) {
				getSyncActivityDao().create(new SyncActivityEntry(
						SyncActivityEntry.EVENT_TYPE_GENERIC,
						true,
						getContext().getString(R.string.sync_activity_note_deleted),
						(Intent) null,
						(Throwable) null));
			} else {
				getSyncActivityDao().create(new SyncActivityEntry(
						SyncActivityEntry.EVENT_TYPE_UPLOAD,
						true,
						getContext().getString(R.string.sync_activity_note_updated),
						(Intent) null,
						(Throwable) null));
			}
		}
		
		// The queued row is removed last, so a failure in any earlier step leaves the note update
		// to be retried.
		Daos.get(JobNoteUpdate.class).delete(nu);
	}
	
	private void sendInvoiceUpdate(InvoiceUpdate update) throws SQLException, RetrofitError {
		try {
			Response retrofitResponse = VworkServiceInstance.get().putInvoice(update.job_id,
					update.getUpdateBody(), getPrefs().getAccessToken());

			// The invoice is read from the "invoice" key of the response body.
			Invoice invoice = (Invoice) VworkServiceInstance.getResponseObject(retrofitResponse,
					Invoice.class, "invoice");
			Dao<Invoice, ?> invoiceDao = Daos.get(Invoice.class);
			// Takes the first local invoice whose remoteId matches the returned one and copies the
			// returned fields onto it.
			Invoice properInvoice = invoiceDao.queryForEq("remoteId", invoice.remoteId).get(0);
			properInvoice.updateFieldsFrom(invoice);
			// Listeners on the app bus receive the refreshed invoice object.
			App.bus().post(new InvoiceUpdatedEvent(properInvoice));

			// update.cleanup() runs before the row is deleted, and the same order is used in
			// cleanup and in the rejection path below.
			update.cleanup();
			Daos.get(InvoiceUpdate.class).delete(update);

			getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
					true, getContext().getString(R.string.sync_activity_sent_invoice_update),
					(Intent) null,
					(Throwable) null));

		} catch(RetrofitError e) {
			String errorMessage = String.format("Error sending invoice update %s", update);
			VWLog.logToCrashlytics(errorMessage);
			// Listeners hear about every failure, whatever the status code.
			App.bus().post(new InvoiceNotUpdatedEvent(update));
			// For a 404, 422 or 400 the update is dropped and logged with the error. Other errors
			// are not passed on, so send moves to the next update and this one stays queued.
			if (HttpUtil.is404or422or400(e)) {

				List<InvoiceUpdate> l = null;
				try {
					l = Daos.get(InvoiceUpdate.class).queryForAll();
					// Removal happens only if a stored InvoiceUpdate still has this id.
					for (int i=0; i<l.size(); i++){
						if(l.get(i).id == update.id){
							update.cleanup();
							Daos.get(InvoiceUpdate.class).delete(update);
							getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_FROM_SERVER_DELETE,
									true,
									getContext().getString(R.string.sync_activity_removed_failed_invoice_update),
									(Intent) null,
									e));
							// Returns after the first match, so at most one row is removed and one
							// entry logged.
							return;
						}
					}
				}catch (SQLException exception) {
					// A database error here is only printed, and the update stays queued.
					exception.printStackTrace();
				}
			}
		}

	}
	

	private void sendHazardUpdate(HazardUpdate update) throws SQLException {
		
		// Drop an empty collection of fields
		Daos.get(HazardUpdate.class).refresh(update);
		
		// The refresh above reloads the row and its child collections from the database. An empty
		// field list is then treated like a null one, so the child deletion at the end skips it.
		if (update.fields == null || update.fields.isEmpty()) {
			update.fields = null;
		}
		
		// A hazard created offline has no server id in its update. An earlier sync may already
		// have written that id to the local hazard row, so the update checks for it first.
		if (update.hazardId == null) {
			ConditionalLog.i(TAG,
					"HAZARDS: HazardId is null, checking to make sure this is a create...");
			// Hazards are keyed by uuid in a string-id DAO. A missing row or a null _id leaves the
			// update as a create.
			Hazard hazard = Daos.getStringId(Hazard.class).queryForId(update.uuid);
			Long hazardId = hazard == null ? null : hazard._id;
			if (hazardId != null) {
				ConditionalLog.i(
						TAG,
						"HAZARDS: Found a missed ID, checking fields.");
				// Filling in hazardId here makes the request below an update rather than a second
				// create.
				update.hazardId = hazardId;
				
				if (update.fields != null) {
					for (HazardFieldUpdate hazardField: update.fields) {
						// Each field update takes the server id already stored on the matching
						// local HazardField, when one exists.
						HazardField field = Daos.getStringId(HazardField.class).queryForId(hazardField.uuid);
						Long fieldId = field == null ? null : field.id;
						if (fieldId != null) {
							ConditionalLog.i(TAG, "HAZARDS: updated a field ID");
							hazardField.hazardFieldId = fieldId;
						}
					}
				}
				
				if (update.customFields != null) {
					for (HazardCustomFieldUpdate cf: update.customFields) {
						// Each custom field update is looked up by its own hazardCustomFieldId,
						// and the stored id is copied back only when a row is found.
						CustomField customField = Daos.get(CustomField.class).queryForId(cf.hazardCustomFieldId);
						Long fieldId = customField == null ? null : customField.id;
						if (fieldId != null) {
							ConditionalLog.i(TAG, "HAZARDS: updated a custom field ID");
							cf.hazardCustomFieldId = fieldId;
						}
					}
				}
				
			}
		}
		
		// Decided after the id patch above, so only hazards with no known server id count as
		// creates.
		boolean isCreate = update.hazardId == null;
		
		// The hazard goes as a single-element list under job.hazards_attributes, and the response
		// body is the updated job.
		Response retrofitResponse = VworkServiceInstance.get().putJobUpdate(update.jobId, 
				JsonWrapper.doubleWrapInList("job", "hazards_attributes", update),
				getPrefs().getAccessToken());
		
		
		if (isCreate) {
			
			ConditionalLog.i(
					TAG,
					"HAZARDS: Hazard was created, updating local ids.");
			
			// The new hazard is found in the returned job by uuid, because the server assigns the
			// id.
			Job updatedJob = VworkServiceInstance.getConvertedBody(retrofitResponse, Job.class);
			
			Hazard matched = null;
			
			if (updatedJob != null) {
				for (Hazard hazard: updatedJob.hazards) {
					if (hazard.uuid.equals(update.uuid)) {
						matched = hazard;
						break;
					}
				}
			}
			
			// Raw SQL writes the server id onto the hazards row and onto every hazard_updates row
			// with the same uuid. Later queued edits to this hazard then carry the id instead of
			// creating it again.
			if (matched != null) {
				// Write the ID back to the database
				int updated = Daos.getStringId(Hazard.class).executeRaw("UPDATE hazards SET _id = ? WHERE uuid = ?",
						String.valueOf(matched._id), matched.uuid);
				ConditionalLog.i(TAG,
						"HAZARDS: %d hazards updated", updated);
				
				// Update any hazard updates with this new ID
				updated = Daos.get(HazardUpdate.class).executeRaw("UPDATE hazard_updates SET hazardId = ? WHERE uuid = ?",
						String.valueOf(matched._id), matched.uuid);
				ConditionalLog.i(TAG,
						"HAZARDS: %d hazard_updates updated",
						updated);
				
				// Update the field IDs
				for (HazardField field: matched.fields) {
					// The same write-back is done for each returned field, in both hazard_fields
					// and hazard_field_updates, matched by field uuid.
					updated = Daos.getStringId(HazardField.class).executeRaw(
							"UPDATE hazard_fields SET id = ? WHERE uuid = ?",
							String.valueOf(field.id), field.uuid);
					ConditionalLog.i(TAG,
							"HAZARDS: %d hazard_fields updated", updated);
					
					updated = Daos.get(HazardFieldUpdate.class).executeRaw(
							"UPDATE hazard_field_updates SET hazardFieldId = ? WHERE uuid = ?",
							String.valueOf(field.id), field.uuid);
					ConditionalLog.i(
							TAG, "HAZARDS: %d hazard_field_updates updated", updated);
				}
			}
		}
		
		// The activity entry is written before the deletions below, so a failed delete still
		// leaves the upload recorded.
		getSyncActivityDao().create(new SyncActivityEntry(
				SyncActivityEntry.EVENT_TYPE_UPLOAD,
				true,
				getContext().getString(R.string.sync_activity_updated_hazard),
				(Intent) null,
				(Throwable) null));
		
		// Delete the child updates
		if (update.fields != null) {
			// Child field rows are deleted before their parent update row.
			Daos.getStringId(HazardFieldUpdate.class).delete(update.fields);
		}
		
		if (update.customFields != null) {
			Daos.getStringId(HazardCustomFieldUpdate.class).delete(update.customFields);
		}
		
		// Delete the original hazard update
		Daos.getStringId(HazardUpdate.class).delete(update);
	}

	/**
	 * Deletes a queued update of any type from its own table without sending it. send uses it when
	 * the server rejects an update. An unknown type throws IllegalStateException.
	 */
	public void cleanup(AbstractUpdate update) throws SQLException {
		if (update instanceof JobUpdate) {
			Daos.get(JobUpdate.class).delete((JobUpdate) update);
		} else if (update instanceof JobNoteUpdate) {
			// Note updates are deleted through the string-keyed DAO here, unlike the other types.
			Daos.getStringId(JobNoteUpdate.class).delete((JobNoteUpdate) update);
		} else if (update instanceof JobEvent) {
			Daos.get(JobEvent.class).delete((JobEvent) update);
		} else if (update instanceof StepCompletion) {
			Daos.get(StepCompletion.class).delete((StepCompletion) update);
		} else if (update instanceof CustomFieldUpdate) {
			Daos.get(CustomFieldUpdate.class).delete((CustomFieldUpdate) update);
		} else if (update instanceof ImageCustomFieldUpdate) {
			Daos.get(ImageCustomFieldUpdate.class).delete((ImageCustomFieldUpdate) update);
		} else if (update instanceof ShiftStateUpdate) {
			Daos.get(ShiftStateUpdate.class).delete((ShiftStateUpdate) update);
		} else if (update instanceof HazardUpdate) {
			Daos.get(HazardUpdate.class).delete((HazardUpdate) update);
		} else if (update instanceof InvoiceUpdate) {
			InvoiceUpdate invoiceUpdate = (InvoiceUpdate) update;
			// Invoice updates run their own cleanup before the row is removed, matching
			// sendInvoiceUpdate.
			invoiceUpdate.cleanup();
			Daos.get(InvoiceUpdate.class).delete(invoiceUpdate);
		} else if (update instanceof HazardSignatureUpdate) {
			Daos.get(HazardSignatureUpdate.class).delete((HazardSignatureUpdate) update);
		} else {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Builds a plain-text report of the given updates with account and user details, then lets the
	 * user choose an email app to send it to support.
	 */
	public void sendUpdateEmail(final List<AbstractUpdate> updates) {
		PrefsHelper prefs = App.prefs();
		// Each update is written out twice: its toString form and JSON from the Gson instance
		// returned by getExcludeCustomFieldIdInstance.
		Gson attributesGson = GsonInstance.getExcludeCustomFieldIdInstance();
		StringBuilder bodyStringBuilder = new StringBuilder();
		bodyStringBuilder.append("The following are details of job updates on a device sent by a user");
		bodyStringBuilder.append("\n\n");
		bodyStringBuilder.append("Account: " + prefs.getAccountName() + ", id: " + prefs.getAccountId());
		bodyStringBuilder.append("\n\n");
		bodyStringBuilder.append("User: " + prefs.getUserFullName() + ", id: " + prefs.getUserId());
		// Updates are numbered from 1 in list order.
		int i = 1;
		for (AbstractUpdate u : updates) {
			bodyStringBuilder.append("\n\n");
			bodyStringBuilder.append("Update " + i);
			bodyStringBuilder.append(u.toString());
			bodyStringBuilder.append("\n");
			bodyStringBuilder.append("data:" + attributesGson.toJson(u));
            // The whole body built so far is logged on every pass, not only the newest update.
            ConditionalLog.i(TAG, "Update Emailed" + bodyStringBuilder.toString());
			i++;
		}
		
		// The mailto SENDTO intent is used only to find the apps that handle email. The intents
		// actually started are built below.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getContext().getString(R.string.support_email_address)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android support query (" + prefs.getAccountName() + ")");
        emailIntent.putExtra(Intent.EXTRA_TEXT, bodyStringBuilder.toString());

        // Build a targeted intent for each app that handles mailto
        List<ResolveInfo> resInfo = getContext().getPackageManager().queryIntentActivities(emailIntent, 0);
        
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        for(ResolveInfo info : resInfo) {
        	// Each email app gets its own explicit ACTION_SEND_MULTIPLE intent carrying the same
        	// recipient, subject and text.
        	Intent targetShareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
         	targetShareIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
         	targetShareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getContext().getString(R.string.support_email_address)});
			targetShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Android support query (" + prefs.getAccountName() + ")");
        	targetShareIntent.putExtra(Intent.EXTRA_TEXT, bodyStringBuilder.toString());
        	
        	targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        	
        	// Wrapping it in a LabeledIntent shows the app's own label and icon in the chooser.
        	targetedShareIntents.add(new LabeledIntent(targetShareIntent, info.activityInfo.packageName, info.loadLabel(getContext().getPackageManager()), info.icon));
        }
        // With no email app installed, nothing is started and the report is dropped.
        if (targetedShareIntents.isEmpty()) {
        	return;
        }
        // Example: with apps A, B and C, C becomes the chooser's main intent and A and B are
        // passed as EXTRA_INITIAL_INTENTS, so all three are listed.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "Select your email client");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new LabeledIntent[targetedShareIntents.size()]));

        getContext().startActivity(chooserIntent);
	}

	/**
	 * An action of 0 completes the step, and any other value uncompletes it. The activity text is
	 * a literal string, not a resource.
	 */
	private void sendStepUpdate(StepCompletion update) throws SQLException {
		final String eventDescription;
		if (update.action == 0) {
			VworkServiceInstance.get().putCompleteStep(update.job_id, 
					update, getPrefs().getAccessToken());
			eventDescription = "Completed step";
		} else {
			VworkServiceInstance.get().putUncompleteStep(update.job_id, 
					update, getPrefs().getAccessToken());
			eventDescription = "Uncompleted step";
		}
		
		getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true, eventDescription,
					(Intent) null,
					(Throwable) null));
			
		Daos.get(StepCompletion.class).delete(update);
	}
	
	/**
	 * The job is addressed by remote_id, and the JobUpdate is wrapped under "job".
	 */
	private void sendJobUpdate(JobUpdate jobUpdate) throws SQLException {
		VworkServiceInstance.get().putJobUpdate(jobUpdate.remote_id, 
				JsonWrapper.wrap("job", jobUpdate), getPrefs().getAccessToken());	
		Daos.get(JobUpdate.class).delete(jobUpdate);
		getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
				true,
				getContext().getString(R.string.sync_activity_rescheduled_job),
				(Intent) null,
				(Throwable) null));
		
	}
		
	/**
	 * The event is sent as a single-element list under job.events for its job_id.
	 */
	private void sendJobEvent(JobEvent jobUpdate) throws SQLException {
		VworkServiceInstance.get().putJobUpdate(jobUpdate.job_id,  
				JsonWrapper.doubleWrapInList("job", "events", 
						jobUpdate), getPrefs().getAccessToken());
		
		Daos.get(JobEvent.class).delete(jobUpdate);
		// Only the type "pause" is logged as paused. Every other type, including null, is logged
		// as unpaused.
		if ("pause".equals(jobUpdate.type)) {
			getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
					true,
					getContext().getString(R.string.sync_activity_paused_job),
					(Intent) null,
					(Throwable) null));
		} else {
			getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
					true,
					getContext().getString(R.string.sync_activity_unpaused_job),
					(Intent) null,
					(Throwable) null));
		}
	}
	
	/**
	 * The shift change is wrapped under "shift" by DeviceTime.wrap and sent without a job id.
	 */
	private void sendShiftEvent(ShiftStateUpdate update) throws SQLException {
		VworkServiceInstance.get().postShiftUpdate(DeviceTime.wrap(update, "shift"),
				getPrefs().getAccessToken());
		Daos.get(ShiftStateUpdate.class).delete(update);
		// Only the action "on" counts as starting a shift, and any other value is logged as shift
		// off.
		if ("on".equals(update.getAction())) {
			getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
					true,
					getContext().getString(R.string.sync_activity_shift_on),
					(Intent) null,
					(Throwable) null));
		} else {
			getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
					true,
					getContext().getString(R.string.sync_activity_shift_off),
					(Intent) null,
					(Throwable) null));
		}
	}
	
	/**
	 * Sends one of four uploads, chosen by whether a location timestamp and a hazard uuid are
	 * present.
	 */
	private void sendImageFieldUpdate(ImageCustomFieldUpdate update)
		throws SQLException, RetrofitError {
		// If shouldSend is false, no upload is made, but the row is still deleted and the sent
		// entry still logged below.
		if (update.shouldSend()) {
			if (update.mobile_effective_at != null) {
				if (update.hazard_uuid != null) {
					// A null file_name sends no file part. Otherwise the stored path is uploaded
					// with the stored mime type.
					VworkServiceInstance.get().putHazardImageCustomFieldWithLocation(
							update.job_id,
							update.hazard_uuid,
							update.file_name != null ?
									new TypedFile(update.mime_type, new File(update.file_name)) : null,
							update.cf_id,
							update.label,
							ISO8601Serializer.iso8601Date(update.mobile_effective_at),
							update.mobile_accuracy,
							update.mobile_lat,
							update.mobile_lng,
							getPrefs().getAccessToken());
				} else {
					VworkServiceInstance.get().putImageCustomFieldWithLocation(
							update.job_id,
							update.file_name != null ?
									new TypedFile(update.mime_type, new File(update.file_name)) : null,
							update.cf_id,
							update.label, 
							ISO8601Serializer.iso8601Date(update.mobile_effective_at),
							update.mobile_accuracy,
							update.mobile_lat,
							update.mobile_lng,
							getPrefs().getAccessToken());
				}
			} else {
				if (update.hazard_uuid != null) {
					VworkServiceInstance.get().putHazardImageCustomFieldWithoutLocation(
							update.job_id,
							update.hazard_uuid,
							update.file_name != null ?
									new TypedFile(update.mime_type, new File(update.file_name)) : null,
							update.cf_id,
							update.label, 
							getPrefs().getAccessToken());
				} else {
					VworkServiceInstance.get().putImageCustomFieldWithoutLocation(
							update.job_id,
						update.file_name != null ?
								new TypedFile(update.mime_type, new File(update.file_name)) : null,
						update.cf_id,
						update.label, 
						getPrefs().getAccessToken());
				}
			}
		} else {
			ConditionalLog.i(TAG, "Couldn't send image, probably because the file doesn't exist!");
		}
	
		// Deletion follows the upload, so a failed upload leaves the row queued.
		Daos.get(ImageCustomFieldUpdate.class).delete(update);
		getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
				true,
				getContext().getString(R.string.sync_activity_sent_image_field_update),
				(Intent) null,
				(Throwable) null));
		
	}
	
	/**
	 * Removes a superseded custom field update without sending it.
	 */
	private void deleteCustomFieldUpdate(CustomFieldUpdate bu) throws SQLException {
		Daos.get(CustomFieldUpdate.class).delete(bu);
	}
	
	/**
	 * The signature body goes to the job's hazard-signature endpoint, and the row is deleted only
	 * after the call returns.
	 */
	private void sendHazardSignatureUpdate(HazardSignatureUpdate bu) throws SQLException, RetrofitError {
		VworkServiceInstance.get().putHazardSignatureUpdate(
				bu.jobId,
				bu.getUpdateBody(),
				getPrefs().getAccessToken());

		Daos.get(HazardSignatureUpdate.class).delete(bu);

		getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
				true,
				getContext().getString(R.string.sync_activity_sent_hazard_signature_update),
				(Intent) null,
				(Throwable) null));
	}
}
