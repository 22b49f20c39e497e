/*
 * Callback that reports which pick-list entry was chosen, by its index.
 */
package com.drabelia.android.ui.adapter;

public interface SearchablePickListItemsAdapterInterface {
    void onPickListItemSelected(int index);
}
