/*
 * Builds a signed decimal number input for a field: an EditText filling the width inside a
 * LinearLayout, tagged with the field's UUID and prefilled with the stored value or empty text.
 * Unlike the currency builder, it has no symbol and no input filter.
 */
package com.drabelia.android.viewbuilder;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.drabelia.android.model.CustomFieldBase;

public class NumberCustomFieldViewBuilder {
    public static View build(CustomFieldBase cf, Context ctx) {
        LinearLayout frame = new LinearLayout(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        EditText editText = new AppCompatEditText(ctx);

        editText.setTag(cf.getUuid());
        editText.setLayoutParams(lp);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen extract editor,
        // so the field stays visible while typing.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The number keyboard offers digits, a decimal point and a minus sign; the field has no
        // limit on digits or decimal places.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);

        // A null value shows an empty editor.
        if (cf.getValue() != null) {
            editText.setText(cf.getValue());
        } else {
            editText.setText("");
        }

        frame.addView(editText);

        return frame;
    }
}
