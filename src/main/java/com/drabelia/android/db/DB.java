/*
 * Opens the app's single SQLite database through an ORMLite helper, keeps one shared instance of
 * it, and holds the list of model classes that decides which tables exist. Creating the database
 * builds one table per model class. Any version change, up or down, drops every table and rebuilds
 * them empty, and both paths first empty the cache from VworkServiceInstance. The static helpers
 * read through Daos, which itself calls get on this class. They catch SQL errors and return 0,
 * false or an empty list where a value is expected.
 */
package com.drabelia.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.drabelia.android.AppConfig;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.model.Asset;
import com.drabelia.android.model.Beacon;
import com.drabelia.android.model.CannedResponse;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldCondition;
import com.drabelia.android.model.CustomFieldUpdate;
import com.drabelia.android.model.Customer;
import com.drabelia.android.model.EmailUpdate;
import com.drabelia.android.model.Equipment;
import com.drabelia.android.model.Group;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.model.HazardCustomFieldUpdate;
import com.drabelia.android.model.HazardField;
import com.drabelia.android.model.HazardFieldUpdate;
import com.drabelia.android.model.HazardSignature;
import com.drabelia.android.model.HazardSignatureUpdate;
import com.drabelia.android.model.HazardUpdate;
import com.drabelia.android.model.ImageCustomFieldUpdate;
import com.drabelia.android.model.Invoice;
import com.drabelia.android.model.InvoiceUpdate;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.JobDependency;
import com.drabelia.android.model.JobEvent;
import com.drabelia.android.model.JobNote;
import com.drabelia.android.model.JobNoteUpdate;
import com.drabelia.android.model.JobPeriod;
import com.drabelia.android.model.JobUpdate;
import com.drabelia.android.model.LineItem;
import com.drabelia.android.model.LineItemUpdate;
import com.drabelia.android.model.Message;
import com.drabelia.android.model.MessagingContact;
import com.drabelia.android.model.MessagingMessage;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.model.NewCustomField;
import com.drabelia.android.model.NewCustomer;
import com.drabelia.android.model.NewHazard;
import com.drabelia.android.model.NewHazardField;
import com.drabelia.android.model.NewJob;
import com.drabelia.android.model.NewStep;
import com.drabelia.android.model.Partner;
import com.drabelia.android.model.Pricebook;
import com.drabelia.android.model.PricebookItem;
import com.drabelia.android.model.ProofOfDelivery;
import com.drabelia.android.model.ProofOfDeliveryUpdate;
import com.drabelia.android.model.ShiftStateUpdate;
import com.drabelia.android.model.Step;
import com.drabelia.android.model.StepCompletion;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.model.Tag;
import com.drabelia.android.model.Worker;
import com.drabelia.android.model.WorkerTagging;
import com.drabelia.android.network.rest.VworkServiceInstance;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a hub for code that deals with the app's database (dynamically-created
 * and stored data). Tables are accessed through the Daos methods.
 *
 */
public class DB extends OrmLiteSqliteOpenHelper {

    /**
     * File name of the SQLite database; changing it makes the helper open a different, new file.
     */
    private static final String DATABASE_NAME = "drabelia.db";
    
    public static final String TAG = "vwork.DB";
    
    /**
     * Created lazily by get and then shared by every caller, Daos included, for the rest of the
     * process.
     */
    private static DB instance;
    
