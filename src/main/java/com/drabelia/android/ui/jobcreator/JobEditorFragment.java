/*
 * Edits one job in a form, either a new job built from a template or an existing job already
 * stored in the local database. onCreate chooses the mode from the arguments, and onResume loads
 * the NewJob and builds the matching form. Choosing Done saves the job through the DAOs and asks a
 * sync service to send jobs. While the form is open, the customer and asset dialogs, the group and
 * worker spinners, the step checkboxes and the custom-field callbacks all change the shared
 * newJob. Activity results are held in pending fields and applied on the next onResume.
 * Custom-field visibility follows template conditions grouped in the conditions map.
 */
package com.drabelia.android.ui.jobcreator;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.AssetDao;
import com.drabelia.android.db.dao.CustomerDao;
import com.drabelia.android.db.dao.GroupDao;
import com.drabelia.android.model.Asset;
import com.drabelia.android.model.AssetSearchResult;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldCondition;
import com.drabelia.android.model.Customer;
import com.drabelia.android.model.CustomerSearchResult;
import com.drabelia.android.model.Group;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.LocationAttributes;
import com.drabelia.android.model.NewCustomField;
import com.drabelia.android.model.NewCustomer;
import com.drabelia.android.model.NewHazard;
import com.drabelia.android.model.NewHazardField;
import com.drabelia.android.model.NewJob;
import com.drabelia.android.model.NewStep;
import com.drabelia.android.model.Step;
import com.drabelia.android.model.Tag;
import com.drabelia.android.model.Worker;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.ui.BaseFragment;
import com.drabelia.android.ui.CustomFieldHost;
import com.drabelia.android.ui.SelectLocationActivity;
import com.drabelia.android.ui.component.DateTimeEditor;
import com.drabelia.android.ui.component.ImageCustomFieldView;
import com.drabelia.android.ui.dialog.CreateCustomerFragment;
import com.drabelia.android.util.CustomFieldFileManager;
import com.drabelia.android.util.NewJobConditionalLogicValidator;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.TagUtil;
import com.drabelia.android.util.TimeFunctions;
import com.drabelia.android.util.Util;
import com.drabelia.android.viewbuilder.CustomFieldLabeller;
import com.drabelia.android.viewbuilder.CustomFieldViewBuilder;
import com.drabelia.android.viewbuilder.ImageCustomFieldViewBuilder;
import com.drabelia.android.viewbuilder.MultiPickListCustomField;
import com.drabelia.android.viewbuilder.PickListCustomField;
import com.drabelia.android.viewbuilder.SignatureCustomField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the listener for the customer and asset pickers, customer creation, clearing of the
 * start date and custom-field edits, so each of those callbacks writes into the single newJob this
 * fragment holds.
 */
