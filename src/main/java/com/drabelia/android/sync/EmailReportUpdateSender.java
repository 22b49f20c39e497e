/*
 * Uploads queued email report requests to the REST service and clears each one from the local
 * EmailUpdate table. send reads the whole table on each pass and repeats until a pass finds no
 * rows. A row is deleted after a successful PUT, or after a 404 or 422 response. Any other
 * RetrofitError is rethrown, which ends the run and leaves that row and the later rows stored.
 */
package com.drabelia.android.sync;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.EmailUpdate;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;

import java.sql.SQLException;
import java.util.List;

import retrofit.RetrofitError;

public class EmailReportUpdateSender extends BaseSender {
    public EmailReportUpdateSender(Context context, SyncEvents events) {
        super(context, events);
    }

    @Override
    public void send(float start, float end) throws SQLException {
        boolean doneProcessingData = false;
        while(!doneProcessingData) {
            // Assume this pass is the last; it is set back to false below if the query returned
            // rows.
            doneProcessingData = true;

            List<EmailUpdate> items = Daos.get(EmailUpdate.class).queryForAll();
            for(EmailUpdate update : items) {
                try {
                    // 1 = status report, 2 = invoice
                    if(update.report_type == 1) {
                        VworkServiceInstance.get().putEmailJobStatusReport(
                                update.job_id, update, getPrefs().getAccessToken());
                    } else if(update.report_type == 2) {
                        VworkServiceInstance.get().putEmailJobInvoice(
                                update.job_id, update, getPrefs().getAccessToken());
                    }

                    // The success entry is written only after the PUT returned without throwing,
                    // and before the row is deleted.
                    getSyncActivityDao().create(
                            new SyncActivityEntry(
                                    SyncActivityEntry.EVENT_TYPE_UPLOAD,
                                    true,
                                    getContext().getString(R.string.sync_activity_requested_report),
                                    null,
                                    null));

                    Daos.get(EmailUpdate.class).delete(update);
                } catch(RetrofitError e) {
                    FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                    e.printStackTrace();
                    // On a 404 or 422 the row is dropped so it is never retried; any other error
                    // aborts the whole send, leaving this row queued for the next sync.
                    if(HttpUtil.is404or422(e)) {
                        Daos.get(EmailUpdate.class).delete(update);
                    } else {
                        throw e;
                    }
                }
            }

            // Every row read in this pass was deleted unless the method threw, so a non-empty pass
            // triggers another query to pick up rows queued meanwhile; an empty query ends the
            // loop.
            if(items.size() > 0) {
                doneProcessingData = false;
            }
        }
    }
}
