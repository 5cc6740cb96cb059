/*
 * A Runnable that sets a bitmap on an ImageView; it changes a view, so it has to run on the main
 * thread.
 */
package app.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** 为 ImageView 设置位图的 Runnable。 */
public final class ImageBitmapSetter implements Runnable {

    public final int mode;

    public final ImageView imageView;

    public final Bitmap bitmap;

    public ImageBitmapSetter(ImageView imageView, Bitmap bitmap, int mode) {
        this.mode = mode;
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        // All three branches do the same thing, so the mode does not change the result.
        switch (mode) {
            case 0: {
                imageView.setImageBitmap(bitmap);
                break;
            }
            case 1: {
                imageView.setImageBitmap(bitmap);
                break;
            }
            default: {
                imageView.setImageBitmap(bitmap);
                break;
            }
        }
    }
}
