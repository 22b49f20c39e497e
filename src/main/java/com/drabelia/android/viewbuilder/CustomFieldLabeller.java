/*
 * Places a text label above a field's input view and returns the wrapper. The wrapper is either an
 * elevated CardView around a vertical LinearLayout or just the plain vertical LinearLayout. The
 * label is tagged "label_" plus the UUID. In card mode the card is tagged "root_" plus the UUID,
 * so callers can look up either one. The target view becomes a child of the wrapper, so it must
 * not already have a parent.
 */
package com.drabelia.android.viewbuilder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.drabelia.android.R;
import com.drabelia.android.model.CustomFieldBase;

public class CustomFieldLabeller {
    @SuppressLint("DefaultLocale")
    public static View label(View target, CustomFieldBase cf, Context context, boolean addCard, boolean visible) {
        // get the density ratio of the device; this is needed to set the margins between the label, border and content
        // in dp rather than px.
        float scaleRatio = context.getResources().getDisplayMetrics().density;
        AppCompatTextView labelView = new AppCompatTextView(context);

        // The setTextAppearance(int) overload exists only from API 23; older devices need the
        // overload that also takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            labelView.setTextAppearance(R.style.Body2);
        } else {
            labelView.setTextAppearance(context, R.style.Body2);
        }

        // A null label is shown as empty text, so the label row still exists.
        if (cf.getLabel() == null) {
            labelView.setText("");
        } else {
            labelView.setText(cf.getLabel());
        }

        labelView.setTextColor(ContextCompat.getColor(context, R.color.charcoal));
        labelView.setTag("label_" + cf.getUuid());

        LinearLayout.LayoutParams lp;
        View labelledView;
        if (addCard) {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            lp.gravity = Gravity.LEFT;

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(lp);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // The label is added before the target, so the vertical layout puts it above the
            // input.
            linearLayout.addView(labelView);
            linearLayout.addView(target);

            // The card needs its own fresh params, because the earlier params object now belongs
            // to the inner layout.
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            CardView cardView = new CardView(context);
            cardView.addView(linearLayout);
            // Elevation and padding are in dp scaled to pixels; on a density of 2.0 the elevation
            // is 4px and the 8dp padding is 16px on each side.
            cardView.setCardElevation(2 * scaleRatio);
            cardView.setMaxCardElevation(2 * scaleRatio);
            // Compat padding reserves room for the shadow inside the card's bounds, so the
            // elevation does not get clipped by neighbours.
            cardView.setUseCompatPadding(true);

            final int edgeMargin = (int) (8 * scaleRatio);
            cardView.setContentPadding(edgeMargin, edgeMargin, edgeMargin, edgeMargin);
            cardView.setLayoutParams(lp);
            cardView.setTag("root_" + cf.getUuid());

            labelledView = cardView;
        } else {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout linearLayout = new LinearLayout(context);
            labelledView = linearLayout;

            lp.gravity = Gravity.LEFT;
            lp.setMargins(0, 0, 0, 0);
            linearLayout.setLayoutParams(lp);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            linearLayout.addView(labelView);
            linearLayout.addView(target);
        }

        // a hidden label still stays in the view tree
        if (!visible) {
            // GONE, unlike INVISIBLE, takes no layout space, so the target moves up to the top of
            // the wrapper.
            labelView.setVisibility(View.GONE);
        }

        return labelledView;
    }
}
