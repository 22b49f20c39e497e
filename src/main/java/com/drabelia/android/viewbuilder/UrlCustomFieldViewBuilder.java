/*
 * Builds a vertical, full-width LinearLayout holding a 16sp black auto-linked TextView with the
 * field's display value. When the raw value's last path segment ends in an image extension, the
 * layout also holds a 100dp square ImageView that Picasso loads from that value. Linking follows
 * the same telephony rule as the read-only builder, and only the TextView carries the UUID tag.
 */
package com.drabelia.android.viewbuilder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drabelia.android.R;
import com.drabelia.android.model.CustomFieldBase;

public class UrlCustomFieldViewBuilder {
	public static View build(CustomFieldBase cf, Context ctx) {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                ViewGroup.LayoutParams.WRAP_CONTENT));

		float density = ctx.getResources().getDisplayMetrics().density;
        float scaledDensity = ctx.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams defaultLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                ViewGroup.LayoutParams.WRAP_CONTENT);

        boolean isImage = false;

        Uri data = null;

        // A null value skips URI parsing, so no image is shown.
        if (cf.getValue() != null) {
            data = Uri.parse(cf.getValue());

            if (data.getLastPathSegment() != null) {
                // The match ignores case and looks only at the last path segment, so a query
                // string does not block it. For example, ".../photo.JPG?x=1" counts as an image,
                // while ".../photo.webp" does not.
                isImage = data.getLastPathSegment().matches("(?i).*(\\.jpg|\\.png|\\.jpeg|\\.gif)");
            }
        }

        TextView textView = new TextView(ctx);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setLayoutParams(defaultLayoutParams);
        textView.setTag(cf.getUuid());
        textView.setTextColor(ctx.getResources().getColor(R.color.black));

        textView.setMinLines(1);

        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS
                    | Linkify.MAP_ADDRESSES);
        } else {
            textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
        }

        String value = cf.getDisplayValue(ctx);

        if (value != null) {
            textView.setText(value);
        } else {
            // An absent display value leaves the text unset and sets a minimum height so the row
            // stays visible.
            int minTextSize = Math.round(16 * scaledDensity);
            textView.setMinHeight(minTextSize);
        }

        layout.addView(textView);

        if (isImage) {
            ImageView imageView = new ImageView(ctx);

            // The size is converted from 100dp to pixels and truncated by the cast. At density 3.0
            // this is 300 px per side.
            int imgViewDimen = (int) (100 * density);

            imageView.setLayoutParams(new LinearLayout.LayoutParams(imgViewDimen, imgViewDimen));

            // Picasso loads the raw field value, not the display value, into the ImageView.
            Picasso.with(ctx).load(cf.getValue()).into(imageView);

            layout.addView(imageView);
        }

        return layout;
    }
}
