/*
 * Shows a dialog for one stored hazard signature, holding the signer's name and a drawn signature.
 * onCreate either restores state through Icepick or looks the record up by the uuid passed to
 * newInstance, and onViewCreated fills the bound views from it. The done button writes the name
 * and drawing back into the record and, if it is complete, hands it to the Listener. The delete
 * button hands the record to the Listener unless its permission is "required". Nothing in this
 * class writes to the database itself.
 */
package com.drabelia.android.ui.osh;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.HazardSignature;
import com.drabelia.android.ui.component.SignOnGlassView;
import com.drabelia.android.ui.dialog.VworkDialogFragment;
import com.drabelia.android.util.PrefsHelper;

import icepick.Icepick;
import icepick.State;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EditHazardSignatureFragment extends VworkDialogFragment {

    private static final String ARG_HAZARD_SIGNATURE_ID = "hazard_signature_id";

    public interface Listener {
        void onHazardSignatureEdited(HazardSignature hazardSignature, boolean isNew);
        void onHazardSignatureDeleted(HazardSignature hazardSignature);
    }

    @BindView(R.id.signature_field)
    SignOnGlassView signatureView;

    @BindView(R.id.signature_signed_by)
    EditText signedByView;

    @BindView(R.id.signature_description)
    TextView description;

    @State String hazardSignatureId;

    @State HazardSignature hazardSignature;
    /**
     * Passed through to onHazardSignatureEdited and selects the empty-form branch in
     * onViewCreated; onCreate sets it false after loading a record.
     */
    @State boolean isNew;

    /**
     * Cleared in onDetach, so the host must set it again after the fragment reattaches.
     */
    private Listener mListener;
    private PrefsHelper prefsHelper;

    public EditHazardSignatureFragment() {

    }

    /**
     * Only the uuid goes into the arguments; the record itself is read from the database in
     * onCreate.
     */
    public static EditHazardSignatureFragment newInstance(String hazardSignatureId) {
        EditHazardSignatureFragment fragment = new EditHazardSignatureFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HAZARD_SIGNATURE_ID, hazardSignatureId);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            Icepick.restoreInstanceState(this, savedInstanceState);
        } else {
            if (getArguments() != null) {
                hazardSignatureId = getArguments().getString(ARG_HAZARD_SIGNATURE_ID, null);

                List<HazardSignature> hazardSignatures = null;
                try {
                    // Queries on the uuid column; a SQLException is only printed, which leaves the
                    // list null.
                    hazardSignatures = Daos.get(HazardSignature.class).queryForEq("uuid", hazardSignatureId);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // No match, whether a null or an empty list, closes the dialog; with several
                // matches the first one is used.
                if(hazardSignatures == null || hazardSignatures.size() == 0) {
                    dismiss();
                } else {
                    hazardSignature = hazardSignatures.get(0);
                    isNew = false;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        prefsHelper = new PrefsHelper(getActivity());
        View v = inflater.inflate(R.layout.fragment_edit_hazard_signature, container, false);
        // Binds the @BindView fields and @OnClick handlers to views inside v; they stay null until
        // this runs.
        ButterKnife.bind(this, v);
        return v;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new signature gets an empty form, no cancel on outside touch and a visible keyboard;
        // an existing one has its name and stored drawing loaded.
        if(isNew) {
            getDialog().setTitle(R.string.hazard_signature_fragment_title);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else if (hazardSignature != null) {

            getDialog().setTitle(getString(R.string.hazard_signature_fragment_title));

            signedByView.setText(hazardSignature.signed_by_name);

            signatureView.setJsonData(hazardSignature.value);

            description.setText(getActivity().getString(R.string.hazard_sigining_body));
        }
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @OnClick(R.id.hs_signature_editor_cancel_button)
    public void onCancelClicked(){

        dismiss();
    }

    @OnClick(R.id.hs_signature_editor_clear_button)
    public void onClearClicked() {
        signatureView.erase();
    }

    @OnClick(R.id.hs_signature_editor_done_button)
    public void onSaveClicked(){

        hazardSignature.signed_by_name = ((EditText)getDialog().findViewById(R.id.signature_signed_by)).getText().toString();
        // An empty name is passed to the signature view as null rather than as an empty string.
        signatureView.setSignedBy(StringUtils.isEmpty(hazardSignature.signed_by_name) ? null : hazardSignature.signed_by_name);

        // The timestamp is set only when the drawing changed and was not just erased, so an
        // untouched or cleared pad gets no new signed-at time.
        if(signatureView.isEdited() && !signatureView.isErased()) {
            signatureView.setSignedAt(new Date());
        }

        // The record is changed in place before validation, so a rejected save still leaves these
        // edits in hazardSignature.
        hazardSignature.value = signatureView.getJsonData();

        // An incomplete record shows an OK-only alert and keeps this dialog open; otherwise the
        // listener is told and the dialog closes.
        if(hazardSignature.incomplete()) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // set dialog message

            alertDialogBuilder

                    .setMessage(R.string.hazard_signature_required_body)

                    .setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface d,int id) {

                            d.dismiss();

                        }

                    })

                    .setTitle(R.string.hazard_signature_name_required_title);

            // create alert dialog

            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it

            alertDialog.show();
        } else {
            // With no listener attached the edit goes nowhere, but the dialog still closes.
            if (mListener != null) {
                mListener.onHazardSignatureEdited(hazardSignature, isNew);
            }
            dismiss();
        }
    }

    @OnClick(R.id.hs_signature_editor_delete_button)
    public void deleteClicked() {

        // Does not allow delete if required permission
        if(hazardSignature.permission != null && hazardSignature.permission.equals("required") ) {

            // A "required" permission blocks deletion with an OK-only alert; the null check lets
            // records with no permission be deleted.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // set dialog message

            alertDialogBuilder

                    .setMessage(R.string.hazard_signature_delete_body)

                    .setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface d,int id) {

                            d.dismiss();

                        }

                    })

                    .setTitle(R.string.hazard_signature_delete_title);

            // create alert dialog

            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it

            alertDialog.show();
        } else {
            // Nothing is removed here; the record is only handed to the listener before the dialog
            // closes.
            if (mListener != null) {
                mListener.onHazardSignatureDeleted(hazardSignature);
            }
            dismiss();
        }

    }
}
