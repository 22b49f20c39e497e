/*
 * Saves the fragment's three @State fields into a state Bundle and reads them back, so an open
 * edit survives recreation.
 */
package com.drabelia.android.ui.osh;

import android.os.Bundle;

import com.drabelia.android.model.HazardSignature;

import icepick.Injector;

public class EditHazardSignatureFragment$$Icepick<T extends EditHazardSignatureFragment> extends Injector.Object<T> {
  /**
   * Keys are namespaced by the string given to the helper, so they cannot clash with other entries
   * in the same Bundle.
   */
  private static final Injector.Helper H = new Injector.Helper("com.drabelia.android.ui.osh.EditHazardSignatureFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means a fresh start, and the fields keep their defaults.
    if (state == null) return;
    target.hazardSignatureId = H.getString(state, "hazardSignatureId");
    target.hazardSignature = (HazardSignature) H.getParcelable(state, "hazardSignature");
    target.isNew = H.getBoolean(state, "isNew");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "hazardSignatureId", target.hazardSignatureId);
    H.putParcelable(state, "hazardSignature", target.hazardSignature);
    H.putBoolean(state, "isNew", target.isNew);
  }
}
