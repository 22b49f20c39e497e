/*
 * Offers a number field between minus and plus buttons and keeps the current number in value. Each
 * button adds or subtracts step, using double or long math according to the decimal flag, and
 * writes the result into the field. The field's text watcher parses every text change back into
 * value, so typed edits and button edits both end up there. The field's input type is fixed when
 * the view is built.
 */
package com.drabelia.android.ui.component;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drabelia.android.ConditionalLog;

public class NumberEditor extends LinearLayout{
    //Which context
    Context context;
    //The step by which the value changes when plus or minus is pressed
    Number step = 1;
    //Current value
    Number value = 0;
    //This determines whether the field should be interpretted as decimal or not
    boolean decimal = false;
    //This is whether the field will allow the value to go below zero
    boolean signed = false;
    boolean buttonPressed = false;

    //Plus and Minus buttons
    Button addButton;
    Button subtractButton;
    EditText valueField;

    /**
     * Only the XML-inflation constructor exists; it sets horizontal orientation before initFields
     * adds the children.
     */
    public NumberEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.context = context;
        initFields();
    }

    private void initFields() {
        addButton = new Button(context);
        addButton.setText("+");
        addButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1));
        addButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In decimal mode both numbers are widened to double: 1.5 plus a step of 0.25
                // gives 1.75. Otherwise both are truncated with longValue, so a step of 0.5 adds 0
                // and a stored 2.9 counts as 2.
                if (decimal) {
                    value = value.doubleValue() + step.doubleValue();
                } else {
                    value = value.longValue() + step.longValue();
                }
                // setText fires onTextChanged, which parses the text back into value.
                // String.valueOf gives "1.75" for a Double and "3" for a Long.
                valueField.setText(String.valueOf(value));
            }
        });

        subtractButton = new Button(context);
        subtractButton.setText("-");
        subtractButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1));
        subtractButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (decimal) {
                    value = value.doubleValue() - step.doubleValue();
                } else {
                    value = value.longValue() - step.longValue();
                }
                valueField.setText(String.valueOf(value));
            }
        });

        valueField= new EditText(context);
        // Weights of 1, 2 and 1 give the field half of any shared width and each button a quarter.
        valueField.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,2));
        // Runs once at construction, while decimal and signed are still false, so the field starts
        // as an unsigned whole-number input. A later setDecimal changes the parsing and button
        // math but not this input type.
        setValueFieldMode(valueField, decimal, signed);
        valueField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ConditionalLog.i("vwork.NumberEditor","onTextChanged: %s", s);
                //Update internal value
                // The whole text is re-parsed on every keystroke.
                try {
                    if (decimal){
                        // In whole-number mode, text such as "2.5" throws, and the previous value
                        // stays.
                        value = Double.parseDouble(String.valueOf(s));
                    } else {
                        value = Long.parseLong(String.valueOf(s));
                    }
                } catch (NumberFormatException e) {
                    // Text that is no number yet (empty, a lone "-" or ".") keeps the last value.
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Children are added left to right: minus, field, plus.
        addView(subtractButton);
        addView(valueField);
        addView(addButton);
    }

    private void setValueFieldMode(EditText text, boolean decimal, boolean signed) {
        int mode = InputType.TYPE_CLASS_NUMBER;
        if (decimal) {
            // TYPE_NUMBER_FLAG_DECIMAL allows a decimal point, and TYPE_NUMBER_FLAG_SIGNED, added
            // below, allows a leading minus sign.
            mode = InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
        }
        if (signed) {
            mode = mode | InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        text.setInputType(mode);
    }

    public Boolean getDecimal() {
        return decimal;
    }

    public void setDecimal(Boolean decimal) {
        this.decimal = decimal;
    }

    public Number getStep() {
        return step;
    }

    public void setStep(Number step) {
        this.step = step;
    }

    public Number getValue() {
        return value;
    }

    public void setValue(Number value) {
        // Only the stored number changes. The field text is not rewritten, so it keeps showing the
        // old text until the next button press or edit.
        this.value = value;
    }
}
