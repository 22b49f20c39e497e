/*
 * Shows an image with two looks: any image set by URI or drawable is cropped to fill the view on a
 * transparent background, while setEmpty shows a placeholder icon centred and unscaled on a grey
 * background.
 */
package com.drabelia.android.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.drabelia.android.R;

public class ImageCustomFieldView extends AppCompatImageView {
    public ImageCustomFieldView(Context context) {
        super(context);
    }

    public ImageCustomFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageCustomFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Scale type and background are reapplied on every image change, so a view that was emptied
     * loses its grey placeholder look.
     */
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        setScaleType(ScaleType.CENTER_CROP);
        setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setScaleType(ScaleType.CENTER_CROP);
        setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    public void setEmpty() {
        // Scale type and background are set after the image, so they override whatever the image
        // call left in place.
        setImageResource(R.drawable.camera_dark);
        setScaleType(ScaleType.CENTER);
        setBackgroundColor(getResources().getColor(R.color.grey_400));
    }

}
