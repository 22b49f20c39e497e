/*
 * Runs one immediate send for the action-type string carried in the intent. The string maps to an
 * integer code, the code maps to a sender built with this service as its context and a fresh
 * SyncEvents, and send is called once. IntentService handles queued intents one at a time on its
 * worker thread.
 */
package com.drabelia.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.drabelia.android.sync.BaseSender;
import com.drabelia.android.sync.EmailReportUpdateSender;
import com.drabelia.android.sync.JobCreateSender;
import com.drabelia.android.sync.MessagingSender;
import com.drabelia.android.sync.OrderedJobUpdateSender;
import com.drabelia.android.sync.PODSender;
import com.drabelia.android.sync.Sender;
import com.drabelia.android.sync.SyncEvents;

public class SingleSendService extends IntentService {
    public static final String SEND_POD = "com.drabelia.android.SingleSendService.PODSender";
    public static final String SEND_MESSAGING = "com.drabelia.android.SingleSendService.MessagingSender";
    public static final String SEND_ORDERED_JOB_UPDATE = "com.drabelia.android.SingleSendService.OrderedJobUpdateSender";
    public static final String SEND_JOB_CREATED = "com.drabelia.android.SingleSendService.JobCreateSender";
    public static final String SEND_EMAIL_REPORT_UPDATE = "com.drabelia.android.SingleSendService.EmailReportUpdateSender";

    public SingleSendService() {
        super("SingleSendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent gets its own SyncEvents instance, so no events object is shared between
        // sends.
        SyncEvents events = new SyncEvents();
        BaseSender sender;

        int type = -1;
        // The extra must be set, because switching on a null String throws NullPointerException
        // before any sender is built. An unrecognised string returns without sending anything.
        switch (intent.getStringExtra("actionType")) {
            case SEND_POD:
                type = 1;
                break;
            case SEND_MESSAGING:
                type = 2;
                break;
            case SEND_ORDERED_JOB_UPDATE:
                type = 3;
                break;
            case SEND_JOB_CREATED:
                type = 0;
                break;
            case SEND_EMAIL_REPORT_UPDATE:
                type = 4;
                break;
            default:
                return;
        }

        // The codes match the SendType values in SingleSendService2: JOB_CREATED is 0, POD 1,
        // MESSAGING 2, ORDERED_JOB_UPDATE 3 and EMAIL_REPORT_UPDATE 4. For example, SEND_MESSAGING
        // gives 2 and therefore a MessagingSender. The first switch never produces any other code,
        // so the default branch here is not reached, but it keeps sender definitely assigned.
        switch (type) {
            case 0:
                sender = new JobCreateSender(this, events);
                break;
            case 1:
                sender = new PODSender(this, events);
                break;
            case 2:
                sender = new MessagingSender(this, events);
                break;
            case 3:
                sender = new OrderedJobUpdateSender(this, events);
                break;
            case 4:
                sender = new EmailReportUpdateSender(this, events);
                break;
            default:
                return;
        }

        // Any sender exception is printed and swallowed. IntentService stops the service once no
        // intent is left queued.
        try {
            ((Sender) sender).send(100f, 100f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
