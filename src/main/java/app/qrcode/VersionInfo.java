/*
 * Maps version numbers to shared instances and recovers a version from its 18-bit block by
 * comparing it with the blocks that encode builds for versions 7 to 40. An exact match returns at
 * once. Otherwise the nearest block by Hamming distance wins if it lies within the error bound,
 * and null means the block is unreadable.
 */
package app.qrcode;

/**
 * A QR code version, 1 to 40; the grid has number × 4 + 17 modules per side. Versions 7 and up
 * carry their number in an 18-bit block: 6 data bits and a 12-bit BCH(18,6) remainder.
 */
public final class VersionInfo {
    // x^12 + x^11 + x^10 + x^9 + x^8 + x^5 + x^2 + 1
    private static final int BCH_GENERATOR = 0x1F25;
    // Up to 3 wrong bits can be corrected, since the codewords are at least 8 bits apart.
    private static final int MAX_BIT_ERRORS = 3;
    /**
     * Filled once in the static block, so forNumber returns the same instance for a given number
     * every time.
     */
    private static final VersionInfo[] VERSIONS = new VersionInfo[40];

    static {
        for (int i = 0; i < VERSIONS.length; i++) {
            VERSIONS[i] = new VersionInfo(i + 1);
        }
    }

    public final int number;

    private VersionInfo(int number) {
        this.number = number;
    }

    public static VersionInfo forNumber(int number) {
        if (number < 1 || number > 40) {
            throw new IllegalArgumentException("Bad version " + number);
        }
        return VERSIONS[number - 1];
    }

    /**
     * Decodes an 18-bit version block: the version whose block is closest to the read bits, if at
     * most 3 bits away; null otherwise.
     */
    public static VersionInfo decode(int versionBits) {
        int bestDifference = Integer.MAX_VALUE;
        int bestVersion = 0;
        // Versions below 7 carry no block, so they are never candidates here.
        for (int number = 7; number <= 40; number++) {
            int codeword = encode(number);
            if (codeword == versionBits) {
                return forNumber(number);
            }
            int difference = Integer.bitCount(versionBits ^ codeword);
            if (difference < bestDifference) {
                bestVersion = number;
                bestDifference = difference;
            }
        }
        if (bestDifference <= MAX_BIT_ERRORS) {
            return forNumber(bestVersion);
        }
        return null;
    }

    // The 18-bit block for a version: the number, then the 12-bit BCH remainder.
    private static int encode(int number) {
        int value = number << 12;
        // Long division as in FormatInfo: for version 7, bit 14 of 0x7000 is set, and an XOR with
        // 0x1F25 << 2 = 0x7C94 gives 0x0C94; bits 13 and 12 are then clear, so the block is 0x7000
        // | 0x0C94 = 0x7C94.
        for (int bit = 17; bit >= 12; bit--) {
            if ((value & (1 << bit)) != 0) {
                value ^= BCH_GENERATOR << (bit - 12);
            }
        }
        return (number << 12) | value;
    }
}
