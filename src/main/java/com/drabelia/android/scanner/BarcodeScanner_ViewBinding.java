/*
 * Looks up the scanner screen's viewfinder, last-scan text and toolbar views under a root view and
 * assigns them to the BarcodeScanner's fields; unbind nulls those fields and may be called only
 * once.
 */
package com.drabelia.android.scanner;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public final class BarcodeScanner_ViewBinding implements Unbinder {
    private BarcodeScanner target;

    @UiThread
    public BarcodeScanner_ViewBinding(BarcodeScanner target) {
        // Searches from the window's decor view, so the layout must already be set or the required
        // lookups fail.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BarcodeScanner_ViewBinding(BarcodeScanner target, View source) {
        this.target = target;

        target.viewfinderView = Utils.findRequiredViewAsType(source, R.id.viewfinder_view, "field 'viewfinderView'", ViewfinderView.class);
        target.lastScannedView = Utils.findRequiredViewAsType(source, R.id.last_scan_view, "field 'lastScannedView'", TextView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, com.drabelia.nestegg.android.R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        BarcodeScanner target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes any later unbind call throw above.
        this.target = null;

        target.viewfinderView = null;
        target.lastScannedView = null;
        target.toolbar = null;
    }
}
