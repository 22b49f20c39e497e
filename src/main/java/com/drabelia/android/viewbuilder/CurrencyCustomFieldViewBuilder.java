/*
 * Builds a currency input row: a TextView showing the app's currency symbol, followed by a signed
 * decimal EditText. The EditText is tagged with the field's UUID, prefilled from the stored value
 * and limited by a MoneyValueFilter. No change listener is attached, so the entered amount has to
 * be read back later by finding the tagged view.
 */
package com.drabelia.android.viewbuilder;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.drabelia.android.App;
import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.ui.MoneyValueFilter;

public class CurrencyCustomFieldViewBuilder {
    public static View build(CustomFieldBase cf, Context ctx) {
        TextView textView = new TextView(ctx);
        String currencySymbol = App.prefs().getCurrencySymbol();

        // The currency symbol preference must be set before any currency field is built; otherwise
        // building throws instead of showing an amount with no symbol.
        if (currencySymbol == null) {
            throw new IllegalStateException("Currency not set!");
        }

        textView.setText(currencySymbol);

        LinearLayout frame = new LinearLayout(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        EditText editText = new AppCompatEditText(ctx);

        editText.setTag(cf.getUuid());
        editText.setLayoutParams(lp);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setFilters(new InputFilter[]{new MoneyValueFilter(8, 2)});

        // A null value shows an empty editor rather than text.
        if (cf.getValue() != null) {
            editText.setText(cf.getValue());
        } else {
            editText.setText("");
        }

        // The symbol is added first, so in the LinearLayout's default horizontal orientation it
        // sits to the left of the amount.
        frame.addView(textView);
        frame.addView(editText);

        return frame;
    }
}
