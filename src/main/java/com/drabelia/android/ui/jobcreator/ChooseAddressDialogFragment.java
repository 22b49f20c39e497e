/*
 * Dialog listing candidate Address objects for the user to choose from. newInstance stores the
 * list in the arguments bundle. onCreateView reads it back and shows it in a divider-less ListView
 * through AddressListAdapter. A tap hands the tapped Address to the listener, if one is set, and
 * then dismisses the dialog.
 */
package com.drabelia.android.ui.jobcreator;

import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drabelia.android.R;
import com.drabelia.android.ui.adapter.AddressListAdapter;
import com.drabelia.android.ui.dialog.VworkDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class ChooseAddressDialogFragment extends VworkDialogFragment {

    public static ChooseAddressDialogFragment newInstance(ArrayList<Address> items) {
        ChooseAddressDialogFragment dialog = new ChooseAddressDialogFragment();

        Bundle args = new Bundle();
        // Keeping the list in the arguments rather than a field lets it survive the fragment being
        // recreated.
        args.putParcelableArrayList("items", items);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Filled from the arguments in onCreateView, not at construction.
     */
    private List<Address> items;
    /**
     * Not kept in the arguments, so it is lost if the fragment is recreated and must be set again.
     */
    private AddressSelectedListener listener;

    public static interface AddressSelectedListener {
        public void onAddressSelected(Address address);
    }

    public void setOnAddressSelectedListener(AddressSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The public no-argument constructor lets the framework recreate the fragment; data goes in
     * through newInstance.
     */
    public ChooseAddressDialogFragment() {

    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        ListView content = new ListView(getActivity());
        content.setDivider(null);

        items = getArguments().getParcelableArrayList("items");
        getDialog().setTitle(R.string.choose_address_did_you_mean);

        content.setAdapter(new AddressListAdapter(getActivity(), items));
        content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (listener != null) {
                    // The cast holds only if the adapter's items are the Address objects
                    // themselves.
                    listener.onAddressSelected((Address) adapterView.getItemAtPosition(i));
                }
                getDialog().dismiss();
            }
        });

        return content;
    }
}
