/*
 * Schedules background sends through WorkManager rather than through a service. SendType names
 * each kind of send with an integer code and a unique-work tag. doSync turns a type and a record
 * key into a one-time request from the matching worker class and enqueues it under a per-record
 * unique name. No state is held between calls, because WorkManager keeps the queue.
 */
package com.drabelia.android.service;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.drabelia.android.App;
import com.drabelia.android.sync.EmailReportWorker;
import com.drabelia.android.sync.JobCreateWorker;
import com.drabelia.android.sync.MessagingWorker;
import com.drabelia.android.sync.OrderedJobWorker;
import com.drabelia.android.sync.PODWorker;

public class SingleSendService2 {
    public static final String SEND_POD = "com.drabelia.android.SingleSendService2.PODWorker";
    public static final String SEND_MESSAGING = "com.drabelia.android.SingleSendService2.MessagingWorker";
    public static final String SEND_ORDERED_JOB_UPDATE = "com.drabelia.android.SingleSendService2.OrderedJobWorker";
    public static final String SEND_JOB_CREATED = "com.drabelia.android.SingleSendService2.JobCreateWorker";
    public static final String SEND_EMAIL_REPORT_UPDATE = "com.drabelia.android.SingleSendService2.EmailReportWorker";

    /**
     * Each constant carries a fixed integer code, and getValue and getSyncType convert between the
     * two. For example, POD becomes 1 and 1 becomes POD.
     */
    public enum SendType {
        JOB_CREATED(0),
        POD(1),
        MESSAGING(2),
        ORDERED_JOB_UPDATE(3),
        EMAIL_REPORT_UPDATE(4);

        private final int value;

        SendType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Values outside 0 to 4 do not fail but fall back to JOB_CREATED, so a bad code is treated
         * as a job-create send.
         */
        public static SendType getSyncType(int value) {
            switch (value) {
                case 0:
                    return JOB_CREATED;
                case 1:
                    return POD;
                case 2:
                    return MESSAGING;
                case 3:
                    return ORDERED_JOB_UPDATE;
                case 4:
                    return EMAIL_REPORT_UPDATE;
            }
            return JOB_CREATED;
        }

        /**
         * Every constant has its own case, so the final return after the switch is reached by none
         * of them.
         */
        public String getTag() {
            switch (this) {
            case JOB_CREATED:
                return SEND_JOB_CREATED;
            case POD:
                return SEND_POD;
            case MESSAGING:
                return SEND_MESSAGING;
            case ORDERED_JOB_UPDATE:
                return SEND_ORDERED_JOB_UPDATE;
            case EMAIL_REPORT_UPDATE:
                return SEND_EMAIL_REPORT_UPDATE;
            }
            return SEND_JOB_CREATED;
        }
    }

    /**
     * The unique work name is tag plus primary key, for example SEND_POD followed by 42. APPEND_OR_REPLACE
     * queues the new request behind any unfinished work of that name, so sends for one record run
     * in order and never overlap. If the earlier work has failed or been cancelled, the new request
     * starts a fresh chain instead. Different records run independently.
     */
    public static void doSync(SendType type, long primaryKey) {
        // WorkManager is looked up from the application context on every call, so doSync needs no
        // Context argument but relies on App.get() returning the running application.
        WorkManager workManager = WorkManager.getInstance(App.get().getApplicationContext());
        OneTimeWorkRequest request;
        // The cases differ only in the worker class whose static factory builds the request from
        // the type and key. A new SendType needs its own case here, or doSync enqueues nothing for
        // it.
        switch (type) {
        case JOB_CREATED:
            request = JobCreateWorker.getOneTimeWorkRequest(type, primaryKey);
            // For POD with key 42 the name is com.drabelia.android.SingleSendService2.PODWorker42.
            // Each tag ends in a letter and the key follows as digits, so names for different
            // types or keys never clash.
            workManager.beginUniqueWork(type.getTag()+String.valueOf(primaryKey),
                    ExistingWorkPolicy.APPEND_OR_REPLACE, request).enqueue();
            break;
        case POD:
            request = PODWorker.getOneTimeWorkRequest(type, primaryKey);
            workManager.beginUniqueWork(type.getTag()+String.valueOf(primaryKey),
                    ExistingWorkPolicy.APPEND_OR_REPLACE, request).enqueue();
            break;
        case MESSAGING:
            request = MessagingWorker.getOneTimeWorkRequest(type, primaryKey);
            workManager.beginUniqueWork(type.getTag()+String.valueOf(primaryKey),
                    ExistingWorkPolicy.APPEND_OR_REPLACE, request).enqueue();
            break;
        case ORDERED_JOB_UPDATE:
            request = OrderedJobWorker.getOneTimeWorkRequest(type, primaryKey);
            workManager.beginUniqueWork(type.getTag()+String.valueOf(primaryKey),
                    ExistingWorkPolicy.APPEND_OR_REPLACE, request).enqueue();
            break;
        case EMAIL_REPORT_UPDATE:
            request = EmailReportWorker.getOneTimeWorkRequest(type, primaryKey);
            workManager.beginUniqueWork(type.getTag()+String.valueOf(primaryKey),
                    ExistingWorkPolicy.APPEND_OR_REPLACE, request).enqueue();
            break;
        }
    }
}
