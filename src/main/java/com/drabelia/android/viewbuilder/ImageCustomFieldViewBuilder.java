/*
 * Builds a square thumbnail view for an image or PDF field and attaches a click listener that
 * opens an editor for the field's attachment. The thumbnail comes from CustomFieldFileManager.
 * When there is none, a PDF field shows a PDF icon and an image field shows its empty state. The
 * listener copies the field's ids, order and read-only flag when it is created. On click it starts
 * CameraActivity, or ImageFieldEditor when the activity is CreateJobActivity, and starts it for a
 * result only when the field is not an existing CustomField. refreshOnClickListener swaps in a new
 * listener so later clicks see current field data.
 */
package com.drabelia.android.viewbuilder;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.model.CustomFieldBase.UiType;
import com.drabelia.android.model.NewCustomField;
import com.drabelia.android.ui.CameraActivity;
import com.drabelia.android.ui.CameraFragment;
import com.drabelia.android.ui.ImageFieldEditor;
import com.drabelia.android.ui.component.ImageCustomFieldView;
import com.drabelia.android.ui.jobcreator.CreateJobActivity;
import com.drabelia.android.util.CustomFieldFileManager;

import java.io.File;

public class ImageCustomFieldViewBuilder {

    private static final String TAG = "ImageCustomFieldViewBuilder";
    private static final String TAG_CAMERA_FRAGMENT = "CameraFragment";

