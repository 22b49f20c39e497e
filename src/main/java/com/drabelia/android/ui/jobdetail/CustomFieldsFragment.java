package com.drabelia.android.ui.jobdetail;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CustomFieldDao;
import com.drabelia.android.events.CustomFields;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldCondition;
import com.drabelia.android.model.CustomFieldUpdate;
import com.drabelia.android.model.Job;
import com.drabelia.android.service.GeolocateUpdatesService;
import com.drabelia.android.sync.SyncState;
import com.drabelia.android.ui.BaseFragment;
import com.drabelia.android.ui.CustomFieldHost;
import com.drabelia.android.ui.component.DateTimeEditor;
import com.drabelia.android.ui.component.ImageCustomFieldView;
import com.drabelia.android.ui.component.MultiPickListPreview;
import com.drabelia.android.util.Arguments;
import com.drabelia.android.util.ConditionalLogicValidator;
import com.drabelia.android.util.CustomFieldFileManager;
import com.drabelia.android.util.JobStateChecker;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.Util;
import com.drabelia.android.util.VWCustomEvent;
import com.drabelia.android.util.VWLog;
import com.drabelia.android.viewbuilder.CustomFieldLabeller;
import com.drabelia.android.viewbuilder.CustomFieldViewBuilder;
import com.drabelia.android.viewbuilder.MultiPickListCustomField;
import com.drabelia.android.viewbuilder.PickListCustomField;
import com.drabelia.android.viewbuilder.SignatureCustomField;

