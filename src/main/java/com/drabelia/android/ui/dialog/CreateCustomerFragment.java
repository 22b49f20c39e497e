/*
 * A dialog that collects a new customer's name, notes, and separate billing and delivery contacts,
 * then hands a NewCustomer to the registered listener. Each address label stores its
 * LocationAttributes in its view tag. The tag is filled from SelectLocationActivity results and
 * read back when the customer is built, so the tag, not the label text, decides the saved address
 * and coordinates. setCustomer may run before or after the view exists. Create checks the name,
 * builds the customer and dismisses. Delete only notifies the listener and dismisses.
 */
package com.drabelia.android.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.R;
import com.drabelia.android.model.LocationAttributes;
import com.drabelia.android.model.NewCustomer;
import com.drabelia.android.ui.SelectLocationActivity;

public class CreateCustomerFragment extends VworkDialogFragment {

    /**
     * onActivityResult uses these request codes to decide which label receives the returned
     * location.
     */
    public static final int REQUEST_CODE_DELIVERY_LOCATION_REQUESTED = 10001;
    public static final int REQUEST_CODE_BILLING_LOCATION_REQUESTED = 10002;


    @BindView(R.id.create_customer_customer_name) EditText customerName;
    @BindView(R.id.create_customer_customer_notes) EditText customerNotes;

    @BindView(R.id.create_customer_customer_billing_contact_address_button) ImageButton customerBillingAddressButton;
    @BindView(R.id.create_customer_customer_billing_contact_address_description) TextView customerBillingAddress;
    @BindView(R.id.create_customer_customer_billing_contact_email) EditText customerBillingEmail;
    @BindView(R.id.create_customer_customer_billing_contact_first_name) EditText customerBillingFirstName;
    @BindView(R.id.create_customer_customer_billing_contact_last_name) EditText customerBillingLastName;
    @BindView(R.id.create_customer_customer_billing_contact_phone) EditText customerBillingPhone;
    @BindView(R.id.create_customer_customer_billing_contact_fax) EditText customerBillingFax;
    @BindView(R.id.create_customer_customer_billing_contact_mobile) EditText customerBillingMobile;

    @BindView(R.id.create_customer_customer_delivery_contact_address_button) ImageButton customerDeliveryAddressButton;
    @BindView(R.id.create_customer_customer_delivery_contact_address_description) TextView customerDeliveryAddress;
    @BindView(R.id.create_customer_customer_delivery_contact_email) EditText customerDeliveryEmail;
    @BindView(R.id.create_customer_customer_delivery_contact_first_name) EditText customerDeliveryFirstName;
    @BindView(R.id.create_customer_customer_delivery_contact_last_name) EditText customerDeliveryLastName;
    @BindView(R.id.create_customer_customer_delivery_contact_phone) EditText customerDeliveryPhone;
    @BindView(R.id.create_customer_customer_delivery_contact_fax) EditText customerDeliveryFax;
    @BindView(R.id.create_customer_customer_delivery_contact_mobile) EditText customerDeliveryMobile;

    @BindView(R.id.create_customer_create_button) Button createCustomerButton;
    @BindView(R.id.create_customer_delete_button) Button deleteCustomerButton;
    @BindView(R.id.create_customer_copy_address_button) View copyAddressButton;
    private CustomerCreatedListener listener;
    /**
     * Holds the customer given to setCustomer or built on create; onCreateView uses it to prefill
     * the fields.
     */
    private NewCustomer customer;


    /**
     * Both callbacks fire just before the dialog dismisses and are skipped when no listener is
     * set.
     */
    public interface CustomerCreatedListener {
        void onCustomerCreated(NewCustomer customer);

        void onNewCustomerDeleted();
    }

    public void setOnCustomerCreatedListener(CustomerCreatedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_customer_fragment, container, false);
        getDialog().setTitle(getString(R.string.create_customer_title));

        // Must run before any field is touched; populateFields treats a null customerName as "not
        // bound yet".
        ButterKnife.bind(this, v);

        // Labels start empty, so a customer without addresses shows blank rather than layout text.
        customerDeliveryAddress.setText("");
        customerBillingAddress.setText("");

        createCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAndReturnCustomer();
            }
        });

        deleteCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAndDeleteCustomer();
            }
        });

        customerDeliveryAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
                // The current tag is passed as initial_location so the picker can open at the
                // existing choice.
                if (customerDeliveryAddress.getTag() != null) {
                    intent.putExtra("initial_location", (LocationAttributes) customerDeliveryAddress.getTag());
                }
                startActivityForResult(intent, REQUEST_CODE_DELIVERY_LOCATION_REQUESTED);
            }
        });

        customerBillingAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
                if (customerBillingAddress.getTag() != null) {
                    intent.putExtra("initial_location", (LocationAttributes) customerBillingAddress.getTag());
                }
                startActivityForResult(intent, REQUEST_CODE_BILLING_LOCATION_REQUESTED);
            }
        });

        copyAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyAddress();
            }
        });

        // When setCustomer ran before the view existed, this is where its values finally reach the
        // fields.
        populateFields(customer);

        return v;
    }

    private void finishAndDeleteCustomer() {
        if (listener != null) {
            listener.onNewCustomerDeleted();
        }
        // Dismisses even without a listener, so the dialog always closes on delete.
        getDialog().dismiss();
    }

    public void setCustomer(NewCustomer customer) {
        // A null customer is ignored, and the previously set customer stays.
        if (customer == null)
            return; // do nothing

        this.customer = customer;
        // Has no effect until the view is bound; onCreateView repeats the call later.
        populateFields(this.customer);
    }

    /**
     * Null becomes an empty string, so stale text from a previous customer is cleared.
     */
    private void setText(TextView t, String text) {
        if (text == null)
            t.setText("");
        else
            t.setText(text);
    }

    private void populateFields(NewCustomer customer) {
        if (customerName == null || customer == null) {
            return; // do nothing
        }
        setText(customerName, customer.name);
        setText(customerNotes, customer.notes);
        setText(customerBillingEmail, customer.billing_email);
        setText(customerBillingAddress, customer.billing_location_address);
        setText(customerBillingMobile, customer.billing_mobile);
        setText(customerBillingFirstName, customer.billing_first_name);
        setText(customerBillingLastName, customer.billing_last_name);
        setText(customerBillingPhone, customer.billing_phone);
        setText(customerBillingFax, customer.billing_fax);
        setText(customerDeliveryEmail, customer.delivery_email);
        setText(customerDeliveryAddress, customer.delivery_location_address);
        setText(customerDeliveryMobile, customer.delivery_mobile);
        setText(customerDeliveryFirstName, customer.delivery_first_name);
        setText(customerDeliveryLastName, customer.delivery_last_name);
        setText(customerDeliveryPhone, customer.delivery_phone);
        setText(customerDeliveryFax, customer.delivery_fax);
        // The tag is set only when both latitude and longitude are present. An address with no
        // coordinates shows as text, but leaves the tag null, so finishAndReturnCustomer then
        // saves all three billing location fields as null.
        if (customer.billing_location_lat != null && customer.billing_location_lon != null) {
            customerBillingAddress.setTag(new LocationAttributes(customer.billing_location_lat, customer.billing_location_lon, customer.billing_location_address));
        } else {
            customerBillingAddress.setTag(null);
        }
        if (customer.delivery_location_lat != null && customer.delivery_location_lon != null) {
            customerDeliveryAddress.setTag(new LocationAttributes(customer.delivery_location_lat, customer.delivery_location_lon, customer.delivery_location_address));
        } else {
            customerDeliveryAddress.setTag(null);
        }
    }

    private void finishAndReturnCustomer() {
        // Only an exactly empty name is rejected; "  " passes because the text is not trimmed.
        if ("".equals(customerName.getText().toString())) {
            Toast.makeText(getActivity(), R.string.create_customer_no_customer_name, Toast.LENGTH_SHORT).show();
            customerName.requestFocus();
            return;
        }
        // Without a listener the dialog closes without building a customer, so the customer field
        // keeps its earlier value.
        if (listener == null) {
            getDialog().dismiss();
            return;
        }

        // A new object replaces any customer from setCustomer, and third_party_id is explicitly
        // null.
        customer = new NewCustomer();
        customer.third_party_id = null;
        // Empty boxes give "" rather than null for every text field read here.
        customer.name = customerName.getText().toString();
        customer.notes = customerNotes.getText().toString();
        customer.billing_email = customerBillingEmail.getText().toString();
        customer.billing_fax = customerBillingFax.getText().toString();
        customer.billing_first_name = customerBillingFirstName.getText().toString();
        customer.billing_last_name = customerBillingLastName.getText().toString();
        customer.billing_phone = customerBillingPhone.getText().toString();
        customer.billing_mobile = customerBillingMobile.getText().toString();

        // A null tag nulls the coordinates and the address together, so the three billing location
        // fields are always set as a group.
        if (customerBillingAddress.getTag() == null) {
            customer.billing_location_lat = null;
            customer.billing_location_lon = null;
            customer.billing_location_address = null;
        } else {
            LocationAttributes l = (LocationAttributes) customerBillingAddress.getTag();
            customer.billing_location_lat = l.lat;
            customer.billing_location_lon = l.lng;
            customer.billing_location_address = l.formatted_address;
        }

        customer.delivery_email = customerDeliveryEmail.getText().toString();
        customer.delivery_fax = customerDeliveryFax.getText().toString();
        customer.delivery_first_name = customerDeliveryFirstName.getText().toString();
        customer.delivery_last_name = customerDeliveryLastName.getText().toString();
        customer.delivery_phone = customerDeliveryPhone.getText().toString();
        customer.delivery_mobile = customerDeliveryMobile.getText().toString();

        // Same all-or-nothing rule as billing, based on the delivery label's tag.
        if (customerDeliveryAddress.getTag() == null) {
            customer.delivery_location_lat = null;
            customer.delivery_location_lon = null;
            customer.delivery_location_address = null;
        } else {
            LocationAttributes l = (LocationAttributes) customerDeliveryAddress.getTag();
            customer.delivery_location_lat = l.lat;
            customer.delivery_location_lon = l.lng;
            customer.delivery_location_address = l.formatted_address;
        }

        if (listener != null) {
            listener.onCustomerCreated(customer);
        }
        getDialog().dismiss();
    }

    /**
     * Copies one way, delivery to billing, overwriting any billing entries. The tag is copied too,
     * so the billing coordinates follow the delivery choice.
     */
    private void copyAddress() {
        customerBillingAddress.setText(customerDeliveryAddress.getText());
        customerBillingAddress.setTag(customerDeliveryAddress.getTag());
        customerBillingEmail.setText(customerDeliveryEmail.getText());
        customerBillingFax.setText(customerDeliveryFax.getText());
        customerBillingFirstName.setText(customerDeliveryFirstName.getText());
        customerBillingLastName.setText(customerDeliveryLastName.getText());
        customerBillingMobile.setText(customerDeliveryMobile.getText());
        customerBillingPhone.setText(customerDeliveryPhone.getText());
    }

    /**
     * Results other than RESULT_OK, such as a cancelled picker, leave both labels and tags
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_DELIVERY_LOCATION_REQUESTED) {
                customerDeliveryAddressSelected(intent);
            } else if (requestCode == REQUEST_CODE_BILLING_LOCATION_REQUESTED) {
                customerBillingAddressSelected(intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reads the "location" extra. The label shows its toString while the tag keeps the object for
     * finishAndReturnCustomer.
     */
    public void customerBillingAddressSelected(Intent data) {
        // TODO show the address as HTML
        LocationAttributes location = (LocationAttributes) data.getParcelableExtra("location");
        customerBillingAddress.setTag(location);
        customerBillingAddress.setText(location.toString());
    }

    /**
     * Same as the billing handler but for the delivery label, which finishAndReturnCustomer reads
     * for the delivery fields.
     */
    public void customerDeliveryAddressSelected(Intent data) {
        // TODO show the address as HTML
        LocationAttributes location = (LocationAttributes) data.getParcelableExtra("location");
        customerDeliveryAddress.setTag(location);
        customerDeliveryAddress.setText(location.toString());
    }

}
