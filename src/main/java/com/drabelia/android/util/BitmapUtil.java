package com.drabelia.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil
{
  /**
   * Loads the image file scaled so that its biggest dimension matches the given size.
   *
   * @param width biggest allowed size for the image's width
   * @param height biggest allowed size for the image's height
   */
  public static Bitmap loadBitmap(String filename, int width, int height)
  {
    // The first decode reads only the bounds into opts. No pixels are loaded.
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inJustDecodeBounds = true;
    Bitmap loaded = BitmapFactory.decodeFile(filename, opts);

    // Example for 4000x3000 into 1000x1000: sample size 2 decodes 2000x1500. Width is larger, so
    // the factor is 1000/2000 = 0.5, giving 1000x750.
    opts.inSampleSize = calculateInSampleSize(opts, width, height);
    opts.inJustDecodeBounds = false;
    loaded = BitmapFactory.decodeFile(filename, opts);
    if (loaded == null)
    {
      return null;
    }

    int loaded_width = loaded.getWidth();
    int loaded_height = loaded.getHeight();
    float scaling_factor;
    //find out the scaling factor using the biggest dimension
    if (loaded_width > loaded_height)
    {
      scaling_factor = (width * 1F) / (loaded_width * 1F);
    }
    else
    {
      scaling_factor = (height * 1F) / (loaded_height * 1F);
    }

    // The cast truncates, so a size can come out one pixel short.
    int new_width = (int) (loaded_width * scaling_factor);
    int new_height = (int) (loaded_height * scaling_factor);
    Bitmap result = Bitmap.createScaledBitmap(loaded, new_width, new_height, false);

    if (result != loaded) //if createScaleBitmap did create a new bitmap then recycle the old one
    {
      loaded.recycle();
    }

    VWLog.logToCrashlytics(String.format("loadBitmap: loaded.isRecycled()=%b, result.isRecycled()=%b", loaded.isRecycled(), result.isRecycled()));

    return result;
  }

  /**
   * Returns a power of two. It is 1 when the image already fits within both requested sizes.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
  {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth)
    {
      inSampleSize = 2;

      // Calculate ratios of height and width to requested height and width
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // Starting at 2, keep doubling inSampleSize while both halved
      // height and width stay larger than the requested height and width.
      while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
      {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }
}
