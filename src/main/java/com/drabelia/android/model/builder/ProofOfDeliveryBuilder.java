/*
 * Composes a proof-of-delivery image as PNG bytes. The signature JSON is rendered and the photo
 * loaded into bounded bitmaps. A canvas sized from those bitmaps then gets a name line and a date
 * line across the top, with the bitmaps side by side below. Either input may be absent. Both input
 * bitmaps and the composite are recycled before the bytes are returned, so no bitmap outlives a
 * call.
 */
package com.drabelia.android.model.builder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.drabelia.android.model.ProofOfDeliveryUpdate;
import com.drabelia.android.ui.component.signature.SignatureRenderer;
import com.drabelia.android.util.ApiAdapterFactory;
import com.drabelia.android.util.BitmapUtil;
import com.drabelia.android.util.TimeFunctions;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class ProofOfDeliveryBuilder {
	private static final String TAG = "vwork.PODBuilder";
	
	/**
	 * Box the photo is scaled to fit within when it is loaded, before layout.
	 */
	public static final int PHOTO_MAX_WIDTH = 330;
	public static final int PHOTO_MAX_HEIGHT = 330;
	/**
	 * The signature is rendered at most this wide and 480 pixels high.
	 */
	public static final int SIG_MAX_WIDTH = 640;
	
	public static byte[] buildPODImage(ProofOfDeliveryUpdate pod) {
		return buildPODImage(pod.signature_json, pod.photo_filename, pod.signed_by, pod.signed_at);
	}
	
	public static byte[] buildPODImage(String sigJson, String photoFilename, String signedBy, long signedAt) {
		Bitmap sigBitmap = null, photoBitmap = null;
		
		// load bitmaps
		if (sigJson != null) {
			sigBitmap = SignatureRenderer.renderBitmap(sigJson, SIG_MAX_WIDTH, 480);
		}
		
		if (photoFilename != null) {
			photoBitmap = BitmapUtil.loadBitmap(photoFilename, PHOTO_MAX_WIDTH, PHOTO_MAX_HEIGHT);
			ApiAdapterFactory.getApiAdapter().logBitmapSize(TAG, "buildPodImage->photoBitmap", photoBitmap);
		}

		// setup drawing helper objects
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(12);

		// work out size of POD image
		int podWidth = 0, podHeight = 0; 
		final int padding = 10;
		// vertical space reserved for each line of text
		final int lineHeight = 20;
		
		// Example: a 640x480 signature and a 330x330 photo give a height of 20 + 40 + 480 = 540
		// and a width of 30 + 640 + 330 = 1000.
		if (sigBitmap != null && photoBitmap != null) {						// get height of text + each bitmap
			podHeight = padding * 2 + lineHeight * 2 + Math.max(sigBitmap.getHeight(), photoBitmap.getHeight());
			podWidth = 3 * padding + sigBitmap.getWidth() + photoBitmap.getWidth();
		} else if (sigBitmap != null && photoBitmap == null) {				// text + sigBitmap
			podHeight = padding * 2 + lineHeight * 2 + sigBitmap.getHeight();
			podWidth = 2 * padding + sigBitmap.getWidth();
		} else if (sigBitmap == null && photoBitmap != null) {				// text + photoBitmap
			podHeight = padding * 2 + lineHeight * 2 + photoBitmap.getHeight();
			podWidth = 2 * padding + photoBitmap.getWidth();
		} else {															// text only
			podHeight = padding * 2 + lineHeight * 2;
			podWidth = 660;
		}
		
		// Ensure a minimum width
		if (podWidth < 330)
		{
			podWidth = 330;
		}
		
		Bitmap podImage = Bitmap.createBitmap(podWidth, podHeight, Bitmap.Config.ARGB_8888);
		ApiAdapterFactory.getApiAdapter().logBitmapSize(TAG, "buildPodImage->output", podImage);
		
		Canvas canvas = new Canvas(podImage);
		
		// draw text
		String name = "Name: " + signedBy;
		// The text baselines sit at y 20 and 40, and the bitmaps start at 50, so the remaining ten
		// pixels of padding in the height fall below the bitmaps.
		canvas.drawText(name, padding, lineHeight, paint);
		
		String date = "Date: " + TimeFunctions.formatPODDateTime(new Date(signedAt));
		canvas.drawText(date, padding, 2 * lineHeight, paint);
		
		// draw bitmap(s)
		if (sigBitmap != null && photoBitmap != null) {
			float top = padding + 2 * lineHeight;
			
			canvas.drawBitmap(sigBitmap, padding, top, null);
			// The photo sits to the right of the signature after a padding gap, matching the three
			// paddings counted in the width.
			canvas.drawBitmap(photoBitmap, padding + sigBitmap.getWidth() + padding, top, null);
		} else if (sigBitmap != null && photoBitmap == null) {
			final int top = padding + 2 * lineHeight;
			canvas.drawBitmap(sigBitmap, padding, top, null);
		} else if (sigBitmap == null && photoBitmap != null) {
			final int top = padding + 2 * lineHeight;
			canvas.drawBitmap(photoBitmap, padding, top, null);
		}
		
		// free memory
		if (sigBitmap != null) {
			sigBitmap.recycle();
		}
		if (photoBitmap != null) {
			photoBitmap.recycle();
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Compression has to happen before the composite is recycled, since recycling releases its
		// pixels.
		podImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
		
		if (podImage != null) {
			podImage.recycle();
		}
		
		return baos.toByteArray();
	}
}
