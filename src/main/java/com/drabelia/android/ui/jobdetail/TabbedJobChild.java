/*
 * Callbacks a job tab receives for reloads, tab changes and accept/decline results.
 */
package com.drabelia.android.ui.jobdetail;

public interface TabbedJobChild {
    void onDataReloaded();
    void onTabSelected();
    void onTabDeselected();

    void onAcceptDeclineResult(boolean success, Exception exception, Long job_id);
}
