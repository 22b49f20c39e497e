/*
 * Shows a custom field's pick-list values in a filterable list and reports the chosen value to a
 * CustomFieldHost. newInstance copies the items, current value, label and uuid into the fragment
 * arguments. When the view is created, "None" is prepended and the adapter is wired to the list,
 * with a text watcher that filters it. Each item click forwards the adapter's selection to the
 * host. Done, dismiss and cancel all run doneEditing, which writes the final choice into the
 * arguments, reports it at most once and then drops the host. The host must be set with
 * setCustomFieldHost and is cleared on detach.
 */
package com.drabelia.android.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.ui.adapter.SearchablePickListItemsAdapter;
import com.drabelia.android.ui.dialog.VworkDialogFragment;
import com.drabelia.android.util.VWLog;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Dialog for picking one item from a pick list, with a filter/search box
 * used to filter the list view of choices.
 */
public class PickListDialogFragment extends VworkDialogFragment implements SearchablePickListItemsAdapter.PickListItemClickListener {
    private static final String TAG = "PickListDialogFragment";
    private static final String KEY_TITLE = "PicklistDialogFragment.TITLE";
    private static final String KEY_ITEMS = "PicklistDialogFragment.ITEMS";
    private static final String KEY_SELECTED_ITEM = "PicklistDialogFragment.SELECTED_ITEM";
    private static final String KEY_ID = "PicklistDialogFragment.ID";
	@BindView(R.id.picklist_editor_list) public ListView listView;
	@BindView(R.id.picklist_search_dialog) TextView filterTextView;
	
	/**
	 * The initial selection, kept across re-creation through onSaveInstanceState.
	 */
	private String checkedItem;
    private ArrayList<String> items;
    private CustomFieldHost customFieldHost;
    private SearchablePickListItemsAdapter adapter;
    
    

    /**
     * Only CustomField instances are refreshed from the database; other CustomFieldBase types are
     * used as they are. If the refresh fails, the error is logged and the existing items are used.
     */
    public static PickListDialogFragment newInstance(CustomFieldBase customField) {
        Bundle args = new Bundle();
        // Refresh backing object so picklist items aren't stale.
        if (customField instanceof CustomField) {
            try {
                Daos.get(CustomField.class).refresh((CustomField)customField);
            } catch (SQLException e) {
                e.printStackTrace();
                VWLog.logExceptionToCrashlytics(e);
            }
        }
        args.putStringArrayList(KEY_ITEMS, customField.getPickListItems());
        args.putString(KEY_SELECTED_ITEM, customField.getValue());
        args.putString(KEY_TITLE, customField.getLabel());
        args.putString(KEY_ID, customField.getUuid());

        PickListDialogFragment fragment = new PickListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        doneEditing();
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        doneEditing();
        super.onCancel(dialog);
    }
    public void doneEditing(){
    	// Expects the view to be bound and the adapter set, which onViewCreated does.
    	final SearchablePickListItemsAdapter picklistAdapter = ((SearchablePickListItemsAdapter)listView.getAdapter());
        // An explicit selection wins. Otherwise a value is reported only when filtering left
        // exactly one item. For example, a filter leaving just "Red" reports "Red", while 0 or 2
        // or more items return early and the host stays set.
        if(picklistAdapter.selectedValue != null) {
        	getArguments().putString(KEY_SELECTED_ITEM, picklistAdapter.selectedValue);
        } else {
        	int adapterSize = picklistAdapter.getItems().size();
        	if (adapterSize != 1) {
        		return;
        	}
        	getArguments().putString(KEY_SELECTED_ITEM, picklistAdapter.getItem(0));// set the default as the picklist item
        }
        if (customFieldHost != null) {
            ConditionalLog.i(TAG, "doneEditing: checkedItem=%s", getArguments().getString(KEY_SELECTED_ITEM));
            customFieldHost.onPickListEdited(getArguments().getString(KEY_ID), getArguments().getString(KEY_SELECTED_ITEM));
            // Clearing the host makes the second doneEditing call, from onDismiss after Done,
            // report nothing.
            customFieldHost = null;
        }
    }
    @OnClick(R.id.spinner_selection_done_button)
    public void onDoneButtonClicked() {
    	doneEditing();
        // dismiss triggers onDismiss, which runs doneEditing again.
        dismiss();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // detach from the activity/customFieldHost
        customFieldHost = null;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            checkedItem = getArguments().getString(KEY_SELECTED_ITEM);
        } else {
            checkedItem = savedInstanceState.getString(KEY_SELECTED_ITEM);
        }
        items = getArguments().getStringArrayList(KEY_ITEMS);
    }

    @Nullable
	@Override
	public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
		return layoutInflater.inflate(R.layout.picklist_editor, viewGroup, false);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ButterKnife.bind(this, view);
		
		getDialog().setTitle(getArguments().getString(KEY_TITLE));
		
		// The contains check keeps a list that already holds "None" from getting a second entry.
		if (!items.contains("None")) {
			items.add(0, "None");
		}
		adapter = new SearchablePickListItemsAdapter(this.getContext(), items, getArguments().getString(KEY_SELECTED_ITEM));
        listView.setAdapter(adapter);
        adapter.setOnPickListItemClickListener(this);
        filterTextView.addTextChangedListener(new RefilterTextWatcher(listView));

	}

	@Override
	public void onItemClicked(View v, int position) {
		if (customFieldHost != null) {
			// Every click reports right away without clearing the host, so the host can receive
			// several values before doneEditing sends the final one.
			customFieldHost.onPickListEdited(getArguments().getString(KEY_ID), adapter.selectedValue);
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedState) {
        // Saved under the same key onCreate reads back when the bundle is present.
        savedState.putString(KEY_SELECTED_ITEM, checkedItem);
        super.onSaveInstanceState(savedState);
    }
	
	public void setCustomFieldHost(CustomFieldHost customFieldHost) {
        this.customFieldHost = customFieldHost;
    }
	public CustomFieldHost getCustomFieldHost() {
		return customFieldHost;
	}

    /**
     * Only onTextChanged acts; each change re-runs the adapter's filter with the full current
     * text.
     */
    public class RefilterTextWatcher 
    implements TextWatcher {
        private final ListView target;

        public RefilterTextWatcher(ListView target) {
            this.target=target;
        }
      
        @Override
        public void onTextChanged(CharSequence constraint, int start,
         int before, int count) {
          // The guard skips filtering until the list has an adapter and the fragment's adapter
          // field is set.
          if (target!=null && target.getAdapter()!=null && adapter != null) {
            adapter.getFilter().filter(constraint, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    // After each filter completes, if 1 to 3 items remain, the first one is preselected.
                    int size = adapter.getItems().size();
                    if (size <= 3 && size != 0) {
                        adapter.setSelectedItem(adapter.getItem(0));
                    }
                }
            });
          }
        }

        @Override
        public void beforeTextChanged(CharSequence constraint, int start,
         int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable constraint) {
        }
    }
  }