    /**
     * Return the singleton DB instance. Does NOT guarantee that the databases have been 
     * initialized if this getter returns.
     */
    public static DB get(Context ctx){
        // Built with the application context, so the long-lived helper keeps no reference to a
        // short-lived Activity or Service passed in as ctx.
        if(instance == null){
            instance = new DB(ctx.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * Every table the app stores. onCreate, onDowngrade, onUpgrade and truncateAll all walk this
     * array in this order, so a model class missing here never gets a table created, dropped or
     * cleared by this helper.
     */
    private final static Class<?>[] modelClasses = {
        Job.class,
        Step.class,
        CustomField.class,
        StepCompletion.class,
        ProofOfDelivery.class,
        Beacon.class,
        Customer.class,
        JobUpdate.class,
        ProofOfDeliveryUpdate.class,
        EmailUpdate.class,
        ImageCustomFieldUpdate.class,
        CustomFieldUpdate.class,
        NewJob.class,
        NewStep.class,
        NewCustomField.class,
        NewCustomer.class,
        Message.class,
        Worker.class,
        LineItem.class,
        LineItemUpdate.class,
        Invoice.class,
        InvoiceUpdate.class,
        Pricebook.class,
        PricebookItem.class,
        SyncActivityEntry.class,
        Group.class,
        MessagingThread.class,
        MessagingMessage.class,
        Partner.class,
        MessagingContact.class,
        JobEvent.class,
        JobPeriod.class,
        ShiftStateUpdate.class,
        Hazard.class,
        HazardField.class,
        HazardUpdate.class,
        HazardFieldUpdate.class,
        HazardSignature.class,
        HazardSignatureUpdate.class,
        HazardCustomFieldUpdate.class,
        NewHazard.class,
        NewHazardField.class,
        Tag.class,
        WorkerTagging.class,
        JobNote.class,
        JobNoteUpdate.class,
        JobDependency.class,
        CannedResponse.class,
        Asset.class,
        CustomFieldCondition.class,
        Equipment.class,
    };
    
    /**
     * The version passed in decides which callback runs: an AppConfig.DATABASE_VERSION higher than
     * the stored one triggers onUpgrade, a lower one triggers onDowngrade, and either wipes all
     * stored data.
     */
    private DB(Context context){
        super(context, DATABASE_NAME, null, AppConfig.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Empties the service cache whenever tables are created, so the cache and the fresh tables
        // start out empty together; an IOException is only printed and table creation goes on.
        try {
            VworkServiceInstance.getCache().evictAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        for(Class<?> c : modelClasses){
            // Table creation must run on the SQLiteDatabase handed to this callback. If no special
            // connection is saved yet, one is wrapped around database and saved so that TableUtils
            // uses it, and it is cleared again in finally; a connection already saved elsewhere is
            // reused and left in place.
            DatabaseConnection conn = connectionSource.getSpecialConnection();
            boolean clearSpecial = false;
            if (conn == null) {
                clearSpecial = true;
                conn = new AndroidDatabaseConnection(database, true);
                try {
                    connectionSource.saveSpecialConnection(conn);
                } catch (SQLException e) {
                    throw new IllegalStateException("Could not save special connection", e);
                }
            }

            try {
                // A failure for one class is logged and the loop moves on, so one bad model leaves
                // only its own table missing.
                TableUtils.createTable(connectionSource, c);
            } catch (SQLException e) {
                ConditionalLog.e(DB.class.getName(), "Can't create table", e);
            } finally {
                if (clearSpecial) {
                    connectionSource.clearSpecialConnection(conn);
                }
            }
        }
    }

    /**
     * Drops each table with errors ignored, using the helper's own connectionSource field since
     * none is passed in, then calls onCreate. All local data is lost and the cache is evicted
     * twice, once here and once in onCreate.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            VworkServiceInstance.getCache().evictAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for(Class<?> c : modelClasses){
            DatabaseConnection conn = connectionSource.getSpecialConnection();
            boolean clearSpecial = false;
            if (conn == null) {
                clearSpecial = true;
                conn = new AndroidDatabaseConnection(db, true);
                try {
                    connectionSource.saveSpecialConnection(conn);
                } catch (SQLException e) {
                    throw new IllegalStateException("Could not save special connection", e);
                }
            }

            try {
                TableUtils.dropTable(connectionSource, c, true);
            } catch (SQLException e) {
                ConditionalLog.e(DB.class.getName(), "Can't drop table", e);
            } finally {
                if (clearSpecial) {
                    connectionSource.clearSpecialConnection(conn);
                }
            }
        }
        onCreate(db, connectionSource);
    }
    
    /**
     * Ignores both version numbers: every upgrade drops all tables and rebuilds them through
     * onCreate, discarding all local data. Any SQLException from the drops is rethrown as a
     * RuntimeException out of this callback.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int arg2, int arg3) {
        try {
            for (Class<?> modelClass : modelClasses) {
                TableUtils.dropTable(connectionSource, modelClass, true);
            }
            // after we drop the old databases, we create the new ones
            onCreate(database, connectionSource);
        } 
        catch (SQLException e) {
            ConditionalLog.e(DB.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the rows of every table but keeps the schema. The try wraps the whole loop, so the
     * first table that fails stops the run and the tables after it in modelClasses keep their
     * rows. Works on the static instance rather than on this object.
     */
    public void truncateAll(Context ctx){
        try {
            for (Class<?> modelClass : modelClasses) {
                TableUtils.clearTable(instance.getConnectionSource(), modelClass);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sums the row counts of thirteen tables; others such as NewCustomer or HazardFieldUpdate are
     * not counted. The sum is assigned only after every countOf has returned, so if any single
     * count throws, the method returns 0 rather than a partial total.
     */
    public static long countPendingUpdates(Context ctx){
        long count = 0l;
        try{
            count =
                Daos.get(StepCompletion.class).countOf() +
                Daos.get(ProofOfDeliveryUpdate.class).countOf() +
                Daos.get(CustomFieldUpdate.class).countOf() +
                Daos.get(ImageCustomFieldUpdate.class).countOf() +
                Daos.get(JobUpdate.class).countOf() +
                Daos.get(EmailUpdate.class).countOf() +
                Daos.get(NewJob.class).countOf() +
                Daos.get(InvoiceUpdate.class).countOf() +
                Daos.get(LineItemUpdate.class).countOf() +
                Daos.get(JobEvent.class).countOf() +
                Daos.get(ShiftStateUpdate.class).countOf() +
                Daos.get(HazardUpdate.class).countOf() +
                Daos.get(JobNoteUpdate.class).countOf();
        } catch (Exception e){
            ConditionalLog.e(TAG, "error reading pending updates");
        }
        return count;
    }
    
    @Override
    public void close() {
        super.close();
    }
    /**
     * Returns every ProofOfDelivery whose job_id equals jobId. When none match, the query fails,
     * or the Dao returns null, it returns a new empty list, so callers never get null.
     */
    public static java.util.List<ProofOfDelivery> podsForJob(Context ctx, long jobId) {
        try {
            QueryBuilder<ProofOfDelivery, Long> qb = Daos.get(ProofOfDelivery.class).queryBuilder();
            qb.where().eq("job_id", jobId);
            PreparedQuery<ProofOfDelivery> pq = qb.prepare();

            java.util.List<ProofOfDelivery> pods = Daos.get(ProofOfDelivery.class).query(pq);
            if (pods != null) {
                return pods;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<ProofOfDelivery>();
    }
    
    /**
     * Checks by primary key only, without looking at the job's status; an SQLException yields
     * false, the same as a missing job.
     */
    public static boolean jobExists(Context ctx, Long jobId) {
        boolean jobExists = false;
        try {
            Dao<Job, Long> jobDao = Daos.get(Job.class);
            jobExists = jobDao.idExists(jobId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return jobExists;
    }
    
    /**
     * Sets seen_in_list on every row with one SQL statement. The table and column names are
     * written literally, so they must match Job's persisted names. Job objects already loaded in
     * memory keep their old value.
     */
    public void markAllJobsSeenInList(Context ctx) {
        try {
            // Raw update rather than loading and saving every Job
            Dao<Job, Long> jobDao = Daos.get(Job.class);
            jobDao.updateRaw("UPDATE jobs SET seen_in_list = 't'");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Does NOT check date restrictions, but rather checks if a Job exists 
     * and isn't declined 
     * 
     * @return true if exists (and isn't declined), otherwise false
     */
    public static boolean jobIsNotDeclined(Context ctx, Long jobId) {
        boolean jobIsNotDeclined = false;
        try {
            Dao<Job, Long> jobDao = Daos.get(Job.class);
            QueryBuilder<Job, Long> qb = jobDao.queryBuilder();
            // With setCountOf the prepared query is a SELECT COUNT(*), so no Job is loaded.
            // Example: job 42 with confirmation 'accepted' counts 1 and returns true; with
            // 'declined' it counts 0 and returns false. Under SQL rules a NULL confirmation also
            // fails the not-equal test, so such a job returns false.
            qb.setCountOf(true);
            Where<Job, Long> where = qb.where();
            where.idEq(jobId).and().ne("confirmation", "declined");
            PreparedQuery<Job> pq = qb.prepare();
            long count = jobDao.countOf(pq);
            if (count > 0) {
                jobIsNotDeclined = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return jobIsNotDeclined;
    }
    
}
