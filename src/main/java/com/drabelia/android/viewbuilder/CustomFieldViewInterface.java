/*
 * Contract for a custom field view that exposes its current value as a plain Object.
 */
package com.drabelia.android.viewbuilder;

public interface CustomFieldViewInterface {
    public Object getValue();
}
