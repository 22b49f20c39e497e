/*
 * Picks a UI type for a custom field from the allowed set and hands the field to the matching
 * builder, returning its unlabelled view. The result is null for a null field or a HIDDEN type, so
 * callers must expect null. The host is passed only to builders that report edits or open dialogs.
 */
package com.drabelia.android.viewbuilder;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.model.CustomFieldBase.UiType;
import com.drabelia.android.ui.CustomFieldHost;

import java.util.Set;

public class CustomFieldViewBuilder {

    public static View buildView(CustomFieldBase cf, FragmentActivity context, Set<String> allowedUiTypes, CustomFieldHost host) {
        // A null field returns null before any type lookup or logging.
        if (cf == null) {
            return null;
        }

        UiType uiType = cf.getUiType(allowedUiTypes);
        // Each dispatched field is logged with its chosen UI type name and ordinal, label and raw
        // type, which helps trace why a field got a given widget.
        ConditionalLog.i("vwork.CustomFieldViewBuilder", "getUiType()=%s (%d), Name='%s', getType()='%s'", uiType.name(), uiType.ordinal(), cf.getLabel(), cf.getType());

        switch (uiType) {
            case TEXT:
                return FreeTextCustomFieldViewBuilder.build(cf, context);
            case URL:
                return UrlCustomFieldViewBuilder.build(cf, context);
            case DATE_TIME:
                return DateCustomFieldViewBuilder.build(cf, context);
            case NUMBER:
                return NumberCustomFieldViewBuilder.build(cf, context);
            case PICK_LIST:
            	// Hazard fields end up with a free-text editor as their returned view, not a pick
            	// list.
            	if(cf.isHazardField()) {
            		PickListCustomFieldViewBuilder.build(cf, context, host);
            		return FreeTextCustomFieldViewBuilder.build(cf, context);
            	} else {
            		return PickListCustomField.build(cf, context, host);
            	}
            case READ_ONLY:
                return ReadOnlyCustomFieldViewBuilder.build(cf, context);
            // Both image types are editable; the uiType is passed so the builder can show a PDF
            // icon when no thumbnail exists.
            case IMAGE_PDF:
                return ImageCustomFieldViewBuilder.build(cf, context, uiType, false);
            case IMAGE:
                return ImageCustomFieldViewBuilder.build(cf, context, uiType, false);
            // The read-only image variant differs only by forcing the editor it opens into
            // read-only mode.
            case IMAGE_RO:
                return ImageCustomFieldViewBuilder.build(cf, context, uiType, true);
            case CURRENCY:
                return CurrencyCustomFieldViewBuilder.build(cf, context);
            case CHECKBOX:
                return CheckBoxCustomFieldViewBuilder.build(cf, context, host, false);
            // The same checkbox builder is used, but the box is disabled.
            case CHECKBOX_RO:
                return CheckBoxCustomFieldViewBuilder.build(cf, context, host, true);
            case HEADER:
                return HeaderCustomFieldViewBuilder.build(cf, context, false);
            // The create-job header inflates a different layout from the plain header.
            case HEADER_CREATE_JOB:
                return HeaderCustomFieldViewBuilder.build(cf, context, true);
            // Hidden fields get no view at all.
            case HIDDEN:
                return null;
            case MULTI_PICK_LIST:
                return MultiPickListCustomField.buildView(cf, context, host, false);
            case MULTI_PICK_LIST_READ_ONLY:
                return MultiPickListCustomField.buildView(cf, context, host, true);
            case SIGNATURE:
                return SignatureCustomField.buildView(cf, context, host);
            case SIGNATURE_READ_ONLY:
                return SignatureCustomField.buildView(cf, context, host);
            // Any UI type not listed falls back to the unknown-field builder rather than returning
            // null.
            default:
                return UnknownCustomFieldViewBuilder.build(cf, context);
        }
    }
}
