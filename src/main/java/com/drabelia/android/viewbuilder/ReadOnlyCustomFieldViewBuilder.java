/*
 * Builds a selectable, non-editable, full-width 16sp black TextView that shows a field's display
 * value and is tagged with the field's UUID. Web URLs, email addresses and map addresses are
 * auto-linked, and phone numbers are linked as well on devices with telephony.
 */
package com.drabelia.android.viewbuilder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.model.CustomFieldBase;

public class ReadOnlyCustomFieldViewBuilder {
    public static View build(CustomFieldBase cf, Context ctx) {
		float density = ctx.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams defaultLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView textView = new TextView(ctx);

        textView.setTextIsSelectable(true);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setLayoutParams(defaultLayoutParams);
        textView.setTag(cf.getUuid());
        textView.setTextColor(ctx.getResources().getColor(R.color.black));

        textView.setMinLines(1);

        // Phone numbers become links only when the device reports the telephony feature.
        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS
                    | Linkify.MAP_ADDRESSES);
        } else {
            textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
        }

        String value = cf.getDisplayValue(ctx);

        // With no display value, the text is left unset and a minimum height of 16dp converted to
        // pixels keeps the empty row visible. At density 2.0 this is 32 px.
        if (value != null) {
            textView.setText(value);
        } else {
            int minTextSize = Math.round(16 * density);

            textView.setMinHeight(minTextSize);
        }

        return textView;
    }
}
