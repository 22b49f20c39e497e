package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A queued request for the server to email a job report. It is the request body; the job id goes
 * in the URL and the report type picks the endpoint.
 */
@DatabaseTable(tableName = "email_updates")
public class EmailUpdate {

    @DatabaseField(generatedId = true)
    public long id;

    @DatabaseField
    public Long job_id;

    /**
     * Comma-separated recipient addresses.
     */
    @Expose
    @DatabaseField
    public String emails;

    /**
     * 1 for the job status report, 2 for the invoice.
     */
    @DatabaseField
    public int report_type;

    // Needed by ORMLite's DAO
    public EmailUpdate() {
    }

    public EmailUpdate(Long jobId, String emails, int reportType) {
        this.job_id = jobId;
        this.emails = emails;
        this.report_type = reportType;
    }
}
