/*
 * Shows a job's custom fields one per page in a ViewPager. Each page shows the field's title, its
 * display value, an "n of total" indicator and, for image fields, a thumbnail or a placeholder.
 * The constructor filters the job's fields once against a conditional-logic cache built from that
 * job, so the page count stays fixed for the adapter's lifetime. Every page shares the click
 * listener passed in, and pages are inflated on demand and removed when destroyed.
 */
package com.drabelia.android.ui.jobdetail;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.drabelia.android.R;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Job;
import com.drabelia.android.util.ConditionalLogicValidator;
import com.drabelia.android.util.CustomFieldFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomFieldsPagerAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * The fields to show, in the job's order; page positions index this list.
     */
    private List<CustomField> customFields = new ArrayList<>();
    private View.OnClickListener onItemClickedListener;
    private CustomFieldFileManager fileManager;

    public CustomFieldsPagerAdapter(Job job, Context context, View.OnClickListener onClickListener) {
        // The cache must be built from this job before isConditionallyVisible is asked about its
        // fields.
        ConditionalLogicValidator.buildCache(job);

        for (CustomField customField : job.getCustom_fields()) {
            // A field is kept only if it is not hidden, is visible under its conditional logic,
            // and is not a section header, with the type compared ignoring case.
            if (!customField.hidden &&
                ConditionalLogicValidator.isConditionallyVisible(customField) &&
                !"section_header".equalsIgnoreCase(customField.getType())) {
                customFields.add(customField);
            }
        }
        this.context = context;
        this.fileManager = new CustomFieldFileManager();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        onItemClickedListener = onClickListener;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping
        // existing views.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View itemView = inflater.inflate(R.layout.single_custom_field_layout, container, false);

        CustomField field = customFields.get(position);
        TextView titleTextView = itemView.findViewById(R.id.job_details_first_cf_title);

        TextView contentTextView = itemView.findViewById(R.id.job_details_first_cf_content);
        TextView moreIndicator = itemView.findViewById(R.id.job_details_first_cf_more_indicator);
        ImageView imageView = itemView.findViewById(R.id.job_details_cf_image);
        // Clickability follows the listener: with a null listener the page is not clickable and
        // has no handler.
        itemView.setClickable(onItemClickedListener != null);
        itemView.setOnClickListener(onItemClickedListener);
        titleTextView.setText(field.label);
        contentTextView.setText(field.getDisplayValue(this.context));
        // Position is zero-based, so the third of five fields is formatted with arguments 3 and 5.
        moreIndicator.setText(context.getString(R.string.field_pager_progress, position + 1, customFields.size()));

        if ("image".equals(field.getType())) {
            imageView.setVisibility(View.VISIBLE);
            File thumbNail = this.fileManager.getThumbnailIfExists(field);
            // When there is no thumbnail, a camera placeholder is drawn on a divider-grey
            // background.
            if (thumbNail == null) {
                imageView.setImageResource(R.drawable.camera_dark);
                imageView.setBackgroundColor(this.context.getResources().getColor(R.color.grey_divider_line));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                imageView.setImageURI(Uri.fromFile(thumbNail));
            } else {
                imageView.setImageURI(FileProvider.getUriForFile(itemView.getContext(), "com.drabelia.nestegg.android.provider", thumbNail));
            }

        } else {
            imageView.setVisibility(View.GONE);
        }
        // The page view itself is returned as the page key, which is what isViewFromObject
        // compares.
        container.addView(itemView, 0);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the page view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return customFields.size();
    }
}
