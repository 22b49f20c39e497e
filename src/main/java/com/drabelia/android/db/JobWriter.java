/*
 * Saves one job, received as a whole object, together with its child collections into the local
 * tables. updateOrSaveJob first creates or updates the job row, then hands the job to one writer
 * per collection, and finally saves the job row again. Each writer sets the child's job
 * back-reference before saving it. Most writers then delete rows of that job whose id is absent
 * from the incoming collection; periods are replaced outright, while steps and equipment are only
 * created or updated.
 */
package com.drabelia.android.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.dao.CustomFieldConditionDao;
import com.drabelia.android.db.dao.CustomFieldDao;
import com.drabelia.android.db.dao.EquipmentDao;
import com.drabelia.android.db.dao.HazardDao;
import com.drabelia.android.db.dao.HazardFieldDao;
import com.drabelia.android.db.dao.HazardSignatureDao;
import com.drabelia.android.db.dao.InvoiceDao;
import com.drabelia.android.db.dao.JobDao;
import com.drabelia.android.db.dao.JobDependencyDao;
import com.drabelia.android.db.dao.JobNoteDao;
import com.drabelia.android.db.dao.LineItemDao;
import com.drabelia.android.db.dao.StepDao;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldCondition;
import com.drabelia.android.model.Equipment;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.model.HazardField;
import com.drabelia.android.model.HazardSignature;
import com.drabelia.android.model.Invoice;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.JobDependency;
import com.drabelia.android.model.JobNote;
import com.drabelia.android.model.JobPeriod;
import com.drabelia.android.model.LineItem;
import com.drabelia.android.model.Step;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes a job and its related records to the database.
 *
 */
public class JobWriter {

    public static final String TAG = "vwork.JobWriter";
    
    /**
     * UNKNOWN is returned when an SQLException escapes the writers or when the first save reports
     * neither a creation nor an update.
     */
    public static enum CreateOrUpdateResult {
        CREATED, UPDATED, UNKNOWN
    }
    
