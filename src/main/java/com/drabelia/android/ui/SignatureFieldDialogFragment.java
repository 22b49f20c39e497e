/*
 * Dialog that edits one signature custom field: the stored signature data and the field's label
 * arrive as arguments, and the user draws a signature and types a signer name. The result goes
 * back to a CustomFieldHost, which must be set through setCustomFieldHost, because doneEditing
 * reports nothing without a host. Done, and any dismissal while the view exists, report through
 * doneEditing. Cancel drops the host first, so the dismissal that follows reports nothing. A
 * report also clears the host, so later dismissals stay silent unless a host is set again.
 */
package com.drabelia.android.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelia.android.R;
import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.ui.component.SignOnGlassView;
import com.drabelia.android.ui.dialog.VworkDialogFragment;

import hugo.weaving.DebugLog;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SignatureFieldDialogFragment extends VworkDialogFragment {
    /**
     * Argument keys for the field uuid, the label shown as the description, and the serialized
     * signature data loaded into SignOnGlassView.
     */
    private static final String KEY_ID = "SignatureFieldDialogFragment.ID";
    private static final String KEY_TITLE = "SignatureFieldDialogFragment.TITLE";
    private static final String KEY_JSON_DATA = "SignatureFieldDialogFragment.JSON_DATA";

    /**
     * The signature
     */
    @BindView(R.id.signature_field)
    public SignOnGlassView signOnGlassView;

    @BindView(R.id.signature_signed_by)
    public EditText signedBy;

    /**
     * The description text
     */
    @BindView(R.id.signature_description)
    public TextView signatureDescription;

    /**
     * The done button
     */
    @BindView(R.id.signature_editor_done_button)
    public Button doneButton;

    /**
     * The cancel button
     */
    @BindView(R.id.signature_editor_cancel_button)
    public Button cancelButton;

    /**
     * The delete button
     */
    @BindView(R.id.signature_editor_delete_button)
    public ImageButton deleteButton;

    /**
     * Receives the finished signature. Null means nothing will be reported: the host was never
     * set, has already been reported to, was dropped by cancel, or was cleared on detach.
     */
    private CustomFieldHost customFieldHost;

    /**
     * True from onDestroyView until the next onViewCreated; onDismiss skips reporting in that
     * span, so tearing down the view does not trigger a report.
     */
    private boolean viewDestroyed;

    /**
     Convenience method around {@link #newInstance(String, String, String)}.
     */
    public static SignatureFieldDialogFragment newInstance(CustomFieldBase field) {
        // Reads the uuid, label and value from the field; the value is passed on as the
        // signature's serialized data.
        return newInstance(field.getUuid(), field.getLabel(), field.getValue());
    }

    public static SignatureFieldDialogFragment newInstance(String fieldUuid, String title, String jsonData) {
        Bundle args = new Bundle();
        args.putString(KEY_JSON_DATA, jsonData);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_ID, fieldUuid);

        SignatureFieldDialogFragment fragment = new SignatureFieldDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @DebugLog
    public void onDismiss(final DialogInterface dialog) {
        // Every dismissal reports the signature, unless discardEdits or an earlier doneEditing has
        // already dropped the host, or the dismissal comes from view teardown.
        if (!viewDestroyed) {
            doneEditing();
        }

        super.onDismiss(dialog);
    }

    /** Pass the signature to the custom field host, once, and forget the host. */
    public void doneEditing() {
        if (customFieldHost != null) {
            // An empty signer name is stored as null rather than as empty text.
            signOnGlassView.setSignedBy(StringUtils.isEmpty(signedBy.getText().toString()) ? null : signedBy.getText().toString());
            if (signOnGlassView.isEdited() && !signOnGlassView.isErased()) {
                // Timestamp a newly drawn signature.
                signOnGlassView.setSignedAt(new Date());
            }
            // The uuid and label are passed back unchanged from the arguments, so the host can
            // match the edit to its field.
            customFieldHost.onSignatureFieldEdited(getArguments().getString(KEY_ID), getArguments().getString(KEY_TITLE), signOnGlassView.getJsonData());
            // Cleared right after reporting, so the dismissal that follows a done click does not
            // report again.
            customFieldHost = null;
        }
    }

    @OnClick(R.id.signature_editor_done_button)
    public void onDoneButtonClicked() {
        doneEditing();
        dismiss();
    }

    @OnClick(R.id.signature_editor_cancel_button)
    public void onCancelButtonClicked() {
        // Dropping the host before dismissal is what keeps onDismiss from reporting the cancelled
        // edits.
        discardEdits();
        dismiss();
    }

    @OnClick(R.id.signature_editor_delete_button)
    public void onDeleteButtonClicked() {
        // Delete only clears the views and keeps the dialog open. Because the view is then erased,
        // a later doneEditing reports it without stamping a new signing time.
        signOnGlassView.erase();
        signedBy.setText(null);
    }

    /**
     * Clear the edits and forget the custom field host.
     */
    private void discardEdits() {
        customFieldHost = null;
        dismiss();
    }

    @Override
    public void onDestroyView() {
        viewDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the host on detach, so no report can reach a host after the fragment has left it.
        this.customFieldHost = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; the label is shown in signatureDescription instead.
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signature_custom_field_editor, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        viewDestroyed = false;
        // Outside taps are ignored, so only the buttons or back close the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard hidden when the dialog opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // On first creation the views are filled from the arguments. After recreation only the
        // description is set from them, and the stored signature data is not reloaded.
        if (savedInstanceState == null) {
            signOnGlassView.setJsonData(getArguments().getString(KEY_JSON_DATA));
            // The signer name is read back out of the loaded signature data, not from a separate
            // argument.
            signedBy.setText(signOnGlassView.getSignedBy());
            signatureDescription.setText(getArguments().getString(KEY_TITLE));
        } else {
            signatureDescription.setText(getArguments().getString(KEY_TITLE));
        }
    }

    public void setCustomFieldHost(final CustomFieldHost customFieldHost) {
        this.customFieldHost = customFieldHost;
    }
}
