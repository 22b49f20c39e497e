/*
 * Turns a stored hazard field value into text for read-only display.
 */
package com.drabelia.android.ui.osh;

import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.model.HazardField;

import org.apache.commons.lang3.StringUtils;

public class HazardFieldDisplayValue {

    public static String getForReadOnly(HazardField hazardField) {
        if (StringUtils.isEmpty(hazardField.value)) {
            return "";
        }

        // Only the exact lowercase "true" and "false" of boolean fields become the localized yes
        // and no strings; anything else, for example "TRUE", is shown as stored.
        if ("boolean".equals(hazardField.type)) {
            if ("true".equals(hazardField.value)) {
                return App.get().getString(R.string.boolean_yes);
            } else if ("false".equals(hazardField.value)) {
                return App.get().getString(R.string.boolean_no);
            }
        }

        return hazardField.value;
    }
}
