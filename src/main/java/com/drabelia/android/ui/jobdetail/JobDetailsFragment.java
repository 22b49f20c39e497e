/*
 * Shows one job's summary inside a tabbed job screen and carries out the actions a worker can take
 * on it: accept, decline (with or without a reason), reassign, reschedule, pause or resume,
 * complete the next step, reports, calendar entry and payment through Square. The job comes from
 * the hosting activity through refreshData, and updateViews redraws every section from the single
 * activeJob field, so most actions end by reloading that field and calling updateViews again.
 * Local changes are written through Daos, often as queued records such as JobUpdate or JobEvent,
 * and then a sync is requested. Between onResume and onPause the fragment is registered on the App
 * event bus and redraws when a JobUpdatedEvent for the same job arrives. Accept, decline and
 * reassign are handed to task fragments added to the activity's fragment manager, and
 * accept/decline results come back through onAcceptDeclineResult.
 */
package com.drabelia.android.ui.jobdetail;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.android.Bill;
import com.squareup.android.Currency;
import com.squareup.android.LineItem;
import com.squareup.android.Square;
import com.squareup.otto.Subscribe;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.DB;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.InvalidDateInJobException;
import com.drabelia.android.launcher.InstallManager;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Customer;
import com.drabelia.android.model.InvoiceUpdate;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.JobEvent;
import com.drabelia.android.model.JobNote;
import com.drabelia.android.model.JobUpdate;
import com.drabelia.android.model.Step;
import com.drabelia.android.model.StepCompletion;
import com.drabelia.android.model.Worker;
import com.drabelia.android.service.FileDownloadService;
import com.drabelia.android.service.GeolocateUpdatesService;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.ui.AcceptDeclineTaskFragment;
import com.drabelia.android.ui.BaseFragment;
import com.drabelia.android.ui.MessagingActivity;
import com.drabelia.android.ui.PopupMenuProxy;
import com.drabelia.android.ui.PrintPreviewActivity;
import com.drabelia.android.ui.SignatureActivity;
import com.drabelia.android.ui.adapter.JobLabelFormatter;
import com.drabelia.android.ui.animation.HeightEvaluator;
import com.drabelia.android.ui.dialog.CustomerDetailsDialogFragment;
import com.drabelia.android.ui.dialog.DateTimeDurationEditorDialogFragment;
import com.drabelia.android.ui.dialog.EmailPickerDialogFragment;
import com.drabelia.android.ui.events.JobUpdatedEvent;
import com.drabelia.android.ui.jobcreator.JobTemplateType;
import com.drabelia.android.util.Arguments;
import com.drabelia.android.util.ConditionalLogicValidator;
import com.drabelia.android.util.CustomFieldFileManager;
import com.drabelia.android.util.JobStateChecker;
import com.drabelia.android.util.Notifier;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.StepCompleter;
import com.drabelia.android.util.TagUtil;
import com.drabelia.android.util.TimeFunctions;
import com.drabelia.android.util.VWCustomEvent;
import com.drabelia.android.util.VWLog;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the listener interfaces of every dialog and task fragment it opens, so those
 * fragments can call back here. The hosting activity must implement TabbedJobParent, because
 * onAttach casts the context to it.
 */
