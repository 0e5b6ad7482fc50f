package com.solsatra.android2d.iap.wrapper;

import android.graphics.Bitmap;

/**
 * An item's image, decoded from the feed's image data.
 */
public class Image {
  public Bitmap bitmap;

  public Image(Bitmap bitmap) {
    this.bitmap = bitmap;
  }
}