import hugo.weaving.DebugLog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class CustomFieldsFragment extends BaseFragment implements TabbedJobChild, CustomFieldHost {

    private static final String TAG="vwork.CustomFieldsFragment";
    /**
     * Taken from the parent activity rather than from the arguments; a null job makes onCreate
     * skip the rest of its setup.
     */
    private Job activeJob;
    private CustomFieldFileManager fileManager;
    private HashSet<String> permissions;
    private PrefsHelper prefs;
    /**
     * Snapshot of completion state, compared in onDataReloaded to detect a change after a reload.
     */
    private boolean jobComplete;
    /**
     * Snapshot of editability, compared the same way as jobComplete.
     */
    private boolean jobIsEditable;
    /**
     * Newline-joined scanner output waiting to be inserted by onResume; cleared after insertion.
     */
    private String scannedBarcode=null;
    /**
     * UUID of the field that should receive scannedBarcode; a non-null value is what makes
     * onResume perform the insertion.
     */
    private String scannedBarcodeCustomField=null;
    /**
     * UUID of the field whose scan button launched the scanner; saved in instance state so it
     * survives activity recreation while the scanner is open.
     */
    private String pendingBarcodeCallbackCFName;
    protected static final int SQUARE_PAYMENT = 100;
    /**
     * Cursor offset in the target field where scanned text is inserted; -1 means append at the
     * end.
     */
    private int barcodeInsertionPoint = -1;
    /**
     * Conditions grouped by the id of the controlling field; each entry names a section and the
     * value that shows it.
     */
    private HashMap<String, ArrayList<CustomFieldCondition>> conditions;
    private boolean fieldsExist = false;
    /**
     * Sticky flag: setJobHasChanges only ORs into it, so once true it stays true for the life of
     * the fragment.
     */
    private boolean jobHasChanges = false;
    /**
     * Time of the last sync request, used by syncJob to throttle non-forced syncs.
     */
    private Time lastSync = new Time();

    /**
     * Section id mapped to fields edited while that section was shown; when the section is hidden
     * again these fields are reset and the entry is removed.
     */
    private HashMap<String, ArrayList<CustomField>> conditionallyDirtyFieldsBySection;
    /**
     * Section id mapped to the non-header fields in that section, used to count required fields
     * for the section badges.
     */
    private HashMap<String, ArrayList<CustomField>> fieldsBySectionCache;

    @BindView(R.id.custom_fields_wrapper) LinearLayout wrapper;
    @BindView(R.id.custom_fields_container) LinearLayout fieldContainer;
    @BindView(R.id.custom_field_scrollview) ScrollView customFieldScrollView;
    @BindView(R.id.custom_fields_status) TextView customFieldStatus;

    /**
     * UUIDs of the section headers that are currently expanded; saved in instance state so
     * expansion survives recreation.
     */
    private ArrayList<String> expandedSections;

    /**
     * ORs the new flag into jobHasChanges and returns the accumulated value; for example, calls
     * with false, true, false return false, true, true.
     */
    private boolean setJobHasChanges(boolean hasChanges) {
        jobHasChanges = jobHasChanges || hasChanges;
        return jobHasChanges;
    }


    /**
     * Sends the click through the generated dispatcher, so barcodeButtonClicked runs only once
     * camera permission is granted and cameraPermissionDenied runs otherwise.
     */
    private final class BarcodeButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            CustomFieldsFragmentPermissionsDispatcher.barcodeButtonClickedWithCheck(CustomFieldsFragment.this, view);
        }
    }

    /**
     * Only the job id goes into the arguments; the Job object itself is read from the hosting
     * TabbedJobParent in onCreate.
     */
    public static CustomFieldsFragment newInstance(long jobId) {
        Bundle b = new Bundle();
        Arguments.putJobIds(b, jobId);

        CustomFieldsFragment fragment = new CustomFieldsFragment();
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * The hosting activity must implement TabbedJobParent or the cast fails. lastSync is set to
     * now, so the first non-forced sync has to wait 10 seconds. When the job is null the method
     * returns before the snapshots, file manager and preferences are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activeJob = ((TabbedJobParent) getActivity()).getJob();
        lastSync = new Time();
        lastSync.setToNow();

        if (activeJob == null) {
            return;
        }

        jobComplete = activeJob.isCompleted();
        jobIsEditable = JobStateChecker.jobIsEditable(activeJob, App.permissions());
        fileManager = new CustomFieldFileManager();
        prefs = App.prefs();
        permissions = prefs.getUserPermissions();

        // Restores which sections were expanded; onActivityCreated restores the same key again
        // together with the barcode state.
        if (savedInstanceState != null) {
            expandedSections = savedInstanceState.getStringArrayList("expandedSections");
        }

    }

    /**
     * Forwards the result to the generated dispatcher so that a pending barcode click either
     * proceeds or reaches the denial handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CustomFieldsFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    public void syncJob() {
        syncJob(false);
    }

    /**
     * Does nothing unless some change has been recorded and the fragment is attached. A forced
     * call always starts the geolocation-and-update service. A non-forced call starts it only when
     * more than 10 whole seconds have passed: with lastSync at 12:00:00, a call at 12:00:11 syncs,
     * but one at 12:00:10 only logs. Skipped calls are not queued, so a later call or a forced
     * sync from onPause or onTabDeselected has to send them.
     */
    public void syncJob(boolean doForceSync) {
        ConditionalLog.i(TAG, "syncJob");
        if (jobHasChanges && getActivity()!=null) {
            if (!doForceSync) {
                //Save if 10 seconds ellapsed since last sync
                Time now = new Time();
                now.setToNow();
                long secondsSinceLastSync = TimeUnit.MILLISECONDS.toSeconds(now.toMillis(true) - lastSync.toMillis(true));
                if(secondsSinceLastSync>10) {
                    ConditionalLog.i(TAG, "syncJob, 10 seconds elapsed: " + secondsSinceLastSync);
                    GeolocateUpdatesService.startGeolocationAndUpdateJob(getActivity());
                    lastSync = new Time();
                    lastSync.setToNow();
                }
                else {
                    ConditionalLog.i(TAG, "syncJob, waiting for 10 seconds: " + secondsSinceLastSync);
                }
            }
            else {
                ConditionalLog.i(TAG, "syncJob doForceSync");
                GeolocateUpdatesService.startGeolocationAndUpdateJob(getActivity());
                lastSync = new Time();
                lastSync.setToNow();
            }
        }
    }

    /**
     * Registers with EventBus here and unregisters in onDestroyView, so image-update events are
     * delivered only while the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        View root = inflater.inflate(R.layout.custom_field_layout, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Order matters: the condition index must exist before createViews reads it, and visibility
     * can only be applied once the views are built and tagged.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshConditions();
        createViews();
        initialiseCFVisibility();
        if (prefs.autoHideSections()) autoCollapseSectionsWithCf(null);
    }

    /**
     * Restores the barcode target and cursor offset saved before recreation, so a scan result that
     * arrives afterwards still knows its field.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            pendingBarcodeCallbackCFName = savedInstanceState.getString("pendingBarcodeCallbackCFName");
            barcodeInsertionPoint = savedInstanceState.getInt("barcodeInsertionPoint", -1);
            expandedSections = savedInstanceState.getStringArrayList("expandedSections");
        }
    }

    /**
     * Saves the barcode state and expanded sections so that a scan started before recreation can
     * still be inserted into the right place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pendingBarcodeCallbackCFName", pendingBarcodeCallbackCFName);
        outState.putInt("barcodeInsertionPoint", barcodeInsertionPoint);
        outState.putStringArrayList("expandedSections", expandedSections);
    }

    /**
     * Forces a sync so changes throttled by syncJob are not held back, clears the deferral flag on
     * SyncState, and hides the keyboard.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (activeJob != null) {
            syncJob(true);
        }

        SyncState.setDeferSync(false);
        App.hideSoftKeyboard(getActivity(), fieldContainer);
    }

    /**
     * onActivityResult runs before onResume, so a scan result stored there is inserted here once
     * the fragment is active again; the field is matched by UUID among the job's fields. After
     * that, image fields and badges are refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();

        ConditionalLog.i(TAG, "onResume");
        if (scannedBarcodeCustomField!=null) {
            for(CustomField field : activeJob.getCustom_fields()) {
                if (field.getUuid().equals(scannedBarcodeCustomField)) {
                    insertScannedBarcode(field);
                    break;
                }
            }
        }

        // Always update field values on resume.
        updateFieldValues();
    }

    /**
     * Rebuilds the index from scratch; for example, two conditions with custom_field_id "42"
     * produce one list of two under key "42". With no job the index stays empty, so every lookup
     * returns null.
     */
    private void refreshConditions() {
        conditions = new HashMap<>();
        if (activeJob == null) {return;}

        for (CustomFieldCondition cfc : activeJob.conditions) {
            ArrayList<CustomFieldCondition> conditionsList = conditions.get(cfc.custom_field_id);
            if (conditionsList == null) {
                conditionsList = new ArrayList<>();
            }
            conditionsList.add(cfc);
            conditions.put(cfc.custom_field_id, conditionsList);
        }
    }

    /**
     * Saves the widget's value, rebuilds the validator cache with the new values, then toggles the
     * sections; the cache is rebuilt first because toggleCfVisiblity asks the same validator
     * whether a field is conditionally visible.
     */
    private void updateCfVisibilityTree(CustomField field, ArrayList<String> values) {
        ConditionalLog.i(TAG, "666: Updating visibility tree for '%s'", field.getLabel());

        saveConditionalCustomField(field);
        ConditionalLogicValidator.buildCache(activeJob, field, values);
        toggleSectionVisibilityOnCfChange(field, values);
    }

    /**
     * For each condition on this field, its section becomes visible when any of the values equals
     * the condition's value; a condition "Yes" with values ["No"] gives GONE. A section's members
     * are fields with a matching section_id, plus the header whose custom_field_id is "_section_"
     * followed by that id.
     */
    private void toggleSectionVisibilityOnCfChange(CustomField field, ArrayList<String> values) {
        // Try to find any conditions pointing at this field
        ArrayList<CustomFieldCondition> cfcsForField = conditions.get(field.id.toString());
        if (cfcsForField == null) { return; }

        for (CustomFieldCondition cfc : cfcsForField) {
            int visibility = View.GONE;
            for (String value : values) {
                if ( cfc.value.equals(value) ) {
                    visibility = View.VISIBLE;
                }
            }

            // Now we scan through all the custom fields associated with our
            // conditional section
            ArrayList<CustomField> fieldsInSection = new ArrayList<>();

            for(CustomField fromSection : activeJob.getCustom_fields()) {
                if (fromSection.section_id != null && fromSection.section_id.equals(cfc.section_id)) {
                    fieldsInSection.add(fromSection);
                } else if (fromSection.custom_field_id != null && fromSection.custom_field_id.equals(String.format("_section_%s", cfc.section_id))) {
                    fieldsInSection.add(fromSection);
                }
            }
            // By this time fieldsInSection might contain fields & possibly the header field itself

            if (visibility == View.GONE) {
                // Also in here we need to handle hiding fields that depend on this one.
                for(CustomField childField : fieldsInSection) {
                    // Try to find any conditions pointing at this field
                    ArrayList<CustomFieldCondition> cfcsForChildField = conditions.get(childField.id.toString());
                    if (cfcsForChildField != null) {
                        toggleSectionVisibilityOnCfChange(childField, new ArrayList<>());
                    }
                }

                if (conditionallyDirtyFieldsBySection != null) {
                    ArrayList<CustomField> dirtyFieldsInSection = conditionallyDirtyFieldsBySection.get(cfc.section_id);
                    if (dirtyFieldsInSection != null) {
                        // Reset their values
                        Iterator<CustomField> it = dirtyFieldsInSection.iterator();
                        ArrayList<CustomField> cfs = new ArrayList<>();
                        while(it.hasNext()) {
                            cfs.add(it.next());
                        }
                        for (CustomField field_to_reset : cfs) {
                            resetCustomFieldValue(field_to_reset);
                        }
                        conditionallyDirtyFieldsBySection.remove(cfc.section_id);
                    }
                }
            }

            for (CustomField fieldInSection : fieldsInSection) {
                toggleCfVisiblity(fieldInSection, visibility);
                setRequiredTitleColor(fieldInSection);
            }
        }

    }

    /**
     * A header toggles both its section container and its "head_"-tagged header view. Any other
     * field toggles only the view tagged with its UUID. In both cases the validator can force
     * VISIBLE.
     */
    private void toggleCfVisiblity(CustomField field, int visibility) {
        if ("section_header".equals(field.getType()) ) {
            // Conditionally visible fields are always shown.
            if (ConditionalLogicValidator.isConditionallyVisible(field)) {
                visibility = View.VISIBLE;
            }

            String fieldUUID = field.getUuid();
            View _container = fieldContainer.findViewWithTag(fieldUUID);
            LinearLayout sectionContainer;
            // Looking up the UUID tag can find either the section container itself or a view
            // nested under it, in which case its parent is used.
            if (!(_container instanceof LinearLayout)) {
                sectionContainer = (LinearLayout) _container.getParent();
            } else {
                sectionContainer = (LinearLayout) _container;
            }
            LinearLayout sectionHeader = (LinearLayout) fieldContainer.findViewWithTag(String.format("head_%s", fieldUUID));


            if( sectionContainer!=null )
                sectionContainer.setVisibility(visibility);
            if( sectionHeader!=null )
                sectionHeader.setVisibility(visibility);
        } else {
            // Conditionally visible fields are always shown.
            if (ConditionalLogicValidator.isConditionallyVisible(field)) {
                visibility = View.VISIBLE;
            }

            View view = fieldContainer.findViewWithTag(field.getUuid());
            if (view!=null)
                view.setVisibility(visibility);

        }
    }

    /**
     * Shows an OK/Cancel dialog that runs the given listener for the button the user chooses.
     */
    public static void confirm_dialog(Activity activity, String title, String msg, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton(R.string.btn_ok, ok);
        alertDialog.setNegativeButton(R.string.btn_cancel, cancel);
        alertDialog.show();
    }

    /**
     * Returns false only when three things hold: this field controls sections, at least one of
     * those sections holds dirty fields, and no new value matches any of this field's condition
     * values. For example, a field with condition "Yes" controlling a dirty section S and a new
     * value "No" returns false, and the caller asks for confirmation before S is cleared.
     */
    private boolean fieldIsConditionallyValid(CustomField field, ArrayList<String> values) {
        ArrayList<CustomFieldCondition> conditions = this.conditions.get(field.id.toString());
        boolean shouldShow = conditions == null;

        if (conditionallyDirtyFieldsBySection==null) {
            shouldShow = true;
        }

        // Only a section controlled by this field that holds dirty fields can make the change invalid.
        boolean mustShow = false;
        if (conditionallyDirtyFieldsBySection != null && conditions != null) {
            for (CustomFieldCondition condition : conditions) {
                if (conditionallyDirtyFieldsBySection.containsKey(condition.section_id)) {
                    mustShow = true;
                }
            }
        }
        if (!mustShow) shouldShow = true;

        if (conditions != null) {
            for (CustomFieldCondition cfc : conditions) {
                for (String value : values) {
                    if ( cfc.value.equals(value) ) {
                        shouldShow = true;
                    }
                }
            }
        }

        return shouldShow;
    }

    /**
     * Starts every field at GONE and lets toggleCfVisiblity raise each one that the freshly built
     * validator cache reports as conditionally visible.
     */
    private void initialiseCFVisibility() {
        ConditionalLogicValidator.buildCache(activeJob);

        for(CustomField field : activeJob.getCustom_fields()) {
            toggleCfVisiblity(field, View.GONE);
        }
    }

    /**
     * Collapses every section except the one belonging to sectionToExclude, which is null when
     * everything should collapse. expandedSections is not null here whenever a container is found,
     * because createViews creates it at the first header.
     */
    private void autoCollapseSectionsWithCf(CustomField sectionToExclude) {
        for(CustomField field : activeJob.getCustom_fields()) {
            // Don't collapse the section we're clicking on
            if ( sectionToExclude!=null && field.id.toString().equals(sectionToExclude.id.toString())) continue;

            LinearLayout sectionContainer = null;
            if ( "section_header".equalsIgnoreCase(field.getType()) ) {
                try {
                    String fieldUUID = field.getUuid();
                    View _container = fieldContainer.findViewWithTag(fieldUUID);
                    if (!(_container instanceof LinearLayout)) {
                        sectionContainer = (LinearLayout) _container.getParent();
                    } else {
                        sectionContainer = (LinearLayout) _container;
                    }
                } catch(NumberFormatException e) {
                    ConditionalLog.i(TAG, e.getMessage());
                } // ignore and keep going.
            }

            if (sectionContainer != null) {
                sectionContainer.setVisibility(View.GONE);
                View imageButton = sectionContainer.findViewById(R.id.custom_field_section_header_button);

                // Turns the header arrow from 0 to 180 degrees, the same rotation setSectionHeader
                // uses for the collapsed state.
                ObjectAnimator animation = ObjectAnimator.ofFloat(imageButton, "rotation", 0f, 180f);
                animation.setDuration(200);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();
                expandedSections.remove(field.getUuid());
            }
        }
    }

    /**
     * Builds the list of section names placed in the deletion warning. Conditions are looked up by
     * UUID here, and "the" is returned when none match. One name gives " 'Parts'". For three names
     * A, B and C the loop yields "'A', " then "'A', 'B', " then "'A', 'B', and 'C'".
     */
    private String conditionalSectionNamesForCF(CustomField field) {

        ArrayList<CustomFieldCondition> conditions = this.conditions.get(field.getUuid());
        if (conditions == null) { return "the"; }

        ArrayList<String> sectionNames = new ArrayList<>();
        for (CustomFieldCondition condition : conditions) {
            CustomField sectionCF = getCfBySectionId(condition.section_id);
            sectionNames.add(sectionCF.label);
        }

        String msg = "";
        switch (sectionNames.size()) {
            case 0:
                msg = getString(R.string.conditional_field_single_section);
                return msg;
            case 1:
                msg = String.format(" '%s'", sectionNames.get(0));
                return msg;
            default:
                for (String sectionNameCurrent : sectionNames) {
                    if (sectionNames.indexOf(sectionNameCurrent) != sectionNames.size() - 1) {
                        msg = msg + String.format("'%s', ", sectionNameCurrent);
                    } else {
                        msg = msg + String.format("and '%s'", sectionNameCurrent);
                    }
                }
                return msg;
        }
    }

    /**
     * Groups every non-header field by section_id. Fields with no section share the null key,
     * which HashMap allows.
     */
    private void refreshFieldsBySectionCache() {
        fieldsBySectionCache = new HashMap<>();
        // We're going to build a map for fast lookup of fields inside any given section
        for(CustomField field : activeJob.getCustom_fields()) {
            if (field.getType().equals("section_header")) { continue; }

            if (fieldsBySectionCache.get(field.section_id) == null) {
                fieldsBySectionCache.put(field.section_id, new ArrayList<CustomField>());
            }

            fieldsBySectionCache.get(field.section_id).add(field);
        }

    }

    /**
     * Reads the field row straight from the database, so the result is a separate instance from
     * the one held in activeJob. Returns null when no row matches or the query fails.
     */
    private CustomField getCfById(String id) {
        CustomField result;
        try {
            CustomFieldDao dao = (CustomFieldDao) Daos.get(CustomField.class);
            QueryBuilder<CustomField, Long> qb = dao.queryBuilder();
            qb.where().eq("id", id);
            qb.limit(1L);

            List<CustomField> results = dao.query(qb.prepare()); // should only have one, ignores if more
            if (results.isEmpty()) {return null;}
            result = results.get(0);
        } catch (SQLException ex) {
            ex.printStackTrace();
            return null;
        }

        return result;

    }

    /**
     * A section header is stored with custom_field_id "_section_" followed by the section id, so
     * the header is found by that value; returns null on SQL failure.
     */
    private CustomField getCfBySectionId(String sectionId) {
        CustomField result;
        try {
            CustomFieldDao cfDao = (CustomFieldDao) Daos.get(CustomField.class);
            QueryBuilder<CustomField, Long> qb = cfDao.queryBuilder();
            qb.where().eq("custom_field_id", String.format("_section_%s", sectionId));
            qb.limit(1L);

            List<CustomField> results = cfDao.query(qb.prepare()); // should only have one, ignores if more
            result = results.get(0);
        } catch (SQLException ex) {
            ex.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Maps the type to a branch and clears both the widget and, for pick list, checkbox, date and
     * default text fields, the stored value. Multi pick list and image fields only have their view
     * cleared here. Types not listed fall to the default branch, which expects an EditText. The
     * field is then removed from its section's dirty list.
     */
    private void resetCustomFieldValue(CustomField field) {

        int type = -1;

        switch(field.getType()) {
            case "image":
                type = 3;
                break;
            case "multi_pick_list":
                type = 0;
                break;
            case "checkbox":
                type = 2;
                break;
            case "pick_list":
                type = 1;
                break;
            case "datetime":
                type = 4;
                break;
        }

        switch(type) {
            case 0:
                MultiPickListPreview multiPickListView = (MultiPickListPreview) getView().findViewWithTag(field.getUuid());
                multiPickListView.setValues(new ArrayList<String>());
                break;
            case 1:
                Spinner pickListView = (Spinner) getView().findViewWithTag(field.getUuid());
                pickListView.setSelection(0, true);
                field.updateValue(null);
                break;
            case 2:
                AppCompatCheckBox checkbox = (AppCompatCheckBox) getView().findViewWithTag(field.getUuid());
                checkbox.setChecked(false);
                field.updateValue("false");
                break;
            case 3:
                ImageCustomFieldView imageView = (ImageCustomFieldView) getView().findViewWithTag(field.getUuid());
                imageView.setEmpty();
                break;
            // The stored value is cleared to "" while the editor text is set to null.
            case 4:
                String dateString = null;

                field.updateValue("");
                DateTimeEditor dateTimePicker;
                dateTimePicker = (DateTimeEditor) getView().findViewWithTag(field.getUuid());
                dateTimePicker.setText(dateString);
                break;
            default:
                EditText editText = (EditText) fieldContainer.findViewWithTag(field.getUuid());
                editText.setText("");
                field.updateValue("");
                break;
        }
        unTagCFAsDirty(field);
    }

    /**
     * Removes the field from its section's dirty list. Fields without a section are never tracked,
     * so they return at once.
     */
    private void unTagCFAsDirty(CustomField field) {
        if (field.section_id == null) { return; }

        if (conditionallyDirtyFieldsBySection != null) {
            ArrayList<CustomField> dirtyFields = conditionallyDirtyFieldsBySection.get(field.section_id);
            if (dirtyFields.contains(field)) {
                dirtyFields.remove(field);
            }
        }
    }

    /**
     * Records that the field was edited while its section was shown. The map and the list are
     * created lazily and duplicates are not added. The badges are then refreshed because the
     * field's validity may have changed.
     */
    private void tagCfAsDirty(CustomField field) {
        if (field.section_id == null) { return; }

        if (conditionallyDirtyFieldsBySection == null) {
            conditionallyDirtyFieldsBySection = new HashMap<>();
        }

        if (!conditionallyDirtyFieldsBySection.containsKey(field.section_id)) {
            ArrayList<CustomField> newList = new ArrayList<>();
            conditionallyDirtyFieldsBySection.put(field.section_id, newList);
        }

        ArrayList<CustomField> dirtyFields = conditionallyDirtyFieldsBySection.get(field.section_id);
        if (!dirtyFields.contains(field)) {
            dirtyFields.add(field);
        }

        // Finally update the state of the dirty section
        updateRequiredFieldBadges();
    }

    @DebugLog
    private void updateFieldValues() {
        for (CustomField field : activeJob.getCustom_fields()) {
            updateFieldValue(field);
        }

        updateRequiredFieldBadges();
    }

    /**
     * Handles only image fields that are not hidden. PDF fields show their thumbnail when one
     * exists and the PDF icon otherwise. Other image fields show their thumbnail or an empty view.
     */
    @DebugLog
    private void updateFieldValue(CustomField field) {
        if (
                field.getType().equals("image") &&
                        !field.isHidden()
        ) {
            ConditionalLog.i(TAG, "Processing image field %d", field.id);
            ImageCustomFieldView imageView = (ImageCustomFieldView)
                    getView().findViewWithTag(field.getUuid());

            if (field.isPDFType()) {
                if (imageView != null) {
                    CustomFieldFileManager fileManager = new CustomFieldFileManager();
                    File _file = fileManager.getThumbnailIfExists(field);
                    if (_file == null) {
                        imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.pdf_icon));
                    } else {
                        // Up to KitKat a plain file URI is passed to the view; newer versions go
                        // through FileProvider, which returns a content URI.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            imageView.setImageURI(Uri.fromFile(_file));
                        } else {
                            imageView.setImageURI(FileProvider.getUriForFile(getActivity(), "com.drabelia.nestegg.android.provider", _file));
                        }
                    }
                }
            } else {
                if (imageView != null) {
                    File file = fileManager.getThumbnailIfExists(field);
                    if (file != null) {
                        ConditionalLog.i(TAG, "Loading image into view %s", imageView);
                        imageView.setEmpty();

                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            imageView.setImageURI(Uri.fromFile(file));
                        } else {
                            imageView.setImageURI(FileProvider.getUriForFile(getActivity(), "com.drabelia.nestegg.android.provider", file));
                        }
                    } else if (imageView != null) {
                        ConditionalLog.i(TAG, "Loading empty view %s", imageView);
                        imageView.setEmpty();
                    }
                }
            }

            setRequiredTitleColor(field);
        }
    }

    /**
     * Only spinners (selected item text) and checkboxes ("1" or "0") produce a value. Any other
     * widget, or a field whose view is missing, saves nothing. The row is written, and a
     * CustomFieldUpdate record is created, only when updateValue reports a change.
     */
    @DebugLog
    public void saveConditionalCustomField(CustomField field) {
        if (activeJob == null) { return;}

        View targetField = fieldContainer.findViewWithTag(field.getUuid());
        if (targetField==null) {
            ConditionalLog.i(TAG, "View "+field.getUuid()+" not found.");
            return;
        }

        String newValue = null;
        if (targetField instanceof Spinner) {

            Object selected = ((Spinner) targetField).getSelectedItem();
            newValue = selected != null ? ((Spinner) targetField).getSelectedItem().toString() : null;
        } else if (targetField instanceof CheckBox) {
            newValue = ((CheckBox) targetField).isChecked() ? "1" : "0";
        }

        if (newValue != null && field.updateValue(newValue)) {
            try {
                Daos.get(CustomField.class).update(field);

                CustomFieldUpdate update = new CustomFieldUpdate(field);
                Daos.get(CustomFieldUpdate.class).create(update);

                syncJob();

                ConditionalLog.i(TAG, "Updated custom field %s with value %s", field.getUuid(), newValue);

                jobHasChanges = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Clears and rebuilds the whole form. The status line picks the first case that applies: no
     * displayable fields, a completed quote, or a job that is not editable; otherwise it is
     * hidden.
     */
    @DebugLog
    public void createViews() {
        fieldContainer.removeAllViews();

        boolean isEditable = JobStateChecker.jobIsEditable(activeJob, permissions);
        boolean isClosed = activeJob != null && activeJob.isCompleted();
        if (activeJob != null && activeJob.getDisplayableCustomFieldCount() == 0) {
            customFieldStatus.setText(R.string.cf_no_custom_fields);
            customFieldStatus.setVisibility(View.VISIBLE);
        }
        else if(JobStateChecker.isCompletedQuote(activeJob)) {
            customFieldStatus.setText(R.string.no_changes_because_is_completed_quote);
            customFieldStatus.setVisibility(View.VISIBLE);
        }
        else if (!isEditable) {
            customFieldStatus.setText(R.string.custom_fields_disabled);
            customFieldStatus.setVisibility(View.VISIBLE);
        } else {
            customFieldStatus.setVisibility(View.GONE);
        }

        fieldContainer.removeAllViews();
        fieldContainer.setOrientation(LinearLayout.VERTICAL);
        String currentSectionId = null;
        LinearLayout currentSectionContainer = null;
        ConditionalLogicValidator.buildCache(activeJob);

        for (CustomField customField : activeJob.getCustom_fields()) {

            final CustomField finalCustomField = customField;
            // A null view means the builder does not display this field; non-header views are then
            // wrapped with their label by the labeller.
            View viewForField = CustomFieldViewBuilder.buildView(customField, getActivity(), permissions, this);
            if (viewForField == null) continue; // Ignore this view
            if (!"section_header".equals(customField.getType())) {
                viewForField = CustomFieldLabeller.label(viewForField, customField, getActivity(), true, true);
            }

            // The actual input widget carries the field's UUID as its tag, and every later lookup
            // relies on that.
            View contentView = viewForField.findViewWithTag(customField.getUuid());
            if (contentView != null) {
                contentView.setContentDescription(getString(R.string.custom_field_content_description_prefix, customField.getLabel()));
            }

            // Check to see if we are currently in a section
            if (!"section_header".equals(customField.getType()) && currentSectionContainer != null) {
                currentSectionContainer.addView(viewForField);
            } else {
                if ("section_header".equals(customField.getType())) {
                    // The header view itself is tagged "head_" plus the UUID, leaving the plain
                    // UUID tag free for the section container created below.
                    viewForField.setTag(String.format("head_%s", customField.getUuid()));
                }
                fieldContainer.addView(viewForField);
            }

            EditText editText = null;
            View barcodeButton = null;
            if(contentView instanceof EditText) {
                editText = (EditText) contentView;

                // All EditTexts need a listener to update their local CF value as well
                editText.addTextChangedListener(new UpdateLabelTextWatcher(customField));

                // Barcode buttons carry the tag "b" plus the field UUID; barcodeButtonClicked
                // strips the first character to find its editor.
                barcodeButton = viewForField.findViewWithTag("b" + customField.getUuid());
                if (barcodeButton != null) {
                    configureEditor(customField, contentView, barcodeButton);
                    barcodeButton.setEnabled(!isClosed || !customField.required);
                }
            }

            if (contentView instanceof Spinner) {
                Spinner spinner = (Spinner) contentView;
                spinner.setOnItemSelectedListener(
                        new UpdateSelectedItemListener(
                                customField,
                                getActivity(),
                                spinner
                        ));
            }

            if (contentView instanceof DateTimeEditor) {
                DateTimeEditor dateTimePicker = (DateTimeEditor) contentView;
                dateTimePicker.setOnDateChangedListener(new UpdateDateListener(customField));
                dateTimePicker.setClearClickedListener(new ClearClickListener(customField));
            }

            if (contentView instanceof CheckBox) {
                ((CheckBox) contentView).setOnCheckedChangeListener(new UpdateCheckedListener(customField, getActivity()));
            }

            ArrayList<CustomFieldCondition> cfc = conditions.get(customField.id.toString());
            // The ternary binds after both && operators, so a field that controls sections is
            // locked once the job is completed and otherwise follows the job-level editability.
            boolean isEditableForCF = cfc != null && cfc.size() > 0 && customField.job.isCompleted() ? false : isEditable;

            setCFEnabledState(
                    contentView,
                    barcodeButton,
                    isEditableForCF,
                    isClosed,
                    customField.required,
                    customField.read_only
            );

            setRequiredTitleColor(customField);

            if ("section_header".equalsIgnoreCase(customField.getType()) ) {
                if (expandedSections == null) {
                    expandedSections = new ArrayList<>();
                }

                // A header whose UUID differs from the current section's opens a new vertical
                // container tagged with that UUID, placed directly after the header.
                if (!StringUtils.equals(customField.getUuid(), currentSectionId)) {
                    currentSectionId = customField.getUuid();
                    final String finalCurrentSectionId = currentSectionId;
                    currentSectionContainer = new LinearLayout(getContext());
                    currentSectionContainer.setTag(currentSectionId);
                    currentSectionContainer.setOrientation(LinearLayout.VERTICAL);
                    currentSectionContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    fieldContainer.addView(currentSectionContainer);
                    setSectionHeader(finalCustomField, finalCurrentSectionId, currentSectionContainer, viewForField);
                }
            }
        }

        // After the rebuild, focus goes back to the field a scan is waiting to fill.
        if (scannedBarcodeCustomField!=null) {
            View target = fieldContainer.findViewWithTag(scannedBarcodeCustomField);
            if(target!=null) {
                target.requestFocus();
            }
        }

        fieldsExist = true;

        updateRequiredFieldBadges();
    }

    /**
     * The initial state comes from expandedSections: an expanded section is visible with its arrow
     * at 0 degrees, and a collapsed one is hidden with its arrow at 180. A click flips the state,
     * animates the arrow and updates expandedSections.
     */
    public void setSectionHeader(final CustomField finalCustomField, final String finalCurrentSectionId, final LinearLayout finalCurrentSectionContainer, final View finalSectionHeader) {
        if (expandedSections != null  && expandedSections.contains(finalCurrentSectionId)) {
            finalCurrentSectionContainer.setVisibility(View.VISIBLE);
            finalSectionHeader.findViewById(R.id.custom_field_section_header_button).setRotation(0);
        } else {
            finalCurrentSectionContainer.setVisibility(View.GONE);
            finalSectionHeader.findViewById(R.id.custom_field_section_header_button).setRotation(180);
        }

        finalSectionHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (finalCurrentSectionContainer.getVisibility() == View.VISIBLE) {
                    Activity activity = (Activity)view.getContext();
                    App.hideSoftKeyboard(activity, activity.getCurrentFocus());

                    finalCurrentSectionContainer.setVisibility(View.GONE);
                    ObjectAnimator animation = ObjectAnimator.ofFloat(finalSectionHeader.findViewById(R.id.custom_field_section_header_button), "rotation", 0f, 180f);
                    animation.setDuration(200);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                    expandedSections.remove(finalCurrentSectionId);
                } else {
                    finalCurrentSectionContainer.setVisibility(View.VISIBLE);
                    // Expanding rotates from 180 to 360 degrees, which looks the same as 0, so
                    // repeated toggles always animate forward.
                    ObjectAnimator animation = ObjectAnimator.ofFloat(finalSectionHeader.findViewById(R.id.custom_field_section_header_button), "rotation", 180f, 360f);
                    animation.setDuration(200);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                    expandedSections.add(finalCurrentSectionId);

                    // With auto-hide on, opening a section collapses all the others.
                    if (prefs.autoHideSections()) {
                        autoCollapseSectionsWithCf(finalCustomField);
                        Activity activity = (Activity)view.getContext();
                        App.hideSoftKeyboard(activity, activity.getCurrentFocus());
                    }
                }
            }
        });
    }

    /**
     * The branches are checked in order. Image views and plain text views are always enabled.
     * CheckBox is excluded from the plain-text branch because it also extends TextView. An
     * editable, closed job with a required field disables the widget. Otherwise the widget is
     * enabled only if the job is editable and the field is not read-only. For example, isEditable
     * true, isClosed false and readOnly true gives disabled.
     */
    public void setCFEnabledState(final View contentView, final View barcodeButton, boolean isEditable, boolean isClosed, boolean required, boolean readOnly) {
        // Image custom fields and plain text views are always enabled, even on completed jobs.
        if (contentView instanceof ImageCustomFieldView) {
            contentView.setEnabled(true);
        }
        else if(contentView instanceof TextView && (!(contentView instanceof EditText) &&
                                                        !(contentView instanceof CheckBox))) {
            contentView.setEnabled(true);
        }
        else if (isEditable && isClosed && required) {
            if (contentView != null) contentView.setEnabled(false);
            if (barcodeButton != null) barcodeButton.setEnabled(false);
        } else if (isEditable && !readOnly) {
            if (contentView != null) contentView.setEnabled(true);
            if (barcodeButton != null) barcodeButton.setEnabled(true);
        } else {
            if (contentView != null) contentView.setEnabled(false);
            if (barcodeButton != null) barcodeButton.setEnabled(false);
        }
    }

    /**
     * With no insertion point, or one past the end, the scan is appended on a new line followed by
     * a space: "AB" with scan "123" becomes "AB\n123 ", and "" becomes "123 ". With insertion
     * point 1 in "AB" the result is "A123B", and the point is reset to -1. The value is then
     * shown, persisted and synced, and the scan state is cleared.
     */
    @DebugLog
    public void insertScannedBarcode(CustomField field) {
        if (barcodeInsertionPoint == -1 || barcodeInsertionPoint >= field.value.length()) {
            if (field.value.length() > 0) {
                field.value += "\n" + scannedBarcode + " ";
            } else {
                field.value += scannedBarcode + " ";
            }
        }
        else {
            String prefix = field.value.substring(0, barcodeInsertionPoint);
            String suffix = field.value.substring(barcodeInsertionPoint);
            field.value = prefix + scannedBarcode + suffix;
            barcodeInsertionPoint = -1;
        }

        // Insert the barcode text into the field's view.
        TextView textView = (TextView) getView().findViewWithTag(field.getUuid());
        textView.setText(field.value);

        // Persist
        try {
            Daos.get(CustomField.class).update(field);

            CustomFieldUpdate update = new CustomFieldUpdate(field);
            Daos.get(CustomFieldUpdate.class).create(update);

            jobHasChanges = true;
            syncJob();

            ConditionalLog.i(TAG, "Updated custom field %s with barcode value %s", field.getUuid(), scannedBarcode);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        scannedBarcode=null;
        scannedBarcodeCustomField=null;
    }

    /**
     * Puts the caret at the end of the text and sets the highlight colour. Fields of type
     * "read_only" can be neither focused nor clicked. Losing focus triggers a throttled sync.
     */
    public void configureEditor(CustomField field, View v, View barcodeButton) {
        EditText editText = (EditText) v;
        editText.setSelection(editText.getText().length(), editText.getText().length());
        editText.setHighlightColor(getResources().getColor(R.color.stat_box_blue));

        if(field.getType().equals("read_only")) {
            v.setFocusable(false);
            v.setClickable(false);
        }

        v.setOnFocusChangeListener(new EditViewFocusChangeListener());

        if (barcodeButton != null) {
            barcodeButton.setOnClickListener(new BarcodeButtonOnClickListener());
        }

    }

    /**
     * An invalid field gets a white label on a highlighted card; a valid one gets a charcoal label
     * on a white card. Only required fields get an icon: a tick when valid, and a white-tinted
     * error icon when invalid. Icons on non-required labels are left as they were.
     */
    public void setErrorState(TextView label, CardView rootView, boolean invalid, boolean required) {
        // set color of the label
        if(label != null) {
            label.setTextColor(ContextCompat.getColor(getContext(), invalid ? R.color.white : R.color.charcoal));
        }

        // set color of the controls
        if(rootView != null) {
            rootView.setCardBackgroundColor(ContextCompat.getColor(getContext(), invalid ? R.color.ios_penis_pink : R.color.white));
        }

        // set icon settings
        if(required && label !=null) {
            if(!invalid) {
                label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_done_black_18dp, 0);
            }
            else {
                Drawable err = getResources().getDrawable( R.drawable.ic_error_outline_black_18dp);
                err = DrawableCompat.wrap(err);
                DrawableCompat.setTint(err, ContextCompat.getColor(getContext(), R.color.white));
                label.setCompoundDrawablesWithIntrinsicBounds(null, null, err, null);
            }
        }

    }

    /**
     * Finds the label and card through the "label_" and "root_" tags plus the field UUID; validity
     * comes from the field's own check against the file manager.
     */
    public void setRequiredTitleColor(CustomField field) {
        if (field != null && field.getUuid() != null && getView() != null) {
            TextView label = (TextView) getView()
                    .findViewWithTag("label_" + field.getUuid());
            setErrorState(label, (CardView) getView()
                    .findViewWithTag("root_" + field.getUuid()), !field.isValid(fileManager), field.isRequired());
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 0 is the scanner started by barcodeButtonClicked. The result is stored here
        // and inserted later, in onResume.
        if (requestCode == 0) {
            if(resultCode == Activity.RESULT_OK) {
                ArrayList<String> result = intent.getStringArrayListExtra("SCAN_RESULT");
                if(result!=null && result.size()>0) {
                    VWLog.logToAnswers(new VWCustomEvent("Field Barcode Scanned").putAccountId().putState("Success"), App.get().getApplicationContext());
                }
                else {
                    VWLog.logToAnswers(new VWCustomEvent("Field Barcode Scanned").putAccountId().putState("Canceled"), App.get().getApplicationContext());
                }

                if(result!=null) {
                    // Several codes from a bulk scan are joined with newlines. The pending field
                    // becomes the insertion target, and the pending name is cleared so that it is
                    // not reused.
                    scannedBarcode = Util.joinStringList(result, "\n");
                    scannedBarcodeCustomField = pendingBarcodeCallbackCFName;
                    pendingBarcodeCallbackCFName=null;
                }
            }


        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * After an image field changes, the parent is asked to reload, the field is read from the
     * database and marked dirty in its section, and the image views are refreshed.
     */
    @Subscribe
    public void onImageCustomFieldUpdatedEvent(CustomFields.ImageCustomFieldUpdatedEvent e) {
        ((TabbedJobParent) getActivity()).notifyDataShouldReload();

        CustomField field = getCfById(e.customFieldId.toString());
        tagCfAsDirty(field);

        updateFieldValues();
    }

    /**
     * Rebuilds the form each time the tab is shown, then reapplies visibility and auto-collapse,
     * rebuilds the section cache and recounts the badges.
     */
    @Override
    public void onTabSelected() {
        ConditionalLog.i(TAG, "Selected");
        createViews();
        initialiseCFVisibility();
        if (prefs.autoHideSections()) autoCollapseSectionsWithCf(null);
        refreshFieldsBySectionCache();
        updateRequiredFieldBadges();
    }

    /**
     * Leaving the tab forces a sync, so throttled changes are sent straight away.
     */
    @Override
    public void onTabDeselected() {
        ConditionalLog.i(TAG, "Deselected");
        SyncState.setDeferSync(false);
        syncJob(true);
    }

    @Override
    public void onAcceptDeclineResult(boolean success, Exception e, Long jobId) {
        onDataReloaded();
    }

    /**
     * Picks up the reloaded job. If completion or editability changed, the snapshots are updated;
     * when the job is now editable, every widget's enabled state is recomputed and the status line
     * is hidden.
     */
    @Override
    public void onDataReloaded() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activeJob = ((TabbedJobParent) activity).getJob();
        }

        if (activeJob == null) { return; }

        if (jobComplete != activeJob.isCompleted() || jobIsEditable !=
                JobStateChecker.jobIsEditable(activeJob, App.permissions())) {
            jobComplete = activeJob.isCompleted();
            jobIsEditable = JobStateChecker.jobIsEditable(activeJob, App.permissions());
            if (jobIsEditable) {
                View contentView = null;
                for (CustomField field : activeJob.getCustom_fields()) {
                    View editorView = null;
                    contentView = fieldContainer.findViewWithTag(field.getUuid());
                    // Only text editors can have a barcode button, so the "b"-tagged lookup is
                    // done for those alone.
                    if (contentView instanceof EditText) {
                        editorView = fieldContainer.findViewWithTag("b" + field.getUuid());
                    }
                    setCFEnabledState(contentView, editorView, jobIsEditable, jobComplete, field.required, field.read_only);
                }
                customFieldStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the child fragment manager, so fragments opened through the host are tied to this
     * fragment's lifecycle.
     */
    @Override
    public FragmentManager getCustomFieldFragmentManager() {
        return getChildFragmentManager();
    }

    @Override
    public void onImageFieldEdited(String fieldUuid) {
        ConditionalLog.i(TAG, "YAY");
        return;
    }

    @Override
    public boolean isJobCompleted() {
        return jobComplete;
    }

    @Override
    public void onSelectFieldEdited(String fieldUuid, String newValue) {
        return;
    }

    @Override
    public void onCheckboxFieldEdited(String fieldUuid, boolean newValue) {
        return;
    }

    /**
     * Every field with a matching UUID gets the new selection, is saved, and has its view redrawn.
     * Visibility then uses all the selected values, so a section appears if any one of them
     * matches its condition. This path shows no confirmation dialog.
     */
    @Override
    public void onMultiSelectFieldEdited(String fieldUuid, ArrayList<String> newValues) {
        ConditionalLog.i(TAG, "Edited field! Before: %s", String.valueOf(newValues));
        Boolean valueHasChanged;
        for (CustomField field : activeJob.getCustom_fields()) {
            if (field.getUuid().equals(fieldUuid)) {
                valueHasChanged = field.updateValues(newValues);
                updateCustomField(field, valueHasChanged);

                MultiPickListCustomField.updateView(fieldContainer, field);

                updateCfVisibilityTree(field, newValues);
            }
        }
    }

    /**
     * Wraps the single chosen value in a list so the visibility logic can treat it like a
     * multi-select.
     */
    @Override
    public void onPickListEdited(String fieldUuid, String newValue) {
        Boolean valueHasChanged;
        for (CustomField field : activeJob.getCustom_fields()) {
            if (field.getUuid().equals(fieldUuid)) {
                valueHasChanged = field.updateValue(newValue, true);
                updateCustomField(field, valueHasChanged);

                PickListCustomField.updateView(fieldContainer, field);

                ArrayList<String> newValues = new ArrayList<>();
                newValues.add(newValue);
                updateCfVisibilityTree(field, newValues);
            }
        }
    }

    /**
     * Stores the new image URL rather than newValue as the field's value, then redraws the
     * signature view.
     */
    @Override
    public void onSignatureFieldEdited(String fieldUuid, String newValue, String newImageUrl) {
        Boolean valueHasChanged;
        for (CustomField field : activeJob.getCustom_fields()) {
            if (field.getUuid().equals(fieldUuid)) {
                valueHasChanged = field.updateValue(newImageUrl);
                updateCustomField(field, valueHasChanged);

                SignatureCustomField.updateView(fieldContainer, this, field, permissions);
            }
        }
    }

    /**
     * Handles both a plain denial and "never ask again" by explaining that scanning needs the
     * camera.
     */
    @OnNeverAskAgain(Manifest.permission.CAMERA)
    @OnPermissionDenied(Manifest.permission.CAMERA)
    public void cameraPermissionDenied()
    {
        Snackbar.make(getView(), R.string.permissions_barcode_scanner_requires_camera, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Starts the scanner for bulk scanning without duplicates, with a 1000 ms delay between scans.
     * If the target editor has focus, its cursor position becomes the insertion point. Request
     * code 0 ties the result back to onActivityResult.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    public void barcodeButtonClicked(View view) {
        Intent intent = new Intent("com.drabelia.nestegg.android.scanner.SCAN");
        intent.putExtra("allow_duplicates", false);
        intent.putExtra("bulk_scan", true);
        intent.putExtra("scan_delay", 1000L);

        String viewTag = view.getTag().toString();
        // The button tag is "b" plus the field UUID, so dropping the first character gives the
        // editor's tag.
        String targetEditViewTag = viewTag.substring(1);
        pendingBarcodeCallbackCFName = targetEditViewTag;

        EditText barcodeTarget = (EditText)fieldContainer.findViewWithTag(targetEditViewTag);
        if(barcodeTarget.isFocused()) {
            ConditionalLog.i(TAG,"view is focused");
            barcodeInsertionPoint = barcodeTarget.getSelectionStart();
        }

        VWLog.logToAnswers(new VWCustomEvent("Field Barcode Button Clicked").putAccountId(), App.get().getApplicationContext());
        startActivityForResult(intent, 0);
    }

    /**
     * Text edits are saved without syncing, so losing focus is when they are sent, subject to the
     * 10-second throttle.
     */
    private final class EditViewFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                syncJob();
            }
        }
    }

    public void updateCustomField(CustomField field, boolean valueHasChanged) {
        updateCustomField(field, valueHasChanged, false);
    }

    /**
     * The field is persisted whenever the sticky jobHasChanges flag is set, so after the first
     * change even an unchanged value is written again. The field's colour and its section badge
     * are then refreshed, and a sync runs unless doSkipSync is true.
     */
    public void updateCustomField(CustomField field, boolean valueHasChanged, boolean doSkipSync) {
        ConditionalLog.i(TAG, "syncJob updateCustomField hasChanges "+valueHasChanged+", doSkipSync "+doSkipSync);
        if (setJobHasChanges(valueHasChanged)) {
            field.persistUpdate(getActivity());
        }

        setRequiredTitleColor(field);

        // Immediate UI update
        updateRequiredFieldBadges(field);

        if (!doSkipSync) {
            syncJob();
        }
    }

    /**
     * Builds the section cache if it is missing. Only headers have "head_" views, so only their
     * badges are updated.
     */
    private void updateRequiredFieldBadges() {
        if (fieldsBySectionCache == null) {
            refreshFieldsBySectionCache();
        }

        for (CustomField field : activeJob.getCustom_fields()) {
            View viewForField = fieldContainer.findViewWithTag( String.format("head_%s", field.getUuid()) );
            if (viewForField != null) {
                updateRequiredFieldsBadgeForField(field, viewForField);
            }
        }
    }

    /**
     * Rebuilds the cache so that the count reflects this edit, then finds the header whose
     * custom_field_id ends with the field's section id; for example, a field in section 7 matches
     * the header "_section_7".
     */
    private void updateRequiredFieldBadges(CustomField field) {
        refreshFieldsBySectionCache();
        for (CustomField possibleFieldHeader : activeJob.getCustom_fields()) {
            if (field.section_id != null && possibleFieldHeader.custom_field_id.endsWith(field.section_id)) {
                // We found our corresponding section header
                View viewForField = fieldContainer.findViewWithTag( String.format("head_%s", possibleFieldHeader.getUuid()) );
                if (viewForField != null) {
                    updateRequiredFieldsBadgeForField(possibleFieldHeader, viewForField);
                }
            }
        }
    }

    /**
     * numFieldsPresent counts required fields that fail validation. The badge shows the number
     * that pass out of the number required: with 3 required and 1 failing it reads "2/3 REQ" and
     * is shown. When none fail, including when none are required, it is hidden.
     */
    private void updateRequiredFieldsBadgeForField(CustomField field, View viewHead) {
        ConditionalLog.i(TAG, "updateRequiredFieldsBadgeForField 1");
        if (field.isSectionHeader() && fieldsBySectionCache != null) {
            field.label.equals("Rocking Items");

            String id = field.absoluteSectionId();
            ArrayList<CustomField> depCfs = fieldsBySectionCache.get(id);
            if (depCfs == null) { return; }

            int numFieldsPresent = 0;
            int numFieldsRequired = 0;

            for(CustomField cf : depCfs) {
                if (cf.isRequired()) {
                    numFieldsRequired++;
                    if (!cf.isValid(fileManager)) numFieldsPresent++;
                }
            }
            ConditionalLog.i(TAG, "************* %s required %s vs empty %s", field.getLabel(), numFieldsRequired, numFieldsPresent);
            TextView targetView = (TextView) viewHead.findViewById(R.id.badge_textview);

            ConditionalLog.i(TAG, "updateRequiredFieldsBadgeForField 2 "+(targetView != null));
            if (targetView != null) {
                String newText = String.format("%s/%s REQ", (numFieldsRequired - numFieldsPresent), numFieldsRequired);
                if (targetView.getText() != newText) {
                    ConditionalLog.i(TAG, "updateRequiredFieldsBadgeForField 3 "+newText);
                }

                targetView.setText(newText);

                if (numFieldsPresent==0) {
                    targetView.setVisibility(View.GONE);
                } else {
                    targetView.setVisibility(View.VISIBLE);
                }

            }
        }

    }

    /**
     * Reads the text from the view tagged with the field's UUID rather than from the Editable,
     * then saves it on every keystroke without syncing.
     */
    private class UpdateLabelTextWatcher implements TextWatcher {
        CustomField cf;

        public UpdateLabelTextWatcher(CustomField cf) {
            this.cf = cf;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start,
                                      int before, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            TextView textView = (TextView) getView().findViewWithTag(cf.getUuid());

            Boolean valueHasChanged;
            String input = textView.getText().toString();

            // For currency and number fields one trailing "." is dropped before saving, so typing
            // "12." stores "12" while the editor keeps showing "12.".
            if (
                    (cf.getType().equals("currency") || cf.getType().equals("number")) &&
                    input.endsWith(".")
            ) {
                input = StringUtils.removeEnd(input, ".");
            }

            valueHasChanged = cf.updateValue(input);

            // Save the value on every character change
            updateCustomField(cf, valueHasChanged, true);
        }
    }

    /**
     * A null date is stored as ""; any other date is stored as an ISO 8601 string.
     */
    private class UpdateDateListener implements DateTimeEditor.OnDateChangedListener {
        CustomField cf;

        public UpdateDateListener(CustomField cf) {
            this.cf = cf;
        }
        @Override
        public void onDateChanged(Date newDate) {
            boolean valueHasChanged;
            String iso8601 = newDate != null ? ISO8601Serializer.iso8601Date(newDate) : "";
            valueHasChanged = cf.updateValue(iso8601);
            updateCustomField(cf, valueHasChanged);
        }
    }

    /**
     * Clearing the editor stores null as the value.
     */
    private class ClearClickListener implements DateTimeEditor.OnClearButtonClickedListener {
        CustomField cf;

        public ClearClickListener(CustomField cf) {
            this.cf = cf;
        }

        @Override
        public void onClearClicked(DateTimeEditor dateTimeEditor) {
            Boolean valueHasChanged;
            valueHasChanged = cf.updateValue(null);
            updateCustomField(cf, valueHasChanged);
        }

    }

    /**
     * Remembers the previous and current selections, so that cancelling the confirmation dialog
     * can restore the earlier choice.
     */
    private class UpdateSelectedItemListener implements AdapterView.OnItemSelectedListener {

        CustomField cf;
        Activity activity;
        final Spinner spinner;
        String previous;
        String current;

        public UpdateSelectedItemListener(CustomField cf, Activity activity, Spinner spinner) {
            this.cf = cf;
            this.activity = activity;
            this.spinner = spinner;
        }
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {

            Boolean valueHasChanged;
            // An item was selected.
            String selectedValue = (String) parent.getAdapter().getItem(pos);
            // The new value is saved before any confirmation, so confirming only applies the
            // visibility change, while cancelling reselects the old item, which calls this
            // listener again and saves the old value.
            valueHasChanged = cf.updateValue(selectedValue);
            updateCustomField(cf, valueHasChanged);

            previous = current;
            current = (String) parent.getAdapter().getItem(pos);

            ArrayList<String> newValues = new ArrayList<>();
            newValues.add(current);


            // When changing this value would hide a section that holds edited fields, the user
            // must confirm; confirming hides the section and resets those fields.
            if(!fieldIsConditionallyValid(cf, newValues)) {
                confirm_dialog(activity, getString(R.string.conditional_field_delete_title), getString(R.string.conditional_field_delete_dialog, conditionalSectionNamesForCF(cf)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCfVisibilityTree(cf, newValues);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On the first change previous is null; no item matches null, so the
                        // spinner keeps the new value.
                        current = previous;
                        selectSpinnerValue(spinner, current);
                    }
                });
            }
            else {
                updateCfVisibilityTree(cf, newValues);
            }

        }

        /**
         * Selects the first item whose text equals the value and leaves the selection unchanged if
         * none does.
         */
        private void selectSpinnerValue(Spinner spinner, String valueToSelect) {
            for (int i = 0; i < spinner.getCount(); i++){
                if (spinner.getItemAtPosition(i).toString().equals(valueToSelect)){
                    spinner.setSelection(i, true);
                    break;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }

    }

    /**
     * Same save-then-confirm flow as the spinner listener. previous starts as false, and
     * cancelling calls setChecked, which runs this listener again with the restored state.
     */
    private class UpdateCheckedListener implements CompoundButton.OnCheckedChangeListener {
        private final CustomField cf;
        private final Activity activity;
        boolean previous;
        boolean current;

        public UpdateCheckedListener(CustomField cf, Activity activity) {
            this.cf = cf;
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            String newValue = isChecked ? "1" : "0";
            boolean valueHasChanged = cf.updateValue(newValue);
            updateCustomField(cf, valueHasChanged);

            previous = current;
            current = isChecked;

            final ArrayList<String> newValues = new ArrayList<>();
            // Checkbox states are matched against conditions as "1" or "0", the same encoding used
            // when saving.
            newValues.add(current ? "1" : "0");

            if(!fieldIsConditionallyValid(cf, newValues)) {
                confirm_dialog(activity, getString(R.string.conditional_field_delete_title), getString(R.string.conditional_field_delete_dialog, conditionalSectionNamesForCF(cf)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCfVisibilityTree(cf, newValues);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        current = previous;
                        buttonView.setChecked(current);
                    }
                });
            }
            else {
                updateCfVisibilityTree(cf, newValues);
            }

        }

    }
}
