package com.drabelia.android.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.model.HazardField;
import com.drabelia.android.model.HazardSignature;
import com.drabelia.android.model.Job;
import com.drabelia.android.ui.HazardsFragment;
import com.drabelia.android.util.HazardState;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists a job's hazards, sorted by their order, followed by its declaration signatures. getItem
 * returns a Hazard or a HazardSignature, and every row is tagged with its item's uuid so the
 * fragment can find it with findViewWithTag.
 *
 * The adapter also owns the "add signature" button in the fragment's signature controls.
 */
public class HazardListAdapter extends BaseAdapter {

    private static final int TYPE_HAZARD = 0;
    private static final int TYPE_SIGNATURE = 1;

    private final Context context;
    private final HazardsFragment fragment;
    private final LayoutInflater inflater;
    private final List<Hazard> hazards = new ArrayList<>();
    private final List<HazardSignature> signatures = new ArrayList<>();
    private Job job;
    private Button addSignatureButton;

    public HazardListAdapter(Context context, HazardsFragment fragment, Collection<Hazard> hazards,
                             Collection<HazardSignature> signatures, Job job) {
        this.context = context;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
        setItems(hazards, signatures);
        this.job = job;
        updateAddSignatureButton(job);
    }

    /**
     * Replaces both lists with the job's current ones and redraws.
     */
    public void refresh(Collection<Hazard> hazards, Collection<HazardSignature> signatures, Job job) {
        setItems(hazards, signatures);
        this.job = job;
        updateAddSignatureButton(job);
        notifyDataSetChanged();
    }

    private void setItems(Collection<Hazard> hazards, Collection<HazardSignature> signatures) {
        this.hazards.clear();
        if (hazards != null) {
            this.hazards.addAll(hazards);
        }
        // Hazards without an order go last; the sort is stable, so equal orders keep their
        // database order.
        Collections.sort(this.hazards, new Comparator<Hazard>() {
            @Override
            public int compare(Hazard lhs, Hazard rhs) {
                if (lhs.order == null) return rhs.order == null ? 0 : 1;
                if (rhs.order == null) return -1;
                return lhs.order.compareTo(rhs.order);
            }
        });
        this.signatures.clear();
        if (signatures != null) {
            this.signatures.addAll(signatures);
        }
    }

    /**
     * Puts the add signature button into the fragment's signature controls the first time, then
     * shows it only for jobs acknowledged by signing (at least one required signature), enabled
     * while the hazards can be edited.
     */
    public void updateAddSignatureButton(Job job) {
        if (addSignatureButton == null) {
            addSignatureButton = (Button) inflater.inflate(R.layout.hazard_add_signature_button, fragment.sigControls, false);
            addSignatureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addSignature();
                }
            });
            fragment.sigControls.addView(addSignatureButton);
        }
        if (job == null || job.needsManualHazardAcknowledgement()) {
            addSignatureButton.setVisibility(View.GONE);
        } else {
            addSignatureButton.setVisibility(View.VISIBLE);
            addSignatureButton.setEnabled(HazardState.calculate(context, job).canAddOrEditHazards);
        }
    }

    /**
     * Stores a new empty (optional) signature for the job, reloads the fragment so the list holds
     * it, then opens it in the signature editor. The editor updates the stored row when saved.
     */
    private void addSignature() {
        HazardSignature signature = HazardSignature.create();
        signature.job = job;
        try {
            Daos.getStringId(HazardSignature.class).create(signature);
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        fragment.loadAndDisplayData();
        fragment.selectNewlyCreatedSignature(signature.uuid);
    }

    /**
     * Position of the hazard with this uuid, or -1.
     */
    public int findHazardPositionFromUUID(String uuid) {
        for (int i = 0; i < hazards.size(); i++) {
            if (hazards.get(i).uuid.equals(uuid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of the signature with this uuid (after all the hazards), or -1.
     */
    public int findSignaturePositionFromUUID(String uuid) {
        for (int i = 0; i < signatures.size(); i++) {
            if (signatures.get(i).uuid.equals(uuid)) {
                return hazards.size() + i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return hazards.size() + signatures.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < hazards.size()) {
            return hazards.get(position);
        }
        return signatures.get(position - hazards.size());
    }

    @Override
    public long getItemId(int position) {
        if (position < hazards.size()) {
            Long id = hazards.get(position)._id;
            // A hazard not yet sent to the server has no id.
            return id != null ? id : AdapterView.INVALID_ROW_ID;
        }
        return signatures.get(position - hazards.size()).id;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < hazards.size() ? TYPE_HAZARD : TYPE_SIGNATURE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_HAZARD) {
            return getHazardView(hazards.get(position), convertView, parent);
        }
        return getSignatureView(signatures.get(position - hazards.size()), convertView, parent);
    }

    private View getHazardView(Hazard hazard, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.hazard_list_item, parent, false);
        }
        view.setTag(hazard.uuid);

        ImageView state = (ImageView) view.findViewById(R.id.hazard_list_item_state);
        TextView name = (TextView) view.findViewById(R.id.hazard_list_item_name);
        TextView fields = (TextView) view.findViewById(R.id.hazard_list_item_fields);

        name.setText(hazard.description);
        state.setImageResource(hazard.isComplete()
                ? R.drawable.ic_action_accept_green_small
                : R.drawable.ic_action_error_red_small);

        // One "label: value" line per filled-in field, in the fields' stored order.
        List<String> lines = new ArrayList<>();
        if (hazard.fields != null) {
            for (HazardField field : hazard.fields) {
                if (!TextUtils.isEmpty(field.value)) {
                    lines.add(field.label + ": " + field.value);
                }
            }
        }
        if (lines.isEmpty()) {
            fields.setVisibility(View.GONE);
        } else {
            fields.setText(TextUtils.join("\n", lines));
            fields.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private View getSignatureView(HazardSignature signature, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.hazard_signature_list_item, parent, false);
        }
        view.setTag(signature.uuid);

        ImageView state = (ImageView) view.findViewById(R.id.hazard_signature_list_item_state);
        TextView name = (TextView) view.findViewById(R.id.hazard_signature_list_item_name);

        if (TextUtils.isEmpty(signature.signed_by_name)) {
            name.setText(R.string.signature_field_never_signed);
        } else {
            name.setText(context.getString(R.string.signature_signed_by_display, signature.signed_by_name));
        }

        // Signed shows a tick. Unsigned shows the error mark only when the signature is required,
        // since optional ones never block the hazards.
        if (!signature.incomplete()) {
            state.setImageResource(R.drawable.ic_action_accept_green_small);
            state.setVisibility(View.VISIBLE);
        } else if (HazardSignature.REQUIRED.equals(signature.permission)) {
            state.setImageResource(R.drawable.ic_action_error_red_small);
            state.setVisibility(View.VISIBLE);
        } else {
            state.setVisibility(View.INVISIBLE);
        }
        return view;
    }
}
