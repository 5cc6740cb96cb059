/*
 * Encodes the held Bitmap as PNG into the given stream; it is cast only when written, and a false
 * result from compress becomes an IOException.
 */
package app.core;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

public final class BitmapWriter implements StreamWriter {
  public final Object bitmap;

  public BitmapWriter(Object bitmap) {
    this.bitmap = bitmap;
  }

  @Override
  public void writeTo(java.io.OutputStream output) throws java.io.IOException {
    if (!((android.graphics.Bitmap) bitmap)
        .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, output)) {
      throw new java.io.IOException("Image encoding failed");
    }
  }
}
