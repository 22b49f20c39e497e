/*
 * Builds the input row for one hazard field, which is a text box, a pick-list spinner or a yes/no
 * spinner, and tracks what the user enters. build inflates the layout for the type, finds the
 * label, value and validation views by tag, shows the starting value and attaches a listener. Each
 * listener writes the current answer into the shared value field and turns the label red, with the
 * validation icon shown, while the answer is empty. getValueFromField returns that answer, stored
 * as "true" or "false" for boolean fields, and touching or leaving a field hides the soft
 * keyboard.
 */
package com.drabelia.android.ui.osh;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.model.HazardField;
import com.drabelia.android.ui.adapter.PickListItemsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class HazardFieldView {
    private static final String TAG = "HazardFieldView";

    /**
     * Root view of the inflated row; the label, value and validation views are found inside it by
     * tag.
     */
    View fieldParent;
    View labelView;
    ImageView validationView;
    /**
     * Current answer, updated by the listeners; an empty string means unanswered, and a boolean
     * answer is "true" or "false", not the displayed text.
     */
    String value;
    View valueView;

    public HazardFieldView() {

    }

    /**
     * @param context should be an activity, so that its window and soft keyboard can be controlled
     */
    public static HazardFieldView build(HazardField hazardField, ViewGroup parent, Context context) {
        return build(hazardField.getType(), hazardField.label, hazardField.value, hazardField.pick_list_items, parent, context);
    }

    /**
     * type must be "text", "pick_list" or "boolean": any other type leaves validationView null, so
     * the visibility call after the branches throws.
     */
    public static HazardFieldView build(String type, String label, String value, List<String> items, ViewGroup parent, Context context) {
        HazardFieldView result = new HazardFieldView();

        if(type.equals("text")) {
            result.fieldParent = LayoutInflater.from(context).inflate(R.layout.hazard_field_text, parent, false);
            result.valueView = result.fieldParent.findViewWithTag("hazard_field_value");
            result.valueView.setContentDescription(label);
            result.labelView = result.fieldParent.findViewWithTag("hazard_field_label");
            result.validationView = (ImageView) result.fieldParent.findViewWithTag("hazard_field_validation");

            ((TextView)result.labelView).setText(label);
            ((EditText)result.valueView).setText(value);
            // When the text box loses focus, the keyboard is hidden and the window is set to keep
            // it hidden, but only if the view's context is itself an Activity.
            result.valueView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        if (view.getContext() instanceof Activity) {
                            ((Activity) view.getContext()).getWindow()
                                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            App.hideSoftKeyboard((Activity) view.getContext(), view);
                        }
                    }
                }
            });
            ((EditText)result.valueView).addTextChangedListener(new TextFieldChangedListener(result));

        } else if(type.equals("pick_list")) {
            result.fieldParent = LayoutInflater.from(context).inflate(R.layout.hazard_field_spinner, parent, false);
            result.valueView = result.fieldParent.findViewWithTag("hazard_field_value");
            result.valueView.setContentDescription(label);
            result.labelView = result.fieldParent.findViewWithTag("hazard_field_label");
            result.validationView = (ImageView) result.fieldParent.findViewWithTag("hazard_field_validation");

            // A touch hides the keyboard before the spinner opens; returning false lets the
            // spinner still handle the touch.
            result.valueView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Activity activity = scanForActivity(view.getContext());
                    activity.getWindow().setSoftInputMode((WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN));
                    App.hideSoftKeyboard((Activity) view.getContext(), view);
                    return false;
                }
            });
            // A blank first entry stands for no answer, so an adapter position is the item index
            // plus one: items [A, B] with value B give position 2.
            List<String> actualItems = new ArrayList<>();
            actualItems.add("");
            if (items != null) {
                actualItems.addAll(items);
            }

            ((Spinner)result.valueView).setAdapter(new PickListItemsAdapter(context, actualItems, true));

            // A value that is not in items falls back to the blank entry.
            if(value != null && !value.equals("") && items != null && items.contains(value)) {
                ConditionalLog.i(TAG, "items.indexOf(value) %s", Integer.valueOf(items.indexOf(value)));
                ((Spinner)result.valueView).setSelection(items.indexOf(value) + 1, true);
            } else {
                ((Spinner)result.valueView).setSelection(0, true);
            }

            ((TextView)result.labelView).setText(label);

            ((Spinner)result.valueView).setOnItemSelectedListener(new PickListItemSelectedListener(result));

        } else if(type.equals("boolean")) {
            // Boolean fields reuse the spinner layout with fixed entries blank, yes and no at
            // positions 0, 1 and 2.
            result.fieldParent = LayoutInflater.from(context).inflate(R.layout.hazard_field_spinner, parent, false);
            result.valueView = result.fieldParent.findViewWithTag("hazard_field_value");
            result.valueView.setContentDescription(label);
            result.labelView = result.fieldParent.findViewWithTag("hazard_field_label");
            result.validationView = (ImageView) result.fieldParent.findViewWithTag("hazard_field_validation");

            result.valueView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Activity activity = scanForActivity(view.getContext());
                    activity.getWindow().setSoftInputMode((WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN));
                    App.hideSoftKeyboard((Activity) view.getContext(), view);
                    return false;
                }
            });
            List<String> actualItems = new ArrayList<>();
            actualItems.add("");
            actualItems.add(context.getString(R.string.boolean_yes));
            actualItems.add(context.getString(R.string.boolean_no));

            ((Spinner)result.valueView).setAdapter(new PickListItemsAdapter(context, actualItems, true));

            // Matching ignores case, so "TRUE" selects yes at position 1 and "False" selects no at
            // position 2.
            if("true".equalsIgnoreCase(value)) {
                ((Spinner)result.valueView).setSelection(1, true);
            } else if("false".equalsIgnoreCase(value)) {
                ((Spinner)result.valueView).setSelection(2, true);
            } else if(value == null || value.equals("") || items == null || !items.contains(value)) {
                ((Spinner)result.valueView).setSelection(0, true);
            }

            ((TextView)result.labelView).setText(label);

            ((Spinner)result.valueView).setOnItemSelectedListener(new BooleanItemSelectedListener(result));
        }

        // Initial validation state: an empty or null value shows the validation icon and a red
        // label, and anything else hides the icon and uses grey; the listeners repeat this rule on
        // each change.
        result.validationView.setVisibility(!StringUtils.isEmpty(value) ? View.INVISIBLE : View.VISIBLE);
        ((TextView)result.labelView).setTextColor(ContextCompat.getColor(context, StringUtils.isEmpty(value) ? R.color.red_800 : R.color.grey_900));

        // Stored as given, so a boolean field starts with the raw value, for example "TRUE", until
        // a selection replaces it with "true".
        result.value = value;

        return result;
    }

    // get the activity behind a context
    private static Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity)cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }

    /**
     * Copies each text change into value and refreshes the empty-field marking; the before and
     * after callbacks are not needed.
     */
    private static class TextFieldChangedListener implements TextWatcher {

        private final HazardFieldView hazardFieldView;

        public TextFieldChangedListener(HazardFieldView hazardFieldView) {
            this.hazardFieldView = hazardFieldView;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Runs on every text change, so deleting the last character makes value "" and turns
            // the label red.
            hazardFieldView.value = String.valueOf(charSequence);
            hazardFieldView.validationView.setVisibility(StringUtils.isEmpty(hazardFieldView.value) ? View.VISIBLE : View.INVISIBLE);
            ((TextView)hazardFieldView.labelView).setTextColor(ContextCompat.getColor(hazardFieldView.labelView.getContext(), StringUtils.isEmpty(hazardFieldView.value) ? R.color.red_800 : R.color.grey_900));
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Stores the selected adapter entry itself as the value; picking the blank first entry yields
     * "" and marks the field empty.
     */
    private static class PickListItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private HazardFieldView hazardFieldView;

        public PickListItemSelectedListener(HazardFieldView hazardFieldView) {
            this.hazardFieldView = hazardFieldView;
        }
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            hazardFieldView.value = ((PickListItemsAdapter)adapterView.getAdapter()).getItem(i);
            hazardFieldView.validationView.setVisibility(StringUtils.isEmpty(hazardFieldView.value) ? View.VISIBLE : View.INVISIBLE);
            ((TextView)hazardFieldView.labelView).setTextColor(ContextCompat.getColor(view.getContext(), StringUtils.isEmpty(hazardFieldView.value) ? R.color.red_800 : R.color.grey_900));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // With no selection the value is cleared, but the validation marking is left as it
            // was.
            hazardFieldView.value = "";
        }
    }

    /**
     * Maps spinner position to the stored answer: 1 gives "true", 2 gives "false", and 0 or
     * anything else gives "".
     */
    private static class BooleanItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private HazardFieldView hazardFieldView;

        public BooleanItemSelectedListener(HazardFieldView hazardFieldView) {
            this.hazardFieldView = hazardFieldView;
        }
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            if(i == 1) {
                hazardFieldView.value = "true";
            } else if(i == 2) {
                hazardFieldView.value = "false";
            } else {
                hazardFieldView.value = "";
            }

            hazardFieldView.validationView.setVisibility(StringUtils.isEmpty(hazardFieldView.value) ? View.VISIBLE : View.INVISIBLE);
            ((TextView)hazardFieldView.labelView).setTextColor(ContextCompat.getColor(view.getContext(), StringUtils.isEmpty(hazardFieldView.value) ? R.color.red_800 : R.color.grey_900));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            hazardFieldView.value = "";
        }
    }

    /**
     * Returns the latest answer written by build or a listener; it is null if the field was built
     * with a null value and never changed.
     */
    public String getValueFromField() {
        return value;
    }
}
