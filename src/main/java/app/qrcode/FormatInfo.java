/*
 * Turns the two read copies of the 15-bit format field into a mask pattern by comparing them
 * against all 32 valid codewords built by encode. An exact match with either copy returns at once.
 * Otherwise the nearest codeword by Hamming distance is kept if it lies within the error bound,
 * and null tells the caller the field is unreadable.
 */
package app.qrcode;

/**
 * QR code format information: 5 data bits (2 for the error correction level, 3 for the data
 * mask) protected by a BCH(15,5) code and XOR-ed with the mask 0x5412.
 */
public final class FormatInfo {
    private static final int FORMAT_INFO_MASK = 0x5412;
    // x^10 + x^8 + x^5 + x^4 + x^2 + x + 1
    private static final int BCH_GENERATOR = 0x537;
    // Up to 3 wrong bits can be corrected, since the codewords are at least 7 bits apart.
    private static final int MAX_BIT_ERRORS = 3;

    /** Data mask pattern, 0 to 7. */
    public final int dataMask;

    private FormatInfo(int dataBits) {
        // Only the low 3 data bits, the mask, are kept; the two level bits are dropped.
        this.dataMask = dataBits & 0x07;
    }

    /**
     * Decodes two read copies of the (masked) format bits: the valid codeword closest to either
     * copy wins, if it is at most 3 bits away. Returns null otherwise.
     */
    public static FormatInfo decode(int maskedFormatInfo1, int maskedFormatInfo2) {
        int bestDifference = Integer.MAX_VALUE;
        int bestData = 0;
        for (int data = 0; data < 32; data++) {
            int codeword = encode(data);
            if (codeword == maskedFormatInfo1 || codeword == maskedFormatInfo2) {
                return new FormatInfo(data);
            }
            int difference = Integer.bitCount(maskedFormatInfo1 ^ codeword);
            // Strict less-than keeps the lowest data value when two codewords are equally close.
            if (difference < bestDifference) {
                bestData = data;
                bestDifference = difference;
            }
            // Equal copies are compared only once, since the second distance would be the same.
            if (maskedFormatInfo1 != maskedFormatInfo2) {
                difference = Integer.bitCount(maskedFormatInfo2 ^ codeword);
                if (difference < bestDifference) {
                    bestData = data;
                    bestDifference = difference;
                }
            }
        }
        if (bestDifference <= MAX_BIT_ERRORS) {
            return new FormatInfo(bestData);
        }
        return null;
    }

    // The 15-bit masked codeword for 5 data bits: the data, then the 10-bit BCH remainder.
    private static int encode(int data) {
        int value = data << 10;
        // Polynomial long division: each set bit from 14 down to 10 is cleared by an XOR with the
        // generator, shifted so that its top bit (bit 10) lines up, leaving only the 10-bit
        // remainder.
        for (int bit = 14; bit >= 10; bit--) {
            if ((value & (1 << bit)) != 0) {
                value ^= BCH_GENERATOR << (bit - 10);
            }
        }
        // Example: data 0 has remainder 0, so its codeword is just 0x5412.
        return ((data << 10) | value) ^ FORMAT_INFO_MASK;
    }
}
