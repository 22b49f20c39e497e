/*
 * Shows ordered steps as cards whose look and touch handling depend on which steps are complete.
 * getView asks four predicates in turn: active step, last completed step, any completed step, and
 * otherwise pending. The first match sets color, alpha, tick icon, status text and click
 * listeners. The step list is shared with the caller and refilled in place by updateData, while
 * setCanUncomplete picks the hint shown on the last completed step. Steps with a location or an
 * address get a button that opens an external map app.
 */
package com.drabelia.android.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.drabelia.android.R;
import com.drabelia.android.model.Step;
import com.drabelia.android.util.ApiAdapterFactory;
import com.drabelia.android.util.VWCustomEvent;
import com.drabelia.android.util.VWLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class StepListAdapter extends BaseAdapter {
    private static final String TAG = "vwork.StepListAdapter";

    private Activity context;
    private final ArrayList<Step> items;
    private float dpScale;
    private boolean canUncomplete;
    /**
     * Shown in place of the long-press hint on the last completed row when canUncomplete is false.
     */
    private String canUncompleteReason;

    /**
     * Attached only to the active row and the last completed row.
     */
    private View.OnClickListener clickListener;
    /**
     * Attached only to the last completed row.
     */
    private View.OnLongClickListener longClickListener;

    public StepListAdapter(Activity context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, boolean canUncomplete) {
        this(context, new ArrayList<Step>(), clickListener, longClickListener, canUncomplete);
    }

    /**
     * Keeps a reference to the given list, not a copy, so updateData clears and refills the
     * caller's own list.
     */
    public StepListAdapter(Activity context, ArrayList<Step> items, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, boolean canUncomplete) {
        this.context = context;
        this.items = items;
        this.dpScale = context.getResources().getDisplayMetrics().density;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.canUncomplete = canUncomplete;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Step getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the steps' remote_id values, not positions.
        return this.items.get(position).remote_id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Step item;
        // Rows are reused. Each state branch below sets clickability, listeners, icon visibility
        // and status text, so none of these carry over from the step a row showed before.
        if (row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(R.layout.step_row, parent, false);
        }
        item = getItem(position);

        TextView step_name = (TextView)row.findViewById(R.id.step_row_step_name);
        TextView step_address = (TextView)row.findViewById(R.id.step_row_step_address);
        TextView step_status = (TextView)row.findViewById(R.id.step_row_status);
        ImageView step_image = (ImageView)row.findViewById(R.id.step_row_image);
        ImageButton step_map_button = (ImageButton)row.findViewById(R.id.step_row_map_button);
        CardView step_background = (CardView)row.findViewById(R.id.step_background);
        TextView hazard_status = (TextView)row.findViewById(R.id.step_row_hazard_status);

        final Step step = item;

        // A row counts as mappable with coordinates, or with a non-empty formatted address alone.
        Boolean hasAddress = item.hasLocation() || (item.formatted_address != null && !item.formatted_address.isEmpty());
        String locationString = "";

        if (hasAddress) {
            if (item.hasLocation()) {
                LatLng position_latlng = item.getLatLng();
                // Locale.US keeps a dot as the decimal separator in every locale: (-36.85, 174.76)
                // becomes "-36.850000,174.760000".
                locationString = String.format(Locale.US, "%f,%f", position_latlng.latitude, position_latlng.longitude);
            }
            final String finalLocationString = locationString;
            step_map_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VWLog.logToAnswers(new VWCustomEvent("External Maps App Launched").putSource("Map Menu"), context);
                    // With only an address and no coordinates, finalLocationString is "" and the
                    // URI becomes geo:?q= followed by the encoded address.
                    String query = step.formatted_address != null ? step.formatted_address : finalLocationString;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:%s?q=%s", finalLocationString, Uri.encode(query))));
                    context.startActivity(intent);
                }
            });
        }
        // INVISIBLE rather than GONE keeps the button's space, so rows without a map button keep
        // the same layout.
        step_map_button.setVisibility(hasAddress ? View.VISIBLE : View.INVISIBLE);

        // Stores the position on the row, because the shared listeners receive only the clicked
        // View.
        row.setTag(position);

        String completed_at;
        if (item.completed_at == null) {
            completed_at = "";
        } else {
            // Gives a relative span such as "5 minutes ago" after the prefix string, and stays
            // empty for steps not yet completed.
            completed_at = context.getString(R.string.job_completed_at_prefix, DateUtils.getRelativeTimeSpanString(context, item.completed_at.getTime(), true));
        }

        // The order of checks matters, because isLastCompleteStep implies isComplete and must win
        // over it. For completion states [done, done, open, open], positions 0 to 3 become
        // complete, last complete (long-clickable), active, and pending.
        if (isActiveStep(position)) {
            ApiAdapterFactory.getApiAdapter().setAlpha(step_background, 1f);
            step_background.setCardBackgroundColor(context.getResources().getColor(R.color.colorSecondary));
            step_image.setVisibility(View.INVISIBLE);
            row.setClickable(true);
            row.setLongClickable(false);
            row.setOnClickListener(this.clickListener);
            row.setOnLongClickListener(null);
            step_status.setText(R.string.step_status_touch_to_complete);
            step_map_button.setColorFilter(ContextCompat.getColor(context, R.color.grey_300));
        } else if (isLastCompleteStep(position)) {
            ApiAdapterFactory.getApiAdapter().setAlpha(step_background, 1f);
            step_background.setCardBackgroundColor(context.getResources().getColor(R.color.grey_300));
            step_image.setImageResource(R.drawable.ic_done_white_24dp);
            step_image.setVisibility(View.VISIBLE);
            row.setClickable(true);
            row.setLongClickable(true);
            row.setOnClickListener(this.clickListener);
            row.setOnLongClickListener(this.longClickListener);
            // Joins the completion time with either the long-press hint or canUncompleteReason,
            // depending on canUncomplete.
            step_status.setText(String.format("%s. %s", completed_at, canUncomplete ? context.getString(R.string.step_row_long_press) : canUncompleteReason));
            step_map_button.setColorFilter(ContextCompat.getColor(context, R.color.colorSecondary));
        } else if (isComplete(position)) {
            ApiAdapterFactory.getApiAdapter().setAlpha(step_background, 0.5f);
            step_background.setCardBackgroundColor(context.getResources().getColor(R.color.white));
            step_image.setVisibility(View.VISIBLE);
            step_image.setImageResource(R.drawable.ic_done_white_24dp);
            row.setClickable(false);
            row.setLongClickable(false);
            row.setOnClickListener(null);
            row.setOnLongClickListener(null);
            step_status.setText(completed_at);
            step_map_button.setColorFilter(ContextCompat.getColor(context, R.color.colorSecondary));
        } else {
            ApiAdapterFactory.getApiAdapter().setAlpha(step_background, 0.9f);
            step_background.setCardBackgroundColor(context.getResources().getColor(R.color.white));
            step_image.setVisibility(View.INVISIBLE);
            row.setClickable(false);
            row.setLongClickable(false);
            row.setOnClickListener(null);
            row.setOnLongClickListener(null);
            step_status.setText("");
            step_map_button.setColorFilter(ContextCompat.getColor(context, R.color.colorSecondary));
        }

        // The hazard label appears only on the first step of each run of consecutive
        // hazard-confirmation steps.
        if (isFirstStepWithHazardsConfirmation(position)) {
            hazard_status.setVisibility(View.VISIBLE);
        } else {
            hazard_status.setVisibility(View.GONE);
        }

        // 8dp of padding on each side, which is 16 px at density 2.0.
        step_background.setPadding((int)(8 * dpScale), (int)(8 * dpScale), (int)(8 * dpScale), (int)(8 * dpScale));

        // order is zero-based, so a step with order 0 is shown as "1. name".
        String step_name_text = String.format("%d. %s", item.order + 1, item.name);

        step_name.setText(step_name_text);

        String address = item.formatted_address;
        // A literal "null" string is treated like a missing address.
        if(address == null || address.equals("null"))
        {
            step_address.setText("");
        } else {
            step_address.setText(address);
        }

        row.invalidate();

        return row;
    }

    public boolean isComplete(int pos) {
        Step item = this.getItem(pos);

        return (item.completed_at != null);
    }

    /**
     * Flags [F, T, T, F, T] give true only at positions 1 and 4.
     */
    public boolean isFirstStepWithHazardsConfirmation(int pos) {
        Step step = this.getItem(pos);
        if (step.hazardsConfirmation) {
            if (pos == 0) {
                return true;
            }
            Step previousStep = this.getItem(pos - 1);
            return !previousStep.hazardsConfirmation;
        }
        return false;
    }

    /**
     * An incomplete step 0 is always active. The last position is active when its predecessor is
     * complete. A middle step needs a complete predecessor and an incomplete successor. When the
     * final return is reached at the last index, the predecessor is incomplete, so && stops before
     * pos + 1 is read.
     */
    public boolean isActiveStep(int pos) {
        if (isComplete(pos)) {
            return false;
        }

        if (pos == 0) {
            return true;
        }

        if (pos == this.getCount() - 1 && pos > 0 && isComplete(pos - 1)) {
            return true;
        }

        return isComplete(pos - 1) && !isComplete(pos + 1);
    }

    /**
     * True for a complete step that is last in the list or followed by an incomplete step. For
     * [done, done, open], only position 1 qualifies.
     */
    public boolean isLastCompleteStep(int pos) {
        if (!isComplete(pos)) {
            return false;
        }

        if (pos == 0 && this.getCount() == 1) {
            return true;
        }

        if (pos == 0 && !isComplete(pos + 1)) {
            return true;
        }

        if (pos == this.getCount() - 1) {
            return true;
        }

        return !isComplete(pos + 1);
    }

    /**
     * Replaces the contents in place, so the list object the adapter shares with its creator stays
     * the same one.
     */
    public void updateData(Collection<Step> steps) {
        this.items.clear();

        for (Step step: steps) {
            this.items.add(step);
        }

        this.notifyDataSetChanged();
    }

    /**
     * The change shows when rows are next bound; this setter doesn't call notifyDataSetChanged
     * itself.
     */
    public void setCanUncomplete(boolean canUncomplete, String canUncompleteReason) {
        this.canUncomplete = canUncomplete;
        this.canUncompleteReason = canUncompleteReason;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every position reports enabled. Whether a row reacts to touch is decided by the
        // clickability and listeners set in getView.
        return true;
    }
}
