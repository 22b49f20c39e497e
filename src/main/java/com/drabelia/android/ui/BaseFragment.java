/*
 * Records each lifecycle stage of any subclassing fragment as a VWLog custom key. The key names
 * the stage and the value is the concrete subclass's simple name.
 */
package com.drabelia.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drabelia.android.util.VWLog;

public class BaseFragment extends Fragment {


  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getClass().getSimpleName();
    // getClass() gives the runtime subclass, so the value names the concrete fragment rather than
    // BaseFragment.
    VWLog.setCustomKey("fragment_onCreate", getClass().getSimpleName());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    VWLog.setCustomKey("fragment_onCreateView", getClass().getSimpleName());
    // Only logs; the view still comes from the default Fragment implementation unless a subclass
    // overrides this.
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    VWLog.setCustomKey("fragment_onViewCreated", getClass().getSimpleName());
  }

  @Override
  public void onStart() {
    super.onStart();
    VWLog.setCustomKey("fragment_onStart", getClass().getSimpleName());
  }

  @Override
  public void onResume() {
    super.onResume();
    VWLog.setCustomKey("fragment_onResume", getClass().getSimpleName());
  }

  @Override
  public void onPause() {
    super.onPause();
    VWLog.setCustomKey("fragment_onPause", getClass().getSimpleName());
  }

  @Override
  public void onStop() {
    super.onStop();
    VWLog.setCustomKey("fragment_onStop", getClass().getSimpleName());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    VWLog.setCustomKey("fragment_onDestroy", getClass().getSimpleName());
  }

}
