/*
 * Lets a shift panel reach its host's FragmentManager to show and find dialogs.
 */
package com.drabelia.android.ui;

import androidx.fragment.app.FragmentManager;

public interface ShiftContainer {
    FragmentManager getContainerFragmentManager();
}
