/*
 * Shows one invoice line item (code, description, requested and actual quantity, price, notes) in
 * a dialog, as editable fields or as read-only text depending on item.worker_permissions and on
 * quote mode. onCreate settles the item from saved state, from the arguments, or as a new default
 * item. onCreateView binds the views and fills them with populateFields. Accept validates the
 * fields, copies them back with updateItemFromFields, and reports the item to the listener as
 * created or edited. Saving state also copies the fields back first, so a recreated dialog shows
 * the user's pending edits.
 */
package com.drabelia.android.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.R;
import com.drabelia.android.launcher.InstallManager;
import com.drabelia.android.model.LineItem;
import com.drabelia.android.ui.dialog.VworkDialogFragment;
import com.drabelia.android.util.Util;
import com.drabelia.android.util.VWCustomEvent;
import com.drabelia.android.util.VWLog;

import java.util.ArrayList;
import java.util.List;

public class LineItemEditor extends VworkDialogFragment {
    /**
     * The extra data key used to store/retrieve the invoice item.
     */
    public static final String KEY_INVOICE_ITEM = "invoice_item";
    /**
     * Argument flag read in onCreate and populateFields. In quote mode a new item defaults
     * requested quantity to 1 and the actual-quantity row is hidden.
     */
    private static final String KEY_IS_QUOTE = "LineItemEditor.is_quote";

    @BindView(R.id.line_item_unknown_permission)
    TextView unknown_permission;

    @BindView(R.id.line_item_actual_quantity_label)
    TextView actualQuantityLabel;

    @BindView(R.id.line_item_actual_quantity_container)
    ViewGroup actualQuantityContainer;

    @BindView(R.id.line_item_code)
    EditText code;

    @BindView(R.id.line_item_description)
    EditText description;

    @BindView(R.id.line_item_requested_quantity)
    EditText requestedQuantity;

    @BindView(R.id.line_item_actual_quantity)
    EditText actualQuantity;

    @BindView(R.id.line_item_price)
    EditText price;

    @BindView(R.id.line_item_ro_code)
    TextView codeRO;

    @BindView(R.id.line_item_ro_description)
    TextView descriptionRO;

    @BindView(R.id.line_item_ro_requested_quantity)
    TextView requestedQuantityRO;

    @BindView(R.id.line_item_ro_actual_quantity)
    TextView actualQuantityRO;

    @BindView(R.id.line_item_ro_price)
    TextView priceRO;

    @BindView(R.id.line_item_editor_accept_button)
    Button acceptButton;

    @BindView(R.id.line_item_editor_cancel_button)
    Button cancelButton;

    @BindView(R.id.line_item_notes)
    EditText notes;

    @BindView(R.id.line_item_ro_notes)
    TextView notesRO;

    /**
     * The item this fragment works on. Views are filled from it once per view, and it is written
     * back from the views before accept and before saving state, so it is the single source used
     * on restore.
     */
    private LineItem item;
    /**
     * Not part of the saved state, so a recreated fragment has no listener until the owner sets
     * one again. With none, accept still updates the item and dismisses.
     */
    private OnLineItemChangedListener onLineItemChangedListener;

    /**
     * Get the {@link OnLineItemChangedListener} for this line item editor.
     *
     * @return The listener called when line items are created or edited.
     */
    public OnLineItemChangedListener getOnLineItemChangedListener() {
        return onLineItemChangedListener;
    }

    /**
     * Set the {@link OnLineItemChangedListener} for this line item editor.
     *
     * @param onLineItemChangedListener The listener called when line items are created or edited.
     */
    public void setOnLineItemChangedListener(OnLineItemChangedListener onLineItemChangedListener) {
        this.onLineItemChangedListener = onLineItemChangedListener;
    }

    /**
     * Creates a new editor for creating a single Invoice line item.
     *
     * @return A new instance of the editor.
     */
    public static LineItemEditor getInstance(final boolean isQuote) {
        // No item argument is stored, so onCreate builds a fresh LineItem with a default quantity
        // of 1 and full edit permission.
        LineItemEditor result = new LineItemEditor();
        Bundle b = new Bundle();
        b.putBoolean(KEY_IS_QUOTE, isQuote);

        result.setArguments(b);

        return result;
    }

