/*
 * Downloads the hazard templates and mirrors them into the local database. Each hazard, its fields
 * and its custom fields are linked to their parent and upserted, with hazards and fields marked as
 * prototypes. Then prototype hazards and fields whose uuids were not in the download are deleted.
 * A 403 response becomes UserLoggedOutException, any other network error returns without touching
 * the database, and SQLExceptions propagate to the caller.
 */
package com.drabelia.android.sync;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CustomFieldDao;
import com.drabelia.android.db.dao.HazardDao;
import com.drabelia.android.db.dao.HazardFieldDao;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.model.HazardField;
import com.drabelia.android.network.exception.UserLoggedOutException;
import com.drabelia.android.network.rest.VworkServiceInstance;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.RetrofitError;

public class HazardTemplateFetcher extends BaseFetcher {

    public HazardTemplateFetcher(Context context, SyncEvents events) {
        super(context, events);
    }

    @Override
    public void fetch(float start, float end) throws SQLException, UserLoggedOutException {

        ConditionalLog.i(TAG, "Fetching hazard templates");
        List<Hazard> hazards = null;

        try {
            hazards = VworkServiceInstance.getConvertedBody(
                    VworkServiceInstance.get().getHazards(getPrefs().getAccessToken()), Hazard.hazardListTypeToken);
        } catch(RetrofitError err) {
            // getResponse is read only when the kind is HTTP, so failures with no response go to
            // the else branch.
            if(err.getKind() == RetrofitError.Kind.HTTP && err.getResponse().getStatus() == 403) {
                throw new UserLoggedOutException();
            } else {
                // Returning here skips the prune below, leaving the stored templates unchanged
                // when the list could not be fetched.
                return;
            }
        }

        Set<String> hazardIds = new HashSet<>();
        Set<String> fieldIds = new HashSet<>();
        Set<Object> customFieldIds = new HashSet<>();
        HazardDao hazardDao = (HazardDao) Daos.getStringId(Hazard.class);
        HazardFieldDao fieldDao = (HazardFieldDao) Daos.getStringId(HazardField.class);
        CustomFieldDao customFieldDao = (CustomFieldDao) Daos.get(CustomField.class);
        for(Hazard hazard : hazards) {
            // Marks the hazard as a job-less template; the is_prototype column is what the cleanup
            // deletes filter on.
            hazard.isPrototype = true;
            hazard.job = null;
            hazardIds.add(hazard.uuid);
            hazardDao.createOrUpdate(hazard);
            for(HazardField field : hazard.fields) {
                field.isPrototype = true;
                // The parent link sets the field's hazard reference before it is saved.
                field.hazard = hazard;
                fieldIds.add(field.uuid);
                fieldDao.createOrUpdate(field);
            }
            for(CustomField cf : hazard.customFields) {
                cf.hazard = hazard;
                customFieldIds.add(cf.custom_field_id);
                Dao.CreateOrUpdateStatus result = customFieldDao.createOrUpdate(cf);

                ConditionalLog.i(TAG, "Saved Hazard %s CF %s with result created=%b, updated=%b, changed=%d",
                        hazard.uuid, cf.custom_field_id, result.isCreated(), result.isUpdated(), result.getNumLinesChanged());
            }
        }

        if (hazards.size() > 0) {
            // Reads back the first saved hazard only to log it.
            Hazard result = hazardDao.queryForId(hazards.get(0).uuid);
            ConditionalLog.i(TAG, "Retreived hazard: %s", result);
        }

        DeleteBuilder<Hazard, String> del = Daos.getStringId(Hazard.class).deleteBuilder();
        Where<Hazard, String> where = del.where();
        where.and(where.notIn("uuid", hazardIds), where.eq("is_prototype", true));
        Daos.getStringId(Hazard.class).delete(del.prepare());

        DeleteBuilder<HazardField, String> delField = Daos.getStringId(HazardField.class).deleteBuilder();
        Where<HazardField, String> whereField = delField.where();
        // Fields are compared against the uuids of every field across all downloaded hazards, not
        // per hazard.
        whereField.and(whereField.notIn("uuid", fieldIds), whereField.eq("is_prototype", true));
        Daos.getStringId(HazardField.class).delete(delField.prepare());
    }
}