    public static View build(CustomFieldBase cf, FragmentActivity context, UiType uiType, boolean readOnly) {
    	
    	final float scale = context.getResources().getDisplayMetrics().density;
        // The 128dp side is used for both width and height; for example, at density 2.0 the view
        // is 256 by 256px.
        int pixels = (int) (128 * scale);
        
        int layoutDimensions = pixels;
        
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(layoutDimensions, layoutDimensions);

        // The two branches differ only in what an empty thumbnail shows: a PDF icon or the view's
        // own empty state.
        if(uiType == UiType.IMAGE_PDF) {
        	ImageCustomFieldView pdfImageCustomFieldView = new ImageCustomFieldView(context);
            pdfImageCustomFieldView.setLayoutParams(params);
            pdfImageCustomFieldView.setTag(cf.getUuid());

            File imageFile = new CustomFieldFileManager().getThumbnailIfExists(cf);

            if (imageFile == null) {
            	pdfImageCustomFieldView.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf_icon));
            } else {
            	// Up to KitKat a plain file URI is used; later versions get a content URI from
            	// FileProvider, which works only if that authority is declared in the manifest.
            	if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            		pdfImageCustomFieldView.setImageURI(Uri.fromFile(imageFile));
            	} else {
            		pdfImageCustomFieldView.setImageURI(FileProvider.getUriForFile(context, "com.drabelia.nestegg.android.provider", imageFile));
            	}
            }
            
            pdfImageCustomFieldView.setOnClickListener(new ImageFieldOnClickListener(cf, context, readOnly));
            return pdfImageCustomFieldView;
        } else {
        	ImageCustomFieldView imageCustomFieldView = new ImageCustomFieldView(context);
            imageCustomFieldView.setLayoutParams(params);
            ConditionalLog.i(TAG, "Setting tag as %s", cf.getUuid());
            imageCustomFieldView.setTag(cf.getUuid());

            File imageFile = new CustomFieldFileManager().getThumbnailIfExists(cf);

            // With no thumbnail file, the view shows its empty state instead of an image.
            if (imageFile == null) {
                imageCustomFieldView.setEmpty();
            } else {
            	 if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                   	imageCustomFieldView.setImageURI(Uri.fromFile(imageFile));
                 } else {
                	imageCustomFieldView.setImageURI(FileProvider.getUriForFile(context, "com.drabelia.nestegg.android.provider", imageFile));
                 }
            }
            
            imageCustomFieldView.setOnClickListener(new ImageFieldOnClickListener(cf, context, readOnly));
            return imageCustomFieldView;
        }        
       
    }

    /**
     * The listener copies field values when it is built, so a view whose field changed needs a new
     * one. A null view is ignored.
     */
    public static void refreshOnClickListener(ImageCustomFieldView imageCustomFieldView, CustomFieldBase cf, FragmentActivity context, Fragment parentFragment, boolean readOnly) {
        if (imageCustomFieldView == null) {
            return;
        }

        imageCustomFieldView.setOnClickListener(new ImageFieldOnClickListener(cf, context, readOnly));
    }

    /**
     * Holds the values each click needs, copied from the field when the listener is constructed,
     * so later changes to the field object are not seen until the listener is replaced.
     */
    private static class ImageFieldOnClickListener implements View.OnClickListener {

        private final String attachmentId;
        private final FragmentActivity appContext;
        /**
         * Set only when the field is an existing CustomField; otherwise null.
         */
        private final Long existingCustomFieldId;
        /**
         * Set only for a NewCustomField whose template image has not been replaced; it names the
         * field it was created from.
         */
        private final Long newCustomFieldSourceId;
        private final int order;
        private final boolean forceReadOnly;
        // 1 for an existing custom field, 2 otherwise
        final int mode;
        /**
         * Two-tap mode, which goes through CameraActivity, is the default; inside
         * CreateJobActivity clicks open ImageFieldEditor directly.
         */
        private boolean isTwoTapPhotos = true;
        
        CameraFragment cameraFragment;

        public ImageFieldOnClickListener(CustomFieldBase cf, FragmentActivity appContext, boolean forceReadOnly) {
            this.attachmentId = cf.getAttachmentIdentifier();
            // Mode 1 marks an existing CustomField and mode 2 any other field; onClick uses it to
            // choose between startActivity and startActivityForResult.
            this.mode         = (cf instanceof CustomField) ? 1 : 2;
            this.existingCustomFieldId = (cf instanceof CustomField) ? ((CustomField) cf).id : null;
            this.appContext = appContext;
            this.order = cf.getOrder();
            this.forceReadOnly = forceReadOnly;
            
            
            if(appContext instanceof CreateJobActivity) {
            	isTwoTapPhotos = false;
            }

            if (cf instanceof NewCustomField) {
                NewCustomField tmplCf = (NewCustomField) cf;
                if (tmplCf.isTemplateImageWasReplaced()) {
                    newCustomFieldSourceId = null;
                } else {
                    newCustomFieldSourceId = tmplCf.created_from_field;
                }
            } else {
                newCustomFieldSourceId = null;
            }
        }

        @Override
        public void onClick(View v) {
        	if(isTwoTapPhotos) {
        		Intent intent = new Intent(appContext, CameraActivity.class);
        		// The ternaries mix Long with int, so both ids are sent as primitive longs, with
        		// -1 standing for null.
        		intent.putExtra("mExistingCustomFieldId", (existingCustomFieldId != null) ? existingCustomFieldId : -1);
    			intent.putExtra("newCustomFieldSourceId", ((newCustomFieldSourceId != null) ? newCustomFieldSourceId : -1));
    			intent.putExtra("customFieldAttachmentId", attachmentId);
    			intent.putExtra("forceReadonly", forceReadOnly);
    			intent.putExtra("customFieldOrder", order);
        		
    			// Existing fields open with a plain start. Other fields are started for a result
    			// under request code 1178, which the receiving activity's onActivityResult has to
    			// match.
    			if (mode == 1) {
    				appContext.startActivity(intent);
    			} else {
    				appContext.startActivityForResult(intent, 1178);
    			}    			
        	} else {
                // The static active flag stops repeated taps from opening a second editor while
                // one is already running; such taps do nothing.
                if (!ImageFieldEditor.active) {
        			Intent intent = new Intent(appContext, ImageFieldEditor.class);
        			intent.putExtra("custom_field_attachment_id", attachmentId);
        			// Here the boxed Long ids go in as Serializable extras and may be null, unlike
        			// the -1 longs in the camera path; the extra keys also differ between the two
        			// paths.
        			intent.putExtra("existing_custom_field_id", existingCustomFieldId);
        			intent.putExtra("read_only", forceReadOnly);
        			intent.putExtra("custom_field_mode", mode);
        			intent.putExtra("custom_field_order", order);
        			intent.putExtra("new_custom_field_source_id", newCustomFieldSourceId);

        			if (mode == 1) {
        				appContext.startActivity(intent);
        			} else {
        				appContext.startActivityForResult(intent, 1178);
        			}
        		}
        	}

        }
    }
}
