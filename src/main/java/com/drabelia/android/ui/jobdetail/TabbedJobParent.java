/*
 * Host of job tabs: gives children the job and selected tab, lets them reload, switch tabs or
 * dismiss, and defines tab indexes.
 */
package com.drabelia.android.ui.jobdetail;

import com.drabelia.android.model.Job;

public interface TabbedJobParent {
    void dismiss();
    int getSelectedTab();
    Job getJob();
    void notifyDataShouldReload();
    void switchTab(int tabIndex);

    int TAB_DETAILS = 0;
    int TAB_STEPS = 1;
    int TAB_FIELDS = 2;
    int TAB_MAP = 3;
    int TAB_HAZARDS = 5;
    int TAB_NOTES = 6;
}