    /**
     * Opens no transaction of its own, so when a writer throws, the rows written before it stay
     * and the result is UNKNOWN. Only the first createOrUpdate decides between CREATED and
     * UPDATED; later saves of the job do not change the result.
     */
    public static CreateOrUpdateResult updateOrSaveJob(Job job, Context context){
        
        try {
            InvoiceDao iDao = (InvoiceDao) Daos.get(Invoice.class);
            LineItemDao iLid = (LineItemDao) Daos.get(LineItem.class);
            JobDao jobDao = (JobDao) Daos.get(Job.class);
            StepDao stepDao = (StepDao) Daos.get(Step.class);
            CustomFieldDao customFieldDao = (CustomFieldDao) Daos.get(CustomField.class);
            Dao<Job, Long> jDao = jobDao;
            // Saving the job first gives it the _id that the child writers use for both their
            // back-references and their delete filters.
            Dao.CreateOrUpdateStatus updateStatus = jobDao.createOrUpdate(job);
            writeSteps(job, stepDao);
            writeCustomFields(job, customFieldDao, context);
            writePeriods(job, Daos.get(JobPeriod.class));
            writeHazards(job);
            writeNotes(job);
            writeEquipments(job);
            writeHazardSignatures(job);
            writeDependencies(job);
            writeCustomFieldConditions(job);
            if(job.invoice != null){
                writeInvoice(job, iDao, iLid);
            }
            // Saved again after the children because writeInvoice may set job.invoice to an
            // invoice that only now has an id; this update stores that reference on the job.
            jDao.update(job);
            if(updateStatus.isCreated()){
                return CreateOrUpdateResult.CREATED;
            } else if(updateStatus.isUpdated()){
                return CreateOrUpdateResult.UPDATED;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return CreateOrUpdateResult.UNKNOWN;
    }  
    
    /**
     * Matches the incoming invoice to a stored one by remoteId. A failing lookup counts as no
     * match, so a new invoice row is created. With a match, the stored invoice takes the new
     * fields and keeps its id, and its line items are synced by remote_id.
     */
    private static void writeInvoice(Job job, InvoiceDao iDao, LineItemDao iLineDao) throws SQLException {
        Invoice newInvoice = job.invoice;
        Invoice existingInvoice = null;
        try{
            QueryBuilder<Invoice, Long> iQb = iDao.queryBuilder();
            iQb.where().eq("remoteId", newInvoice.remoteId);
            PreparedQuery<Invoice> iPq = iQb.prepare();
            List<Invoice> invoices = iDao.query(iPq);
            if(invoices.size() > 0){
                existingInvoice = invoices.get(0);
            } else {
                existingInvoice = null;
            }
        } catch (SQLException e){
            e.printStackTrace();
            existingInvoice = null;
        }
        if(existingInvoice != null){
            existingInvoice.updateFieldsFrom(newInvoice);
            // The incoming object takes the stored id, so job.invoice, which is this object,
            // points at the existing row when the job is saved again.
            newInvoice.id = existingInvoice.id;
            iDao.update(existingInvoice);
            List<Object> dontDeleteThese = new ArrayList<Object>();
            // Each incoming item's remote_id must be non-null because equals is called on it.
            // Example: stored items A, B, C with incoming items B, D leave B updated and D
            // created, and the delete below removes A and C.
            for(LineItem newItem : newInvoice.line_items){
                dontDeleteThese.add(newItem.remote_id);
                // find the matching existing item, if any:
                LineItem existingItem = null;
                // Linear scan of the stored items for each incoming item.
                for(LineItem oldItem : existingInvoice.line_items){
                    if(newItem.remote_id.equals(oldItem.remote_id)){
                        existingItem = oldItem;
                        break;
                    }
                }
                if(existingItem != null){
                    existingItem.updateFieldsFrom(newItem);
                    existingItem.invoice = existingInvoice;
                    iLineDao.update(existingItem);
                } else {
                    newItem.invoice = existingInvoice;
                    iLineDao.createOrUpdate(newItem);
                }
            }
            DeleteBuilder<LineItem, Long> iLdb = iLineDao.deleteBuilder();
            Where<LineItem, Long> iLWhr = iLdb.where();
            // Only line items of this invoice are considered, so items of other invoices are
            // untouched even if their remote_id is missing from the list.
            iLWhr.notIn("remote_id", dontDeleteThese).and().eq("invoice_id", existingInvoice.id);
            PreparedDelete<LineItem> iLpdd = iLdb.prepare();
            long deletedCount = iLineDao.delete(iLpdd);
            ConditionalLog.i(TAG, "deleted %d line items", deletedCount);
        } else {
            ConditionalLog.i(TAG, "Writing ServerInvoice pricebook_ids: "+(newInvoice == null ? "invoice is null" : newInvoice.pricebook_ids));
            // With no stored match, the invoice is created first so that it has an id before its
            // line items reference it.
            iDao.create(newInvoice);
            job.invoice = newInvoice;
            for(LineItem item : newInvoice.line_items){
                item.invoice = newInvoice;
                iLineDao.create(item);
            }
        }
    }
    
    /**
     * Steps absent from the incoming list are not deleted here, and a null list leaves the stored
     * steps as they are.
     */
    private static void writeSteps(Job job, StepDao stepDao) throws SQLException{
        if(job.steps == null) return;
        for(Step step : job.steps){
            step.job = job;
            stepDao.createOrUpdate(step);
        }
    }

    /**
     * Syncs hazards by uuid. For each hazard, its fields and custom fields are saved first with
     * their hazard link set, then the hazard itself, then the job row again. Fields of that hazard
     * missing from the incoming list are deleted afterwards. Rows flagged as prototypes are
     * excluded from both deletes, so a prototype hazard or field is never removed here. Each
     * hazard's fields and customFields must be non-null because they are iterated directly.
     */
    private static void writeHazards(Job job) throws SQLException{
        if(job.hazards == null) return;
        HazardDao hazardDao = Daos.getStringId(Hazard.class);
        HazardFieldDao hazardFieldDao = Daos.getStringId(HazardField.class);
        CustomFieldDao customFieldDao = (CustomFieldDao) Daos.get(CustomField.class);
        JobDao jobDao = (JobDao) Daos.get(Job.class);
        
        // keep track of hazard UUIDs received, so we know which ones to delete:
        Set<String> hazardUuids = new HashSet<String>(job.hazards.size());
        for(Hazard hazard : job.hazards){
            hazardUuids.add(hazard.uuid);

            // process the hazard's fields:
            Set<String> hazardFieldUuids = new HashSet<String>(job.hazards.size());
            for(HazardField field : hazard.fields){
                field.hazard = hazard;
                // A field copies the prototype flag from its hazard, so the is_prototype filter in
                // the delete below treats a hazard and its fields alike.
                field.isPrototype = hazard.isPrototype;
                hazardFieldUuids.add(field.uuid);
                hazardFieldDao.createOrUpdate(field);
            }
            
            // process the custom fields:
            Set<String> customFieldIds = new HashSet<String>(job.hazards.size());
            for(CustomField field : hazard.customFields) {
                field.hazard = hazard;
                customFieldIds.add(field.id.toString());
                Dao.CreateOrUpdateStatus createOrUpdateStatus = customFieldDao.createOrUpdate(field);
                ConditionalLog.i(TAG, "--- STATUS IS %s", createOrUpdateStatus);
            }
            
            
            hazard.job = job;

            Dao.CreateOrUpdateStatus status = hazardDao.createOrUpdate(hazard);
            hazardDao.refresh(hazard);
            ConditionalLog.i(TAG, "Updated at %s", status);
            jobDao.createOrUpdate(job);
            ConditionalLog.i(TAG, "Updated at %s", job);

            // now, for this hazard, delete fields that aren't included:
            DeleteBuilder<HazardField, String> db = hazardFieldDao.deleteBuilder();
            // The three-argument and combines the conditions built inside it: this hazard, not a
            // prototype, and a uuid that was not received.
            Where<HazardField, String> where = db.where();
            where.and(
                    where.eq("hazard_id", hazard.uuid),
                    where.eq("is_prototype", false),
                    where.notIn("uuid", hazardFieldUuids));
            hazardFieldDao.delete(db.prepare());
        }
        
        // now that we've processed the hazards, delete any not used anymore:
        DeleteBuilder<Hazard, String> db = hazardDao.deleteBuilder();
        // Deletes the job's non-prototype hazards whose uuid was not in the incoming list. When
        // job.hazards is null the method has already returned, so nothing is deleted.
        Where<Hazard, String> where = db.where();
        where.and(
                where.eq("job_id", job._id),
                where.eq("is_prototype", false),
                where.notIn("uuid", hazardUuids));
        hazardDao.delete(db.prepare());
    }
    
    /**
     * A null list leaves the stored periods as they are. A non-null list, even an empty one, first
     * deletes every period of the job and then creates each incoming one. Example: 3 stored
     * periods and 2 incoming leave exactly those 2, and an empty list leaves none.
     */
    private static void writePeriods(Job job, Dao<JobPeriod, Long> dao) throws SQLException {
        if(job.periods == null){
            return;
        }
        DeleteBuilder<JobPeriod, Long> db = dao.deleteBuilder();
        db.where().eq("job_id", job._id);
        dao.delete(db.prepare());
        
        for(JobPeriod period : job.periods){
            period.job = job;
            dao.create(period);
        }
        
    }
    
    /**
     * Syncs notes by uuid. The stale-note delete runs even when job.notes is null, with an empty
     * set of uuids to keep.
     */
    private static void writeNotes(Job job) throws SQLException {
        
        Set<String> noteUuids = new HashSet<String>();
        JobNoteDao dao = Daos.getStringId(JobNote.class);
        if(job.notes != null){
            for(JobNote note : job.notes){
                note.job = job;
                noteUuids.add(note.uuid);
                dao.createOrUpdate(note);
            }
        }
        
        // now delete stale notes:
        DeleteBuilder<JobNote, String> db = dao.deleteBuilder();
        Where<JobNote, String> where = db.where();
        where.and(
                where.eq("job_id", job._id),
                where.notIn("uuid", noteUuids));
        dao.delete(db.prepare());

    }
    
    /**
     * Equipment is only created or updated; stored equipment missing from the incoming list stays.
     */
    private static void writeEquipments(Job job) throws SQLException {
        EquipmentDao dao = (EquipmentDao) Daos.get(Equipment.class);
        
        if (job.equipments != null) {
            for (Equipment equipment : job.equipments) {
                equipment.job = job;
                dao.createOrUpdate(equipment);
            }
        }

    }
    
    /**
     * Signatures without a uuid are still saved, but only non-null uuids go into the keep set used
     * by the delete below.
     */
    private static void writeHazardSignatures(Job job) throws SQLException {
        Set<String> signatureUuids = new HashSet<String>();
        HazardSignatureDao dao = Daos.getStringId(HazardSignature.class);
        if(job.hazard_signatures != null){
            for(HazardSignature sig : job.hazard_signatures){
                sig.job = job;
                if(sig.uuid != null) signatureUuids.add(sig.uuid);
                dao.createOrUpdate(sig);
            }
        }
        
        // now delete stale signatures:
        DeleteBuilder<HazardSignature, String> db = dao.deleteBuilder();
        Where<HazardSignature, String> where = db.where();
        where.and(
                where.eq("job_id", job._id),
                where.notIn("uuid", signatureUuids));
        dao.delete(db.prepare());
    }
    
    /**
     * Same keep-and-delete pattern as the notes, keyed on the dependency's id column instead of
     * uuid.
     */
    private static void writeDependencies(Job job) throws SQLException {
        Set<String> depIds = new HashSet<String>();
        JobDependencyDao dao = Daos.getStringId(JobDependency.class);
        if(job.depends_on != null){
            for(JobDependency dep : job.depends_on){
                dep.job = job;
                depIds.add(dep.id);
                dao.createOrUpdate(dep);
            }
        }
        
        // now delete stale dependencies:
        DeleteBuilder<JobDependency, String> db = dao.deleteBuilder();
        Where<JobDependency, String> where = db.where();
        where.and(
                where.eq("job_id", job._id),
                where.notIn("id", depIds));
        dao.delete(db.prepare());
    }
    
    /**
     * Same pattern again for custom field conditions, keyed on id.
     */
    private static void writeCustomFieldConditions(Job job) throws SQLException {
        Set<String> condIds = new HashSet<String>();
        CustomFieldConditionDao dao = Daos.getStringId(CustomFieldCondition.class);
        if(job.conditions != null){
            for(CustomFieldCondition cond : job.conditions){
                cond.job = job;
                condIds.add(cond.id);
                dao.createOrUpdate(cond);
            }
        }
        
        // now delete stale conditions:
        DeleteBuilder<CustomFieldCondition, String> db = dao.deleteBuilder();
        Where<CustomFieldCondition, String> where = db.where();
        where.and(
                where.eq("job_id", job._id),
                where.notIn("id", condIds));
        dao.delete(db.prepare());
    }
    
    /**
     * Merges each incoming custom field into its stored row when one exists, so stored columns
     * this method does not copy survive the save. Stored fields missing from the incoming list are
     * not deleted, and a null list returns at once.
     */
    private static void writeCustomFields(Job job, CustomFieldDao customFieldDao, final Context context) throws SQLException {
        if(job.getCustom_fields() == null){
            return;
        }
        // now, for each custom field, update the existing one to the
        // new one, or create it if it doesn't exist.
        for(CustomField customField : job.getCustom_fields()){
            customField.job = job;
            CustomField customFieldCopy = null;
            try{
                customFieldCopy = customFieldDao.queryForSameId(customField);
                if(customFieldCopy != null){
                    // When attachment_id changes, the local attachment reference is cleared, so it
                    // is not kept alongside the new attachment id.
                    if(customFieldCopy.attachment_id != customField.attachment_id){
                        customFieldCopy.attachment_id_local = null;
                    }
                    customFieldCopy.attachment_id = customField.attachment_id;
                    customFieldCopy.attachment_type = customField.attachment_type;
                    customFieldCopy.value = customField.value;
                    customFieldCopy.multiple_values = customField.multiple_values;
                    customFieldCopy.has_multiple_values = customField.has_multiple_values;
                    customFieldCopy.required = customField.required;
                    // Layout properties such as order, type, label and read_only are overwritten
                    // only for prototype jobs. For other jobs the stored values are kept and only
                    // the value-related fields above change.
                    if(job.is_prototype){
                        // if we were sent a prototype job, we overwrite the values of the prototype
                        customFieldCopy.order = customField.order;
                        customFieldCopy.type = customField.type;
                        customFieldCopy.hidden = customField.hidden;
                        customFieldCopy.label = customField.label;
                        customFieldCopy.pick_list_id = customField.pick_list_id;
                        customFieldCopy.pick_list_items = customField.pick_list_items;
                        customFieldCopy.read_only = customField.read_only;
                    }
                }
            } catch(SQLException e){
                e.printStackTrace();
            }
            
            // Saves the merged stored copy when one was found. If none was found or the lookup
            // failed, the incoming field, with its job link set, is saved instead.
            if(customFieldCopy != null){
                customField = customFieldCopy;
            }
            customFieldDao.createOrUpdate(customField);
        }
    }
    
}
