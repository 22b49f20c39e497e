/*
 * Pager adapter that builds one page per step of a job, showing its name, address, position in the
 * job and completion state. Completed steps show a tinted check and when they finished. Only the
 * job's first uncompleted step gets an enabled check wired to the completion listener. Later steps
 * hide the check and say they can't be completed yet. setItems replaces the steps, and
 * getItemPosition returning POSITION_NONE makes the pager rebuild every page when notified, so the
 * states refresh.
 */
package com.drabelia.android.ui.jobdetail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.drabelia.android.R;
import com.drabelia.android.model.Step;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StepsPagerAdapter extends PagerAdapter {


    private static final String TAG = "vwork.StepsPagerAdapter";
    private List<Step> steps;
    private View.OnClickListener listener;
    private View.OnClickListener itemClickedListener;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Both drawables are shared by every page; tinted is wrapped and mutated so its colour doesn't
     * carry over to untinted, which is loaded separately from the same resource.
     */
    private Drawable tinted;
    private Drawable untinted;

    public StepsPagerAdapter(Collection<Step> steps, Context context, View.OnClickListener completedListener, View.OnClickListener itemClickedListener) {
        setItems(steps);
        listener = completedListener;
        this.itemClickedListener = itemClickedListener;
        this.context = context;
        tinted = ContextCompat.getDrawable(this.context, R.drawable.ic_done_black_24dp);
        tinted = DrawableCompat.wrap(tinted);
        DrawableCompat.setTint(tinted.mutate(), ContextCompat.getColor(this.context, R.color.colorPrimary));
        untinted = ContextCompat.getDrawable(this.context, R.drawable.ic_done_black_24dp);
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public void setItems(Collection<Step> steps) {
        // Copies into a fresh list, so later changes to the caller's collection don't reach the
        // pager; it doesn't notify the pager itself.
        this.steps = new ArrayList<>();
        this.steps.addAll(steps);
    }

    @Override
    public int getCount() {
        return steps.size();
    }


    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View root = inflater.inflate(R.layout.single_step_layout, collection, false);
        Step step = steps.get(position);
        TextView job_name = (TextView) root.findViewById(R.id.job_details_next_step_name);
        TextView job_address = (TextView) root.findViewById(R.id.job_details_next_step_address);
        TextView progress = (TextView) root.findViewById(R.id.job_details_step_progress_text);
        TextView subtitle = (TextView) root.findViewById(R.id.job_details_next_step_completed_at);

        ImageView imageView = (ImageView) root.findViewById(R.id.job_details_complete_step_button);

        job_name.setText(step.name);
        job_address.setText(step.formatted_address);
        // order is zero-based, so the step with order 0 in a 4-step job is shown with 1 and 4.
        progress.setText(context.getString(R.string.step_pager_progress, step.order + 1, step.job.steps.size()));

        // Pages are clickable only when an item listener was given.
        root.setClickable(itemClickedListener != null);
        root.setOnClickListener(itemClickedListener);

        if (step.isCompleted()) {
            imageView.setEnabled(false);
            imageView.setClickable(false);
            imageView.setOnClickListener(null);
            imageView.setImageDrawable(tinted);
            imageView.setVisibility(View.VISIBLE);
            // completed_at must be set for a completed step; it is shown relative to now, such as
            // a few minutes ago.
            subtitle.setText(context.getString(R.string.job_completed_at_prefix, DateUtils.getRelativeTimeSpanString(context, step.completed_at.getTime(), true)));
        } else {
            // This is an identity comparison: the step must be the same instance the job returns,
            // not just an equal one.
            if (step.job.getFirstUncompletedStep() == step) {
                imageView.setClickable(true);
                imageView.setEnabled(true);
                imageView.setOnClickListener(listener);
                imageView.setImageDrawable(untinted);
                imageView.setVisibility(View.VISIBLE);
                subtitle.setText(R.string.next_step_tap_to_complete);
            } else {
                // Cant be completed -- hide the image without affecting the layout
                imageView.setEnabled(false);
                imageView.setClickable(false);
                imageView.setOnClickListener(null);
                imageView.setVisibility(View.INVISIBLE);
                subtitle.setText(R.string.next_step_cant_complete);
            }
        }

        collection.addView(root, 0);

        return root;
    }


    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity matches it.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
