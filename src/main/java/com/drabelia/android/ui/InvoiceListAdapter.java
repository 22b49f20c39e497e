/*
 * Supplies list rows for invoice or quote line items, reusing each row's views through a holder
 * stored in the row's tag. For every row it formats description, quantities and price from the
 * LineItem. It queries the LineItemUpdate table by the item's remote_id to decide whether the row
 * shows nothing, a tappable not-synced indicator or a progress spinner. Delete clicks go to a
 * listener with the row position. The items and syncingItems lists are stored as passed and read
 * on every draw, so a caller that changes them must call refresh.
 */
package com.drabelia.android.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.LineItem;
import com.drabelia.android.model.LineItemUpdate;
import com.drabelia.android.service.SingleSendService;
import com.drabelia.android.service.SingleSendService2;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class InvoiceListAdapter extends BaseAdapter {

    /**
     * Stored as passed to the constructor, so changes the caller makes appear after refresh.
     */
    List<LineItem> items;

    LayoutInflater inflater;

    private final Context context;

    String currency;
    DecimalFormat twoDecimals;
    DecimalFormat twoDecimalsCurrency;

    /**
     * Chooses the requested quantity over the actual one, and hides the separate
     * requested-quantity line.
     */
    private final boolean isQuote;

    /**
     * Selects "has been populated" or "will be populated" wording for duration and distance rows.
     */
    private final boolean jobIsComplete;

    /**
     * These line items are currently being synced; show a spinner instead of the "not synced"
     * indicator.
     */
    List<LineItem> syncingItems;

    OnDeleteButtonClickedListener onDeleteButtonClickedListener;

    /**
     * Together with the item's worker permissions, this decides whether the delete button is
     * shown.
     */
    private boolean lineItemsEditable;

    public interface OnDeleteButtonClickedListener {
        void onListItemDeleteClicked(int position);
    }

    public InvoiceListAdapter(Context context, ArrayList<LineItem> items, String currency,
                              OnDeleteButtonClickedListener onDeleteButtonClickedListener, boolean lineItemsEditable, boolean isQuote,
                              boolean jobIsComplete, ArrayList<LineItem> syncingItems) {
        this.items = items;
        this.context = context;
        this.currency = currency;
        this.onDeleteButtonClickedListener = onDeleteButtonClickedListener;
        this.lineItemsEditable = lineItemsEditable;
        this.isQuote = isQuote;
        this.jobIsComplete = jobIsComplete;
        this.syncingItems = syncingItems;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Quantities show at most two decimals with trailing zeros dropped, e.g. 1.50 gives "1.5"
        // and 2 gives "2".
        twoDecimals = new DecimalFormat("#,##0.##");
        // Money always shows two decimals with grouping, e.g. 1234.5 gives "1,234.50" and 3 gives
        // "3.00".
        twoDecimalsCurrency = new DecimalFormat("#,##0.00");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LineItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // items without an id fall back to their hashcode
        if (items.get(i).id == 0) {
            return items.get(i).hashCode();
        } else {
            return items.get(i).id;
        }
    }

    /**
     * Call after changing items or syncingItems; getView reads both lists each time a row is
     * drawn.
     */
    public void refresh() {
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int finalPosition, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Recycled rows keep the state of whichever item they last showed, so the code below sets
        // each visibility and listener in both branches of its condition.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.invoice_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final LineItem item = items.get(finalPosition);
        // One query per row drawn; on SQLException the list stays null, which the sync check below
        // treats as not synced.
        List lineItemUpdates = null;
        try {
            lineItemUpdates = Daos.get(LineItemUpdate.class).queryForEq("remote_id", item.remote_id);
        } catch (SQLException e) {
            lineItemUpdates = null;
        }

        holder.itemNotSynced.setText(context
                .getString(R.string.invoice_item_not_synced_with_server,
                        context.getString(R.string.app_name)));

        holder.description.setText(Html.fromHtml(context.getString(
                R.string.invoice_code_description,
                (item.code == null ? "" : item.code),
                item.description
        )));
        holder.description.setTag(item);

        // Quotes display the requested quantity here; invoices display the actual quantity and,
        // just below, the requested one.
        double quantity = isQuote ? item.requested_quantity : item.actual_quantity;
        holder.quantity.setText(context.getString(
                R.string.invoice_line_item_actual_quantity,
                twoDecimals.format(quantity),
                currency,
                twoDecimalsCurrency.format(item.unit_cost)
        ));

        if (isQuote) {
            holder.requested_quantity.setVisibility(View.GONE);
        } else {
            holder.requested_quantity.setText(
                    context.getString(
                            R.string.invoice_line_item_requested_quantity,
                            twoDecimals.format(item.requested_quantity)
                    )
            );
        }

        // worker_permissions is read with contains directly, so it must be non-null for every
        // item.
        if (lineItemsEditable && !item.worker_permissions.contains("read_only")) {
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDeleteButtonClickedListener != null) {
                        // Reports the position this row was bound for; the listener looks the item
                        // up itself.
                        onDeleteButtonClickedListener.onListItemDeleteClicked(finalPosition);
                    }
                }
            });
            holder.delete.setVisibility(View.VISIBLE);
        } else {
            //delete item not present if user has read-only permission
            holder.delete.setVisibility(View.GONE);
            // Clearing the listener stops a recycled row from keeping the delete action of an
            // editable item.
            holder.delete.setOnClickListener(null);
        }

        // The currency string is prefixed with no space, e.g. "$" and 12.5 give "$12.50".
        holder.price.setText(currency + twoDecimalsCurrency.format(item.getLinePrice(isQuote)));

        // if not synced, show the "not synced" indicator or the sync progress
        if (item.remote_id != null && lineItemUpdates != null && lineItemUpdates.size() <= 0) {
            holder.syncProgress.setVisibility(View.GONE);
            holder.notSynced.setVisibility(View.GONE);
        } else {
            holder.notSynced.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the indicator requests an ordered job update sync, through
                            // the newer service or an intent to the older one, as the preference
                            // decides.
                            boolean useVersion2 = new PrefsHelper(context).isSyncVersion2();
                            if (useVersion2) {
                                SingleSendService2.doSync(SingleSendService2.SendType.ORDERED_JOB_UPDATE, -1);
                            } else {
                                Intent syncLineItemsIntent = new Intent(context, SingleSendService.class);
                                syncLineItemsIntent.putExtra("actionType",
                                        "com.drabelia.android.SingleSendService.OrderedJobUpdateSender"
                                );
                                context.startService(syncLineItemsIntent);
                            }
                        }
                    }
            );

            // contains relies on LineItem equality; items being synced get a spinner instead of
            // the indicator.
            if (syncingItems.contains(item)) {
                holder.syncProgress.setVisibility(View.VISIBLE);
                holder.notSynced.setVisibility(View.GONE);
            } else {
                holder.notSynced.setVisibility(View.VISIBLE);
                holder.syncProgress.setVisibility(View.GONE);
            }
        }

        // A duration flag wins over a distance flag when both are set.
        if(item.duration_line_item) {
            holder.autocompletedItem.setVisibility(View.VISIBLE);
            holder.autoCompletedItemImage.setImageResource(R.drawable.ic_timelapse_grey600_18dp);
            if (this.jobIsComplete) {
                holder.autoCompletedItemText.setText(R.string.invoice_item_duration_has_been_populated);
            } else {
                holder.autoCompletedItemText.setText(R.string.invoice_item_duration_will_be_populated);
            }
        } else if(item.distance_line_item) {
            holder.autocompletedItem.setVisibility(View.VISIBLE);
            holder.autoCompletedItemImage.setImageResource(R.drawable.ic_directions_grey600_18dp);
            if (this.jobIsComplete) {
                holder.autoCompletedItemText.setText(R.string.invoice_item_distance_has_been_populated);
            } else {
                holder.autoCompletedItemText.setText(R.string.invoice_item_distance_will_be_populated);
            }
        } else {
            // Just a normal line item
            holder.autocompletedItem.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        public ImageView delete;
        public TextView description;
        public TextView quantity;
        public TextView requested_quantity;
        public TextView itemNotSynced;
        public TextView price;
        public ViewGroup notSynced;
        public ViewGroup syncProgress;

        // currently only shown for special line item types
        public ViewGroup autocompletedItem;
        public TextView autoCompletedItemText;
        public ImageView autoCompletedItemImage;

        public ViewHolder(View convertView) {
            description = (TextView) convertView.findViewById(R.id.invoice_item_description);
            quantity = (TextView) convertView.findViewById(R.id.invoice_item_actual_quantity);
            requested_quantity = (TextView) convertView.findViewById(R.id.invoice_item_requested_quantity);
            price = (TextView) convertView.findViewById(R.id.invoice_item_price);

            delete = (ImageView) convertView.findViewById(R.id.invoice_item_delete);
            itemNotSynced = (TextView) convertView.findViewById(R.id.item_not_synced);
            notSynced = (ViewGroup) convertView.findViewById(R.id.invoice_item_not_synced);
            syncProgress = (ViewGroup) convertView.findViewById(R.id.item_sync_progress);

            autocompletedItem = (ViewGroup) convertView.findViewById(R.id.invoice_item_automatically_updated_item_container);
            autoCompletedItemText = (TextView) convertView.findViewById(R.id.invoice_item_automatically_updated_item_text);
            autoCompletedItemImage = (ImageView) convertView.findViewById(R.id.invoice_item_automatically_updated_item_image);
        }
    }
}
