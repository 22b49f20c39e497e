/*
 * Lets the user choose where an email about one job should go, then saves that choice as an
 * EmailUpdate record. getInstance puts a job id and a mode into the arguments. onCreateView loads
 * the job and its customer and shows a checkbox for each customer address that exists, plus a
 * checkbox and text field for a typed address. Every checkbox or text change calls
 * setSendButtonState, which keeps Send usable. sendClicked joins the chosen addresses, stores the
 * record, reports the result to the optional listener and closes the dialog.
 */
package com.drabelia.android.ui.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Customer;
import com.drabelia.android.model.EmailUpdate;
import com.drabelia.android.model.Job;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailPickerDialogFragment extends VworkDialogFragment {
    private static final String TAG = "EmailPickerDialogFragment";

    @BindView(R.id.email_picker_billing_contact) CheckBox cbBillingContact;
    @BindView(R.id.email_picker_delivery_contact) CheckBox cbDeliveryContact;
    @BindView(R.id.email_picker_custom_checkbox) CheckBox cbCustomContact;
    @BindView(R.id.email_picker_custom_edittext) EditText txtCustomContact;
    @BindView(R.id.email_picker_button_send) Button btnSend;
    @BindView(R.id.email_picker_button_cancel) Button btnCancel;
    /**
     * Loaded in onCreateView; if it cannot be loaded the dialog closes, so sendClicked can rely on
     * it.
     */
    private Job activeJob;
    private EmailPickerDialogListener emailPickerDialogListener;
    private Drawable ok;
    private Drawable error;
    /**
     * Copied unchanged into each saved EmailUpdate; defaults to 1 when the arguments hold none.
     */
    private int mode;

    public void setEmailPickerDialogListener(final EmailPickerDialogListener emailPickerDialogListener) {
        this.emailPickerDialogListener = emailPickerDialogListener;
    }

    /**
     * jobId is unboxed by putLong, so passing null throws before any fragment is returned.
     */
    public static EmailPickerDialogFragment getInstance(Long jobId, int mode){
        EmailPickerDialogFragment epdf = new EmailPickerDialogFragment();
        Bundle b = new Bundle();
        b.putLong(EmailPickerDialogFragment.JOB_ID, jobId);
        b.putInt(EmailPickerDialogFragment.MODE, mode);
        epdf.setArguments(b);

        return epdf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDialog().setTitle(R.string.title_activity_email_picker);

        View root = inflater.inflate(R.layout.activity_email_picker, container);
        ButterKnife.bind(this, root);

        error = getResources().getDrawable(R.drawable.ic_action_error_red_small);
        ok = getResources().getDrawable(R.drawable.ic_action_accept_green_small);

        Bundle b = getArguments();
        // A missing id reads as 0 and closes the dialog at once; each early exit still returns the
        // inflated view, which onCreateView must supply.
        long jobId =  b.getLong(JOB_ID, 0);
        if (jobId == 0) {
            dismiss();
            return root;
        }
        mode = b.getInt(MODE, 1);

        try {
            activeJob = Daos.get(Job.class).queryForId(jobId);
        } catch (SQLException e) {
            e.printStackTrace();
            dismiss();
            return root;
        }
        if (activeJob == null) {
            dismiss();
            return root;
        }

        Customer c = null;

        // If the customer lookup finds nothing or fails, c stays null and the dialog offers only
        // the typed address instead of closing.
        if (activeJob.customer_id != null) {
            try {
                c = Daos.get(Customer.class).queryForId(activeJob.customer_id);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        final Customer customer = c;

        // These listeners are registered before the initial checkbox states are set below, so
        // those setChecked calls already run them.
        cbCustomContact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                txtCustomContact.setEnabled(isChecked);
                if (isChecked) txtCustomContact.requestFocus();
                setSendButtonState();
            }
        });

        txtCustomContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isEmailValid(txtCustomContact.getText().toString())) {
                    txtCustomContact.setCompoundDrawablesWithIntrinsicBounds(null, null, ok, null);
                    setSendButtonState();
                } else {
                    txtCustomContact.setCompoundDrawablesWithIntrinsicBounds(null, null, error, null);
                    setSendButtonState();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (customer == null) {
            cbBillingContact.setVisibility(View.GONE);
            cbDeliveryContact.setVisibility(View.GONE);
            cbCustomContact.setChecked(true);
            txtCustomContact.setEnabled(true);
            txtCustomContact.requestFocus();
        } else {

            String delivery_email = customer.getDeliveryEmail();
            String billing_email = customer.getBillingEmail();

            setupCheckbox(cbDeliveryContact, delivery_email, getString(R.string.email_picker_title_delivery_contact));
            setupCheckbox(cbBillingContact, billing_email, getString(R.string.email_picker_title_billing_contact));

            // With neither customer address, the custom checkbox is checked and locked, leaving
            // the typed address as the only target.
            if (delivery_email == null && billing_email == null) {
                cbCustomContact.setChecked(true);
                cbCustomContact.setEnabled(false);
                txtCustomContact.setEnabled(true);
                txtCustomContact.requestFocus();
            } else {
                // Otherwise the customer addresses are the default choice, and the text field
                // stays disabled until its checkbox is ticked.
                cbCustomContact.setChecked(false);
                txtCustomContact.setEnabled(false);
            }
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendClicked(v);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setSendButtonState();

        return root;
    }

    public boolean isEmailValid(String candidate) {
        String regExpn = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(candidate);
        return (matcher.matches());
    }

    private void setSendButtonState() {
        // The typed address is checked only while its box is ticked: with billing ticked and the
        // custom box unticked, invalid text still allows Send, but ticking that box disables Send.
        if (!cbCustomContact.isChecked() &&
                !cbDeliveryContact.isChecked() &&
                !cbBillingContact.isChecked()) {
            btnSend.setEnabled(false);
            return;
        }

        boolean is_valid = (cbCustomContact.isChecked() && isEmailValid(txtCustomContact.getText()
                .toString())) || !cbCustomContact.isChecked();

        if ((cbBillingContact.isChecked() || cbDeliveryContact.isChecked() || cbCustomContact.isChecked()) && is_valid) {
            btnSend.setEnabled(true);
        } else {
            btnSend.setEnabled(false);
        }
    }

    /**
     * A non-null address shows the box, keeps the address in the tag for sendClicked and labels it
     * "title (address)". A null address hides and unchecks the box so it never counts as chosen.
     */
    private void setupCheckbox(CheckBox cb, String value, String title) {
        if (value != null) {
            cb.setVisibility(View.VISIBLE);
            cb.setTag(value);
            cb.setChecked(false);
            cb.setText(title + " (" + value + ")");
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setSendButtonState();
                }
            });
        } else {
            cb.setVisibility(View.GONE);
            cb.setChecked(false);
        }
    }

    public static final int RESULT_ERROR = 100;

    public static final String JOB_ID = "job_id";
    public static final String MODE = "mode";

    public void sendClicked(View view) {
        StringBuilder emailsBuilder = new StringBuilder();

        if (cbBillingContact.isEnabled() && cbBillingContact.isChecked()) {
            emailsBuilder.append(cbBillingContact.getTag());
            emailsBuilder.append(",");
        }

        if (cbDeliveryContact.isEnabled() && cbDeliveryContact.isChecked()) {
            emailsBuilder.append(cbDeliveryContact.getTag());
            emailsBuilder.append(",");
        }

        if (cbCustomContact.isChecked() && (!"".equals(txtCustomContact.getText().toString()))) {
            emailsBuilder.append(txtCustomContact.getText());
        }

        ConditionalLog.i(TAG, emailsBuilder.toString());

        // The listener gets Activity.RESULT_OK only after the insert succeeds; the dialog closes
        // either way.
        EmailUpdate emailUpdate = new EmailUpdate(activeJob._id, emailsBuilder.toString(), mode);
        try {
            Daos.get(EmailUpdate.class).create(emailUpdate);
            if (emailPickerDialogListener != null) emailPickerDialogListener.onEmailPickerFinished(Activity.RESULT_OK);
        } catch (SQLException e) {
            if (getActivity() instanceof EmailPickerDialogListener && emailPickerDialogListener != null) {
                emailPickerDialogListener.onEmailPickerFinished(RESULT_ERROR);
            }
        }

        dismiss();
    }

    public interface EmailPickerDialogListener {
        void onEmailPickerFinished(int result);
    }
}
