package com.drabelia.android.ui.osh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.HazardDao;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.model.HazardCustomFieldUpdate;
import com.drabelia.android.model.HazardField;
import com.drabelia.android.model.HazardUpdate;
import com.drabelia.android.service.GeolocateUpdatesService;
import com.drabelia.android.ui.CustomFieldHost;
import com.drabelia.android.ui.component.DateTimeEditor;
import com.drabelia.android.ui.component.ImageCustomFieldView;
import com.drabelia.android.ui.dialog.VworkDialogFragment;
import com.drabelia.android.util.CustomFieldFileManager;
import com.drabelia.android.viewbuilder.CustomFieldLabeller;
import com.drabelia.android.viewbuilder.CustomFieldViewBuilder;
import com.drabelia.android.viewbuilder.MultiPickListCustomField;
import com.drabelia.android.viewbuilder.PickListCustomField;
import com.drabelia.android.viewbuilder.SignatureCustomField;

import hugo.weaving.DebugLog;

import icepick.Icepick;
import icepick.State;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EditHazardFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditHazardFragment extends VworkDialogFragment implements CustomFieldHost {
  /**
   * Log tag, plus the argument keys shared by newInstance, onCreate and saveHazardFields.
   */
  private static final String TAG = "EditHazardFragment";
  private static final String ARG_HAZARD_ID = "hazard_id";
  private static final String ARG_JOB_ID    = "job_id";

  /**
   * Only these three fields survive recreation, via Icepick. Every other field is rebuilt in
   * onCreate or createFields.
   */
  @State String hazardId;
  @State Hazard hazard;
  @State boolean isNew;

  private HazardFieldView nameView;

  private CustomFieldFileManager fileManager;

  private Listener mListener;
  private long forJobId;

  /**
   * Both maps are null until createFields runs from onViewCreated, so loadValuesFromFields needs
   * the view to exist first.
   */
  private Map<HazardField, HazardFieldView> fieldViews;
  private Map<CustomField, View> customFieldViews;

  @BindView(R.id.hazard_description)
  public EditText hazard_description;

  @BindView(R.id.hazard_field_container) public ViewGroup fieldContainer;

  @BindView(R.id.hazard_editor_save_button) public Button saveButton;
  @BindView(R.id.hazard_editor_cancel_button) public Button cancelButton;
  @BindView(R.id.hazard_editor_delete_button) public ImageButton deleteButton;

  @Override
  public FragmentManager getCustomFieldFragmentManager() {
    return getChildFragmentManager();
  }

  /**
   * Static factory method for creating an instance of this fragment, with a specific Hazard or
   * hazard prototype ID specified.
   *
   * @param hazardId the Hazard's ID. If it's the prototype, "new" should be added to it.
   * @return a fragment for editing that hazard.
   */
  public static EditHazardFragment newInstance(String hazardId, long jobId) {
    // Arguments outlive recreation. The job ID is only used when the hazard has no job of its own.
    EditHazardFragment fragment = new EditHazardFragment();
    Bundle args = new Bundle();
    args.putString(ARG_HAZARD_ID, hazardId);
    args.putLong(ARG_JOB_ID, jobId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onResume() {
    super.onResume();

    // This is called every time the fragment resumes from being hidden
    if (hazard != null) {
      updateFieldValues();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created before the branch because both paths use it for thumbnails and validation.
    fileManager = new CustomFieldFileManager();

    // The database is read only on first creation. On recreation the edited hazard comes back from
    // saved state, so unsaved edits are not replaced by the stored copy.
    if (savedInstanceState == null) {
      if (getArguments() != null) {
        hazardId = getArguments().getString(ARG_HAZARD_ID, null);

        Hazard hazard = null;

        try {
          HazardDao hazardDao = (HazardDao) Daos.getStringId(Hazard.class);
          hazard = hazardDao.queryForId(hazardId);
          hazardDao.refresh(hazard);

        } catch (SQLException e) {
          e.printStackTrace();
        }

        // A missing hazard or a failed query leaves nothing to edit, so the dialog closes.
        if (hazard == null) {
          dismiss();
          return;
        }

        // A prototype is not edited itself. realize() supplies the hazard to edit, and isNew then
        // controls the title, the delete button and the listener callback.
        if (hazard.isPrototype) {
          this.hazard = hazard.realize();
          isNew = true;
        } else {
          this.hazard = hazard;
          isNew = false;
        }
      }
    } else {
      Icepick.restoreInstanceState(this, savedInstanceState);

      // note: if restoring, the whole flow begins again from onCreate(...), so fragments will be
      // reconstructed by the activity.
    }

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Field values are copied into the hazard before it is parcelled, so edits survive recreation.
    // Changed custom fields are also written to the database here.
    loadValuesFromFields();
    saveValuesFromCustomFields();
    Icepick.saveInstanceState(this, outState);
  }

  /**
   * Get all the values from the input fields and attach them to the Hazard
   */
  public void loadValuesFromFields() {

    // Load the hazard description
    if (nameView != null) {
      hazard.description = nameView.value;
    }

    // Load values from each of the fields, assigning them to the hazard.
    for (Map.Entry<HazardField, HazardFieldView> entry : fieldViews.entrySet()){
      HazardField field = entry.getKey();
      HazardFieldView fieldView = entry.getValue();
      field.value = fieldView.getValueFromField();
    }
  }

  public void saveValuesFromCustomFields() {

    // Views are found by the field's uuid tag. Fields that got no view in createFields are
    // skipped.
    for (CustomField cf : hazard.customFields) {

      View view = fieldContainer.findViewWithTag(cf.getUuid());
      if (view == null) {
        continue;
      }

      String value = null;

      /* Multi pick lists are saved elsewhere, as soon as they are edited */
      if (!"multi_pick_list".equals(cf.getType())) {
        if (view instanceof Spinner) {
          Object selected = ((Spinner) view).getSelectedItem();
          value = selected == null ? null : selected.toString();
        } else if (view instanceof EditText) {
          value = ((EditText) view).getText().toString();
        } else if (view instanceof DateTimeEditor) {
          DateTimeEditor editor = (DateTimeEditor) view;
          value = String.valueOf(editor.getText());
        } else if (view instanceof CheckBox) {
          // Checkbox state is stored as "1" or "0".
          value = ((CheckBox) view).isChecked() ? "1" : "0";
        }
      }

      // At this point, we have our value, or else null
      if (value == null)
        continue;

      // Set the new value on the field object
      if (!cf.updateValue(value)) {
        continue;
      }

      // persist the cf value to disk after an update happens
      try {
        // The field row is updated first, then an update record is created, then the geolocation
        // service is started.
        Daos.get(CustomField.class).update(cf);
        HazardCustomFieldUpdate fieldUpdate =
            HazardCustomFieldUpdate.build(cf);
        Daos.get(HazardCustomFieldUpdate.class).create(fieldUpdate);
        GeolocateUpdatesService.startGeolocationAndSend(getActivity());
        ConditionalLog.i(TAG, "Updated custom field %s with value %s", cf.getUuid(), value);
      } catch (SQLException e) {
        // TODO: what to do if we can't save?
        e.printStackTrace();
      }

    }

  }

  /**
   * For an hazard's CF (identified by uuid) that a user has edited, save all of the selected
   * choices off to the DB
   */
  @Override
  public void onMultiSelectFieldEdited(String cfUuid, ArrayList<String> editedValues) {
    ConditionalLog.i(TAG, "Edited field! Before: %s", String.valueOf(editedValues));
    // Every field with the matching uuid is handled, and its view is redrawn even when the value
    // did not change.
    for (CustomField field : hazard.customFields) {
      if (field.getUuid().equals(cfUuid)) {
        if (field.updateValues(editedValues)) {
          field.persistUpdate(getActivity());
        }
        MultiPickListCustomField.updateView(fieldContainer, field);
      }
    }
  }

  /**
   * For an hazard's CF (identified by uuid) that a user has edited, save the selected
   * choice off to the DB
   */
  @Override
  public void onPickListEdited(String cfUuid, String editedValue) {
    for (CustomField field : hazard.customFields) {
      if (field.getUuid().equals(cfUuid)) {
        if (field.updateValue(editedValue, true)) {
          field.persistUpdate(getActivity());
        }
        PickListCustomField.updateView(fieldContainer, field);
      }
    }
  }

  /**
   * Called from an image custom field view
   */
  @Override
  public void onImageFieldEdited(String cfUuid) {
    // N/A here
  }

  /**
   * Called from a signature custom field view
   */
  @Override
  public void onSignatureFieldEdited(String cfUuid, String tmpUnused, String sigPath) {
    // The signature path becomes the field value. The middle argument is ignored.
    for (CustomField field : hazard.customFields) {
      if (field.getUuid().equals(cfUuid)) {
        if (field.updateValue(sigPath)) {
          field.persistUpdate(getActivity());
        }
        SignatureCustomField.updateView(fieldContainer, this, field, App.prefs().getUserPermissions());
      }
    }
  }

  /**
   * Only logged here
   */
  @Override
  public void onCheckboxFieldEdited(String cfUuid, boolean isChecked) {
    // Only logged. The checkbox value is read later by saveValuesFromCustomFields.
    ConditionalLog.i(TAG, "vadge");
  }

  /**
   * Only logged here
   */
  @Override
  public void onSelectFieldEdited(String cfUuid, String newValue) {
    ConditionalLog.i(TAG, "vadge");
  }

  /**
   * Hazards are never treated as part of a completed job.
   */
  @Override
  public boolean isJobCompleted() {
    return false;
  }

  /**
   * Tell a custom field view to update contents parts from the model. Used to e.g. set images
   * loaded onto image fields.
   */
  @DebugLog
  private void updateFieldValues() {
    // Needs the view to exist. Every field's required marker is refreshed, not only image fields.
    for (CustomField field : hazard.customFields) {

      if (field.getType().equals("image") && !field.isHidden()) {
        ConditionalLog.i(TAG, "Processing image field %d", field.id);

        ImageCustomFieldView fieldView = getView().findViewWithTag(field.getUuid());
        if (fieldView != null) {
          File thumb = fileManager.getThumbnailIfExists(field);
          if (thumb != null) {
            ConditionalLog.i(TAG, "Loading image into view %s", fieldView);
            fieldView.setEmpty();
            // API 19 and below get a file URI. Newer versions get a FileProvider content URI,
            // whose authority must match the provider declared in the manifest.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
              fieldView.setImageURI(Uri.fromFile(thumb));
            } else {
              fieldView.setImageURI(FileProvider.getUriForFile(
                  getActivity(),
                  "com.drabelia.nestegg.android.provider",
                  thumb));
            }

          } else if (fieldView != null) {
            ConditionalLog.i(TAG, "Loading empty view %s", fieldView);
            fieldView.setEmpty();
          }
        }
      }

      setRequiredTitleColor(field);
    }
  }

  /**
   * Set the error state of a view
   */
  public void setErrorState(TextView label, CardView card, boolean error, boolean required) {
    // Error turns the label red, otherwise charcoal. Icons are set only for required fields: a red
    // outline on error, a check mark otherwise.
    if (label != null) {
      label.setTextColor(ContextCompat.getColor(getContext(), error ? R.color.red_500 : R.color.charcoal));
    }
    if (required) {
      if (error) {
        if (label != null) {
          Drawable cross = getResources().getDrawable(R.drawable.ic_error_outline_black_18dp);
          // The drawable is wrapped so DrawableCompat tinting also works on older API levels.
          cross = DrawableCompat.wrap(cross);
          DrawableCompat.setTint(cross, ContextCompat.getColor(getContext(), R.color.red_500));
          label.setCompoundDrawablesWithIntrinsicBounds(null, null, cross, null);
        }
      } else {
        if (label != null) {
          label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_done_black_18dp, 0);
        }
      }
    }
  }

  public void setRequiredTitleColor(CustomField cf) {
    // Listeners can fire when no view is present. In that case nothing is done.
    if (cf == null || cf.getUuid() == null || getView() == null) {
      return;
    }

    // These tag formats must match the tags set on the labelled field views.
    TextView label = getView().findViewWithTag("label_" + cf.getUuid());
    CardView card = getView().findViewWithTag("background_" + cf.getUuid());

    setErrorState(label, card, !cf.isValid(fileManager), cf.isRequired());

  }

  /**
   * Fragments need a public no-argument constructor so the framework can recreate them.
   */
  public EditHazardFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_edit_hazard, container, false);
    ButterKnife.bind(this, view);

    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (hazard == null) {
      return;
    }

    // A new hazard cannot be dismissed by tapping outside, and the keyboard opens at once. An
    // existing hazard shows delete only to the user who created it.
    if (isNew) {
      getDialog().setTitle(R.string.title_dialog_new_hazard);
      getDialog().setCanceledOnTouchOutside(false);
      getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      deleteButton.setVisibility(View.GONE);
    } else {
      getDialog().setTitle(getString(R.string.title_dialog_edit_hazard));

      if (hazard.createdByUserId != null
          && hazard.createdByUserId.equals(App.prefs().getUserId())) {
        deleteButton.setVisibility(View.VISIBLE);
      } else {
        deleteButton.setVisibility(View.GONE);
      }
    }

    // The description is filled after the fields are built, from the possibly restored hazard.
    createFields();

    // populate description
    hazard_description.setText(hazard.description);
  }

  private void saveHazardFields() {
    // The hazard's own job is preferred. The argument is the fallback, and 0 is used if the
    // argument is absent.
    Long jobId = null;
    if (hazard.job != null) {
      jobId = hazard.job._id;
    } else {
      jobId = getArguments().getLong(ARG_JOB_ID, 0);
    }

    hazard.description = hazard_description.getText().toString();

    HazardUpdate update =
        HazardUpdate.build(hazard, jobId, false, hazard);

    // A null update means nothing is written.
    if (update == null) {
      return;
    }
    try {
      update.write();
    } catch (SQLException e) {
      e.printStackTrace();
      // TODO: Actually handle this
    }
  }

  /**
   * Iterates over the set of HazardFields that the Hazard has, and creates a view for each one. The
   * view can be found again by getting a hold of the HazardField (it will be a field in the
   * HazardFieldView), and calling fieldViews.get(hazardField).
   */
  private void createFields() {
    fieldViews = new HashMap<>(hazard.fields.size());
    customFieldViews = new HashMap<>(hazard.customFields.size());

    for (HazardField field : hazard.fields) {
      HazardFieldView fieldView =
          HazardFieldView.build(field, fieldContainer, getContext());
      fieldViews.put(field, fieldView);
      fieldContainer.addView(fieldView.fieldParent);
    }

    if (hazard.customFields.size() > 0) {
      // Label for the beginning of 'extra' fields

      TextView label = new TextView(getContext());
      RelativeLayout.LayoutParams layoutParams
          = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      // Padding is in pixels, and the text size of 14 is in sp.
      label.setPadding(0, 30, 0, 0);
      label.setLayoutParams(layoutParams);
      label.setText(R.string.hazard_custom_fields_label);
      label.setTextColor(getResources().getColor(R.color.colorPrimary));
      label.setTextSize(14);
      label.setTypeface(null, Typeface.BOLD);

      fieldContainer.addView(label);
    }

    // TODO: do we even want to exclude custom fields that aren't required / won't show up?

    for (CustomField cf : hazard.customFields) {

      final View view = CustomFieldViewBuilder.buildView(
          cf, getActivity(), App.permissions(), this);
      // A field without a view gets no map entry and no listeners.
      if (view == null) {
        continue;
      }

      final View labeled
          = CustomFieldLabeller.label(view, cf, getActivity(), true, true);

      customFieldViews.put(cf, labeled);
      fieldContainer.addView(labeled);

      // Sets the required marker before any edit is made.
      setRequiredTitleColor(cf);

      // These listeners only refresh the marker. Values are read on save or on state save.
      View inView = labeled.findViewWithTag(cf.getUuid());
      if (inView instanceof EditText) {
        ((EditText) inView).addTextChangedListener(new UpdateLabelTextWatcher(cf));
      }
      if (inView instanceof Spinner) {
        ((Spinner) inView).setOnItemSelectedListener(new UpdateSelectedItemListener(cf));
      }
      if (inView instanceof DateTimeEditor) {
        ((DateTimeEditor) inView).setOnDateChangedListener(new UpdateDateListener(cf));
      }
      if (inView instanceof CheckBox) {
        ((CheckBox) inView).setOnCheckedChangeListener(new UpdateCheckedListener(cf));
      }

    }

  }

  public Listener getListener() {
    return mListener;
  }

  public void setListener(Listener listener) {
    mListener = listener;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Dropped on detach so callbacks never reach a host that is gone.
    mListener = null;
  }

  @OnClick(R.id.hazard_editor_cancel_button)
  public void onCancelClicked() {
    dismiss();
  }

  @OnClick(R.id.hazard_editor_save_button)
  public void onSaveClicked() {
    // The order matters: view values go into the hazard, custom fields are saved, the hazard
    // update is written, and only then is the listener told and the dialog closed.
    loadValuesFromFields();
    saveValuesFromCustomFields();

    // description
    saveHazardFields();

    if (mListener != null) {
      mListener.onHazardEdited(hazard, isNew);
    }

    dismiss();
  }

  @OnClick(R.id.hazard_editor_delete_button)
  public void deleteClicked() {
    // Delete only notifies the listener. Removing the hazard is up to the listener.
    if (mListener != null) {
      mListener.onHazardDeleted(hazard);
    }

    dismiss();
  }

  /**
   * This class lets the hosting activity know when a user has taken certain significant actions
   * within this fragment, like hitting save, etc.
   */
  public interface Listener {

    /**
     * The second argument receives isNew.
     */
    void onHazardEdited(Hazard hazard, boolean isPrototype);
    void onHazardDeleted(Hazard hazard);

  }

  private class UpdateSelectedItemListener implements Spinner.OnItemSelectedListener {

    CustomField cf;

    public UpdateSelectedItemListener(CustomField cf) {
      this.cf = cf;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
      setRequiredTitleColor(cf);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
  }

  private class UpdateCheckedListener implements CheckBox.OnCheckedChangeListener {

    private final CustomField cf;

    public UpdateCheckedListener(CustomField cf) {
      this.cf = cf;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
      setRequiredTitleColor(cf);
    }
  }

  private class UpdateLabelTextWatcher implements TextWatcher {

    CustomField cf;

    public UpdateLabelTextWatcher(CustomField cf) {
      this.cf = cf;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      // nothing
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      // nothing
    }

    @Override
    public void afterTextChanged(Editable editable) {
      setRequiredTitleColor(cf);
    }
  }

  private class UpdateDateListener implements DateTimeEditor.OnDateChangedListener {

    CustomField cf;

    public UpdateDateListener(CustomField cf) {
      this.cf = cf;
    }

    @Override
    public void onDateChanged(Date date) {
      setRequiredTitleColor(cf);
    }
  }
}
