/*
 * Builds a free-text field row: a multi-line EditText with sentence capitalisation and
 * auto-correct takes the remaining width, and a barcode-scan image button sits to its right. The
 * public build method always produces this editable form. A separate private method builds a
 * read-only TextView that auto-links its text and keeps a minimum height when the field is empty.
 */
package com.drabelia.android.viewbuilder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;

import com.drabelia.android.R;
import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.ui.ViewUtil;

public class FreeTextCustomFieldViewBuilder {
    public static View build(CustomFieldBase cf, Context context) {
        // The editable layout is returned for every field, whatever its read-only state.
        return buildRW(cf, context);
    }

    private static View buildRW(CustomFieldBase cf, Context context) {
        final float scaleRatio = context.getResources().getDisplayMetrics().density;
        LinearLayout frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        frame.setLayoutParams(frameLp);

        LinearLayout.LayoutParams imageButtonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Bottom gravity keeps the button level with the last line as the multi-line editor grows,
        // and the 8dp bottom margin (16px at density 2.0) lifts it off the edge.
        imageButtonLayoutParams.gravity = Gravity.BOTTOM;
        imageButtonLayoutParams.bottomMargin = (int) (8 * scaleRatio);

        ImageButton button = new AppCompatImageButton(context);
        ViewUtil.setBackgroundAttr(button, context, R.attr.selectableItemBackgroundBorderless);
        button.setLayoutParams(imageButtonLayoutParams);
        button.setImageResource(R.drawable.barcode_scan);
        button.setPadding(0, 0, 0, 0);
        // The "b" prefix keeps the button's tag distinct from the editor's bare UUID tag, so
        // findViewWithTag(uuid) finds the editor. The view id is the same for every field's
        // button, so a lookup by id cannot tell fields apart.
        button.setTag("b" + cf.getUuid());
        button.setId(R.id.barcode_button);

        // A width of 0 with weight 1 makes the editor fill whatever width the wrap-content button
        // leaves.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;

        EditText editText = new AppCompatEditText(context);

        editText.setTag(cf.getUuid());
        editText.setLayoutParams(layoutParams);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (cf.getValue() != null) {
            editText.setText(cf.getValue());
        } else {
            editText.setText("");
        }

        // The editor is added before the button, which puts the button at the right end of the
        // row.
        frame.addView(editText);
        frame.addView(button);

        return frame;
    }

    private static View buildRO(CustomFieldBase cf, Context context) {
        final float scaleRatio = context.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setLayoutParams(lp);
        textView.setTag(cf.getUuid());
        textView.setTextColor(context.getResources().getColor(R.color.black));
        textView.setMinLines(1);
        // Phone numbers become links only on devices that report telephony; elsewhere every other
        // link kind stays active.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            textView.setAutoLinkMask(Linkify.ALL);
        } else {
            textView.setAutoLinkMask(Linkify.ALL & ~Linkify.PHONE_NUMBERS);
        }
        if (cf.getValue() != null) {
            textView.setText(cf.getValue());
        } else {
            // With no value the text is empty, so a 16dp minimum height (about 32px at density
            // 2.0) keeps the row from collapsing.
            textView.setMinHeight(Math.round(16 * scaleRatio));
        }

        return textView;
    }
}
