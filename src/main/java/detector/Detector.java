/*
 * Computes a search window of INIT_SIZE pixels around the image centre, and rejects images too
 * small to hold it.
 */
package detector;

import barcode.NotFoundException;
import grid.BitGrid;

/**
 * Holds an image and the starting search window for the white rectangle around a code: a square of
 * INIT_SIZE pixels centred on the image. The image must be large enough to hold that window.
 */
public final class Detector {
    private static final int INIT_SIZE = 10;

    public final BitGrid image;
    /** Starting window edges, inclusive, in pixels. */
    public final int left, right, up, down;

    public Detector(BitGrid image) throws NotFoundException {
        this.image = image;
        int halfSize = INIT_SIZE / 2;
        int centerX = image.width / 2;
        int centerY = image.height / 2;
        left = centerX - halfSize;
        right = centerX + halfSize;
        up = centerY - halfSize;
        down = centerY + halfSize;
        // The inclusive window spans INIT_SIZE + 1 pixels. For a 10-pixel width, centerX is 5 and
        // right is 10, which equals the width and throws, so each side needs at least 11 pixels.
        if (left < 0 || up < 0 || right >= image.width || down >= image.height) {
            throw new NotFoundException("Image too small for detection");
        }
    }
}
