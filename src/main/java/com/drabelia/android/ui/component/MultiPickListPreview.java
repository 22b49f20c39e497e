/*
 * Shows a list of strings as a wrapping row of grey chips, with an italic placeholder chip when
 * the list is null or empty. setValues stores and sorts the list, then refreshViews rebuilds the
 * children. It reuses one cached TextView per distinct string from valueViews and drops cache
 * entries for strings that are gone. The placeholder is built once and then attached or detached
 * as the list changes.
 */
package com.drabelia.android.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.wefika.flowlayout.FlowLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiPickListPreview extends FlowLayout {

    private static final String TAG = "MultiPickListPreview";

    private List<String> values;
    /**
     * dp holds the display density, and padding is 4dp in whole pixels (8 at density 2.0), shared
     * by chip padding and margins.
     */
    private float dp;
    private int padding;
    /**
     * Keyed by the value text, so duplicate strings share one view and each chip is reused across
     * refreshes.
     */
    private Map<String, TextView> valueViews;
    private TextView emptyView;
    // What is the label for me.  makes logs easier to read
    private String label;
    // Read-only selects a different empty text
    private boolean readOnly;

    public MultiPickListPreview(Context context) {
        super(context);
        init();
    }

    public MultiPickListPreview(Context context, String label) {
        super(context);
        this.label = label;
        init();
    }

    public MultiPickListPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiPickListPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        valueViews = new HashMap<String,TextView>(); 
        dp = getContext().getResources().getDisplayMetrics().density;
        padding = (int) (4 * dp);
    }

    public void setValues(List<String> values) {
        this.values = values;
        if (values != null) {
            // Sorting happens in place on the caller's list, so the caller sees the new order too.
            // A null list skips sorting and later shows the placeholder.
            Collections.sort(values);
        }
        refreshViews();
    }

    public List<String> getValues() {
        return this.values;
    }
    
    public boolean isEmpty() {
        return (this.values == null || this.values.isEmpty());
    }

    private void refreshViews() {
        Set<String> notDirty = new HashSet<String>();
        // dump everything
        removeAllViewsInLayout();
        ConditionalLog.i(TAG, "666_%s POS values are %s", label, this.values);
        ConditionalLog.i(TAG, "666_%s Right now this POS has %s views", label, this.getChildCount());
        if (values != null) {
            for (String valueIndex : values) {

                // notDirty both skips repeats and records which keys stay in use: sorted [a, b, b]
                // adds only two chips.
                if (!notDirty.add(valueIndex)) {
                    continue;
                }
                TextView view = valueViews.get(valueIndex);
                if (view == null) {
                    view = new TextView(getContext());
                    view.setText(valueIndex);
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_100));
                    view.setPadding(padding, padding, padding, padding);
                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, padding, padding, padding);
                    view.setLayoutParams(params);
                    valueViews.put(valueIndex, view);
                }
                addView(view);
                ConditionalLog.i(TAG, "666_%s adding value %s, total views %s", label, valueIndex, this.getChildCount());
            }
        }
        // Keys that are cached but absent from this list are dropped from the cache. For example,
        // "c" goes when the list changes from [a, c] to [a].
        Set<String> willRemoveViewKeys = new HashSet<String>(valueViews.keySet());
        willRemoveViewKeys.removeAll(notDirty);
        for (String key : willRemoveViewKeys) {
            removeView(valueViews.get(key));
            valueViews.remove(key);
            ConditionalLog.i(TAG, "666_%s removing value %s, total views %s", label, key, this.getChildCount());
        }
        
        // If there's nothing here show an empty message
        if (isEmpty()) {
            // The placeholder text is chosen from readOnly only when the view is first built, so
            // readOnly must be set before the first empty refresh to have an effect.
            if (emptyView == null) {
                emptyView = new TextView(getContext());
                emptyView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_100));
                emptyView.setPadding(padding, padding, padding, padding);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(0, padding, padding, padding);
                emptyView.setLayoutParams(params);
                emptyView.setTypeface(emptyView.getTypeface(),Typeface.ITALIC);
                emptyView.setText(readOnly ? R.string.multi_picklist_empty_text_readonly : R.string.multi_picklist_empty_text);
            }
            if (emptyView.getParent() != this) {
                addView(emptyView);
            }
        }
        else if (emptyView != null && emptyView.getParent() == this) {
            removeView(emptyView);
        }
        ConditionalLog.i(TAG, "666_%s And now this POS has %s views", label, this.getChildCount());
    }

    public void setReadOnly(boolean whetherReadOnly) {
        this.readOnly = whetherReadOnly;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }
    
}
