/*
 * Lists equipment in a RecyclerView, with one row per item showing an identifier, a name and
 * notes. The constructor copies the given collection into the adapter's own list in iteration
 * order, and row positions index that list.
 */
package com.drabelia.android.ui.jobdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabelia.android.R;
import com.drabelia.android.model.Equipment;

import java.util.ArrayList;
import java.util.Collection;

public class EquipmentListAdapter extends RecyclerView.Adapter<EquipmentListAdapter.EquipmentViewHolder> {

    ArrayList<Equipment> equipments = new ArrayList<>();
    private final Context context;
    LayoutInflater inflater;

    public EquipmentListAdapter(Context context, Collection<Equipment> equipments) {
        this.context = context;
        // addAll copies the elements, so later changes to the passed collection do not change the
        // rows.
        this.equipments.addAll(equipments);
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public EquipmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent's context and attachToRoot false, so the RecyclerView attaches
        // the row itself.
        View singleEquipmentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_equipment, parent, false);
        return new EquipmentViewHolder(singleEquipmentView);
    }

    @Override
    public void onBindViewHolder(EquipmentViewHolder holder, int position) {
        // Child views are looked up by id on every bind instead of being cached in the holder.
        TextView equipmentID = holder.singeEquipmentLayout.findViewById(R.id.job_equipment_id);
        Equipment equipment = equipments.get(position);
        // A non-empty third-party id is shown when present; otherwise the numeric id is shown, so
        // id 42 with an empty thirdPartyId shows "42".
        if (equipment.thirdPartyId != null && !equipment.thirdPartyId.isEmpty()) {
            equipmentID.setText(equipment.thirdPartyId);
        } else {
            equipmentID.setText(Long.toString(equipment.id.longValue()));
        }
        TextView equipmentName = holder.singeEquipmentLayout.findViewById(R.id.job_equipment_name);
        equipmentName.setText(equipment.name);
        TextView equipmentNote = holder.singeEquipmentLayout.findViewById(R.id.job_equipment_note);
        equipmentNote.setText(equipment.notes);
    }

    @Override
    public int getItemCount() {
        return equipments.size();
    }

    public static class EquipmentViewHolder extends RecyclerView.ViewHolder {

        /**
         * The whole row view; onBindViewHolder finds its children by id.
         */
        public View singeEquipmentLayout;

        public EquipmentViewHolder(View itemView) {
            super(itemView);
            singeEquipmentLayout = itemView;
        }
    }
}
