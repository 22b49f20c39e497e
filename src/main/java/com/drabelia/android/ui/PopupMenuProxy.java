/*
 * Wraps an Android PopupMenu behind a small menu-building interface. When the PopupMenu
 * constructor throws, the same calls keep working by storing items locally and showing them as an
 * AlertDialog list. Every public method branches on whether delegate is null: clear, add and
 * hasItems use either the menu or the items list, setOnItemClickListener wires the menu's click
 * callback, and show either opens the popup or builds the dialog from the stored titles. Callers
 * add items and set the listener before calling show. In both modes a click is reported as the
 * item id that was given to add.
 */
package com.drabelia.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuProxy {

    /**
     * Null when the PopupMenu constructor threw; each method checks it to choose between the menu
     * and the items list.
     */
    private PopupMenu delegate;
    private OnPopupProxyClickListener listener;
    // Only used when no PopupMenu could be created, to build a list dialog instead
    private List<ItemData> items = new ArrayList<>();
    private final Context context;

    public interface OnPopupProxyClickListener {
        void onItemClicked(int itemId);
    }

    public PopupMenuProxy(Context context, View anchor) {
        this.context = context;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The gravity argument needs API 19 (KITKAT), so older devices get the
                // two-argument constructor with default placement.
                delegate = new PopupMenu(context, anchor, Gravity.TOP);
            } else {
                delegate = new PopupMenu(context, anchor);
            }
        } catch(Exception mex) {
            // Fall back to a list dialog when the popup menu can't be created.
            delegate = null;
        }
    }

    public void clear() {
            if (delegate != null)
            {
                delegate.getMenu().clear();
            }
            else {
                items.clear();
            }
    }

    public void add(int groupId, int itemId, int order, int titleRes) {
        if (delegate != null) {
            delegate.getMenu().add(groupId, itemId, order, titleRes);
        } else {
            // In fallback mode only the title resource and itemId are read later: show resolves
            // the title with the context and reports itemId on click.
            items.add(new ItemData(groupId, itemId, order, titleRes));
        }
    }

    public void setOnItemClickListener(OnPopupProxyClickListener listener) {
        this.listener = listener;
        if (delegate != null) {
            delegate.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (PopupMenuProxy.this.listener != null) {
                        PopupMenuProxy.this.listener.onItemClicked(item.getItemId());
                    }
                    // Returning true marks the click as handled even when no listener is set.
                    return true;
                }
            });
        } else {
            this.listener = listener;
        }
    }

    public void show() {
        if (delegate != null) {
            delegate.show();
        } else {
            CharSequence[] rawOptions = new CharSequence[items.size()];
            for(int index = 0; index < items.size(); index ++ ) {
                rawOptions[index] = context.getString(items.get(index).titleRes);
            }
            // Dialog rows are built in the same order as items, so the which index passed to
            // onClick maps straight back to the stored item.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setItems(rawOptions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener == null) {
                                return;
                            }
                            ItemData storedItem = items.get(which);
                            listener.onItemClicked(storedItem.itemId);
                        }
                    });

            builder.setTitle(null);
            builder.show();
        }
    }

    public boolean hasItems() {
        if (delegate == null) {
            return items != null && items.size() > 0;
        } else {
            return delegate.getMenu().size() > 0;
        }
    }

    private class ItemData {
        public int groupId;
        public int itemId;
        public int order;
        public int titleRes;

        private ItemData(int groupId, int itemId, int order, int titleRes) {
            this.groupId = groupId;
            this.itemId = itemId;
            this.order = order;
            this.titleRes = titleRes;
        }
    }
}
