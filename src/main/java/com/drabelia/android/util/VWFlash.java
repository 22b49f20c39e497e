package com.drabelia.android.util;

import androidx.annotation.NonNull;

import com.otaliastudios.cameraview.controls.Control;
import com.otaliastudios.cameraview.controls.Flash;

public enum VWFlash implements Control {

    /**
     * fromValue looks these numbers up, so changing them changes what stored values map to.
     */
    OFF(0),
    ON(1),
    AUTO(2),
    TORCH(3);

    static final VWFlash DEFAULT = OFF;

    private int value;

    VWFlash(int value) {
        this.value = value;
    }

    int value() {
        return value;
    }

    @NonNull
    static VWFlash fromValue(int value) {
        VWFlash[] facings = values();
        for (VWFlash action : facings) {
            if (action.value() == value) return action;
        }
        // An unknown number falls back to OFF, not to an exception.
        return DEFAULT;
    }

    /**
     * Converts a VWFlash object to its Flash equivalent.
     *
     * @return a Flash object
     */
    Flash toFlash() {
        if (this == ON) {
            return Flash.ON;
        } else if (this == OFF) {
            return Flash.OFF;
        }
        // TORCH has no separate mapping here and becomes Flash.AUTO.
        return Flash.AUTO;
    }

    /**
     * Converts a Flash object to its VWFlash equivalent.
     *
     * @param flash a Flash object
     * @return a VWFlash object
     */
    static VWFlash fromFlash(Flash flash) {
        if (flash == Flash.ON) {
            return ON;
        } else if (flash == Flash.OFF) {
            return OFF;
        }
        // Flash.TORCH and anything else map to AUTO, so this never returns TORCH.
        return AUTO;
    }
}
