/*
 * Decodes camera frames from an ImageReader, looking for a QR invite code, and uses the activity's
 * closing and stopped flags to skip frames. Each frame's first plane is copied as luminance,
 * decoded with the activity's ZXing MultiFormatReader, and the text is checked with
 * AuthPrefs.parseInviteCode. A match sets the activity result and posts a follow-up task to the
 * main thread.
 */
package app.ui;

import android.content.Intent;
import android.media.Image;
import android.media.ImageReader;

import cn.brarolix.app.v2.V2QrScanActivity;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class QrImageReaderListener implements ImageReader.OnImageAvailableListener {

    public final V2QrScanActivity activity;

    public QrImageReaderListener(V2QrScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        if (activity.closing || activity.stopped) {
            // drain the frame so the reader does not stall
            Image image = reader.acquireLatestImage();
            if (image != null) {
                image.close();
                return;
            }
            return;
        }
        Image frame = reader.acquireLatestImage();
        if (frame == null) {
            return;
        }
        // Marks decoding as in progress, so any frame arriving meanwhile is drained by the branch
        // above; the finally block clears it again.
        activity.stopped = true;
        try {
            Image.Plane plane = frame.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int width = frame.getWidth();
            int height = frame.getHeight();
            int rowStride = plane.getRowStride();
            byte[] data;

            // When rows have no padding, the whole remaining buffer is copied in one step.
            if (rowStride == width) {
                data = new byte[buffer.remaining()];
                buffer.get(data);
            } else {
                // copy the luminance plane row by row, dropping the stride padding
                data = new byte[width * height];
                // Sized to the stride, but only width bytes are read per row; a 640-wide frame
                // with stride 704 drops 64 bytes from each row.
                byte[] rowData = new byte[rowStride];
                for (int i = 0; i < height; i++) {
                    ((Buffer) buffer).position(i * rowStride);
                    buffer.get(rowData, 0, width);
                    System.arraycopy(rowData, 0, data, i * width, width);
                }
            }

            com.google.zxing.PlanarYUVLuminanceSource source = new com.google.zxing.PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            com.google.zxing.MultiFormatReader qrReader = activity.qrReader;
            com.google.zxing.BinaryBitmap bitmap = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
            // decodeWithState throws when no code is found, and that exception is swallowed below
            // so the next frame is tried.
            String parsedInviteCode = AuthPrefs.parseInviteCode(qrReader.decodeWithState(bitmap).getText());
            if (parsedInviteCode != null) {
                // closing makes every later frame get drained; -1 is RESULT_OK, with the code in
                // the invite_code extra.
                activity.closing = true;
                Intent intent = new Intent();
                intent.putExtra("invite_code", parsedInviteCode);
                activity.setResult(-1, intent);
                activity.mainHandler.post(new QrScanFallbackTask(activity, 1));
                return;
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on success, on failure and on the early return, so every acquired frame is
            // closed.
            activity.stopped = false;
            frame.close();
        }
    }
}
