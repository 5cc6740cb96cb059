/*
 * Stateless lookup of mask conditions: each code selects one integer test on row and column, and
 * any code outside 1 to 8 throws.
 */
package app.qrcode;

/**
 * The eight QR code data masks. A mask code 1 to 8 stands for mask pattern 0 to 7; a module at
 * (row, col) is masked when the pattern's condition holds.
 */
public final class DataMaskTester {
    private DataMaskTester() {
    }

    public static boolean isMasked(int maskCode, int row, int col) {
        switch (maskCode) {
            case 1:
                // Example: code 1 masks (0,0) and (1,1) but not (0,1).
                return ((row + col) & 0x01) == 0;
            case 2:
                return (row & 0x01) == 0;
            case 3:
                return col % 3 == 0;
            case 4:
                return (row + col) % 3 == 0;
            case 5:
                return (((row / 2) + (col / 3)) & 0x01) == 0;
            case 6:
                // True only when row times column is a multiple of 6: (2,3) gives 6 and is masked,
                // while (2,2) gives 4 and is not.
                return (row * col) % 2 + (row * col) % 3 == 0;
            case 7:
                return (((row * col) % 2 + (row * col) % 3) & 0x01) == 0;
            case 8:
                return (((row + col) % 2 + (row * col) % 3) & 0x01) == 0;
            default:
                throw new IllegalArgumentException("Bad mask code " + maskCode);
        }
    }
}