public class JobDetailsFragment extends BaseFragment
    implements EmailPickerDialogFragment.EmailPickerDialogListener,
        DateTimeDurationEditorDialogFragment.DateTimeDurationSelectedListener,
        SelectWorkerFragment.WorkerSelectedListener, AcceptDeclineTaskFragment.Callbacks,
        SelectReasonFragment.ReasonSelectedListener,
        TabbedJobChild {

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private static final String TAG = "JobDetailsFragment";

    /**
     * Fragment-manager tag for the reassign task fragment added in onWorkerSelected.
     */
    public static final String TAG_REASSIGN_FRAGMENT
            = "reassign_fragment";
    /**
     * Shared by two fragments: the reason picker dialog shown in declineClicked and the
     * ReasonForDeclineTaskFragment added in onReasonSelected. onResume checks the type with
     * instanceof before re-attaching a listener, for that reason.
     */
    public static final String TAG_REASON_FOR_DECLINE_FRAGMENT
            = "reason_for_decline_fragment";

    /**
     * Tags under which the worker picker and the date/time editor are shown. onResume uses them to
     * find these dialogs again after recreation.
     */
    private static final String TAG_SELECT_WORKER_FRAGMENT = "select_worker_fragment";
    public static final String TAG_DATE_TIME_DURATION_EDITOR = "date_time_duration_editor";

    /**
     * Ids given to the job options popup items. jobOptionSelected switches on these same values,
     * so they must stay distinct.
     */
    private static final int MENU_ITEM_DECLINE = 100;

    private static final int MENU_ITEM_REASSIGN = 101;
    private static final int MENU_ITEM_EDIT_TIME = 102;
    private static final int MENU_ITEM_SHOW_SQUARE = 103;
    private static final int MENU_ITEM_UNPAUSE_JOB = 104;
    private static final int MENU_ITEM_PAUSE_JOB = 105;

    /**
     * Request code passed to Square when a payment is started through the Square API.
     */
    protected static final int SQUARE_PAYMENT = 100;

    public static final String TAG_EMAIL_PICKER_FRAGMENT = "fragment_email_picker";
    /**
     * Request code and permission list used by verifyStoragePermissions before a PDF download
     * starts.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Tag for the accept/decline task fragment added by doAcceptJob and by the decline
     * confirmation dialog.
     */
    public static final String TAG_ACCEPT_DECLINE_TASK = "AcceptDeclineJobDetailsTask";

    /**
     * Arrows beside the steps pager. UpdateIndicatorsOnPageChangedListener shows or hides them as
     * pages change.
     */
    @BindView(R.id.job_details_next_step_indicator)
    View nextStepIndicator;
    @BindView(R.id.job_details_previous_step_indicator)
    View previousStepIndicator;
    @BindView(R.id.job_details_step_switcher)
    ViewPager stepGallery;

    /**
     * Arrows beside the custom field pager, driven the same way as the step arrows.
     */
    @BindView(R.id.job_details_next_custom_field_indicator)
    View nextFieldIndicator;
    @BindView(R.id.job_details_previous_custom_field_indicator)
    View previousFieldIndicator;
    @BindView(R.id.job_details_custom_field_switcher)
    ViewPager customFieldGallery;
    @BindView(R.id.job_details_template_name)
    TextView templateNameView;
    @BindView(R.id.job_details_customer_name)
    TextView customerNameView;
    @BindView(R.id.job_details_job_id)
    TextView jobIdTextView;
    @BindView(R.id.job_details_job_type)
    TextView jobTypeView;

    @BindView(R.id.job_details_duration)
    TextView durationView;
    @BindView(R.id.job_start_time_text_view)
    TextView displayTimeView;
    @BindView(R.id.job_details_deadline)
    TextView deadlineLabel;
    @BindView(R.id.job_details_more_button)
    Button reportsButton;
    @BindView(R.id.job_details_signature_button)
    Button signatureButton;
    @BindView(R.id.job_details_calendar_add_button)
    Button calendarAddButton;
    @BindView(R.id.job_details_no_custom_fields_text)
    TextView noCustomFields;
    @BindView(R.id.job_details_scroll_view)
    NestedScrollView scrollView;
    @BindView(R.id.job_details_equipments_list)
    RecyclerView equipmentList;
    /**
     * Replaced with a new LinearLayoutManager each time setupEquipment runs with a non-empty
     * equipment list.
     */
    private RecyclerView.LayoutManager layoutManager;

    @BindView(R.id.job_details_options_container)
    LinearLayout optionsContainer;
    @BindView(R.id.job_details_options_button)
    ImageView jobOptionsButton;

    @BindView(R.id.job_details_job_notes_layout)
    ViewGroup jobNotesContainer;
    @BindView(R.id.job_details_job_notes_content)
    TextView jobNotesContent;
    @BindView(R.id.job_details_job_notes_hint)
    TextView jobNotesHint;

    @BindView(R.id.job_details_accept_decline)
    ViewGroup acceptDeclineContainer;
    @BindView(R.id.job_details_paused_container)
    ViewGroup pausedContainer;
    @BindView(R.id.job_details_paused_button)
    Button pausedButton;
    @BindView(R.id.job_details_paused_status)
    TextView pausedStatus;
    @BindView(R.id.job_details_decline_button)
    Button declineButton;
    @BindView(R.id.job_details_accept_button)
    Button acceptButton;

    @BindView(R.id.required_fields)
    TextView requiredFields;
    @BindView(R.id.completed_fields)
    TextView completedFields;
    @BindView(R.id.job_details_time_type)
    TextView timeType;
    @BindView(R.id.job_details_messaging)
    ImageView messagingButton;

    /**
     * Kept only so onPause can close the decline confirmation dialog if it is still showing.
     */
    private AlertDialog declineDialog;
    /**
     * The job that every view in this fragment is drawn from. It is replaced by refreshData and by
     * onJobUpdated, and a null value makes updateViews return early.
     */
    private Job activeJob;

    private PrefsHelper prefsHelper;
    /**
     * Cached by updateButtons. setupJobOptionsPopup and squareClicked read these values later, so
     * updateButtons has to run first.
     */
    private boolean squareAPIUsable;
    private boolean squareInstalled;
    /**
     * Set in onAttach and read by refreshData to get the current job.
     */
    private TabbedJobParent parent;
    /**
     * Permission names loaded once in onCreate, such as "confirm_job", "mobile_jobs_assign",
     * "reasons_for_decline" and "messaging". They decide which buttons and menu items appear.
     */
    private Set<String> permissions;
    /**
     * Built once and cleared on later redraws, so the same popup object stays tied to
     * jobOptionsButton.
     */
    private PopupMenuProxy jobOptionsPopupMenu;
    /**
     * Result of JobStateChecker.jobIsEditable for the current job and permissions. It enables the
     * report, signature and calendar buttons and gates the Square option.
     */
    private boolean jobStartable;

    /**
     * Empty public constructor so the framework can recreate the fragment. The job id travels in
     * the arguments set by newInstance.
     */
    public JobDetailsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the host does not implement TabbedJobParent.
        // onAttach runs before onCreate, so parent is ready when refreshData is first called.
        parent = (TabbedJobParent) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment adds nothing to the options menu. Its job actions live in the
        // PopupMenuProxy built in setupJobOptionsPopup.
        setHasOptionsMenu(false);
        prefsHelper = new PrefsHelper(getActivity());
        permissions = prefsHelper.getUserPermissions();

        // If the parent has no job, or loading it fails, there is nothing to show, so the whole
        // activity is closed.
        if (!refreshData()) {
            getActivity().finish();
        }
    }

    // Called after onCreate(), we inflate our layout in it.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.job_details_layout, container, false);
        // Binds the @BindView fields. Every method that touches those views depends on this having
        // run.
        ButterKnife.bind(this, rootView);
        // Opening a job's details clears the unseen-jobs notification each time the view is
        // created.
        Notifier.clearUnseenJobsNotification(getActivity());
        return rootView;
    }

    /**
     * Hides the equipment section when the list is null or empty. Otherwise it fills the
     * RecyclerView with a fresh adapter on every redraw.
     */
    public void setupEquipment() {
        if ((activeJob.equipments == null) || (activeJob.equipments.isEmpty())){
            getView().findViewById(R.id.job_details_equipments_container).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.job_details_equipments_container).setVisibility(View.VISIBLE);
            // The list sits inside the NestedScrollView, so its own nested scrolling is turned off
            // and the outer view handles scrolling.
            equipmentList.setNestedScrollingEnabled(false);
            layoutManager = new LinearLayoutManager(getContext());
            equipmentList.setLayoutManager(layoutManager);
            equipmentList.setAdapter(new EquipmentListAdapter(getActivity(), activeJob.equipments));
        }
    }

    /**
     * Recomputes the editable state, wires the signature, report and calendar buttons, and caches
     * whether Square can be used. It must run before setupJobOptionsPopup, which reads
     * jobStartable and the Square flags.
     */
    private void updateButtons() {
        // The job counts as startable only when JobStateChecker allows editing for these
        // permissions. The three action buttons below follow this value.
        jobStartable = JobStateChecker.jobIsEditable(activeJob, permissions);
        signatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VWLog.logToAnswers(new VWCustomEvent("POD Signature"), App.get().getApplicationContext());
                SignatureActivity.launch(getActivity(), Arguments.getJobId(getArguments()));
            }
        });



        // The customer row is looked up only to decide whether the name is clickable. A database
        // error is printed and leaves customer null, so the name is then shown without a click
        // listener.
        Customer customer = null;
        try {
            if(activeJob.customer_id != null) {
                customer = Daos.get(Customer.class).queryForId(activeJob.customer_id);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The customer line shows the formatted label_1 in both branches. Only the click behaviour
        // depends on whether a Customer row was found.
        String label_1 = JobLabelFormatter.format(activeJob.label_1,getContext());

        // A listener is attached only when the row exists, which also means customer_id was
        // non-null. CustomerDetailsClickListener relies on that when it unboxes the id.
        if(customer != null) {
            customerNameView.setClickable(true);
            customerNameView.setOnClickListener(new CustomerDetailsClickListener());
            customerNameView.setMaxLines(1);
            customerNameView.setEllipsize(TextUtils.TruncateAt.END);
            customerNameView.setText(label_1);
        } else {
            customerNameView.setClickable(false);
            customerNameView.setOnClickListener(null);
            customerNameView.setMaxLines(1);
            customerNameView.setEllipsize(TextUtils.TruncateAt.END);
            customerNameView.setText(label_1);
        }

        signatureButton.setEnabled(jobStartable);
        reportsButton.setEnabled(jobStartable);
        calendarAddButton.setEnabled(jobStartable);

        // Two separate checks: whether any app handles the Square payment action, and whether the
        // Square package is installed. squareClicked prefers the action and falls back to
        // launching the app.
        squareAPIUsable = InstallManager.actionAvailable(getActivity(), "com.squareup.REQUEST_PAYMENT");
        squareInstalled = InstallManager.packageExists(getActivity(), "com.squareup");

        reportsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportsButtonClicked();
            }
        });

        calendarAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarAddButtonClicked();
            }
        });

        // The messaging button appears only on API 15 or later and only when the user has the
        // "messaging" permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && permissions.contains("messaging")) {
            messagingButton.setVisibility(View.VISIBLE);
        } else {
            messagingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a bottom sheet of report actions and logs each choice before dispatching it. The menu
     * is adjusted after show(), and invalidate() is called each time so the sheet redraws with the
     * changes.
     */
    public void reportsButtonClicked() {
        BottomSheet reportActions = new BottomSheet.Builder(getActivity()).title(R.string.title_reports).sheet(R.menu.menu_reports).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_reports_invoice_download) {
                    VWLog.logToAnswers(new VWCustomEvent("Download PDF Invoice Clicked").putSource("Job Reports Menu"), App.get().getApplicationContext());
                    downloadInvoiceClicked();
                } else if (menuItem.getItemId() == R.id.menu_reports_invoice_email) {
                    VWLog.logToAnswers(new VWCustomEvent("Email Invoice Clicked").putSource("Job Reports Menu"), App.get().getApplicationContext());
                    emailInvoiceClicked();
                } else if (menuItem.getItemId() == R.id.menu_reports_status_download) {
                    VWLog.logToAnswers(new VWCustomEvent("Download PDF Job Status Clicked").putSource("Job Reports Menu"), App.get().getApplicationContext());
                    downloadJobStatusClicked();
                } else if (menuItem.getItemId() == R.id.menu_reports_status_email) {
                    VWLog.logToAnswers(new VWCustomEvent("Email Job Status Clicked").putSource("Job Reports Menu"), App.get().getApplicationContext());
                    emailJobStatusClicked();
                } else if (menuItem.getItemId() == R.id.menu_reports_status_print) {
                    VWLog.logToAnswers(new VWCustomEvent("Print Receipt Clicked").putSource("Job Reports Menu"), App.get().getApplicationContext());
                    printJobStatusClicked();
                }
                return true;
            }
        }).show();

        // With no invoice on the job, the whole invoice group is removed. This keeps
        // downloadInvoiceClicked and getInvoiceDownloadFileName, which read job.invoice, from
        // being reached without one.
        if (activeJob.invoice == null) {
            reportActions.getMenu().removeGroup(R.id.report_group_invoice);
            reportActions.invalidate();
        }

        // For quotes, the invoice items keep their actions but take quote titles.
        if (activeJob.is_quote && activeJob.invoice != null) {
            reportActions.getMenu().findItem(R.id.menu_reports_invoice_download).setTitle(R.string.reports_quote_download);
            reportActions.getMenu().findItem(R.id.menu_reports_invoice_email).setTitle(R.string.reports_quote_email);
            reportActions.invalidate();
        }
    }

    /**
     * Builds a calendar insert intent from the job's display id, customer name, first unfinished
     * step address, planned start and duration, and first note. For example, display_id "A12" with
     * no customer gives the title "Job ID: A12, No Customer".
     */
    public void calendarAddButtonClicked() {
        Intent addToCalendar = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);

        String title = "";

        if(activeJob.display_id != null) {
            title += "Job ID: " + activeJob.display_id + ", ";
        }

        // A job with no customer name still gets a readable title.
        title += activeJob.customer_name != null ? activeJob.customer_name : "No Customer";

        addToCalendar.putExtra(CalendarContract.Events.TITLE, title);

        // Only the first step that is not yet completed gives the event location. The location is
        // left out when there is no such step or it has no formatted address.
        Step firstStep = activeJob.getFirstUncompletedStep();
        if (firstStep != null && firstStep.formatted_address != null) {
            addToCalendar.putExtra(CalendarContract.Events.EVENT_LOCATION, firstStep.formatted_address);
        }

        addToCalendar.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);

        // Set the START TIME of the event
        Calendar start = Calendar.getInstance();
        // Calendar is read twice: first to capture the current time as nowTime, then again to hold
        // the planned start, or now if there is no planned start.
        start.setTime(new Date());
        long nowTime = start.getTimeInMillis();
        start = Calendar.getInstance();
        if (activeJob.planned_start_at != null) {
            start.setTime(activeJob.planned_start_at);
        } else {
            start.setTime(new Date());
        }
        long startTime = start.getTimeInMillis();
        // Start no earlier than now, end at the planned_duration offset
        addToCalendar.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, (startTime < nowTime) ? nowTime : startTime);
        // A start in the past is moved forward to now. planned_duration is multiplied by 1000
        // here, so it is treated as seconds. For example, a planned start at 09:00 opened at 10:00
        // with planned_duration 3600 gives an event from 10:00 to 11:00.
        addToCalendar.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, ((startTime < nowTime) ? nowTime : startTime) + (activeJob.planned_duration * 1000));

        // Only the first note returned by the collection's iterator becomes the event description.
        if (activeJob.notes != null && activeJob.notes.size() > 0) {
            JobNote note = activeJob.notes.iterator().next();
            addToCalendar.putExtra(CalendarContract.Events.DESCRIPTION, note.body);
        }

        startActivity(addToCalendar);
    }

    /**
     * Does nothing unless the job is startable. It uses the Square payment API when available, and
     * otherwise only launches the installed Square app.
     */
    private void squareClicked() {
        if (!jobStartable) {
            return;
        }
        // The API path sends a bill with one line item, using SQUARE_PAYMENT as the request code.
        if (squareAPIUsable) {
            Bill oneTimeCharge = Bill.containing(new LineItem.Builder()
                    .price(0, Currency.USD)
                    .build());

            new Square(getActivity()).squareUp(oneTimeCharge, SQUARE_PAYMENT);

            VWLog.logToAnswers(new VWCustomEvent("Pay with Square").putMethod("API").putAccountId(), App.get().getApplicationContext());

        } else if (squareInstalled) {
            // getLaunchIntentForPackage can return null even when the package exists. In that case
            // nothing is launched and nothing is logged.
            Intent squareLaunchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.squareup");
            if (squareLaunchIntent != null) {
                startActivity(squareLaunchIntent);

                VWLog.logToAnswers(new VWCustomEvent("Pay with Square").putMethod("App").putAccountId(), App.get().getApplicationContext());
            }
        }
    }

    /**
     * Decline path used when decline reasons are not enabled. The checks are the same as in
     * declineClicked; only the final branch differs, showing a yes/no confirmation instead of the
     * reason picker.
     */
    public void doDeclineJob() {
        // A job with any completed step cannot be declined, and only an error dialog is shown.
        if (activeJob.getCompletedStepCount() > 0) {
            AlertDialog dialog = getAcceptDeclineErrorDialog(getResources().getString(R.string.job_decline_error_steps_completed));
            dialog.show();
        } else if (jobHasPendingStepCompletions(activeJob)) {
            AlertDialog dialog = getAcceptDeclineErrorDialog(getResources().getString(R.string.job_decline_error_not_in_sync));
            dialog.show();
            if (new PrefsHelper(getActivity()).isSyncVersion2()) {
                SyncService2.doSync(SyncService2.SyncType.FULL);
            } else {
                SyncService.requestUserSync(getActivity());
            }
        } else {
            // Kept in the field so onPause can dismiss it.
            declineDialog = getDeclineDialog(getActivity(), activeJob);
            declineDialog.show();
        }
    }

    /**
     * Confirmation dialog for declining. The positive button adds an AcceptDeclineTaskFragment in
     * decline mode for the given job, and the result later arrives in onAcceptDeclineResult.
     */
    private AlertDialog getDeclineDialog(Context context, final Job job) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(R.string.job_decline_confirmation))
                .setPositiveButton(getResources().getString(R.string.btn_decline_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                VWLog.logToAnswers(new VWCustomEvent("Job Declined").putSource("Job List"), App.get().getApplicationContext());

                                AcceptDeclineTaskFragment f = AcceptDeclineTaskFragment.newInstance(job._id, false);
                                getActivity().getSupportFragmentManager().beginTransaction().add(f, TAG_ACCEPT_DECLINE_TASK).commit();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.btn_decline_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * Single-button dialog used for every refusal to accept or decline.
     */
    private AlertDialog getAcceptDeclineErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setNeutralButton(getResources().getString(R.string.btn_dismiss),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        return builder.create();
    }

    /**
     * True when any StepCompletion row for this job is still stored locally. The check only asks
     * whether the query result is empty.
     */
    private boolean jobHasPendingStepCompletions(Job job) {
        Map<String,Object> criteria = new HashMap<String,Object>();
        criteria.put("job_id", job._id);
        boolean empty;
        try {
            empty = Daos.get(StepCompletion.class).queryForFieldValues(criteria).isEmpty();
        } catch (SQLException e) {
            e.printStackTrace();
            // A database error counts as "pending", so decline and reassign are refused rather
            // than allowed on unknown state.
            return true;
        }
        return !empty;
    }

    /**
     * Adds the accept task fragment without any checks. Its outcome comes back through
     * onAcceptDeclineResult.
     */
    private void doAcceptJob() {
        VWLog.logToAnswers(new VWCustomEvent("Job Accepted").putSource("Job Details Screen"), getActivity());
        AcceptDeclineTaskFragment f = AcceptDeclineTaskFragment.newInstance(activeJob._id, true);
        getActivity().getSupportFragmentManager().beginTransaction().add(f, TAG_ACCEPT_DECLINE_TASK).commit();
    }

    /**
     * The email picker is opened with the job id and a type code. emailInvoiceClicked passes a
     * different code, and onEmailPickerFinished handles the result for both.
     */
    private void emailJobStatusClicked() {
        EmailPickerDialogFragment emailPickerFragment = EmailPickerDialogFragment.getInstance(activeJob._id, 1);
        emailPickerFragment.setEmailPickerDialogListener(this);
        emailPickerFragment.show(getActivity().getSupportFragmentManager(), TAG_EMAIL_PICKER_FRAGMENT);
    }

    private void emailInvoiceClicked() {
        EmailPickerDialogFragment emailPickerFragment = EmailPickerDialogFragment.getInstance(activeJob._id, 2);
        emailPickerFragment.setEmailPickerDialogListener(this);
        emailPickerFragment.show(getActivity().getSupportFragmentManager(), TAG_EMAIL_PICKER_FRAGMENT);
    }

    /**
     * Only asks for storage permission when write access is missing. The request is asynchronous,
     * and the callers start their download right after calling this without waiting for the
     * answer.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Starts the download service for the job receipt PDF. The file name is built from the job id,
     * and the display title names the customer.
     */
    private void downloadJobStatusClicked() {
        verifyStoragePermissions(getActivity());
        // The numeric argument selects the document kind for FileDownloadService.
        // downloadInvoiceClicked passes a different value.
        Intent download = FileDownloadService.getIntent(
                getActivity(),
                activeJob._id,
                2L,
                "vwork_job_receipt_" + activeJob._id + ".pdf",
                getResources().getString(R.string.job_details_receipt_for, activeJob.getCustomerString())
        );
        getActivity().startService(download);
        Snackbar.make(jobIdTextView, R.string
                .job_receipt_downloading, Snackbar.LENGTH_LONG).show();
    }

    /**
     * If invoice edits for this job are still queued locally, the download is refused with a
     * message and a GCM sync is requested instead. A database error here is printed and the
     * download goes ahead anyway.
     */
    private void downloadInvoiceClicked() {
        try {
            verifyStoragePermissions(getActivity());
            List<InvoiceUpdate> spf = Daos.get(InvoiceUpdate.class).queryForEq("job_id", activeJob._id);
            if (spf.size() > 0) {
                if (getActivity() != null) {
                    Snackbar.make(jobIdTextView,
                            R.string.job_details_invoice_not_in_sync_message,
                            Snackbar.LENGTH_LONG)
                            .show();
                    SyncService.requestGCMSync(getActivity());
                }
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The file and display names change between quote and invoice. They are built by the two
        // helpers below.
        Intent download = FileDownloadService.getIntent(
                getActivity(),
                activeJob._id,
                1L,
                getInvoiceDownloadFileName(activeJob),
                getInvoiceDownloadDisplayName(activeJob));
        getActivity().startService(download);
        Snackbar.make(jobIdTextView, activeJob.is_quote ? R.string.job_quote_downloading : R.string.job_invoice_downloading, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Title shown for the download, built from the customer string with a quote or an invoice
     * format.
     */
    private String getInvoiceDownloadDisplayName(Job job) {
        if (job.is_quote) {
            return getResources().getString(R.string.job_details_quote_for, job.getCustomerString());
        }
        return getResources().getString(R.string.job_details_invoice_for, job.getCustomerString());
    }

    /**
     * Uses the invoice number when present, otherwise the job id. For example, a quote with no
     * number and _id 42 gives "vwork_quote_42.pdf". Requires job.invoice to be non-null.
     */
    private String getInvoiceDownloadFileName(Job job) {
        if (job.is_quote) {
            return "vwork_quote_" + (job.invoice.number == null ? job._id : job.invoice.number) +  ".pdf";
        }
        return "vwork_invoice_" + (job.invoice.number == null ? job._id : job.invoice.number) +  ".pdf";
    }

    /**
     * Opens the messaging screen for this job. The button is shown only when updateButtons allows
     * it.
     */
    @OnClick(R.id.job_details_messaging)
    public void onMessagingButtonClicked() {
        VWLog.logToAnswers(new VWCustomEvent("Messaging Clicked").putSource("Job Details Screen"), getContext());
        startActivity(MessagingActivity.getIntent(getActivity(), activeJob._id));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws first, so any change made while paused, such as in another tab, is visible at
        // once.
        updateViews();

        // Must be paired with the unregister in onPause. While registered, onJobUpdated receives
        // JobUpdatedEvent posts.
        App.bus().register(this);

        // Dialog fragments restored after recreation lose their listener, which is set by setter
        // and not saved. Each one is found by tag and pointed back at this fragment.
        EmailPickerDialogFragment f = (EmailPickerDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(TAG_EMAIL_PICKER_FRAGMENT);
        if (f != null) {
            f.setEmailPickerDialogListener(this);
        }

        DateTimeDurationEditorDialogFragment dateTimeFragment = (DateTimeDurationEditorDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(TAG_DATE_TIME_DURATION_EDITOR);
        if (dateTimeFragment != null) {
            dateTimeFragment.setListener(this);
        }

        SelectWorkerFragment selectWorkerFragment = (SelectWorkerFragment) getActivity().getSupportFragmentManager().findFragmentByTag(TAG_SELECT_WORKER_FRAGMENT);
        if (selectWorkerFragment != null) {
            selectWorkerFragment.setListener(this);
        }

        // This tag may belong to the reason picker or to the reason task fragment, so only a
        // SelectReasonFragment gets the listener.
        Fragment reasonFragment = getActivity().getSupportFragmentManager().findFragmentByTag(TAG_REASON_FOR_DECLINE_FRAGMENT);
        if (reasonFragment instanceof SelectReasonFragment) {
            ((SelectReasonFragment) reasonFragment).setListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        App.bus().unregister(this);

        // The decline dialog is a plain AlertDialog not managed by the fragment manager, so it is
        // closed and forgotten here instead of being left open across the pause.
        if (declineDialog != null && declineDialog.isShowing()) {
            declineDialog.dismiss();
            declineDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws every section from activeJob. It returns early when the fragment has no activity, is
     * detached, or has no job. This method is the common redraw step after reloads, events and
     * user actions.
     */
    public void updateViews() {
        if (getActivity() == null || isDetached() || activeJob == null) return;

        String label_2 = JobLabelFormatter.format(activeJob.label_2,getContext());
        String label_3 = JobLabelFormatter.format(activeJob.label_3,getContext());
        templateNameView.setText(getString(R.string.secondary_label_formatter,label_2,label_3));
        jobIdTextView.setText(activeJob.display_id);
        // Job types other than JOB, QUOTE and INCIDENT leave the type text as it was.
        switch (activeJob.getJobType()) {
            case JobTemplateType.JOB:
                jobTypeView.setText(R.string.job_type_job);
                break;
            case JobTemplateType.QUOTE:
                jobTypeView.setText(R.string.job_type_quote);
                break;
            case JobTemplateType.INCIDENT:
                jobTypeView.setText(R.string.job_type_health_and_safety);
                break;
        }

        updateDeadline();

        updateDates();

        // updateButtons must run before setupJobOptionsPopup, because the popup reads jobStartable
        // and the Square flags that updateButtons sets.
        updateButtons();

        updateFieldStatus();

        setupJobOptionsPopup();

        setupCustomFieldFlipper();

        setupStepsFlipper();

        setupNotes();

        setupAcceptDecline();

        setupPause();

        setupEquipment();
    }

    /**
     * Shows the first note from the collection's iterator and a count hint formatted with 1 and
     * the total, or a placeholder when there are none. Tapping the notes area asks the parent to
     * switch to tab index 6.
     */
    private void setupNotes() {
        if (activeJob.notes == null || activeJob.notes.size() <= 0) {
            jobNotesContent.setText(R.string.job_notes_none);
            jobNotesHint.setText(null);
            jobNotesHint.setVisibility(View.GONE);
        } else {
            jobNotesContent.setText(activeJob.notes.iterator().next().body);
            jobNotesHint.setText(getString(R.string.job_details_job_notes_count, 1, activeJob.notes.size()));
            jobNotesHint.setVisibility(View.VISIBLE);
        }
        jobNotesContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TabbedJobParent) getActivity()).switchTab(6);
            }
        });
    }

    /**
     * Bus handler. Only events for the same job id are used; the update is run on the UI thread,
     * where the event's job replaces activeJob and the screen is redrawn. pauseClicked posts this
     * event too, so this fragment also receives its own changes.
     */
    @Subscribe
    public void onJobUpdated(final JobUpdatedEvent event) {
        if (event.getJob()._id.equals(activeJob._id)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activeJob = event.getJob();
                    updateViews();
                }
            });
        }
    }

    /**
     * The paused banner is shown only for paused jobs. Its button resumes the job, and a pause
     * time, when present, is formatted as a time for today or as a date otherwise.
     */
    private void setupPause() {
        if (activeJob.is_paused) {
            pausedContainer.setVisibility(View.VISIBLE);
            pausedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pauseClicked(false);
                }
            });
            if (activeJob.paused_at != null) {
                pausedStatus.setVisibility(View.VISIBLE);
                String date = DateUtils.formatSameDayTime(activeJob.paused_at.getTime(), System.currentTimeMillis(), java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).toString();
                pausedStatus.setText(getActivity().getString(R.string.job_list_paused_with_date, date));
            } else {
                pausedStatus.setVisibility(View.GONE);
            }
        } else {
            pausedContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the options popup from permissions and job state, then shows the options button
     * only if at least one item was added. Each item's id is one of the MENU_ITEM_ constants, and
     * jobOptionSelected switches on those ids.
     */
    private void setupJobOptionsPopup() {
        boolean hasEditPermissions = JobStateChecker.workerCanRescheduleJob(permissions, activeJob);
        boolean canConfirmJobs = permissions.contains("confirm_job");
        boolean canReassign = permissions.contains("mobile_jobs_assign");
        // Square is offered only when it can be reached in some way and the job is startable. Both
        // values come from updateButtons.
        boolean showSquareButton = (squareInstalled || squareAPIUsable) && jobStartable;
        // Pause is offered for a started, unfinished, unpaused job. Unpause is offered for a
        // paused, started job. The two use the same order slot and are added as either/or.
        boolean showPauseOption = !activeJob.is_paused && activeJob.isStarted() && !activeJob.isCompleted();
        boolean showUnpauseOption = activeJob.is_paused && activeJob.isStarted();
        // Declining from the menu needs the "confirm_job" permission and a job that is not
        // canceled.
        canConfirmJobs = canConfirmJobs && !activeJob.is_canceled;

        // The first call creates the popup tied to jobOptionsButton; later calls clear it and
        // refill it.
        if (jobOptionsPopupMenu == null) {
            jobOptionsPopupMenu = new PopupMenuProxy(getActivity(), jobOptionsButton);
        } else {
            jobOptionsPopupMenu.clear();
        }

        if (canConfirmJobs) {
            jobOptionsPopupMenu.add(Menu.NONE, MENU_ITEM_DECLINE, 0, R.string.job_options_decline_job);
        }

        if (canReassign) {
            jobOptionsPopupMenu.add(Menu.NONE, MENU_ITEM_REASSIGN, 1, R.string.job_options_reassign_button);
        }

        if (hasEditPermissions) {
            jobOptionsPopupMenu.add(Menu.NONE, MENU_ITEM_EDIT_TIME, 2, R.string.job_options_reschedule);
        }

        if (showSquareButton) {
            jobOptionsPopupMenu.add(Menu.NONE, MENU_ITEM_SHOW_SQUARE, 3, R.string.job_options_pay_with_square);
        }

        if (showUnpauseOption) {
            jobOptionsPopupMenu.add(Menu.NONE, MENU_ITEM_UNPAUSE_JOB, 4, R.string.job_options_unpause_job);
        } else if (showPauseOption){
            jobOptionsPopupMenu.add(Menu.NONE, MENU_ITEM_PAUSE_JOB, 4, R.string.job_options_pause_job);
        }

        if (jobOptionsPopupMenu.hasItems()) {
            jobOptionsPopupMenu.setOnItemClickListener(new PopupMenuProxy.OnPopupProxyClickListener() {
                @Override
                public void onItemClicked(int index) {
                    jobOptionSelected(index);
                }
            });
            jobOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jobOptionsPopupMenu.show();
                }
            });
            jobOptionsButton.setVisibility(View.VISIBLE);
        }
        else {
            jobOptionsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the accept/decline bar only with the "confirm_job" permission on a job that is not
     * canceled. The decline button opens the reason picker when "reasons_for_decline" is granted
     * and the plain confirmation otherwise.
     */
    private void setupAcceptDecline() {
        final boolean canHasDeclineReasons = permissions.contains("reasons_for_decline");
        if (!permissions.contains("confirm_job") || activeJob.is_canceled) {
            acceptDeclineContainer.setVisibility(View.GONE);
        } else {
            // The bar stays hidden when there is no auto-decline period and the confirmation is
            // not "pending". For example, confirmation "accepted" with a null period hides it. The
            // equals call is written on the literal, so a null confirmation is handled too.
            if (activeJob.auto_decline_period == null && !"pending".equals(activeJob.confirmation)) {
                acceptDeclineContainer.setVisibility(View.GONE);
            } else {
                acceptDeclineContainer.setVisibility(View.VISIBLE);
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doAcceptJob();
                    }
                });

                declineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (canHasDeclineReasons) {
                            declineClicked();
                        } else {
                            doDeclineJob();
                        }
                    }
                });

                // Button labels depend on the job type, with separate wording for incidents and
                // for type 1.
                if (activeJob.getJobType() == JobTemplateType.INCIDENT) {
                    // health&safety incident
                    acceptButton.setText(R.string.accept_incident_button_text);
                    declineButton.setText(R.string.decline_incident_button_text);
                } else if (activeJob.getJobType() == 1) {
                    acceptButton.setText(R.string.accept_quote_button_text);
                    declineButton.setText(R.string.decline_quote_button_text);
                } else {
                    acceptButton.setText(R.string.accept_job_button_text);
                    declineButton.setText(R.string.decline_job_button_text);
                }
            }
        }
    }

    /**
     * Counts only the fields that are conditionally visible, not section headers and not hidden.
     * For example, 5 such fields with 3 completed and 1 required but unfinished show "1 REQUIRED"
     * and "3/5 COMPLETED". The required label is hidden when that count is 0.
     */
    private void updateFieldStatus() {
        int totalFields = 0;
        int requiredCount = 0;
        int requiredCompleted = 0;
        CustomFieldFileManager manager = new CustomFieldFileManager();
        // The validator's cache must be built for this job before isConditionallyVisible is asked
        // about its fields.
        ConditionalLogicValidator.buildCache(activeJob);
        for (CustomField customField : activeJob.getCustom_fields()) {
            // A completed field adds to the completed count whether or not it is required.
            // requiredCount counts only required fields that are still incomplete.
            if(ConditionalLogicValidator.isConditionallyVisible(customField) && !customField.isSectionHeader() && !customField.isHidden()) {
                if(customField.completed(manager)) {
                    requiredCompleted++;
                } else {
                    if(customField.isRequired()){
                        requiredCount++;
                    }
                }
                totalFields++;
            }
        }

        // %S upper-cases the formatted argument, which leaves these integers unchanged.
        requiredFields.setText(String.format("%S REQUIRED", requiredCount));
        completedFields.setText(String.format("%S/%S COMPLETED", requiredCompleted, totalFields));

        if(requiredCount == 0) {
            requiredFields.setVisibility(View.GONE);
            return;
        }
        requiredFields.setVisibility(View.VISIBLE);
    }

    /**
     * Shown only for unfinished jobs with a deadline. In 12-hour mode the text is time, AM/PM and
     * ", date", for example "Due: 4:30PM, date". In 24-hour mode it is the time alone.
     */
    private void updateDeadline() {
        if(activeJob.completionDeadline != null && !activeJob.isCompleted()) {
            deadlineLabel.setVisibility(View.VISIBLE);
            boolean is24Hr = DateFormat.is24HourFormat(getActivity());

            String time = TimeFunctions.friendlyTime(activeJob.completionDeadline, is24Hr);
            String ampm = "";
            String distanceDate = ", " + TimeFunctions.formatDate(getActivity(), activeJob.completionDeadline);
            if(!is24Hr) {
                ampm = TimeFunctions.friendlyTimeAmPm(activeJob.completionDeadline, is24Hr);
            }else {
                ampm = "";
                distanceDate = "";
            }
            deadlineLabel.setText("Due: " + time
                            + ampm
                            + distanceDate
            );

        }else {
            deadlineLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Completed jobs show their actual end time; other jobs show the display start time. A missing
     * date is reported to Crashlytics and shown with a placeholder string. The label above the
     * time follows completed, started or scheduled, in that order of priority.
     */
    private void updateDates() {
        Date dateToDisplay;

        if (activeJob.isCompleted()) {
            dateToDisplay = activeJob.getActualEndAt();
            if(dateToDisplay == null) VWLog.logExceptionToCrashlytics(new InvalidDateInJobException(activeJob._id, "getActualEndAt()"));
        } else {
            dateToDisplay = activeJob.getDisplayStartTime();
            if(dateToDisplay == null) VWLog.logExceptionToCrashlytics(new InvalidDateInJobException(activeJob._id, "getDisplayStartTime()"));
        }

        if (dateToDisplay == null) {
            displayTimeView.setText(R.string.date_null);
        } else {
            displayTimeView.setText(String.format("%s, %s",
                    DateFormat.getTimeFormat(getActivity()).format(dateToDisplay),
                    DateFormat.getMediumDateFormat(getActivity()).format(dateToDisplay)
            ));
        }

        // Duration text comes from the job's display duration through TimeFunctions, independent
        // of which date is shown.
        long dur = activeJob.getDisplayDuration();
        durationView.setText(TimeFunctions.formatDurationWithUnit(dur));
        if (activeJob.isCompleted()) {
            timeType.setText(getResources().getString(R.string.job_time_completed_at));
        } else if(activeJob.isStarted()) {
            timeType.setText(getResources().getString(R.string.job_time_started_at));
        } else {
            timeType.setText(getResources().getString(R.string.job_time_scheduled_start_at));
        }
    }

    /**
     * Rebuilds the steps pager with a new adapter. A tap on the pager or its pages asks the parent
     * to switch to tab index 1, and only while the fragment is added. The pager opens on the first
     * uncompleted step.
     */
    private void setupStepsFlipper() {
        final View.OnClickListener switchToSteps = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAdded()) {
                    ((TabbedJobParent) getActivity()).switchTab(1);
                }
            }
        };
        stepGallery.setClickable(true);
        stepGallery.setOnClickListener(switchToSteps);
        // The adapter gets CompleteStepButtonListener, which completes the next step and then
        // redraws this screen.
        stepGallery.setAdapter(new StepsPagerAdapter(activeJob.steps, getActivity(), new CompleteStepButtonListener(), switchToSteps));
        Step firstUncompleted = activeJob.getFirstUncompletedStep();
        UpdateIndicatorsOnPageChangedListener stepsListener = new UpdateIndicatorsOnPageChangedListener(activeJob.steps.size(), nextStepIndicator, previousStepIndicator);
        stepGallery.setOnPageChangeListener(stepsListener);
        // The step's order value is used as the page index. When every step is complete, the last
        // index, step count minus 1, is used.
        stepGallery.setCurrentItem(firstUncompleted == null ? activeJob.getStepCount() - 1 : firstUncompleted.order, false);
    }

    /**
     * With no displayable fields, the pager and arrows are hidden and a message is shown.
     * Otherwise a new adapter replaces the old one, and the page the user was on is restored.
     */
    private void setupCustomFieldFlipper() {
        int customFieldCount = activeJob.getDisplayableCustomFieldCount();

        if (customFieldCount == 0) {
            noCustomFields.setVisibility(View.VISIBLE);
            customFieldGallery.setVisibility(View.GONE);
            nextFieldIndicator.setVisibility(View.INVISIBLE);
            previousFieldIndicator.setVisibility(View.INVISIBLE);
        } else {
            // With a single field there is nowhere to page, so both arrows are hidden. The page
            // listener only changes them when a page is selected.
            if (customFieldCount == 1) {
                nextFieldIndicator.setVisibility(View.INVISIBLE);
                previousFieldIndicator.setVisibility(View.INVISIBLE);
            }

            final View.OnClickListener switchToFields = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isAdded()) {
                        ((TabbedJobParent) getActivity()).switchTab(2);
                    }
                }
            };

            noCustomFields.setVisibility(View.GONE);
            customFieldGallery.setVisibility(View.VISIBLE);
            // Read before the new adapter is set, so the user's current page can be restored after
            // the replacement.
            int currentlyDisplayedPosition = customFieldGallery.getCurrentItem();
            customFieldGallery.setAdapter(new CustomFieldsPagerAdapter(activeJob, getActivity(), switchToFields));
            customFieldGallery.setOnPageChangeListener(new UpdateIndicatorsOnPageChangedListener(customFieldCount, nextFieldIndicator, previousFieldIndicator));
            customFieldGallery.setCurrentItem(currentlyDisplayedPosition);
        }
    }

    /**
     * Pulls the current job from the parent, clears its update indicators and saves that straight
     * back, so viewing the job marks it as seen. Returns false when there is no job or the save
     * fails. onCreate closes the activity in that case, while other callers ignore the result.
     */
    private boolean refreshData() {
        try {
            activeJob = parent.getJob();
            if(activeJob == null) return false;

            activeJob.clearUpdateIndicators();
            Daos.get(Job.class).update(activeJob);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            ConditionalLog.e(TAG, "Failed to load active job", e);
            return false;
        }
    }

    /**
     * Shows a message for RESULT_OK and for result code 100, and nothing for other codes. A
     * send-only sync is requested in every case so a queued email can go out.
     */
    @Override
    public void onEmailPickerFinished(int result) {
        if (result == Activity.RESULT_OK) {
            Snackbar.make(jobIdTextView, getString(R.string.email_created_ok), Snackbar.LENGTH_LONG).show();
        } else if (result == 100) {
            Snackbar.make(jobIdTextView, getString(R.string.email_error_db), Snackbar.LENGTH_LONG).show();
        }
        if (new PrefsHelper(getActivity()).isSyncVersion2()) {
            SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
        } else {
            SyncService.requestSendOnlySync(getActivity());
        }
    }

    /**
     * Opens the print preview for the job id in the fragment arguments, but only while an activity
     * is attached.
     */
    private void printJobStatusClicked() {
        if (getActivity() != null) {
            startActivity(PrintPreviewActivity.newIntent(getActivity(), Arguments.getJobId(getArguments())));
        }
    }

    /**
     * Applies a new start and duration from the editor. The change is refused if the current
     * worker lacks the job's tags at the new time. Otherwise the job is saved and a JobUpdate is
     * queued, and a send sync is then requested.
     */
    @Override
    public void onDateTimeDurationSelected(Date cell_point_date, long plannedDuration) {
        Long jobId = Arguments.getJobId(getArguments());
        // An id of -1 counts as no job. The local update is skipped unless the job row exists.
        boolean jobExists = jobId != -1 && DB.jobExists(getActivity(), jobId);
        try {
            List<Worker> workers = Daos.get(Worker.class).queryForEq("id", prefsHelper.getUserId());
            // Only the first worker matching the user id is checked. If no worker row is found,
            // the tag check is skipped and the change goes ahead.
            if (workers != null && !workers.isEmpty() && !TagUtil.workerHasTagsAtTime(workers.get(0), activeJob.tags, cell_point_date)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.job_reschedule_failed)
                        .setMessage(R.string.job_reschedule_fail_tags_missing)
                        .setNeutralButton(R.string.btn_dismiss, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Snackbar.make(scrollView, R.string.job_reschedule_failed, Snackbar.LENGTH_LONG).show();
            return;
        }
        // The in-memory job and the queued JobUpdate both take the new values. The update also
        // sets planned_start_at to the chosen date, and the duration is narrowed to int on the
        // job.
        if (jobExists) {
            activeJob.cell_point_date = cell_point_date;
            activeJob.planned_duration = (int) plannedDuration;
            JobUpdate currentUpdate = new JobUpdate(activeJob);
            currentUpdate.cell_point_date = cell_point_date;
            currentUpdate.planned_start_at = cell_point_date;
            currentUpdate.planned_duration = plannedDuration;
            try {
                Daos.get(Job.class).update(activeJob);
                Daos.get(JobUpdate.class).create(currentUpdate);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            updateViews();
        }
        // Runs even when the job was not updated locally.
        if (new PrefsHelper(getActivity()).isSyncVersion2()) {
            SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
        } else {
            SyncService.requestSendOnlySync(getActivity());
        }
    }

    /**
     * Dispatches a popup selection by menu item id. Decline takes the same reason-or-confirm route
     * as the decline button, and pause and unpause are logged before being applied.
     */
    public void jobOptionSelected(int item) {
        final boolean canHasDeclineReasons = permissions.contains("reasons_for_decline");
        switch (item) {
            case MENU_ITEM_DECLINE:
                VWLog.logToAnswers(new VWCustomEvent("Job Declined").putSource("Job Details Menu"), getActivity());
                if (canHasDeclineReasons) {
                    declineClicked();
                } else {
                    doDeclineJob();
                }
                break;
            case MENU_ITEM_REASSIGN:
                reassignClicked();
                break;
            case MENU_ITEM_EDIT_TIME:
                editTimeClicked();
                break;
            case MENU_ITEM_SHOW_SQUARE:
                squareClicked();
                break;
            case MENU_ITEM_UNPAUSE_JOB:
                VWLog.logToAnswers(new VWCustomEvent("Job Unpaused").putSource("Job Details Menu"), getActivity());
                pauseClicked(false);
                break;
            case MENU_ITEM_PAUSE_JOB:
                VWLog.logToAnswers(new VWCustomEvent("Job Paused").putSource("Job Details Menu"), getActivity());
                pauseClicked(true);
                break;
        }
    }

    /**
     * Records a pause or resume event, updates and saves the job, and starts a geolocation send.
     * It then animates the paused banner open or closed and posts a JobUpdatedEvent. The animation
     * and event run even when the database step failed.
     */
    private void pauseClicked(boolean pause) {
        JobEvent event = new JobEvent(pause, activeJob);
        try {
            Daos.get(JobEvent.class).createOrUpdate(event);
            // The job is reloaded from the database before the pause fields are set, so the save
            // is made on top of the latest stored row. paused_at is cleared on resume.
            Daos.get(Job.class).refresh(activeJob);
            activeJob.is_paused = pause;
            activeJob.paused_at = pause ? new Date() : null;
            Daos.get(Job.class).update(activeJob);
            GeolocateUpdatesService.startGeolocationAndSend(getActivity());
        } catch (SQLException e) {
            e.printStackTrace();
            Snackbar.make(jobIdTextView, R.string.error_pausing, Snackbar.LENGTH_LONG).show();
        }

        ValueAnimator anim;
        if (pause) {
            pausedContainer.setVisibility(View.VISIBLE);
            // Opening grows the banner from 0 to the banner height dimension, truncated to int.
            // Closing shrinks it from its current height to 0.
            anim = ValueAnimator.ofObject(new HeightEvaluator(pausedContainer), 0, (int) getResources().getDimension(R.dimen.job_details_banner_height));
        } else {
            anim = ValueAnimator.ofObject(new HeightEvaluator(pausedContainer), pausedContainer.getHeight(), 0);
        }
        // After the animation ends, the job is reloaded and the views redrawn, which brings
        // setupPause and the options menu up to date.
        anim.addListener(new UpdateWhenFinishedAnimatorListener());
        anim.start();

        App.bus().post(new JobUpdatedEvent(activeJob));
    }

    /**
     * Decline path used when decline reasons are enabled. It makes the same checks as
     * doDeclineJob, then opens the reason picker, and the choice arrives in onReasonSelected.
     */
    private void declineClicked() {
        if (activeJob.getCompletedStepCount() > 0) {
            AlertDialog dialog = getAcceptDeclineErrorDialog(getResources().getString(R.string.job_decline_error_steps_completed));
            dialog.show();
        } else if (jobHasPendingStepCompletions(activeJob)) {
            AlertDialog dialog = getAcceptDeclineErrorDialog(getResources().getString(R.string.job_decline_error_not_in_sync));
            dialog.show();
            if (new PrefsHelper(getActivity()).isSyncVersion2()) {
                SyncService2.doSync(SyncService2.SyncType.FULL);
            } else {
                SyncService.requestUserSync(getActivity());
            }
        } else {
            SelectReasonFragment f = SelectReasonFragment.getInstance();
            f.setListener(this);
            f.show(getActivity().getSupportFragmentManager(), TAG_REASON_FOR_DECLINE_FRAGMENT);
        }
    }

    /**
     * Starts the decline-with-reason task for this job. Only reasonId is passed on; reasonGroupId
     * is not used.
     */
    @Override
    public void onReasonSelected(long reasonId, long reasonGroupId) {
        ReasonForDeclineTaskFragment f = ReasonForDeclineTaskFragment.newInstance(activeJob._id, reasonId, getActivity());
        getActivity().getSupportFragmentManager().beginTransaction().add(f, TAG_REASON_FOR_DECLINE_FRAGMENT).commit();
    }

    /**
     * A completed job cannot be reassigned. Pending local step completions also block it, and a
     * geolocation send is started so the queue can clear. Otherwise a worker picker is opened,
     * filtered by the job's groups, tags and planned start.
     */
    private void reassignClicked() {
        if (activeJob.isCompleted()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.job_details_unable_to_reassign)
                    .setMessage(R.string.job_details_reassign_job_completed)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (jobHasPendingStepCompletions(activeJob)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.job_details_unable_to_reassign)
                    .setMessage(R.string.job_details_reassign_sync_pending)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            GeolocateUpdatesService.startGeolocationAndSend(getActivity());
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            SelectWorkerFragment f = SelectWorkerFragment.getInstance(activeJob.group_ids, activeJob.tags, activeJob.planned_start_at);
            f.setListener(this);
            f.show(getActivity().getSupportFragmentManager(), TAG_SELECT_WORKER_FRAGMENT);
        }
    }

    /**
     * Starts the reassign task for the chosen worker under TAG_REASSIGN_FRAGMENT.
     */
    @Override
    public void onWorkerSelected(long workerId) {
        ReassignTaskFragment f = ReassignTaskFragment.newInstance(activeJob._id, workerId, getActivity());
        getActivity().getSupportFragmentManager().beginTransaction().add(f, TAG_REASSIGN_FRAGMENT).commit();
    }

    /**
     * Only way the job id reaches this fragment: it is stored in the arguments, and later read
     * with Arguments.getJobId.
     */
    public static JobDetailsFragment newInstance(long jobId) {
        JobDetailsFragment fragment = new JobDetailsFragment();

        Bundle arguments = new Bundle();
        Arguments.putJobIds(arguments, jobId);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * A successful accept collapses the accept/decline bar and then reloads and redraws. A
     * successful decline closes the activity. A failure shows a message and leaves the screen as
     * it was.
     */
    @Override
    public void onAcceptDeclineResult(boolean isAccept, Exception error, Long jobId) {
        if (error == null) {
            if (isAccept) {
                ValueAnimator anim = ValueAnimator.ofObject(new HeightEvaluator(acceptDeclineContainer), acceptDeclineContainer.getHeight(), 0);
                anim.addListener(new UpdateWhenFinishedAnimatorListener());
                anim.start();
            } else {
                getActivity().finish();
            }
        } else {
            if (isAccept) {
                Snackbar.make(customerNameView, R.string.job_accept_failed, Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(customerNameView, R.string.job_decline_failed, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called by the parent after it reloads data. Only activeJob is replaced here; views are
     * redrawn later, for example in onResume.
     */
    @Override
    public void onDataReloaded() {
        refreshData();
    }

    /**
     * Returning to this tab recomputes the custom field pager and the completion counts, which may
     * have changed elsewhere.
     */
    @Override
    public void onTabSelected() {
        setupCustomFieldFlipper();
        updateFieldStatus();
    }

    @Override
    public void onTabDeselected() {

    }

    /**
     * Opens the date, time and duration editor seeded with the job's current values.
     * cell_point_date must be non-null, since getTime is called on it. The result arrives in
     * onDateTimeDurationSelected.
     */
    public void editTimeClicked() {
        Bundle args = new Bundle();
        args.putLong("arg_date", activeJob.cell_point_date.getTime());
        args.putLong("arg_duration", activeJob.planned_duration);
        args.putString("arg_title", getResources().getString(R.string.title_activity_date_time_duration_editor));

        DateTimeDurationEditorDialogFragment f = new DateTimeDurationEditorDialogFragment();
        f.setArguments(args);
        f.setListener(this);
        f.show(getActivity().getSupportFragmentManager(), TAG_DATE_TIME_DURATION_EDITOR);
    }

    /**
     * Completes the next step of the job from the steps pager. The button is locked so repeated
     * taps cannot complete several steps while one is in progress.
     */
    private final class CompleteStepButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            VWLog.logToAnswers(new VWCustomEvent("Step Completed").putSource("Job Details Screen"), App.get().getApplicationContext());
            // Disable button until completion.
            v.setEnabled(false);
            v.setClickable(false);

            // On success the job is reloaded and redrawn, and the pager's adapter is given the new
            // step list. On failure the event is logged and the button unlocked so the user can
            // retry.
            if (StepCompleter.completeNextStep(activeJob, getActivity(), v)) {
                refreshData();
                updateViews();
                ((StepsPagerAdapter) stepGallery.getAdapter()).setItems(activeJob.steps);
                stepGallery.getAdapter().notifyDataSetChanged();
            } else {
                VWLog.logToCrashlytics(String.format("StepCompleter.completeNextStep returned false (JobDetailsFragment) for job %d (%s)", activeJob._id, activeJob.display_id));
                // Re-enable button
                v.setEnabled(true);
                v.setClickable(true);
            }
        }
    }

    private final class CustomerDetailsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();
            // Unboxes customer_id. This listener is only attached when a Customer row was found
            // for a non-null id.
            args.putLong("customer_id", activeJob.customer_id);
            CustomerDetailsDialogFragment frag = new CustomerDetailsDialogFragment();
            frag.setArguments(args);
            frag.show(getActivity().getSupportFragmentManager(), "customer_details");
        }
    }

    /**
     * Shows or hides the next/previous arrows for a pager of a fixed size given at construction.
     * For example, with size 3, page 0 shows only next, page 1 shows both, and page 2 shows only
     * previous. With size 1, neither arrow is shown.
     */
    private static class UpdateIndicatorsOnPageChangedListener implements ViewPager.OnPageChangeListener {
        private final int size;
        private final View nextIndicator;
        private final View previousIndicator;

        public UpdateIndicatorsOnPageChangedListener(int currentCount, View nextIndicator, View previousIndicator) {
            this.size = currentCount;
            this.nextIndicator = nextIndicator;
            this.previousIndicator = previousIndicator;
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int page) {
            // The size > 1 check is implied by page < size - 1 for non-negative pages, so only
            // size and page matter here.
            boolean showNextIndicator = page < size - 1 && size > 1;
            boolean showPreviousIndicator = page > 0;
            nextIndicator.setVisibility(showNextIndicator ? View.VISIBLE : View.INVISIBLE);
            previousIndicator.setVisibility(showPreviousIndicator ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }

    /**
     * Reloads the job and redraws once a banner animation finishes. It is used after pause/resume
     * and after a successful accept.
     */
    private class UpdateWhenFinishedAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationEnd(Animator animator) {
            // The animation can outlive the fragment's attachment, so the reload and redraw are
            // skipped once no activity is attached.
            if (getActivity() != null) {
                refreshData();
                updateViews();
            }
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }
}
