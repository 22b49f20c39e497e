/*
 * Saves EditHazardFragment's three @State fields into a Bundle and restores them under the same
 * three keys.
 */
package com.drabelia.android.ui.osh;

import android.os.Bundle;

import com.drabelia.android.model.Hazard;

import icepick.Injector;

public class EditHazardFragment$$Icepick<T extends EditHazardFragment> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.drabelia.android.ui.osh.EditHazardFragment$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so the fields keep their current values.
    if (state == null) return;
    target.hazardId = H.getString(state, "hazardId");
    target.hazard = H.getParcelable(state, "hazard");
    target.isNew = H.getBoolean(state, "isNew");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "hazardId", target.hazardId);
    H.putParcelable(state, "hazard", target.hazard);
    H.putBoolean(state, "isNew", target.isNew);
  }
}
