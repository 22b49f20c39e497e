/*
 * Builds a full-width TextView in dark blue with a tap-to-upgrade message, used for custom fields
 * whose type is not handled. Tapping it passes an app-store URI from resources to
 * InstallManager.installPackage, with the tapped view's context. The field argument is not read,
 * and the view gets no tag.
 */
package com.drabelia.android.viewbuilder;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.launcher.InstallManager;
import com.drabelia.android.model.CustomFieldBase;

public class UnknownCustomFieldViewBuilder {
	public static View build(CustomFieldBase cf, Context ctx) {
        TextView textView = new TextView(ctx);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                                LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setText(ctx.getResources().getString(R.string.cf_unknown_type_tap_to_upgrade));
        textView.setTextColor(ctx.getResources().getColor(R.color.ad_blue_dark));

        // The URI is resolved once at build time, and it is final so the anonymous listener can
        // capture it.
        final String googlePlayUri = ctx.getString(R.string.google_play_uri);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstallManager.installPackage(v.getContext(), googlePlayUri);
            }
        });

        return textView;
    }
}