public class JobEditorFragment extends BaseFragment
    implements SelectAssetDialogFragment.AssetSelectionListener,
               SelectCustomerDialogFragment.CustomerSelectedListener,
               CreateCustomerFragment.CustomerCreatedListener,
               DateTimeEditor.OnClearButtonClickedListener,
               CustomFieldHost,
               CustomerRemoteSearchDialogFragment.OnCustomerSearchItemSelectedListener,
               AssetRemoteSearchDialogFragment.OnAssetSearchItemSelectedListener {
    /**
     * Request codes passed to startActivityForResult; processResultIntent matches them to choose
     * how a returned Intent is applied.
     */
    public static final int REQUEST_CODE_BARCODE_SCANNED = 9000;
    public static final int REQUEST_CODE_LOCATION_SELECTED = 9001;
    public static final int REQUEST_CODE_CUSTOMER_MAP = 9002;

    /**
     * Argument keys: a template id above 0 selects create mode, otherwise an existing job id above
     * 0 selects edit mode.
     */
    public static final String ARG_TEMPLATE_ID = "template_id";
    public static final String ARG_EXISTING_JOB_ID = "existing_job_id";
	public static final String ARG_TEMPLATE_TYPE = "template_type";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate after the fragment is
     * recreated.
     */
    private static final String KEY_NEW_JOB = "com.drabelia.android.new_job";
    private static final String KEY_CREATED_CUSTOMER = "com.drabelia.android.new_customer";
    private static final String KEY_GROUPS = "com.drabelia.android.groups";
    private static final String KEY_WORKERS = "com.drabelia.android.workers";
    private static final String KEY_TAGS = "com.drabelia.android.tags";
    
    /**
     * Optional create-mode arguments, written only by getInstance; a start date also pre-assigns
     * the current user and skips the create-another prompt.
     */
    private static final String ARG_START_DATE = "com.drabelia.android.jobeditor.start_date";
    private static final String ARG_PARENT_JOB_ID = "com.drabelia.android.jobeditor.parent_job_id";

    @BindView(R.id.new_job_template_name)
    TextView templateName;
    @BindView(R.id.new_job_customer_name)
    TextView customerName;
    @BindView(R.id.new_job_customer_search_button)
    ImageButton customerSearchButton;
    @BindView(R.id.new_job_duration)
    TextView duration;
    @BindView(R.id.new_job_duration_button)
    ImageButton durationButton;
    
    @BindView(R.id.new_job_field_container)
    LinearLayout fieldsContainer;
    @BindView(R.id.new_job_step_container)
    LinearLayout stepsContainer;
    
    @BindView(R.id.new_job_steps_title)
    TextView stepsTitle;

    @BindView(R.id.new_job_assign_to)
    TextView assignTitle;
    @BindView(R.id.new_job_group_title)
    TextView assignToGroupTitle;
    @BindView(R.id.new_job_worker_title)
    TextView workerTitle;
    @BindView(R.id.new_job_group_spinner)
    Spinner assignToGroupSpinner;

    @BindView(R.id.new_job_worker_spinner)
    Spinner selectWorkerSpinner;
    
    @BindView(R.id.new_job_assign_container)
    LinearLayout assignContainer;
    @BindView(R.id.new_job_assign_container_parent)
    ViewGroup assignContainerParent;
    @BindView(R.id.new_job_assign_tag_info)
    View tagsInfo;
    
    @BindView(R.id.new_job_assign_tag_list)
    TextView tagsList;
    
    @BindView(R.id.new_job_customer_form_label)
    TextView customerFormLabel;

    @BindView(R.id.new_job_select_customer_from_map_button)
    ImageButton selectCustomerFromMapButton;
    
    @BindView(R.id.new_job_add_customer_button)
    ImageButton addCustomerButton;
    
    @BindView(R.id.new_job_asset_title)
    TextView assetTitle;
    @BindView(R.id.new_job_asset_name)
    TextView assetName;
    @BindView(R.id.new_job_asset_address)
    TextView assetAddress;
    @BindView(R.id.new_job_select_asset_button)
    ImageButton selectAssetButton;
    @BindView(R.id.new_job_start_time_title)
    TextView startTimeTitle;
    @BindView(R.id.new_job_start_time)
    DateTimeEditor startTimeChooser;
    @BindView(R.id.new_job_fields_title)
    TextView fieldsTitle;
    @BindView(R.id.new_job_clear_customer_button)
    ImageButton clearCustomerButton;
    
    @BindView(R.id.new_job_clear_asset_button) 
    ImageButton clearAssetButton;
    
    @BindView(R.id.new_job_asset_container_parent)
    CardView new_job_asset_container_parent;

	/**
	 * The job under edit; null until onResume loads it, unless it was restored from saved state,
	 * and then changed in place by every handler below.
	 */
	private NewJob newJob;
	/**
	 * A customer built in the create-customer dialog and held only in memory until createNewJob
	 * inserts it with the job.
	 */
	private NewCustomer createdCustomer = null;
	/**
	 * Worker choices after loadWorkers filters them; null hides the worker assignment row.
	 */
	private ArrayList<Worker> workers;
	/**
	 * Group choices, filled by getJobFromArgs in create mode; in edit mode they come only from
	 * saved state.
	 */
	private ArrayList<Group> groups;
	/**
	 * Current candidate assets, re-queried whenever the customer changes; findAsset searches this
	 * list.
	 */
	private List<Asset> assets;
	/**
	 * Tag lookup by id, used to show the names of the job's tags above the worker spinner.
	 */
	private HashMap<Long, Tag> tags;
	private View rootView;
	private PrefsHelper prefs;
	private boolean mIsEditingExistingJob = false;
	private long existingJobId = 0;
	private long templateId = 0;
	/**
	 * Template conditions keyed by the label of the field that controls them, rebuilt by
	 * refreshConditions.
	 */
	private HashMap<String, ArrayList<CustomFieldCondition>> conditions;
    private static final String TAG = "vwork.JobEditorFragment";
	private int templateType = 0;
    /**
     * Holds an asset picked from remote search, so findAsset can still resolve newJob.asset_id
     * when that asset is not in the local list.
     */
    private Asset transientAsset;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getLong and getInt return 0 for a missing key, so a missing id counts as not given.
		templateId = getArguments().getLong(ARG_TEMPLATE_ID);
		templateType = getArguments().getInt(ARG_TEMPLATE_TYPE);
		existingJobId = getArguments().getLong(ARG_EXISTING_JOB_ID);
		
		// If both ids are positive, the template id wins and the fragment creates a new job.
		if (templateId > 0) {
			mIsEditingExistingJob = false;
		} else if (existingJobId > 0) {
			mIsEditingExistingJob = true;
		} else {
		    // With neither id the host activity is closed; newJob stays null, and onResume then
		    // also finishes instead of building the form.
		    getActivity().finish();
		}
		
		setHasOptionsMenu(true);
		
		// On recreation the job and lists come back from the Bundle, so onResume skips
		// getJobFromArgs because newJob is already set.
		if (savedInstanceState != null) {
			newJob = savedInstanceState.getParcelable(KEY_NEW_JOB);
			createdCustomer = savedInstanceState.getParcelable(KEY_CREATED_CUSTOMER);
			groups = savedInstanceState.getParcelableArrayList(KEY_GROUPS);
			workers = savedInstanceState.getParcelableArrayList(KEY_WORKERS);
			tags = (HashMap<Long, Tag>)savedInstanceState.getSerializable(KEY_TAGS);

			// The conditions map is not saved, so it is rebuilt from the restored job.
			refreshConditions();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(KEY_NEW_JOB, newJob);
		outState.putParcelable(KEY_CREATED_CUSTOMER, createdCustomer);
		outState.putParcelableArrayList(KEY_GROUPS, groups);
		outState.putParcelableArrayList(KEY_WORKERS, workers);
		// Tags go in as a Serializable HashMap, which matches the cast used when onCreate reads
		// them back.
		outState.putSerializable(KEY_TAGS, tags);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// If the Done item is already in the menu, the menu is cleared first so inflating again
		// does not add a second copy.
		MenuItem doneItem = menu.findItem(R.id.menu_job_editor_done);

		if (doneItem != null) {
			menu.clear();
		}

		inflater.inflate(R.menu.menu_job_editor_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_job_editor_done:
			// Edit mode saves, syncs and shows a toast, then lets the host activity close the
			// editor; create mode closes itself inside createNewJob.
			if (mIsEditingExistingJob) {
				updateEditedJob();
				finishEditing();
				((OfflineJobActivity)getActivity()).finishEditing();
			} else {
				createNewJob();
			}
			return true;
		}

		return false;
	}
	
	/**
	 * Reads the custom-field views into newJob, then inserts the optional new customer, the job,
	 * its custom fields, its steps, and each hazard with its fields, in that order. An
	 * SQLException stops the remaining inserts and leaves the editor open.
	 */
	private void createNewJob() {
		try {
			getCustomFieldValues(this.newJob);
			
			if (createdCustomer != null) {
				// The new customer gets the stored account id before insert and is then attached
				// to the job as customer_attributes.
				createdCustomer.account_id = new PrefsHelper(getActivity()).getAccountId();
				Daos.get(NewCustomer.class).create(createdCustomer);
				newJob.customer_attributes = createdCustomer;
			}

			Daos.get(NewJob.class).create(newJob);
			for (NewCustomField cf : newJob.custom_fields_attributes) {
				Daos.get(NewCustomField.class).create(cf);
			}

			for (NewStep step : newJob.steps_attributes) {
				Daos.get(NewStep.class).create(step);
			}

			for (NewHazard hazard : newJob.hazards_attributes) {
				// Hazards and hazard fields go through the string-id DAOs instead of Daos.get.
				Daos.getStringId(NewHazard.class).create(hazard);
				for (NewHazardField field : hazard.fieldsAttributes) {
					Daos.getStringId(NewHazardField.class).create(field);
				}
			}

			// A job opened with a start date finishes at once; otherwise the user is asked whether
			// to create another job from the same template.
			if (getArguments().get(ARG_START_DATE) != null) {
			    finishCreating();
			} else {
			    promptToFinishCreating();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The positive button clears createdCustomer, replaces newJob with NewJob.fromNewJob(newJob)
	 * and rebuilds the form from it; the negative button syncs and closes through finishCreating.
	 */
	private void promptToFinishCreating() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(R.string.new_job_create_another).setMessage(R.string.new_job_create_another_message)
	        .setPositiveButton(R.string.new_job_create_another_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    createdCustomer = null;
                    newJob = NewJob.fromNewJob(newJob);
                    buildUIforCreate(rootView);
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.btn_done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finishCreating();
                }
            });

	    builder.create().show();
	}

	/**
	 * Called from Done and from onPause in edit mode. Reads the field views, updates every custom
	 * field and step row, sets the actual times from the steps, then updates the job row.
	 */
	public void updateEditedJob() {
		try {
			getCustomFieldValues(newJob);

			for (NewCustomField cf : newJob.custom_fields_attributes) {
				Daos.get(NewCustomField.class).update(cf);
			}

			for (NewStep step : newJob.steps_attributes) {
				Daos.get(NewStep.class).update(step);
			}

			// update actual start and end times if we got any step completion data
			ArrayList<NewStep> steps = new ArrayList<NewStep>(newJob.steps_attributes);
			// Actual times come from the first and last steps in iteration order, for example
			// first step completed at 09:00 and last step not completed gives actual_start_at
			// 09:00 and actual_end_at null.
			NewStep firstStep = steps.get(0);
			NewStep lastStep = steps.get(steps.size() - 1);
			if (firstStep != null && firstStep.completed_at != null) {
				newJob.actual_start_at = firstStep.completed_at;
			} else {
				newJob.actual_start_at = null;
			}

			if (lastStep != null && lastStep.completed_at != null) {
				newJob.actual_end_at = lastStep.completed_at;
			} else {
				newJob.actual_end_at = null;
			}

			Daos.get(NewJob.class).update(newJob);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the version-2 sync service or the older one, depending on the preference, to send jobs,
	 * then shows a toast; it does not close the activity.
	 */
	public void finishEditing() {
	    PrefsHelper prefs = new PrefsHelper(getActivity());
        if (prefs.isSyncVersion2()) {
            SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
        } else {
            SyncService.requestSendOnlySync(getActivity());
        }

		Toast.makeText(getActivity(), getString(R.string.create_job_updated), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Uses the same sync choice as finishEditing, shows a quote or job toast when newJob is set,
	 * and then always finishes the activity.
	 */
	public void finishCreating() {
	    PrefsHelper prefs = new PrefsHelper(getActivity());
	    if (prefs.isSyncVersion2()) {
	        SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
	    } else {
	        SyncService.requestSendOnlySync(getActivity());
	    }

	    if (newJob != null) {
	        if (newJob.is_quote) {
	        	Toast.makeText(getActivity(),
						getString(R.string.create_quote_will_be_created), Toast.LENGTH_SHORT).show();
	        } else {
			Toast.makeText(getActivity(), getString(R.string.create_job_will_be_created),
					Toast.LENGTH_SHORT).show();
	        }
	    }

		getActivity().finish();
	}

	/**
	 * For each custom field, finds the view tagged with its uuid and copies the shown value into
	 * cf.value; a field with no such view keeps its old value.
	 */
	private void getCustomFieldValues(NewJob job) {
		// A null list is replaced by an empty one, so this loop and the insert and update loops
		// that follow it can iterate without a null check.
		if (job.custom_fields_attributes == null) {
			job.custom_fields_attributes = new ArrayList<>();
		}

		for (NewCustomField cf : job.custom_fields_attributes) {
			View view = rootView.findViewWithTag(cf.getUuid());
			if (view != null) {
				// CheckBox is a subclass of TextView on Android, so it must be tested first or its
				// label text would be read as the value; checked stores "1", unchecked stores "0".
				if (view instanceof CheckBox) {
					cf.value = ((CheckBox) view).isChecked() ? "1" : "0";
				} else if (view instanceof TextView) {
					cf.value = ((TextView) view).getText().toString();

					// One trailing dot is removed for currency and number fields, so "12." is
					// stored as "12", while "12.5" is unchanged.
					if (cf.getType().equals("currency") || cf.getType().equals("number")) {
						if (cf.value.endsWith(".")) {
							cf.value = StringUtils.removeEnd(cf.value, ".");
						}
					}
				} else if (view instanceof Spinner) {
					// The cast assumes the spinner adapter holds String items.
					cf.value = (String)((Spinner)view).getSelectedItem();
				} else if (view instanceof DateTimeEditor) {
                    cf.value = ((DateTimeEditor) view).getText();
                }
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_new_job_editor, container, false);
        // ButterKnife binds the @BindView fields and wires the @OnClick methods to this rootView.
        ButterKnife.bind(this, rootView);
        
        durationButton.setOnClickListener(new DurationButtonClickedListener());
        
        startTimeChooser.setShowClearButton(true);
        // Clearing the date calls onClearClicked, which moves the worker spinner back to its
        // no-worker entry.
        startTimeChooser.setClearClickedListener(this);

		return rootView;
	}
	
	@OnClick(R.id.new_job_add_customer_button)
	public void showCreateCustomer() {
		CreateCustomerFragment frag = new CreateCustomerFragment();
		frag.setOnCustomerCreatedListener(this);
		frag.setCustomer(createdCustomer);
		frag.show(getActivity().getSupportFragmentManager(), "create_customer");
	}
	
	@OnClick(R.id.new_job_select_asset_button)
	public void selectAssetButton() {
	    HashSet<String> userPermissions = App.permissions();
	    if (userPermissions.contains("mobile_asset_sync_disabled")) {
	        showAssetRemoteSearch();
	    } else {
	        showAssetLocalSearch();
	    }
	}

	@OnClick(R.id.new_job_customer_search_button)
	public void showCustomerDialogClicked() {
        HashSet<String> userPermissions = App.permissions();
		if (userPermissions.contains("mobile_customer_search")) {
			showCustomerRemoteSearch();
		} else {
            showCustomerLocalSearch();
		}
	}
	
	@OnClick(R.id.new_job_clear_customer_button)
	public void clearCustomer() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(R.string.title_remove_customer_confirmation_dialog);
    	builder.setMessage(R.string.message_remove_customer_confirmation_dialog);
    	builder.setPositiveButton(R.string.btn_remove,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				newJob.clearCustomerDisplayAttributes();
				createdCustomer = null;

				setClearCustomerButtonVisibility();

				customerName.setText(R.string.no_customer);
		    	customerFormLabel.setText(getString(R.string.new_job_customer_label));
			}
		});
		
    	builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

    	builder.show();
	}
	
	@OnClick(R.id.new_job_clear_asset_button)
	public void clearAsset() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(R.string.title_remove_asset_confirmation_dialog);
    	builder.setMessage(R.string.message_remove_asset_confirmation_dialog);
    	builder.setPositiveButton(R.string.btn_remove, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				newJob.asset_id = null;
				updateAssetSpinner(null);
				updateAssetName(null);
				// The address is cleared here because updateAssetName does not change it when no
				// asset is set.
				assetAddress.setText("");
			}
		});
		
    	builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

    	builder.show();
	}

	public void showAssetRemoteSearch() {
	    AssetRemoteSearchDialogFragment dialog = AssetRemoteSearchDialogFragment.newInstance();
	    dialog.setListener(this);
        // onResume finds the dialog by this tag and sets this fragment as its listener again after
        // recreation.
        dialog.show(getActivity().getSupportFragmentManager(), "asset_remote_search");
	}
	
	public void showAssetLocalSearch() {
        SelectAssetDialogFragment dialog = SelectAssetDialogFragment.getInstance();
        dialog.setListener(this);
        // The local selector is limited by the job's group ids and customer id.
        dialog.setGroupIds(newJob.group_ids);
        dialog.setCustomerId(newJob.customer_id);
        dialog.show(getActivity().getSupportFragmentManager(), "asset_selector");
	}
	
    public void showCustomerLocalSearch() {
        SelectCustomerDialogFragment dialog = SelectCustomerDialogFragment.newInstance(newJob.customer_id);
        dialog.setListener(this);
        dialog.show(getActivity().getSupportFragmentManager(), "customer_selector");
    }

	public void showCustomerRemoteSearch() {
        CustomerRemoteSearchDialogFragment dialog = CustomerRemoteSearchDialogFragment.newInstance();
        dialog.setListener(this);
        dialog.show(getActivity().getSupportFragmentManager(), "customer_remote_search");
	}
	
	@OnClick(R.id.new_job_select_customer_from_map_button)
	public void showCustomerMap() {
		// The map screen returns the chosen id in extra_selected_customer_id, which
		// processResultIntent passes to onCustomerSelected(long).
		Intent i = new Intent(getActivity(), SelectCustomerMapActivity.class);
		i.putExtra("extra_selected_customer_id", newJob.customer_id);
		startActivityForResult(i, REQUEST_CODE_CUSTOMER_MAP);
	}

	/**
	 * Rebuilds the create-mode form: conditions and fields, the group spinner with the job's first
	 * group selected, the assets for the customer, tags and workers. It then hides the worker and
	 * group rows when permissions or empty lists call for it.
	 */
	private void buildUIforCreate(View view) {
		refreshConditions();
		populateFields(newJob);

		Group selectedGroup = null;

		// Only the first group id is used to choose the selected group.
		if (newJob.group_ids != null && newJob.group_ids.size() >= 1 && !newJob.group_ids.isEmpty()) {
			try {
				selectedGroup = Daos.get(Group.class).queryForId(newJob.group_ids.get(0));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		boolean hideAssignToWorker = false;
		boolean hideAssignToGroup = false;

		if (groups == null || groups.isEmpty()) {
			assignToGroupSpinner.setVisibility(View.GONE);
			assignToGroupTitle.setVisibility(View.GONE);
		} else {
			GroupsSpinnerAdapter adapter = new GroupsSpinnerAdapter(getActivity(), groups);
			assignToGroupSpinner.setAdapter(adapter);
			assignToGroupSpinner.setOnItemSelectedListener(new GroupSelectedListener());
		}
		
		if (groups != null && selectedGroup != null) {
			// indexOf depends on Group equality matching the instance queried from the DAO.
			assignToGroupSpinner.setSelection(groups.indexOf(selectedGroup), true);
		}

		if (newJob.customer_name == null && newJob.customer_id == null) {
			clearCustomerButton.setVisibility(View.GONE);
		} else {
			clearCustomerButton.setVisibility(View.VISIBLE);
		}
		
		try {
		    //TODO: populate assets. This query should take into account the asset's group if no customer on job
			AssetDao aDao = (AssetDao) Daos.get(Asset.class);
            // The unfiltered result is replaced by one of the two filtered queries below.
            assets = aDao.queryForAll();
			// With a customer, the candidates are that customer's assets plus assets with no
			// customer; without one, only assets with no customer.
			if (newJob.customer_id != null) {
				//get assets for selected customer
                Where<Asset, Long> where = aDao.queryBuilder().where();
                where.or(
                        where.eq("customer_id", newJob.customer_id),
                        where.isNull("customer_id")
                );
                assets = aDao.query(where.prepare());
			}
			else {
				//get all assets without a customer id
	            QueryBuilder<Asset, Long> aQB = aDao.queryBuilder();
	            Where<Asset, Long> aWhere = aQB.where();
	            aWhere.isNull("customer_id");
	            assets = aDao.query(aQB.prepare());
			}
			// && binds tighter than ||, so the card shows when (assets exist and
			// mobile_jobs_assets is held) or mobile_asset_sync_disabled is held.
			if(!assets.isEmpty() && prefs.getUserPermissions().contains("mobile_jobs_assets")
                    || prefs.getUserPermissions().contains("mobile_asset_sync_disabled") ) {
		        new_job_asset_container_parent.setVisibility(View.VISIBLE);
		    } else {
			    new_job_asset_container_parent.setVisibility(View.GONE);
		    }
			if (newJob.asset_id != null) {
				Asset asset = aDao.queryForId(newJob.asset_id);
				if (asset != null) {
					assetName.setText(asset.name);
					assetAddress.setText(asset.address);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		HashSet<String> permissions = prefs.getUserPermissions();
		
		// The tag map is rebuilt from the database on every build, replacing any map restored from
		// saved state.
		tags = new HashMap<Long,Tag>();
        try {
            List<Tag> tagsList = Daos.get(Tag.class).queryForAll();
            for (Tag tag : tagsList) {
                tags.put(tag.id, tag);
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        
        // loadWorkers assigns the workers field that the visibility checks below read.
        loadWorkers(selectedGroup, newJob.tags, newJob.planned_start_at);

		if (permissions.contains("mobile_customer_search")) {
			selectCustomerFromMapButton.setVisibility(View.GONE);
		} else {
			selectCustomerFromMapButton.setVisibility(View.VISIBLE);
		}

		// The worker row, together with the start time editor, is hidden without the assign
		// permission or when no workers are left.
		if (!permissions.contains("mobile_jobs_assign") || workers == null || workers.isEmpty()) {
			hideAssignToWorker = true;
		}
		
		// The group row is also hidden when the only group is the placeholder with id -1, for
		// example groups = [no group].
		if (!permissions.contains("mobile_jobs_assign") || groups == null || groups.isEmpty() 
		        || groups.size() == 1 && groups.get(0).id == -1) {
			hideAssignToGroup = true;
		}

		if (hideAssignToWorker) {
			workerTitle.setVisibility(View.GONE);
			selectWorkerSpinner.setVisibility(View.GONE);
			startTimeTitle.setVisibility(View.GONE);
            startTimeChooser.setVisibility(View.GONE);
		} else {
			assignContainerParent.setVisibility(View.VISIBLE);
			populateWorkerSpinner(workers);
			workerTitle.setVisibility(View.VISIBLE);
			startTimeTitle.setVisibility(View.VISIBLE);
            startTimeChooser.setDate(newJob.planned_start_at);
            startTimeChooser.setOnDateChangedListener(new DateTimeEditor.OnDateChangedListener() {
                // Changing the date filters the workers again, because the match uses the planned
                // start; the group is found by the job's first group id in groups.
                @Override
                public void onDateChanged(Date date) {
                    newJob.planned_start_at = date;
                    Group selectedGroup = null;
                    if (newJob.group_ids != null && newJob.group_ids.size() > 0 && groups != null) {
                        for (Group g : groups) {
                            if (g.id.equals(newJob.group_ids.get(0))) {
                                selectedGroup = g;
                                break;
                            }
                        }
                    }
                    loadWorkers(selectedGroup, newJob.tags, newJob.planned_start_at);
                    populateWorkerSpinner(workers);
                }
            });
		}

		if (hideAssignToGroup) {
			assignToGroupSpinner.setVisibility(View.GONE);
			assignToGroupTitle.setVisibility(View.GONE);
			// A hidden group row means the job is saved with no groups.
			newJob.group_ids = null;
		}

		if (hideAssignToWorker && hideAssignToGroup) {
			assignContainerParent.setVisibility(View.GONE);
		}
	}
    /**
     * A null or empty list disables the spinner; otherwise shows the job's tag names, fills the
     * adapter and selects the job's current worker.
     */
    private void populateWorkerSpinner(List<Worker> wrks) {
        if (wrks == null || wrks.isEmpty()) {
            selectWorkerSpinner.setAdapter(null);
            selectWorkerSpinner.setEnabled(false);
        } else {
            if (newJob.tags != null && !newJob.tags.isEmpty()) {
                tagsInfo.setVisibility(View.VISIBLE);
                tagsList.setVisibility(View.VISIBLE);
                List<String> tagstrings = new ArrayList<String>();
                // Tag ids with no entry in the tag map are skipped; the remaining names are joined
                // one per line, for example A and B give "A\nB".
                for (Long tagid : newJob.tags) {
                    Tag t = tags.get(tagid);
                    if (t != null) {
                        tagstrings.add(t.name);
                    }
                }
                tagsList.setText(StringUtils.join(tagstrings,'\n'));
            } else {
                tagsInfo.setVisibility(View.GONE);
                tagsList.setVisibility(View.GONE);
            }
            WorkerSpinnerAdapter workerAdapter = new WorkerSpinnerAdapter(getActivity(), wrks, prefs.getUserId());
            selectWorkerSpinner.setAdapter(workerAdapter);
            selectWorkerSpinner.setEnabled(true);
            selectWorkerSpinner.setOnItemSelectedListener(new OnWorkerSelectedListener());
            if (newJob != null && newJob.user_id != null) {
                // Position counts every entry in wrks, including a no-worker entry at 0, so it
                // matches the adapter index.
                int position = 0;
                for (Worker worker : wrks) {
                    if (worker.id.equals(newJob.user_id)) {
                        selectWorkerSpinner.setSelection(position, true);
                        break;
                    }
                    position++;
                }
            }
        }
    }

	/**
	 * onActivityResult runs before onResume, when newJob may not be loaded yet, so the result is
	 * held here; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private Intent pendingResultData = null;

	public void setPendingActivityResult(int requestCode, Intent data) {
		pendingRequestCode = requestCode;
		pendingResultData = data;
	}
	/**
	 * With no group or the placeholder group, takes every worker; with a real group, only its
	 * user_ids. In both cases a no-worker entry goes first, then TagUtil keeps workers that match
	 * the tags and newJob.planned_start_at.
	 */
	private void loadWorkers(Group selectedGroup, List<Long> tagIds, Date planned_start_time) {
	    List<Worker> workers2 = null;
	    try {
            if (selectedGroup == null || selectedGroup.id == -1) {
                // check for work_app users with no group
                QueryBuilder<Worker, Long> qb = Daos.get(Worker.class).queryBuilder();
                // NOCASE collation sorts names without regard to letter case in SQLite.
                qb.orderByRaw("name COLLATE NOCASE");
    
                workers2 = Daos.get(Worker.class).query(qb.prepare());
                if (!workers2.isEmpty()) {
                    // Index 0 is the no-worker entry, which OnWorkerSelectedListener treats as
                    // unassigned; it is added here only when workers exist.
                    workers2.add(0, Worker.noWorker(getActivity()));
                }
            } else {
                // A group with no user ids leaves workers2 null.
                if (selectedGroup.user_ids != null && !selectedGroup.user_ids.isEmpty()) {
    				QueryBuilder<Worker, Long> qb = Daos.get(Worker.class).queryBuilder();
    				qb.where().in("id", selectedGroup.user_ids);
    				qb.orderByRaw("name COLLATE NOCASE");
    				workers2 = Daos.get(Worker.class).query(qb.prepare());
                    workers2.add(0, Worker.noWorker(getActivity()));
                }
            }
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }
	    // No query result or an SQLException sets workers to null, which hides the assignment row.
	    if (workers2 == null) {
	        workers = null;
	        return;
	    }
	    
	    workers = new ArrayList<Worker>(TagUtil.findMatchingWorkers(workers2, tagIds, newJob.planned_start_at));
	}
	
	/**
	 * Builds the edit-mode form: customer search is disabled, the group spinner is always hidden
	 * and the group only appears as a title. The worker spinner selects the assigned worker, and
	 * the start time is locked once the first step is done.
	 */
	private void buildUIForEdit(View view) {
		refreshConditions();
		populateFields(newJob);
		customerSearchButton.setEnabled(false);
		
		HashSet<String> permissions = prefs.getUserPermissions();

		Group selectedGroup = null;
		try {
		    if (newJob.group_ids != null && newJob.group_ids.size() >= 1 && !newJob.group_ids.isEmpty()) {
		        selectedGroup = Daos.get(Group.class).queryForId(newJob.group_ids.get(0));
		    }

		    loadWorkers(selectedGroup, newJob.tags, newJob.planned_start_at);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		assignToGroupSpinner.setVisibility(View.GONE);
		if (permissions.contains("mobile_jobs_assign") && workers != null && workers.size() != 0) {
			int position = 0;
			// The loop keeps the last match; a user_id that matches no worker leaves position 0,
			// the no-worker entry.
			for (int i = 0; i < workers.size(); i++) {
				if (workers.get(i).id.equals(newJob.user_id)) {
					position = i;
				}
			}

			assignContainerParent.setVisibility(View.VISIBLE);

			if (selectedGroup != null) {
                assignToGroupTitle.setText(getString(R.string.new_job_assigning_to_group, selectedGroup.name));
                assignToGroupTitle.setVisibility(View.VISIBLE);
			} else {
			    assignToGroupTitle.setVisibility(View.GONE);
			}

			selectWorkerSpinner.setAdapter(new WorkerSpinnerAdapter(getActivity(), workers, prefs.getUserId()));
			selectWorkerSpinner.setOnItemSelectedListener(new OnWorkerSelectedListener());
			selectWorkerSpinner.setSelection(position, true);
		} else {
			assignContainerParent.setVisibility(View.GONE);
		}

        startTimeChooser.setDate(newJob.planned_start_at);
        
        Collection<NewStep> steps = newJob.steps_attributes;
        // The first step in iteration order decides the lock, in the same way
        // StepCheckedChangeListener locks the start time on completion.
        NewStep first = steps.iterator().next();
        if (first.completed_at != null) {
            startTimeChooser.setEnabled(false);
        } else {
            startTimeChooser.setEnabled(true);
        }
        
        startTimeChooser.setOnDateChangedListener(new DateTimeEditor.OnDateChangedListener() {
            // In edit mode a date change only updates the job; the workers are not filtered again.
            @Override
            public void onDateChanged(Date date) {
                newJob.planned_start_at = date;
            }
        });
	}

	/**
	 * Create mode loads the template, fills groups and assets from it, and builds a NewJob from
	 * the template or as an incident of the parent job. Edit mode loads the stored NewJob by id.
	 * An SQLException or a missing row returns null.
	 */
	private NewJob getJobFromArgs() {
		NewJob job = null;

		if (!mIsEditingExistingJob) {
			try {
				Job thisJob = Daos.get(Job.class).queryForId(templateId);
				
				GroupDao gDao = (GroupDao) Daos.get(Group.class);
				// A template with no groups offers every group, with the placeholder no-group
				// entry at index 0; otherwise it offers only the template's groups.
				if (thisJob.group_ids == null || thisJob.group_ids.isEmpty()) {
                    groups = new ArrayList<Group>(gDao.queryForAll());
                    // check for work_app users with no group
                    groups.add(0, Group.noGroup(getActivity()));
				} else {
				    QueryBuilder<Group, Long> qb = gDao.queryBuilder();
			        qb.where().in("id", thisJob.group_ids);
			        groups = new ArrayList<Group>(gDao.query(qb.prepare()));
				}
				
				AssetDao aDao = (AssetDao) Daos.get(Asset.class);
				if (thisJob.customer_id != null) {
				    //get assets for selected customer
				    Where<Asset, Long> where = aDao.queryBuilder().where();
				    where.or(
				            where.eq("customer_id", thisJob.customer_id),
				            where.isNull("customer_id")
	                );
	                assets = aDao.query(where.prepare());
	            }
	            else {
	                //get all assets without a customer id
	                QueryBuilder<Asset, Long> aQB = aDao.queryBuilder();
	                Where<Asset, Long> aWhere = aQB.where();
	                aWhere.isNull("customer_id");
	                assets = aDao.query(aQB.prepare());
	            }
				if(assets.isEmpty()) {
				    new_job_asset_container_parent.setVisibility(View.GONE);
				} else {
				    new_job_asset_container_parent.setVisibility(View.VISIBLE);
				}
				// -1 is the default because getInstance stores a parent id only when it is not -1.
				long parentJobId = getArguments().getLong(ARG_PARENT_JOB_ID, -1);
				
				Job parentJob = null;
				// The parent job is loaded only for incident templates, but a given parent id is
				// still copied onto the job below.
				if (parentJobId != -1 && thisJob.is_incident) {
				    parentJob = Daos.get(Job.class).queryForId(parentJobId);
				}
				if (parentJob != null) {
				    job = NewJob.incidentFromTemplate(thisJob, parentJob);
				} else {
				    job = NewJob.fromTemplate(thisJob);
				}
				if (parentJobId != -1) {
				    job.parent_job_id = parentJobId;
				}
				job.planned_start_at = (Date)getArguments().getSerializable(ARG_START_DATE);
				
				// A supplied start date pre-assigns the job to the current user.
				if (job.planned_start_at != null) {
				    job.user_id = prefs.getUserId();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			try {
				job = Daos.get(NewJob.class).queryForId(existingJobId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return job;
	}

	
	@Override
	public void onPause() {
	    // Edit mode writes the job to the database; create mode only copies the field values into
	    // the in-memory job so they survive a rebuild.
	    if (mIsEditingExistingJob && newJob != null) {
	        updateEditedJob();
	    } else if (newJob != null) {
	        getCustomFieldValues(newJob);
	    }
	    super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ConditionalLog.i(TAG, "onResume()");
		prefs = new PrefsHelper(getActivity());

		if (newJob == null) {
			newJob = getJobFromArgs();
		}

		// These locals hide the fields and are read again from the arguments.
		long templateId = getArguments().getLong(ARG_TEMPLATE_ID);
		long jobId = getArguments().getLong(ARG_EXISTING_JOB_ID);
		
		// A job that could not be loaded closes the activity.
		if (newJob == null) {
			getActivity().finish();
			return;
		} else if (templateId != 0) {
			buildUIforCreate(rootView);
		} else if (jobId != 0) {
			buildUIForEdit(rootView);
		}

		// Runs after the form is built, so the result handlers can find the tagged field and step
		// views.
		processResultIntent();

		// Dialogs restored by the FragmentManager are looked up by their show tags and given this
		// fragment as listener again.
		SelectCustomerDialogFragment selectCustomerFragment = 
				(SelectCustomerDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("customer_selector");

		if (selectCustomerFragment != null) {
			selectCustomerFragment.setListener(this);
		}
		CreateCustomerFragment createCustomerFragment = 
				(CreateCustomerFragment)getActivity().getSupportFragmentManager().findFragmentByTag("create_customer");
		if (createCustomerFragment != null) {
			createCustomerFragment.setOnCustomerCreatedListener(this);
		}

		CustomerRemoteSearchDialogFragment customerSearchDialog = 
                (CustomerRemoteSearchDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("customer_remote_search");
        if (customerSearchDialog != null) {
            customerSearchDialog.setListener(this);
        }
        
        SelectAssetDialogFragment selectAssetFragment = 
                (SelectAssetDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("asset_selector");

        if (selectAssetFragment != null) {
            selectAssetFragment.setListener(this);
        }

        AssetRemoteSearchDialogFragment assetSearchDialog =
                (AssetRemoteSearchDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("asset_remote_search");
        if (assetSearchDialog != null) {
            assetSearchDialog.setListener(this);
        }
	}


	/**
	 * Fills the header, the duration, the step rows and the custom fields. Each section header
	 * opens a vertical container, and the fields after it go into that container until the next
	 * header. Visibility is then set for every field.
	 */
	private void populateFields(NewJob job) {
        PrefsHelper prefs = new PrefsHelper(getActivity());
		Set<String> permissions = prefs.getUserPermissions();

		templateName.setText(job.template_name);
		// A new customer takes priority, then a linked customer with both id and name, else "no
		// customer"; customer_attributes, when present, overrides the name.
		if (createdCustomer != null) {
			displayFormattedNewCustomerName(createdCustomer);
		} else if (job.customer_id != null && job.customer_name != null) {
			customerName.setText(job.customer_name);
			customerFormLabel.setText(getString(R.string.new_job_customer_label));
		} else {
			customerName.setText(R.string.no_customer);
			customerFormLabel.setText(getString(R.string.new_job_customer_label));
		}
		
		if (job.customer_attributes != null) {
		    customerName.setText(job.customer_attributes.name);
		    customerFormLabel.setText(getString(R.string.new_job_customer_label));
		}
		
		duration.setText(TimeFunctions.formatDuration(job.planned_duration));
		// The tag holds the raw duration in seconds next to the formatted text.
		duration.setTag(job.planned_duration);

		ArrayList<NewStep> list;
		// One copy of the steps is shared by every step row, so the checkbox listeners all see the
		// same ordered list.
		list = new ArrayList<NewStep>(job.steps_attributes);
		stepsContainer.removeAllViews();
		for (NewStep step : job.steps_attributes) {
			addStepView(step, list);
		}

		fieldsContainer.removeAllViews();
		ViewGroup currentSecionContainer = null;
		String sectionId = null;
		for (NewCustomField cf : job.custom_fields_attributes) {
			boolean isSectionHeader = "section_header".equalsIgnoreCase(cf.getType());
			// Headers always go in the top container; other fields go in the current section, or
			// in the top container before any header.
			ViewGroup vg = !isSectionHeader && currentSecionContainer != null ? currentSecionContainer : fieldsContainer;
			View sectionHeader = addCustomFieldView(cf, permissions, vg);
			// A header opens a new section only when its uuid differs from the previous header's
			// uuid.
			if (isSectionHeader && !StringUtils.equals(cf.getUuid(), sectionId)) {
				sectionId = cf.getUuid();
                LinearLayout section = new LinearLayout(getContext());
                section.setOrientation(LinearLayout.VERTICAL);
                section.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                fieldsContainer.addView(section);
                currentSecionContainer = section;
                final ViewGroup finalCurrentSectionContainer = section;
                final View finalSectionHeader = sectionHeader;
                // toggleCfVisiblity looks up this _section_ tag to find a section when it shows or
                // hides it.
                sectionHeader.setTag(String.format("_section_%s", cf.getUuid()));
                sectionHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A tap collapses or expands the section; the arrow turns 0 to 180 degrees
						// on collapse and 180 to 360 on expand, over 200 ms with deceleration.
						if (finalCurrentSectionContainer.getVisibility() == View.VISIBLE) {
							finalCurrentSectionContainer.setVisibility(View.GONE);
                            ObjectAnimator rotate =  ObjectAnimator.ofFloat(
                                    finalSectionHeader.findViewById(R.id.custom_field_section_header_button),
                                    "rotation",
                                    0f, 180f);
                            rotate.setDuration(200);
                            rotate.setInterpolator(new DecelerateInterpolator());
                            rotate.start();
						} else {
							finalCurrentSectionContainer.setVisibility(View.VISIBLE);
                            ObjectAnimator rotate =  ObjectAnimator.ofFloat(
                                    finalSectionHeader.findViewById(R.id.custom_field_section_header_button),
                                    "rotation",
                                    180f, 360f);
                            rotate.setDuration(200);
                            rotate.setInterpolator(new DecelerateInterpolator());
                            rotate.start();
						}
					}
				});
			}
			
		}
		
		// The validator cache is built from the whole job before any field visibility is set.
		NewJobConditionalLogicValidator.buildCache(newJob);
        
        for (NewCustomField cf: newJob.custom_fields_attributes) {
            // GONE is only the default; toggleCfVisiblity switches a field to VISIBLE when the
            // validator reports it conditionally visible.
            toggleCfVisiblity(cf, View.GONE);
        }
	}

    /**
     * Builds the field view, wraps every type except section_header in a label, connects a barcode
     * button tagged "b" plus the uuid, and adds the wrapped view. It returns the unwrapped view,
     * or null with nothing added.
     */
    private View addCustomFieldView(NewCustomField cf, Set<String> permissions, ViewGroup view) {
        View v = CustomFieldViewBuilder.buildView(cf, getActivity(), permissions, this);
        if (v == null) {
            return v;
        }
		View child = v;

		if (!"section_header".equals(cf.getType())) {
			child = CustomFieldLabeller.label(v, cf, getActivity(), false, true);
		}

        ImageButton button = (ImageButton)v.findViewWithTag("b" + cf.getUuid());
        if (button != null) {
        	button.setOnClickListener(new BarcodeButtonClickedListener());
        }
		view.addView(child);
        return v;
    }

	/**
	 * Edit mode shows a completion checkbox whose enabled state comes from NewStepState; create
	 * mode shows a location button. The row is tagged with its NewStep so location updates can
	 * find it.
	 */
	private void addStepView(NewStep newStep, List<NewStep> steps) {
		View view = View.inflate(getActivity(), R.layout.new_step_view, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		CheckBox cb = (CheckBox)view.findViewById(R.id.new_job_step_checkbox);
		ImageButton button = (ImageButton)view.findViewById(R.id.new_job_step_button);

		if (mIsEditingExistingJob) {
			button.setVisibility(View.GONE);
			cb.setVisibility(View.VISIBLE);

			if (newStep.completed_at != null) {
				// The checked state is set before the listener is attached, so the initial state
				// does not fire StepCheckedChangeListener.
				cb.setChecked(true);
			}
			
			cb.setEnabled(NewStepState.shouldBeEnabled(newStep, steps));
			cb.setOnCheckedChangeListener(new StepCheckedChangeListener(newStep, steps));
            // setStepCheckboxEnabledState finds each checkbox by this step_cb_ tag.
            cb.setTag("step_cb_" + newStep.id);
		} else {
			cb.setVisibility(View.GONE);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new StepButtonClickedListener(newStep));
		}

		TextView name = (TextView)view.findViewById(R.id.new_job_step_name);
		name.setText(newStep.step_type);
		setStepViewLocation(view, newStep.getLocation());
		view.setTag(newStep);
		stepsContainer.addView(view);
	}

	/**
	 * Reached only from the step checkbox listener, which exists only in edit mode, where every
	 * step row has a tagged checkbox.
	 */
	private void setStepCheckboxEnabledState(List<NewStep> steps) {
        for (NewStep step : steps) {
            View cb = rootView.findViewWithTag("step_cb_" + step.id);
            cb.setEnabled(NewStepState.shouldBeEnabled(step, steps));
        }
	}

    /**
     * A null location shows the no-location text; otherwise the location text is shown, with the
     * geocoded marker only when the location is geocoded.
     */
    private void setStepViewLocation(View view, LocationAttributes location) {
        if (location == null) {
            ((TextView)view.findViewById(R.id.new_job_step_location)).setText(
                    getString(R.string.location_attributes_no_location));
            view.findViewById(R.id.new_job_step_is_geocoded).setVisibility(View.GONE);
        } else {
            ((TextView)view.findViewById(R.id.new_job_step_location)).setText(location.toString());
            if (location.isGeocoded()) {
                view.findViewById(R.id.new_job_step_is_geocoded).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.new_job_step_is_geocoded).setVisibility(View.GONE);
            }
        }
    }

	/**
	 * The scanner returns the target field uuid and a list of scans, which are joined one per line
	 * before insertion.
	 */
	public void barcodeScanned(Intent data) {
		String customFieldId = data.getStringExtra("custom_field_id");
		if (customFieldId == null) { return; }
		
		TextView view = (TextView)fieldsContainer.findViewWithTag(customFieldId);
		if (view == null) { return; }
		
		String barcode = TextUtils.join("\n", data.getStringArrayListExtra("SCAN_RESULT"));
		insertScannedBarcode(view, data.getIntExtra("insertion_point", -1), barcode);
	}
	
	/**
	 * Examples: "abc" at point 1 with "X" gives "aXbc"; point -1 or a point at or past the end
	 * gives "abc\nX "; empty text gives "X ".
	 */
	public void insertScannedBarcode(TextView view, int insertionPoint, String barcode) {
        String origString = view.getText().toString();
        String newString;
        if (insertionPoint != -1 && insertionPoint < origString.length()) {
        	String textBefore = origString.substring(0, insertionPoint);
        	String textAfter = origString.substring(insertionPoint);
        	newString = textBefore + barcode + textAfter;
        } else if (origString.length() > 0) {
        	newString = origString + "\n" + barcode + " ";
        } else {
        	newString = origString + barcode + " ";
        }

        view.setText(newString);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ConditionalLog.i(TAG, "onActivityResult()");
		
		// Only successful results are held, and a later result replaces an earlier one not yet
		// applied.
		if (resultCode == Activity.RESULT_OK) {
			setPendingActivityResult(requestCode, data);
		}

	}

	/**
	 * Sends the held result to its handler by request code, with request code 1178 going to
	 * refreshImages, and then clears the pending state.
	 */
	private void processResultIntent() {
		if (pendingRequestCode == -1) {
			return;
		}

		if (pendingRequestCode == REQUEST_CODE_CUSTOMER_MAP) {
			// A missing extra gives -1, which is passed on as the customer id.
			long customerId = pendingResultData.getLongExtra("extra_selected_customer_id", -1);
			onCustomerSelected(customerId);
		} else if (pendingRequestCode == REQUEST_CODE_BARCODE_SCANNED) {
            barcodeScanned(pendingResultData);
		} else if (pendingRequestCode == REQUEST_CODE_LOCATION_SELECTED) {
			stepLocationSelected(pendingResultData);
		} else if (pendingRequestCode == 1178) {
            refreshImages(pendingResultData);
        }

		pendingRequestCode = -1;
		pendingResultData = null;
	}
	
	@Override
	public void onCustomerSelected(Customer customer) {
		newJob.setCustomerDisplayAttributes(customer);

		if (customer == null) {
			customerName.setText(R.string.no_customer);
		} else {
			createdCustomer = null;
			customerName.setText(newJob.customer_name);
		}

		customerFormLabel.setText(getString(R.string.new_job_customer_label));
		setClearCustomerButtonVisibility();
		updateAssetSpinner(customer);
		updateAssetName(customer);
	}

	@Override
	public void onCustomerSelected(long customerId)  {
		try {
            Customer customer = ((CustomerDao) Daos.get(Customer.class)).queryForId(customerId);
            onCustomerSelected(customer);
            updateAssetSpinner(customer);
            updateAssetName(customer);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
    @Override
    public void onCustomerSearchItemSelected(CustomerSearchResult item) {
        newJob.setCustomerDisplayAttributes(item);
        if (item == null) {
            customerName.setText(R.string.no_customer);
        } else {
            createdCustomer = null;
            customerName.setText(newJob.customer_name);
        }

        customerFormLabel.setText(getString(R.string.new_job_customer_label));
        setClearCustomerButtonVisibility();
    } 
    
	@Override
	public void onCustomerCreated(NewCustomer newCustomer) {
		ConditionalLog.i(TAG, "Customer: " + newCustomer.toString());

		createdCustomer = newCustomer;
		displayFormattedNewCustomerName(createdCustomer);
		newJob.setCustomerDisplayAttributes(newCustomer);
		setClearCustomerButtonVisibility();
	}

	@Override
	public void onAssetSelected(long id) {
		try {
            Asset asset = ((AssetDao) Daos.get(Asset.class)).queryForId(id);
            if (asset != null) {
                newJob.asset_id = asset._id;
                if (asset.customer_id != null) {
	            	onCustomerSelected(asset.customer_id.longValue());
	                Customer customer = ((CustomerDao) Daos.get(Customer.class)).queryForId(asset.customer_id);
	                updateAssetSpinner(customer);
	                updateAssetName(customer);
                }
                else {
                    updateAssetName(null);
                }
                validateAssetSpinnerFromAssetChange();
                validateStepAddressFromAssetChange();
            }
            else {
            	newJob.asset_id = null;
            	updateAssetSpinner(null);
            	updateAssetName(null);
            }
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAssetSearchItemSelected(AssetSearchResult item) {
            if (transientAsset == null) {
                transientAsset = new Asset();
            }
            transientAsset.name = item.name;
            transientAsset._id = item.id;
            transientAsset.address = item.address;
            transientAsset.group_ids = item.group_ids;
            transientAsset.customer_id = item.customer_id;
            if (item.lat != null) {
                transientAsset.lat = item.lat.floatValue();
            }
            if (item.lng != null) {
                transientAsset.lng = item.lng.floatValue();
            }
            newJob.asset_id = item.id;
            assetName.setText(item.name);
            assetAddress.setText(item.address);
            if (item.customer_id != null) {
                customerName.setText(item.customer_name);
                customerFormLabel.setText(getString(R.string.new_job_customer_label));
                newJob.customer_id = item.customer_id;
                newJob.customer_name = item.customer_name;
            }
        validateAssetSpinnerFromAssetChange();
        validateStepAddressFromAssetChange();
	}
	

	/**
	 * With a customer and an asset, keeps the asset only if it has no customer or belongs to this
	 * customer. With an asset and no customer, just shows it; with no asset, shows "None".
	 */
	public void updateAssetName(Customer customer) {
		//we want to check if the customer id for the newJob asset still matches the
		//selectedCustomer... if they match, we will set asset fields
		//if they don't match, then we will reset newJob.asset_id to null and leave the assetName as "None"
		if (customer != null && newJob.asset_id != null) {
			try {
				AssetDao dao = (AssetDao) Daos.get(Asset.class);
				Asset a = dao.queryForId(newJob.asset_id);
				if (a != null) {
					// For example, an asset with customer 5 and a selected customer 7 is dropped,
					// while an asset with no customer is kept.
					if (a.customer_id != null && a.customer_id.longValue() != customer._id) {
						newJob.asset_id = null;
						assetName.setText("None");
					}
					else {
						assetName.setText(a.name);
						assetAddress.setText(a.address);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		else if (newJob.asset_id != null){
			//This would happen when editing an existing Job
			try {
				AssetDao dao = (AssetDao) Daos.get(Asset.class);
				Asset a = dao.queryForId(newJob.asset_id);
				if (a != null) {
					assetName.setText(a.name);
					assetAddress.setText(a.address);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		else {
			assetName.setText("None");
		}
	}
	
	/**
	 * Adds the address through the asset_name_address string when one is present; otherwise
	 * returns the bare name.
	 */
	private String assetNameFromAsset(Asset a) {
		String displayName = a.name;
		if (a.address != null) {
			displayName = getContext().getString(R.string.asset_name_address, a.name, a.address);
		}
		return displayName;
	}
	
	/**
	 * Reloads the assets list and sets the asset card's visibility; the customer argument only
	 * decides which query runs, while the filter uses newJob.customer_id.
	 */
	public void updateAssetSpinner(Customer customer) {
		try {
            AssetDao aDao = (AssetDao) Daos.get(Asset.class);
            if (customer != null) {
                //get assets for selected customer
                Where<Asset, Long> where = aDao.queryBuilder().where();
                where.or(
                        where.eq("customer_id", newJob.customer_id),
                        where.isNull("customer_id")
                );
                assets = aDao.query(where.prepare());
            }
            else {
                //get all assets without a customer id
                QueryBuilder<Asset, Long> aQB = aDao.queryBuilder();
                Where<Asset, Long> aWhere = aQB.where();
                aWhere.isNull("customer_id");
                assets = aDao.query(aQB.prepare());
            }
            
            final boolean perms = App.permissions().contains("mobile_asset_sync_disabled");
            // The card is hidden only when no assets remain and remote asset search is not
            // enabled.
            if(assets.isEmpty() && !perms) {
                new_job_asset_container_parent.setVisibility(View.GONE);
            } else {
                new_job_asset_container_parent.setVisibility(View.VISIBLE);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Looks in the loaded assets first, then in the remote transientAsset; returns null when no
	 * asset is set or none matches.
	 */
	private Asset findAsset() {
        if (newJob.asset_id == null) {
            return null;
        }

        for (Asset a : assets) {
            if (a._id == newJob.asset_id) {
                return a;
            }
        }
        
        if (transientAsset != null && transientAsset._id == newJob.asset_id) {
            return transientAsset;
        }

        return null;
	}
    /**
     * An asset limited to groups that does not include the job's first group is dropped after a
     * group change; an empty group list fits any group.
     */
    private void validateAssetSpinnerFromGroupChange() {
        Asset a = findAsset();
        if (a != null) {
            if (!a.group_ids.isEmpty() && newJob.group_ids != null && !a.group_ids.contains(newJob.group_ids.get(0))) {
                newJob.asset_id = null;
                updateAssetSpinner(null);
                updateAssetName(null);
            }
        }
    }
    
    /**
     * On the same conflict after an asset change, the job's groups are cleared instead and the
     * spinner moves to the placeholder group with id -1.
     */
    private void validateAssetSpinnerFromAssetChange() {
        Asset a = findAsset();
        if (a != null) {
            if (!a.group_ids.isEmpty() && newJob.group_ids != null && !a.group_ids.contains(newJob.group_ids.get(0))) {
                newJob.group_ids = null;
                if (groups != null && assignToGroupSpinner.getAdapter() != null) {
                    for (int i = 0; i < groups.size(); i++) {
                        if (groups.get(i).id == -1) {
                            assignToGroupSpinner.setSelection(i, true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * When the template names a step that should use the asset's location and the asset is
     * geocoded, every new step whose type equals that step's name gets the asset's coordinates and
     * address.
     */
    private void validateStepAddressFromAssetChange() {
        Asset a = findAsset();
        if (a != null) {
            if (newJob.use_asset_location_step_id != null && a.isGeocoded()) {
            	Step matchingStep = null;
            	try {
            		matchingStep = Daos.get(Step.class).queryForId(newJob.use_asset_location_step_id);
            	} catch (SQLException e) {
            		e.printStackTrace();
            	}

            	if (matchingStep != null) {
	            	for (NewStep step : newJob.steps_attributes) {
	            		if (matchingStep.name.equals(step.step_type)) {
		            		step.setLocation(new LatLng(a.lat, a.lng), a.address);
		            		setStepViewLocation(rootView.findViewWithTag(step), step.getLocation());
		            	}
	            	}
            	}
            }
        }
    }

		/**
		 * The clear button shows whenever the job has a customer name or id.
		 */
		private void setClearCustomerButtonVisibility() {
		if (newJob.customer_name == null && newJob.customer_id == null) {
			clearCustomerButton.setVisibility(View.GONE);
		} else {
			clearCustomerButton.setVisibility(View.VISIBLE);
		}
	}

	private void displayFormattedNewCustomerName(NewCustomer customer) {
		// The label comes from an HTML string resource, shown through Html.fromHtml.
		customerName.setText(customer.name);
		customerFormLabel.setText(Html.fromHtml(getString(R.string.create_job_customer_label_new_customer)));
	}
	
	@Override
	public void onDialogClosed() {
		customerSearchButton.setEnabled(true);
	}

	@Override
	public void onNewCustomerDeleted() {
		createdCustomer = null;

		customerName.setText(R.string.no_customer);

		customerFormLabel.setText(getString(R.string.new_job_customer_label));

		newJob.customer_id = null;
		newJob.customer_name = null;
	}
	
	/**
	 * Id -1 means no asset; any other id becomes the job's asset, followed by the group and
	 * step-location checks.
	 */
	private class AssetSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (id == -1) {
                newJob.asset_id = null;
                
            }
            else {
                newJob.asset_id = id;
            }
            
            validateAssetSpinnerFromAssetChange();
       		validateStepAddressFromAssetChange();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Loads the workers for the chosen group before writing group_ids; id -1 is the placeholder
     * and clears the groups. The asset is then checked against the new group.
     */
    private class GroupSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Group selectedGroup = (Group)parent.getSelectedItem();
            loadWorkers(selectedGroup, newJob.tags, newJob.planned_start_at);
            if (id == -1) {
                // this === "No Group"
                newJob.group_ids = null;
                
            } else {
                newJob.group_ids = new ArrayList<Long>();
                newJob.group_ids.add(id);
            }
            populateWorkerSpinner(workers);
            validateAssetSpinnerFromGroupChange();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
	
	/**
	 * Position 0 is the no-worker entry; choosing a real worker while the start time is empty sets
	 * the start to now, both in the editor and on the job.
	 */
	private class OnWorkerSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			WorkerSpinnerAdapter adapter = (WorkerSpinnerAdapter)parent.getAdapter();
			adapter.setCurrentItemPosition(position);

			if (position == 0) {
				newJob.user_id = null;
			} else {
				newJob.user_id = id;
				if (Util.isEmpty(startTimeChooser.getText())) {
					startTimeChooser.setDate(new Date());
					newJob.planned_start_at = new Date();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			newJob.user_id = null;
			newJob.planned_start_at = null;
			startTimeChooser.setDate(null);
		}
	}

	/**
	 * Checking a step records now as its completion, disables the duration and start editors, and
	 * fixes the job start when the step has sequence_order 0. Unchecking reverses this where it
	 * applies, and then every checkbox's enabled state is recomputed.
	 */
	private class StepCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		NewStep step;
		List<NewStep> steps;

		public StepCheckedChangeListener(NewStep step, List<NewStep> steps) {
			this.step = step;
			this.steps = steps;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				durationButton.setEnabled(false);
				step.completed_at = new Date();
				// completing the first step fixes the job's start time
				if (step.sequence_order == 0) {
					newJob.planned_start_at = step.completed_at;
				}
				startTimeChooser.setEnabled(false);
			} else {
				step.completed_at = null;
				// Duration editing comes back only if the first step in the list is still
				// incomplete.
				if (steps.get(0).completed_at == null) {
					durationButton.setEnabled(true);
				}
				if (step.sequence_order == 0) {
					startTimeChooser.setEnabled(true);
				}
			}
			setStepCheckboxEnabledState(steps);
		}
	}

	/**
	 * Duration is stored in seconds; 5400 opens the picker at 1:30, and picking 2:15 stores 8100.
	 * The picker runs in 24-hour mode, so its maximum is 23:59.
	 */
	private class DurationButtonClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			long hours = newJob.planned_duration / 3600;
			long minutes = (newJob.planned_duration % 3600) / 60;

			TimePickerDialog timePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					newJob.planned_duration = (hourOfDay * 60 * 60) + (minute * 60);
					duration.setText(TimeFunctions.formatDuration(newJob.planned_duration));
					duration.setTag(newJob.planned_duration);
				}
			}, (int)hours, (int)minutes, true);
			timePicker.setTitle(R.string.dte_set_duration_picker_title);
			timePicker.show();
		}
	}

	/**
	 * Opens the location picker with the step's current location, the customer's address (linked
	 * or new) and the step order; stepLocationSelected uses that order to find the step.
	 */
	private class StepButtonClickedListener implements View.OnClickListener {
		private NewStep step;

		public StepButtonClickedListener(NewStep step) {
			this.step = step;
		}

		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), SelectLocationActivity.class);
			if (step.getLocation() != null) {
				i.putExtra("initial_location", step.getLocation());
			}
			
			LocationAttributes attr = newJob.getCustomerDisplayLocationAttributes();
			if (attr != null) {
				i.putExtra("customer_address", attr);
			} else if (createdCustomer != null && createdCustomer.getDeliveryLocationAttributes() != null) {
			    i.putExtra("customer_address", createdCustomer.getDeliveryLocationAttributes());
			}

			i.putExtra("step_order", step.sequence_order);

			startActivityForResult(i, REQUEST_CODE_LOCATION_SELECTED);
		}
	}

	/**
	 * The button tag is "b" plus the field uuid, so substring(1) gives the uuid of the text field
	 * to fill.
	 */
	public class BarcodeButtonClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String tag = v.getTag().toString();
			String fieldId = tag.substring(1);

			Intent i = new Intent("com.drabelia.nestegg.android.scanner.SCAN");
			i.putExtra("allow_duplicates", false);
			i.putExtra("bulk_scan", true);
			i.putExtra("scan_delay", 1000L);

			i.putExtra("custom_field_id", fieldId);

			EditText tv = (EditText)fieldsContainer.findViewWithTag(fieldId);
			
			// The cursor position is sent only when the field has focus; otherwise the scan is
			// appended.
			if (tv.isFocused()) {
				i.putExtra("insertion_point", tv.getSelectionStart());
			}

			startActivityForResult(i, REQUEST_CODE_BARCODE_SCANNED);
		}
	}

	/**
	 * Applies the chosen location to the first step with the returned order and refreshes its row;
	 * a missing order or location changes nothing.
	 */
	public void stepLocationSelected(Intent data) {
		int stepOrder = data.getIntExtra("step_order", -1);
		LocationAttributes attributes = data.getParcelableExtra("location");

		if (stepOrder == -1 || attributes == null) {
			return;
		}

		Iterator<NewStep> it = newJob.steps_attributes.iterator();
		while (it.hasNext()) {
			NewStep s = it.next();
			if (s.sequence_order == stepOrder) {
				s.setLocation(attributes.getLocation(), attributes.getAddress());
				setStepViewLocation(rootView.findViewWithTag(s), s.getLocation());
				break;
			}
		}
	}

    /**
     * Null data refreshes every image field; otherwise only the field whose order matches. Each
     * field's thumbnail is read from upload directory, attachment identifier, thumb.jpg.
     */
    public void refreshImages(Intent data) {
        int customFieldOrder = -1;

        if (data != null) {
            customFieldOrder = data.getIntExtra("custom_field_order", -1);
        }

        for (NewCustomField cf : newJob.custom_fields_attributes) {
            if (data == null || cf.order == customFieldOrder) {
                ImageCustomFieldView iv = null;
                for (int j = 0; j < fieldsContainer.getChildCount(); j++) {
                    View child = fieldsContainer.findViewWithTag(cf.getUuid());

                    ConditionalLog.i(TAG, "666: %s, %s", cf.getUuid(), child.getTag());

                    if (cf.getUuid().equals(child.getTag()) && child.getClass().equals(ImageCustomFieldView.class)) {
                        iv = (ImageCustomFieldView) child;
                    }
                }

                if (iv != null) {
                    CustomFieldFileManager fileManager = new CustomFieldFileManager();

                    File fieldDir = new File(fileManager.getUploadDirectory(), cf.getAttachmentIdentifier());
                    File thumb = new File(fieldDir, "thumb.jpg");

                    // A field matched by order is marked as having its template image replaced.
                    if (cf.order == customFieldOrder) {
                        cf.setTemplateImageWasReplaced(true);
                    }

                    if (thumb.exists()) {
                        Drawable img = Drawable.createFromPath(thumb.getAbsolutePath());
                        iv.setImageDrawable(img);
                    } else {
                        // With no thumbnail file the view is set to its empty state.
                        iv.setEmpty();
                    }

                    ImageCustomFieldViewBuilder.refreshOnClickListener(iv, cf, getActivity(), this, false);
                }
            }
        }
    }

	public boolean isEditingExistingJob() {
		return mIsEditingExistingJob;
	}

	@Override
	public void onClearClicked(DateTimeEditor dte) {
		if (selectWorkerSpinner != null) {
			selectWorkerSpinner.setSelection(0, true);
		}
	}

	/**
	 * Builds create-mode arguments; the start date is stored only when not null, and the parent id
	 * only when not -1.
	 */
	public static JobEditorFragment getInstance(long templateId, Date startDate, long parentJobId, int templateType) {
		JobEditorFragment frag = new JobEditorFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_TEMPLATE_ID, templateId);
		args.putInt(ARG_TEMPLATE_TYPE, templateType);
		if (startDate != null) {
			args.putSerializable(ARG_START_DATE, startDate);
		}
		
		if (parentJobId != -1) {
		    args.putLong(ARG_PARENT_JOB_ID, parentJobId);
		}
		
		frag.setArguments(args);

		return frag;
	}
	

	@Override
	public boolean isJobCompleted() {
		return false;
	}

	@Override
	public FragmentManager getCustomFieldFragmentManager() {
		// Custom-field dialogs are hosted in this fragment's child fragment manager.
		return getChildFragmentManager();
	}

	@Override
	public void onCheckboxFieldEdited(String customFieldUuid, boolean value) {
		for (NewCustomField cf : newJob.custom_fields_attributes) {
			if (cf.getUuid().equals(customFieldUuid)) {
				ArrayList<String> values = new ArrayList<>();
				values.add(value ? "1" : "0");
				updateCfVisibilityTree(cf, values);
			}
		}
	}

	@Override
	public void onSelectFieldEdited(String customFieldUuid, String selectedValue) {
		for (NewCustomField cf: newJob.custom_fields_attributes) {
            if (cf.getPickListId() != null) {
                if (cf.getUuid().equals(customFieldUuid)) {
                	for (String item: cf.getPickListItems()) {
						if (item.equals(selectedValue)) {
							ArrayList<String> values = new ArrayList<>();
							values.add(selectedValue);
							updateCfVisibilityTree(cf, values);
						}
					}
                }
            }
		}
	}

	@Override
	public void onMultiSelectFieldEdited(String customFieldUuid, ArrayList<String> selectedValues) {
		for (NewCustomField cf: newJob.custom_fields_attributes) {
			if (cf.getUuid().equals(customFieldUuid)) {
				cf.getMultipleValues().clear();
				cf.getMultipleValues().addAll(selectedValues);
				MultiPickListCustomField.updateView(fieldsContainer, cf);
				updateCfVisibilityTree(cf, selectedValues);
			}
		}
	}

    @Override
	public void onPickListEdited(String customFieldUuid, String selectedValue) {
	for (NewCustomField cf: newJob.custom_fields_attributes) {
        if (cf.getUuid().equals(customFieldUuid)) {
            cf.value = selectedValue;
            PrefsHelper prefs = new PrefsHelper(getActivity().getApplicationContext());

            if (prefs.isSyncVersion2()) {
                SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
            } else {
                SyncService.requestSendOnlySync(getActivity().getApplicationContext());
            }
            PickListCustomField.updateView(fieldsContainer, cf);
            
            ArrayList<String> values = new ArrayList<>();
            values.add(selectedValue);
            updateCfVisibilityTree(cf, values);
        }
	}
    }

    @Override
    public void onImageFieldEdited(String customFieldUuid) {
        //callback isn't needed here
    }

	@Override
	public void onSignatureFieldEdited(String customFieldUuid, String signedAt, String value) {
		for (NewCustomField cf: newJob.custom_fields_attributes) {
			if (cf.getUuid().equals(customFieldUuid)) {
				cf.updateValue(value);
				SignatureCustomField.updateView(fieldsContainer, this, cf, App.permissions());
			}
		}
	}
	
	/**
	 * Deletes each custom field's upload directory, such as photos taken for this job; nothing
	 * happens without an upload directory.
	 */
	public void cancelJob() {
	    CustomFieldFileManager fileManager = new CustomFieldFileManager();
	    File uploadDir = fileManager.getUploadDirectory();
	    if (uploadDir == null) { return; }

	    for (NewCustomField cf : newJob.custom_fields_attributes) {
	        ConditionalLog.i(TAG, "Trying to delete files for %s", cf.getAttachmentIdentifier());
	        File cfDir = new File(uploadDir, cf.getAttachmentIdentifier());
	        if (cfDir.exists()) {
	            ConditionalLog.i(TAG, "    Deleting %s", cfDir.getAbsolutePath());
	            FileUtils.deleteQuietly(cfDir);
	        }
	    }
	}
	
	/**
	 * Groups the template's conditions by the label of the field they test, skipping conditions
	 * whose field is not found; for example two conditions on field Type give conditions["Type"] =
	 * [c1, c2]. Without a template the map is left as it was.
	 */
	private void refreshConditions() {
		Job thisJob = NewJobConditionalLogicValidator.getTemplate(newJob);
		if (thisJob != null) {
			conditions = new HashMap<>();
			
			for (CustomFieldCondition condition : thisJob.conditions) {
				CustomField cf =
						NewJobConditionalLogicValidator.getCfById(condition.custom_field_id);
				if (cf == null) {
					continue;
				}
				
				ArrayList<CustomFieldCondition> conds = conditions.get(cf.label);
				
				if (conds == null) {
					conds = new ArrayList<>();
				}
				
				conds.add(condition);
				conditions.put(cf.label, conds);
			}
			
		} else {
			ConditionalLog.i(TAG, "666: Couldn't find template for conditions");
		}
	}
	
	/**
	 * Updates the validator cache with the field's new values, then shows or hides the sections
	 * that depend on it.
	 */
	private void updateCfVisibilityTree(NewCustomField cf, ArrayList<String> values){
		ConditionalLog.i(TAG, "666: Updating visibility tree for '%s'", cf.getLabel());
		NewJobConditionalLogicValidator.buildCache(newJob, cf, values);
		toggleSectionVisibilityOnCfChange(cf, values);
	}
	
	/**
	 * For each condition on the field, the section shows only if some value equals the condition's
	 * value; for example "Yes" against ["No"] gives GONE. Section members match by section_id, or
	 * by the _section_ header id.
	 */
	private void toggleSectionVisibilityOnCfChange(NewCustomField ncf, 
			ArrayList<String> values) {
	    ArrayList<CustomFieldCondition> fieldConditions = conditions.get(ncf.label);
		if (fieldConditions == null) {
			return;
		}
		for (CustomFieldCondition cfc : fieldConditions) {
			int visibility = View.GONE;
			for (String v : values) {
				if (cfc.value.equals(v)) {
					visibility = View.VISIBLE;
				}
			}
			ArrayList<NewCustomField> section = new ArrayList<>();
			for(NewCustomField cf : newJob.custom_fields_attributes) {
                if (cf.section_id != null && cf.section_id.equals(cfc.section_id)) {
                	section.add(cf);
                } else if (cf.custom_field_id != null && cf.custom_field_id.equals(String.format("_section_%s", cfc.section_id))) {
                	section.add(cf);
				}
			}
			
			// Before hiding, fields inside the section that control other sections are handled
			// again with no values, so the sections that depend on them are hidden too.
			if (visibility == View.GONE) {
				for (NewCustomField cf : section) {
	                ArrayList<CustomFieldCondition> conds = conditions.get(cf.label);
	                if (conds != null) {
						toggleSectionVisibilityOnCfChange(cf, new ArrayList<String>());
					}
				}
			}
			
			for (NewCustomField cf : section) {
				toggleCfVisiblity(cf, visibility);
			}
		}
	}
	
	/**
	 * Validator visibility overrides the given value. A header hides or shows its label and its
	 * section container; any other field hides or shows its view, its label_ view and its barcode
	 * button.
	 */
	private void toggleCfVisiblity(NewCustomField cf, int visibility) {
		if ("section_header".equals(cf.getType())) {
			visibility = NewJobConditionalLogicValidator.isConditionallyVisible(cf) ? View.VISIBLE : visibility;
			View label = fieldsContainer.findViewWithTag(cf.getUuid());
			View section = fieldsContainer.findViewWithTag(String.format("_section_%s", cf.getUuid()));
			LinearLayout labelView = null;
			LinearLayout sectionView = null;
            // The view found by uuid is either the header row itself or a child of it, in which
            // case its parent row is used.
            if (label instanceof LinearLayout) {
                labelView = (LinearLayout) label;
            } else if (label != null){
                labelView = (LinearLayout) label.getParent();
            }
            
            if (section instanceof LinearLayout) {
                sectionView = (LinearLayout) section;
            } else if (section != null){
                LinearLayout parent = (LinearLayout) section.getParent();
                sectionView = parent.findViewWithTag(String.format("_section_%s", cf.getUuid()));
            }
			
            if (labelView != null) {
				labelView.setVisibility(visibility);
			}

			if (sectionView != null) {
				sectionView.setVisibility(visibility);
			}
		} else {
			visibility = NewJobConditionalLogicValidator.isConditionallyVisible(cf) ? View.VISIBLE : visibility;
			View v = fieldsContainer.findViewWithTag(cf.getUuid());
			View label = fieldsContainer.findViewWithTag(String.format("label_%s", cf.getUuid()));
			View b = fieldsContainer.findViewWithTag("b" + cf.getUuid());
			
			if (b != null) {
				b.setVisibility(visibility);
			}
			
			if (v != null) {
				v.setVisibility(visibility);
			}

			if (label != null) {
				label.setVisibility(visibility);
			}
		}
	}

}
