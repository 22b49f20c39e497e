/*
 * Edits a multi-select custom field in a dialog. newInstance packs the field's choices, current
 * selection, label and id into arguments; onCreate reads them, preferring saved state for the
 * selection; onViewCreated puts the choices and selection into a list adapter. The result is sent
 * by doneEditing to a host given through setCustomFieldHost. The host is not saved across
 * recreation, so it must be set again for a result to be delivered. Dismiss, cancel and the done
 * button all lead to doneEditing, which reports at most once because it clears the host.
 */
package com.drabelia.android.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.ui.adapter.MultiPickItemAdapter;
import com.drabelia.android.ui.dialog.VworkDialogFragment;

import java.util.ArrayList;

public class MultiPicklistDialogFragment extends VworkDialogFragment {

  private static final String TAG = "MultiPicklistDialogFragment";

  /**
   * Argument and saved-state keys carry the tag as a prefix so they stay distinct from other keys
   * in the Bundle.
   */
  private static final String KEY_ITEMS = TAG + ".ITEMS";
  private static final String KEY_SELECTED_ITEMS = TAG + ".SELECTED_ITEMS";
  private static final String KEY_TITLE = TAG + ".TITLE";
  private static final String KEY_ID = TAG + ".ID";

  private ArrayList<String> items;
  private ArrayList<String> checkedItems;
  private MultiPickItemAdapter adapter;

  @BindView(R.id.multi_picklist_editor_list)
  public ListView listView;

  @BindView(R.id.multi_picklist_editor_done_button)
  public Button doneButton;

  private CustomFieldHost customFieldHost;

  public static MultiPicklistDialogFragment newInstance(CustomFieldBase customFieldBase) {

    Bundle b = new Bundle();
    b.putStringArrayList(KEY_ITEMS, customFieldBase.getPickListItems());
    // A null selection becomes an empty list and a non-null one is copied, so the list put in the
    // arguments is a fresh one rather than the field's own.
    b.putStringArrayList(KEY_SELECTED_ITEMS, (customFieldBase.getMultipleValues() == null
        ? new ArrayList<String>() : new ArrayList<>(customFieldBase.getMultipleValues())));
    b.putString(KEY_TITLE, customFieldBase.getLabel());
    b.putString(KEY_ID, customFieldBase.getUuid());

    MultiPicklistDialogFragment frag = new MultiPicklistDialogFragment();
    frag.setArguments(b);
    return frag;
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

  public void doneEditing() {
    // Clearing the host after reporting makes this a one-shot call, so when more than one of done,
    // cancel and dismiss fires, the host hears only once.
    if (customFieldHost != null) {
      ConditionalLog.i(TAG, "doneEditing: checkedItems=%s, adapter.getCheckedItems=%s",
          checkedItems, adapter.getCheckedItems());
      customFieldHost.onMultiSelectFieldEdited(getArguments().getString(KEY_ID), checkedItems);
      customFieldHost = null;
    }
  }

  @OnClick(R.id.multi_picklist_editor_done_button)
  public void onDoneButtonClicked() {
    doneEditing();
    dismiss();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // After detach no result is delivered, because doneEditing finds no host.
    customFieldHost = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On recreation the saved selection wins over the arguments, so choices made before a rotation
    // are kept; items always come from the arguments.
    if (savedInstanceState == null) {
      checkedItems = getArguments().getStringArrayList(KEY_SELECTED_ITEMS);
    } else {
      checkedItems = savedInstanceState.getStringArrayList(KEY_SELECTED_ITEMS);
    }
    items = getArguments().getStringArrayList(KEY_ITEMS);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.multi_picklist_editor, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ButterKnife.bind(this, view);

    getDialog().setTitle(getArguments().getString(KEY_TITLE));

    // The adapter gets checkedItems itself, the same list that onSaveInstanceState saves and
    // doneEditing reports.
    adapter = new MultiPickItemAdapter(getContext(), items, checkedItems);
    listView.setAdapter(adapter);

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putStringArrayList(KEY_SELECTED_ITEMS, checkedItems);
    super.onSaveInstanceState(outState);
  }

  public void setCustomFieldHost(CustomFieldHost customFieldHost) {
    this.customFieldHost = customFieldHost;
  }


}