    /**
     * Creates a new editor for the specified line item.
     *
     * @param item The line item to edit.
     * @return A new instance of the editor.
     */
    public static LineItemEditor getInstance(final LineItem item, final boolean isQuote) {
        LineItemEditor result = new LineItemEditor();
        Bundle b = new Bundle();
        b.putBoolean(KEY_IS_QUOTE, isQuote);
        b.putParcelable(LineItemEditor.KEY_INVOICE_ITEM, item);

        result.setArguments(b);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority because it holds edits made before recreation. With no saved
        // state, an item already held by this instance is kept, and only otherwise are the
        // arguments read.
        if (savedInstanceState != null) {
            item = savedInstanceState.getParcelable(LineItemEditor.KEY_INVOICE_ITEM);
        } else if (item == null) {
            if (getArguments() != null) {
                item = getArguments().getParcelable(LineItemEditor.KEY_INVOICE_ITEM);
            }

            // Example: a new quote item starts with requested_quantity 1 and actual_quantity
            // untouched, while a new non-quote item gets actual_quantity 1 instead.
            if (item == null) {
                item = new LineItem();
                if (getArguments().getBoolean(KEY_IS_QUOTE)) {
                    item.requested_quantity = 1;
                } else {
                    item.actual_quantity = 1;
                }
                // new line items are always editable
                item.worker_permissions = "edit_all";
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // persist the item
        updateItemFromFields();
        // The fields are copied into item first so text typed but not yet accepted survives
        // recreation. This reads the bound views, so it relies on onCreateView having run.
        outState.putParcelable(LineItemEditor.KEY_INVOICE_ITEM, item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_line_item_editor, container, false);

        // Title choice: id 0 marks an item not yet saved ("new"). Otherwise read_only gets the
        // plain title and every other permission gets the edit title.
        if (item.id == 0) {
            getDialog().setTitle(getResources().getString(R.string.title_line_item_editor_new));
        } else if ("read_only".equals(item.worker_permissions)) {
            getDialog().setTitle(getResources().getString(R.string.title_line_item_editor));
        } else {
            getDialog().setTitle(getResources().getString(R.string.title_line_item_editor_edit));
        }

        // Binding must come before the filters, listeners and populateFields below, because they
        // all use the view fields.
        ButterKnife.bind(this, rootView);

        // The same filter, constructed with 8 and 2, limits input in all three numeric fields.
        requestedQuantity.setFilters(new InputFilter[]{new MoneyValueFilter(8, 2)});
        actualQuantity.setFilters(new InputFilter[]{new MoneyValueFilter(8, 2)});
        price.setFilters(new InputFilter[]{new MoneyValueFilter(8, 2)});

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first error is reported: its message is toasted and the view whose id
                // it carries is given focus.
                List<ValidateError> errors = validateFields();
                if (errors.size() == 0) {
                    updateItemFromFields();

                    // Callback to Activity when item is accepted
                    if (null != onLineItemChangedListener ) {
                        // An id of 0 marks an item that has not been saved, so it is reported as
                        // created; any other id is reported as edited. Each path logs its own
                        // analytics event first.
                        if( item.id == 0 ) {
                            VWLog.logToAnswers(new VWCustomEvent("Invoice Item Added")
                                    .putAccountId().putMethod("Manual"), getActivity());

                            onLineItemChangedListener.onItemCreated(item);
                        } else {
                            VWLog.logToAnswers(new VWCustomEvent("Invoice Item Edited")
                                    .putAccountId(), getActivity());
                            onLineItemChangedListener.onItemEdited(item);
                        }
                    }
                    // The dialog closes whether or not a listener was set.
                    getDialog().dismiss();
                } else {
                    Toast.makeText(getActivity(), errors.get(0).getMessage(), Toast.LENGTH_LONG).show();
                    View viewWithError = getView().findViewById(errors.get(0).getField());
                    if (null != viewWithError) {
                        viewWithError.requestFocus();
                    }
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // populate the fields with the select item, once per view, so a resume keeps the user's edits
        populateFields(item);

        return rootView;
    }

    private List<ValidateError> validateFields() {
        List<ValidateError> errors = new ArrayList<>();
        // The only rule is that code and description must not both be empty. The error carries the
        // code field's id, so focus goes there.
        if( TextUtils.isEmpty(code.getText()) && TextUtils.isEmpty(description.getText())) {
            errors.add(new ValidateError(code.getId(), getResources().getString(R.string.line_item_validate_must_enter_code_or_description)));
        }
        return errors;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read-only items keep the default keyboard behaviour; every other permission value forces
        // the soft keyboard open.
        if (!"read_only".equals(item.worker_permissions)) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void setEditorVisibility(final int visibility) {
        code.setVisibility(visibility);
        description.setVisibility(visibility);
        requestedQuantity.setVisibility(visibility);
        actualQuantity.setVisibility(visibility);
        price.setVisibility(visibility);
        notes.setVisibility(visibility);
    }

    private void setViewerVisibility(final int visibility) {
        codeRO.setVisibility(visibility);
        descriptionRO.setVisibility(visibility);
        requestedQuantityRO.setVisibility(visibility);
        actualQuantityRO.setVisibility(visibility);
        priceRO.setVisibility(visibility);
        notesRO.setVisibility(visibility);
    }

    /**
     * Both the editable and the read-only view get the same text, so whichever one the permission
     * branch makes visible shows the item's value. A null value becomes empty text.
     */
    private void setText(final EditText editText, final TextView textView, CharSequence value) {
        editText.setText(value == null ? "" : value);
        textView.setText(value == null ? "" : value);
    }

    /**
     * Populate visual elements with the data from the selected item.
     *
     * @param item The selected item to display and edit.
     */
    private void populateFields(LineItem item) {
        boolean isQuote = getArguments().getBoolean(KEY_IS_QUOTE);
        setText(code, codeRO, item.code);
        setText(description, descriptionRO, item.description);
        // Numbers are formatted with two decimals in the default locale; for example, a quantity
        // of 1 shows as 1.00 and a cost of 12.5 as 12.50.
        setText(requestedQuantity, requestedQuantityRO, String.format("%1.2f", item.requested_quantity));
        setText(actualQuantity, actualQuantityRO, String.format("%1.2f", item.actual_quantity));
        setText(price, priceRO, String.format("%1.2f", item.unit_cost));
        setText(notes, notesRO, item.notes);
        // Hidden by default and shown again only in the unrecognized-permission branch below.
        unknown_permission.setVisibility(View.GONE);

        // change visibility depending on the user's permissions to edit this item
        if ("edit_actual_quantity".equals(item.worker_permissions)) {
            // Both sub-branches start from all read-only views and swap in one editor. For a quote
            // only requested quantity is editable and the actual-quantity row is hidden; otherwise
            // only actual quantity is editable. Notes are editable in both cases.
            if (isQuote) {
                acceptButton.setVisibility(View.VISIBLE);
                setEditorVisibility(View.GONE);
                setViewerVisibility(View.VISIBLE);
                hideActualQuantity();
                requestedQuantityRO.setVisibility(View.GONE);
                requestedQuantity.setVisibility(View.VISIBLE);
                requestedQuantity.requestFocus();
            } else {
                acceptButton.setVisibility(View.VISIBLE);
                setEditorVisibility(View.GONE);
                setViewerVisibility(View.VISIBLE);
                actualQuantityRO.setVisibility(View.GONE);
                actualQuantity.setVisibility(View.VISIBLE);
                actualQuantity.requestFocus();
            }

            notes.setVisibility(View.VISIBLE);
            notesRO.setVisibility(View.GONE);
        } else if ("edit_all".equals(item.worker_permissions)) {
            // Full edit: every editor is shown and every read-only view hidden. The accept button
            // keeps whatever visibility the layout gives it.
            setEditorVisibility(View.VISIBLE);
            setViewerVisibility(View.GONE);
            if (isQuote) {
                hideActualQuantity();
            }
        } else if ("read_only".equals(item.worker_permissions)) {
            // There is no accept path here. Cancel is made focusable and focused because no editor
            // is visible to take focus.
            acceptButton.setVisibility(View.GONE);
            setEditorVisibility(View.GONE);
            setViewerVisibility(View.VISIBLE);
            if (isQuote) {
                hideActualQuantity();
            }
            cancelButton.setFocusable(true);
            cancelButton.setFocusableInTouchMode(true);
            cancelButton.requestFocus();
        } else {
            // Unrecognized permission value: show a tappable notice and otherwise treat the item
            // exactly like read_only.
            unknown_permission.setVisibility(View.VISIBLE);
            unknown_permission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unknown permission, so open Google Play to get an updated app
                    InstallManager.installPackage(view.getContext(), getString(R.string.google_play_uri));
                }
            });
            // Link color to ad_blue_dark color
            unknown_permission.setTextColor(getResources().getColor(R.color.ad_blue_dark));

            acceptButton.setVisibility(View.GONE);
            setEditorVisibility(View.GONE);
            setViewerVisibility(View.VISIBLE);
            if (isQuote) {
                hideActualQuantity();
            }
            cancelButton.setFocusable(true);
            cancelButton.setFocusableInTouchMode(true);
            cancelButton.requestFocus();
        }
    }

    private void hideActualQuantity() {
        actualQuantity.setVisibility(View.GONE);
        actualQuantityRO.setVisibility(View.GONE);
        actualQuantityLabel.setVisibility(View.GONE);
        actualQuantityContainer.setVisibility(View.GONE);
        // Drops the explicit next-focus target from requested quantity, so keyboard navigation
        // follows the default order once the actual-quantity row is gone.
        requestedQuantity.setNextFocusDownId(View.NO_ID);
    }

    /**
     * Update the invoice item with data from the appropriate visual objects.
     */
    private void updateItemFromFields() {
        // Every field is copied back, including those hidden or read-only under the current
        // permission, so they keep the text populateFields put in them. Numeric text goes through
        // Util.parseDoubleSafely.
        item.code = String.valueOf(code.getText());
        item.description = String.valueOf(description.getText());
        item.requested_quantity = Util.parseDoubleSafely(String.valueOf(requestedQuantity.getText()));
        item.actual_quantity = Util.parseDoubleSafely(String.valueOf(actualQuantity.getText()));
        item.unit_cost = Util.parseDoubleSafely(String.valueOf(price.getText()));
        item.notes = String.valueOf(notes.getText());
    }

    /**
     * Interface used to listen for creation and updates to Invoice line items.
     */
    public interface OnLineItemChangedListener {

        /**
         * Indicates an Invoice line item was created and should be maintained by the listener.
         *
         * @param item The line item that was created.
         */
        void onItemCreated(LineItem item);

        /**
         * Indicates an Invoice line item was modified and should be updated by the listener.
         *
         * @param item The line item that was modified.
         */
        void onItemEdited(LineItem item);
    }
}
