/*
 * Builds a read-only signature preview from an inflated layout and fills it through updateView.
 * updateView loads the field's JSON value into a SignOnGlassView, shows the signer and signing
 * time or an italic never-signed notice, and adds a tap listener only when the field's UI type
 * under the given permissions is SIGNATURE. A tap hides the keyboard and shows a
 * SignatureFieldDialogFragment under a per-field tag. buildView looks up that same tag to give the
 * host to a dialog that already exists, and updateView depends on the suffixed container tag that
 * buildView sets.
 */
package com.drabelia.android.viewbuilder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.ui.CustomFieldHost;
import com.drabelia.android.ui.SignatureFieldDialogFragment;
import com.drabelia.android.ui.component.SignOnGlassView;

import java.text.DateFormat;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates a view containing a, possibly fully empty, signature box that whenever tapped brings
 * up an edit dialog.
 */
public class SignatureCustomField {
    /**
     * The suffix keeps the container's tag different from the inner signature view's plain UUID
     * tag, so each lookup finds its own view.
     */
    private static final String SIGNATURE_CONTAINER_TAG_APPEND = "_SIGNATURE_CONTAINER";

    public static View buildView(CustomFieldBase cf, Context ctx, CustomFieldHost host) {

        LayoutInflater inflater = LayoutInflater.from(ctx);
        // With a null parent, any layout_ attributes on the layout's root are not applied at
        // inflation.
        View container = inflater.inflate(R.layout.signature_custom_field_preview, null);
        container.setTag(cf.getUuid() + SIGNATURE_CONTAINER_TAG_APPEND);

        SignOnGlassView signatureView = (SignOnGlassView) container.findViewById(R.id.signature_field);
        signatureView.setLineWeight(1.5f);
        // In read-only mode the preview shows the signature without accepting strokes, and taps
        // reach the click listener set in updateView.
        signatureView.setReadOnly(true);
        signatureView.setTag(cf.getUuid());

        // The container itself is passed in, and findViewWithTag matches the view it is called on,
        // so updateView's lookup finds this container.
        updateView((ViewGroup) container, host, cf, App.permissions());

        // tagForField(cf) produces the same string that SignatureClickedListener passes to show
        // through tagForField(id), so the lookup finds a dialog opened for this field.
        SignatureFieldDialogFragment fragment = (SignatureFieldDialogFragment) host.getCustomFieldFragmentManager()
            .findFragmentByTag(tagForField(cf));

        if (fragment != null) {
            // Reattach the host to an already existing dialog instance.
            fragment.setCustomFieldHost(host);
        }

        return container;
    }

    public static void updateView(ViewGroup editorView, CustomFieldHost host, CustomFieldBase cf, Set<String> permissions) {
        Context ctx = editorView.getContext();

        View container = editorView.findViewWithTag(cf.getUuid() + SIGNATURE_CONTAINER_TAG_APPEND);

        SignOnGlassView signatureView = (SignOnGlassView) container.findViewById(R.id.signature_field);
        // The signer and signing time shown below are read back from the signature view after it
        // takes the JSON, not from the field itself.
        signatureView.setJsonData(cf.getValue());

        TextView signedByText = (TextView) container.findViewById(R.id.signature_signed_by);

        // A null or empty signer still fills the format string, with "" as the name, so the label
        // keeps its prefix.
        if (StringUtils.isEmpty(signatureView.getSignedBy())) {
            signedByText.setText(ctx.getString(R.string.signature_signed_by_display, ""));
        } else {
            signedByText.setText(ctx.getString(R.string.signature_signed_by_display, signatureView.getSignedBy()));
        }

        TextView signedAtText = (TextView) container.findViewById(R.id.signature_signed_at);

        if (signatureView.getSignedAt() != null) {
            // A NORMAL variant is created from the current typeface so that the italic set by an
            // earlier call is removed. Passing only style 0 would keep an already italic typeface.
            signedAtText.setTypeface(Typeface.create(signedAtText.getTypeface(), Typeface.NORMAL), 0);
            // The time is formatted with the default locale's date-time style.
            signedAtText.setText(ctx.getString(R.string.signature_signed_at_display,
                DateFormat.getDateTimeInstance().format(signatureView.getSignedAt())));

        } else {
            signedAtText.setTypeface(signedAtText.getTypeface(), Typeface.ITALIC);
            signedAtText.setText(R.string.signature_field_never_signed);
        }

        // Only fields whose UI type is SIGNATURE get a tap listener. A listener set by an earlier
        // call is removed otherwise.
        if (cf.getUiType(permissions) == CustomFieldBase.UiType.SIGNATURE) {
            signatureView.setOnClickListener(new SignatureClickedListener(cf, host));
        } else {
            signatureView.setOnClickListener(null);
        }
    }

    private static String tagForField(CustomFieldBase cf) {
        return "SIGNATURE_EDITOR_FIELD_" + cf.getUuid();
    }

    /**
     * Gives the same tag as the CustomFieldBase overload, for the listener, which stores only the
     * id.
     */
    private static String tagForField(String uuid) {
        return "SIGNATURE_EDITOR_FIELD_" + uuid;
    }

    /**
     * Copies the id, label and JSON value when it is built, so the dialog opens with the value
     * from the latest updateView. Each updateView call replaces the listener.
     */
    private static class SignatureClickedListener implements View.OnClickListener {
        private final String id;
        private final CustomFieldHost host;
        private final String label;
        private final String jsonData;

        public SignatureClickedListener(CustomFieldBase cf, CustomFieldHost host) {
            this.id = cf.getUuid();
            this.host = host;
            this.label = cf.getLabel();
            this.jsonData = cf.getValue();
        }

        public SignatureClickedListener(String id, String label, String jsonData, CustomFieldHost host) {
            this.id = id;
            this.jsonData = jsonData;
            this.label = label;
            this.host = host;
        }

        @Override
        public void onClick(View v) {
            /* Hide keyboard before showing dialog. */
            Activity activity = (Activity) v.getContext();
            App.hideSoftKeyboard(activity, activity.getCurrentFocus());

            /* Show the dialog to edit the signature. */
            SignatureFieldDialogFragment dialog = SignatureFieldDialogFragment.newInstance(id, label, jsonData);

            // The host is set on the dialog before show so the dialog can report edits back to it.
            dialog.setCustomFieldHost(host);
            dialog.show(host.getCustomFieldFragmentManager(), tagForField(id));
        }
    }
}
