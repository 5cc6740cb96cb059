/*
 * Works as a multi-role object: each constructor picks a role, records it in kind, and fills value
 * and source with that role's state. The roles are a login transport for the gold endpoints (a
 * token supplier plus an optional verified user id), a partner transport (an ApiClient plus a
 * login token), a string cache, polynomials over a GfField or an AppConfig field, a BitGrid with
 * its Detector, and a table of Slot entries indexed from a Range's low bound. Instance methods
 * cast value and source to one role's types, so calling a method on an instance built by another
 * constructor fails with ClassCastException. The network methods parse a JSON envelope of success,
 * data and error, and throw unless the status, the success flag and the expected data fields all
 * agree. Gold and growth calls go through requestGold, which checks the request, refreshes the
 * access token, registers a disconnect hook on a CallbackQueue for cancellation, and caps and
 * strictly decodes the reply.
 */
package app.ui;

import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import app.core.ApiResponse;
import barcode.NotFoundException;
import barcode.Point2;
import detector.Detector;
import galois.GfField;
import grid.BitGrid;
import layout.Range;
import layout.Slot;
import modulus.AppConfig;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartnerClient {

    /**
     * Login transport (kind 0). The supplier is required. The userId may be null, as isGoldEnabled
     * and getSessionUserId use it; otherwise it must have the 8-4-4-4-12 hex UUID shape, in either
     * letter case.
     */
    public PartnerClient(Supplier supplier, String userId) {
        this.kind = 0;
        // Because && binds tighter than ||, this reads as supplier == null || (userId != null &&
        // !matches): a null userId is accepted.
        if (supplier == null || userId != null
                && !userId.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))
            throw new IllegalArgumentException("Existing login transport required");
        this.source = supplier;
        this.value = userId;
    }

    /**
     * Partner transport (kind 1), used by the methods that call ApiClient get and post. The token
     * must contain at least one non-whitespace code point, and it is stored as given, without
     * trimming.
     */
    public PartnerClient(ApiClient client, String token) {
        this.kind = 1;
        if (client == null || token == null) {
            throw new IllegalArgumentException("Partner transport requires a login token");
        }
        boolean trimmed = false;
        int i = 0;
        while (i < token.length()) {
            int code = token.codePointAt(i);
            if (!Character.isWhitespace(code)) {
                trimmed = true;
                break;
            }
            // Advancing by charCount steps over a surrogate pair as one code point, so a
            // supplementary character is never split in half.
            i += Character.charCount(code);
        }
        if (!trimmed) {
            throw new IllegalArgumentException("Partner transport requires a login token");
        }
        this.source = client;
        this.value = token;
    }

    /**
     * Polynomial over an AppConfig field (kind 6), with coefficients ordered highest degree first.
     * Leading zeros are dropped, so value[0] is nonzero unless the polynomial is zero; isZero and
     * degree rely on this. Example: {0, 0, 3, 5} becomes {3, 5}, which is 3x + 5, and {0, 0}
     * becomes {0}. An empty array throws. When no stripping happens, the caller's array itself is
     * kept, so later writes to it show through.
     */
    public PartnerClient(AppConfig appConfig, int[] coefficients) {
        this.kind = 6;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.source = appConfig;
        int coeffLength = coefficients.length;
        // The scan starts at 1 because this branch is entered only when index 0 is already known
        // to be zero.
        int coeffStart = 1;
        if (coeffLength > 1 && coefficients[0] == 0) {
            // Strip leading zero coefficients
            while (coeffStart < coeffLength && coefficients[coeffStart] == 0) {
                coeffStart++;
            }

            if (coeffStart == coeffLength) {
                coefficients = new int[]{0};
            } else {
                coefficients = Arrays.copyOfRange(coefficients, coeffStart, coeffLength);
            }
        }
        this.value = coefficients;
    }

    /**
     * Slot table (kind 5). It copies the range and allocates one initially null slot per index
     * from low to high inclusive: low 3 and high 7 give 5 slots, at table indexes 0 to 4.
     */
    public PartnerClient(Range range) {
        this.kind = 5;
        this.source = new Range(range);
        this.value = new Slot[range.high - range.low + 1];
    }

    /**
     * Cache (kind 2): value is the LruMap that holds TextHolder entries keyed by string, and
     * source is the ClockSource that putCached reads. Both are used only under this instance's
     * lock.
     */
    public PartnerClient() {
        this.kind = 2;
        ClockSource clock = new ClockSource(2);
        this.value = new LruMap(16, 0.75f, false);
        this.source = clock;
    }

    /**
     * Grid role (kind 4). The Detector is built immediately, so its NotFoundException propagates
     * out of the constructor.
     */
    public PartnerClient(BitGrid matrix) throws NotFoundException {
        this.kind = 4;
        this.source = matrix;
        this.value = new Detector(matrix);
    }

    /**
     * Polynomial over a GfField (kind 3). It applies the same leading-zero normalization and
     * empty-array check as the AppConfig constructor.
     */
    public PartnerClient(GfField field, int[] coefficients) {
        this.kind = 3;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.source = field;
        int coeffLength = coefficients.length;
        int coeffStart = 1;
        if (coeffLength > 1 && coefficients[0] == 0) {
            // Strip leading zero coefficients
            while (coeffStart < coeffLength && coefficients[coeffStart] == 0) {
                coeffStart++;
            }

            if (coeffStart == coeffLength) {
                coefficients = new int[]{0};
            } else {
                coefficients = Arrays.copyOfRange(coefficients, coeffStart, coeffLength);
            }
        }
        this.value = coefficients;
    }

    // Selects the role of this instance; value and source hold that role's state.
    public final int kind;

    /**
     * Per kind: 0 holds the verified user id String or null, 1 the login token String, 2 the
     * LruMap, 3 and 6 the int[] coefficients (highest degree first), 4 the Detector, and 5 the
     * Slot[] table.
     */
    public final Object value;

    /**
     * Per kind: 0 holds the token Supplier, 1 the ApiClient, 2 the ClockSource, 3 the GfField, 4
     * the BitGrid, 5 a copy of the Range, and 6 the AppConfig field.
     */
    public final Object source;

    /**
     * Multiplies two polynomials in the AppConfig field by schoolbook convolution. Coefficient i
     * of this times coefficient j of other is added into slot i + j, so lengths m and n give m + n
     * - 1 slots. Example: {1, 2} times {1, 3}, which is (x + 2)(x + 3), puts 1·1 in slot 0, 1·3 +
     * 2·1 in slot 1 and 2·3 in slot 2, using the field's add and multiply. Unequal fields throw
     * IllegalArgumentException.
     */
    public PartnerClient multiply(PartnerClient other) {
        AppConfig thisField = (AppConfig) source;
        AppConfig otherField = (AppConfig) other.source;
        if (!(thisField.equals(otherField))) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        // A zero operand returns the field's shared zero polynomial, not a new instance.
        if (isZero() || other.isZero()) {
            return thisField.zero;
        }

        int[] thisCoeffs = (int[]) value;
        int thisDegree = thisCoeffs.length;
        int[] otherCoeffs = (int[]) other.value;

        int otherDegree = otherCoeffs.length;
        int[] product = new int[thisDegree + otherDegree - 1];

        for (int i = 0; i < thisDegree; i++) {
            int thisIsolatedCoeff = thisCoeffs[i];
            for (int j = 0; j < otherDegree; j++) {
                product[i + j] =
                        thisField.add(
                                product[i + j], thisField.multiply(thisIsolatedCoeff, otherCoeffs[j]));
            }
        }
        // The constructor strips any leading zeros that the product produces.
        return new PartnerClient(thisField, product);
    }

    /**
     * Constructors strip leading zeros, so only the zero polynomial has 0 in its first slot, and
     * one check is enough. The method serves kinds 3 and 6.
     */
    public boolean isZero() {
        switch (kind) {
            case 3 -> {
                return ((int[]) this.value)[0] == 0;
            }
        }
        return ((int[]) this.value)[0] == 0;
    }

    /**
     * Relies on the normalized array: degree is length - 1, so the zero polynomial {0} reports
     * degree 0.
     */
    public int degree() {
        switch (kind) {
            case 3 -> {
                return ((int[]) this.value).length - 1;
            }
        }
        return ((int[]) this.value).length - 1;
    }

    /**
     * Coefficients are stored highest first, so degree 0 is the last element. For {3, 5},
     * coefficientAt(0) is 5 and coefficientAt(1) is 3. A degree above degree() or below 0 indexes
     * outside the array and throws.
     */
    public int coefficientAt(int degree) {
        switch (kind) {
            case 3 -> {
                return ((int[]) this.value)[((int[]) this.value).length - 1 - degree];
            }
        }
        return ((int[]) this.value)[((int[]) this.value).length - 1 - degree];
    }

    /**
     * Evaluates by Horner's rule for both polynomial kinds: start with the highest coefficient,
     * then repeatedly multiply by a and add the next one. For {c2, c1, c0} this computes ((c2·a) +
     * c1)·a + c0. The shortcut a == 0 returns the constant term, and a == 1 just adds up all the
     * coefficients.
     */
    public int evaluateAt(int a) {
        if (kind == 3) {
            if (a == 0) {
                return coefficientAt(0);
            }
            int sum;
            int[] coefficients = (int[]) this.value;
            // Addition in this field is XOR
            if (a == 1) {
                sum = 0;
                for (int coefficient : coefficients) {
                    sum ^= coefficient;
                }
                return sum;
            }

            // GfField branch of Horner's rule. The multiply goes through the field and the add is
            // XOR.
            sum = coefficients[0];
            int size = coefficients.length;
            for (int i = 1; i < size; i++) {
                sum = ((GfField) this.source).multiply(a, sum) ^ coefficients[i];
            }
            return sum;
        } else {
            if (a == 0) {

                return coefficientAt(0);
            }
            // AppConfig branch of Horner's rule. Both steps go through field.add and
            // field.multiply, because that field's addition is not XOR.
            AppConfig field = (AppConfig) source;
            int[] coefficients = (int[]) value;
            if (a == 1) {

                int result = 0;
                for (int coefficient : coefficients) {
                    result = field.add(result, coefficient);
                }
                return result;
            }
            int result = coefficients[0];
            int size = coefficients.length;
            for (int i = 1; i < size; i++) {
                result = field.add(field.multiply(a, result), coefficients[i]);
            }
            return result;
        }
    }


    /**
     * Adds two AppConfig polynomials by lining up their constant terms. The shorter array is
     * matched against the tail of the longer one, and the head of the longer one is copied over
     * unchanged. Example: with lengths 5 and 3, lengthDiff is 2, so slots 0 and 1 are copied and
     * slots 2 to 4 add smaller[0..2]. If either operand is zero, the other instance is returned as
     * is.
     */
    public PartnerClient addPolynomial(PartnerClient other) {
        AppConfig thisField = (AppConfig) source;
        AppConfig otherField = (AppConfig) other.source;
        if (!(thisField.equals(otherField))) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (this.isZero()) {

            return other;
        }
        if (other.isZero()) {
            return this;
        }

        int[] smallerCoefficients = (int[]) this.value;
        int[] largerCoefficients = (int[]) other.value;
        // Swaps so that smaller really is the shorter array. Addition is commutative, so swapping
        // does not change the sum.
        if (smallerCoefficients.length > largerCoefficients.length) {
            int[] temp = smallerCoefficients;
            smallerCoefficients = largerCoefficients;
            largerCoefficients = temp;
        }
        int[] sumDiff = new int[largerCoefficients.length];
        int lengthDiff = largerCoefficients.length - smallerCoefficients.length;

        System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);

        for (int i = lengthDiff; i < largerCoefficients.length; i++) {
            sumDiff[i] = thisField.add(smallerCoefficients[i - lengthDiff], largerCoefficients[i]);
        }
        // When the top terms cancel, the sum can start with zeros, and the constructor strips
        // them.
        return new PartnerClient(thisField, sumDiff);
    }

    /**
     * Multiplies each coefficient of a GfField polynomial by the scalar in that field. A scalar of
     * 0 yields the field's zero polynomial, and a scalar of 1 returns this same instance without
     * copying.
     */
    public PartnerClient scale(int scalar) {
        GfField field = (GfField) source;
        if (scalar == 0) {
            return field.zero;
        }
        if (scalar == 1) {
            return this;
        }
        int[] product = (int[]) value;
        int size = product.length;
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = field.multiply(product[i], scalar);
        }
        return new PartnerClient(field, result);
    }

    /**
     * Same as scale, but for AppConfig polynomials, using that field's multiply.
     */
    public PartnerClient scaleModulus(int scalar) {
        AppConfig thisField = (AppConfig) source;
        if (scalar == 0) {
            return thisField.zero;
        }
        if (scalar == 1) {
            return this;
        }
        int[] product = (int[]) value;
        int size = product.length;
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = thisField.multiply(product[i], scalar);
        }
        return new PartnerClient(thisField, result);
    }


    /**
     * Returns this minus other in the AppConfig field. Each coefficient of other is replaced by
     * its additive inverse modulo 929, and the result is added to this. Example: 5 becomes 924,
     * and 0 stays 0 because the final % 929 turns 929 into 0. The fields must be equal, and a zero
     * other returns this unchanged.
     */
    public PartnerClient negate(PartnerClient other) {
        AppConfig f = (AppConfig) other.source;
        if (!((AppConfig) source).equals(f)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (other.isZero()) {
            return this;
        }
        int[] otherCoefficients = (int[]) other.value;
        int length = otherCoefficients.length;
        int[] negative = new int[length];
        for (int i = 0; i < length; i++) {
            // Additive inverse modulo 929
            negative[i] = (929 - otherCoefficients[i]) % 929;
        }
        return addPolynomial(new PartnerClient(f, negative));
    }

    /**
     * Synchronized on this, the same lock putCached takes, so reads and writes of the shared map
     * never interleave. A null key or an absent entry both yield null.
     */
    public synchronized String getCached(String key) {
        if (key == null) return null;
        TextHolder holder = (TextHolder) ((LruMap) value).get(key);
        return holder != null ? holder.text : null;
    }

    /**
     * A null key or null text is dropped without an error. Otherwise the source clock is read and
     * the text is stored, wrapped in a TextHolder.
     */
    public synchronized void putCached(String key, String text) {
        if (key != null && text != null) {
            LruMap cache = (LruMap) value;
            ((LongSupplier) source).getAsLong();
            cache.put(key, new TextHolder(text));
        }
    }

    /**
     * Renders according to kind: 3 as terms in x with each coefficient written as a power of a, 5
     * as one row per slot, 6 with plain integer coefficients, and any other kind through
     * Object.toString.
     */
    @Override
    public String toString() {
        String result;
        switch (kind) {
            case 3: {
                if (isZero()) {
                    result = "0";
                    break;
                }
                // The capacity is only an estimate of about 8 characters per degree. The builder
                // grows as needed.
                StringBuilder result2 = new StringBuilder(8 * degree());
                int degree = this.degree();
                while (degree >= 0) {
                    int coefficient = this.coefficientAt(degree);
                    if (coefficient != 0) {
                        // A negative coefficient takes a minus sign in place of plus. On the
                        // leading term the sign has no surrounding spaces.
                        if (coefficient < 0) {
                            if (degree == this.degree()) {
                                result2.append("-");
                                coefficient = -coefficient;
                            } else {
                                result2.append(" - ");
                                coefficient = -coefficient;
                            }
                        } else if (result2.length() > 0) {
                            result2.append(" + ");
                        }
                        // A coefficient of 1 is written only on the constant term, giving "x^2"
                        // rather than "1x^2". Otherwise the log table turns the coefficient into a
                        // power of a: log 0 prints "1", log 1 prints "a", and log k prints "a^k".
                        // Example: a coefficient whose log is 3, at degree 2, prints "a^3x^2".
                        if (degree == 0 || coefficient != 1) {
                            int exponent = ((GfField) source).logTable[coefficient];
                            if (exponent == 0) {
                                result2.append('1');
                            } else if (exponent == 1) {
                                result2.append('a');
                            } else {
                                result2.append("a^");
                                result2.append(exponent);
                            }
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                result2.append('x');
                            } else {
                                result2.append("x^");
                                result2.append(degree);
                            }
                        }
                    }
                    --degree;
                }
                result = result2.toString();
                break;
            }
            // Numbers rows from 0, not from the range's low bound, then prints left|right or
            // blanks for an empty slot. A slot in row 2 with left 5 and right 17 prints "  2:   5|
            // 17".
            case 5: {
                try (Formatter formatter = new Formatter()) {
                    int row = 0;
                    for (Slot slot : (Slot[]) value) {
                        if (slot == null) {
                            formatter.format("%3d:    |   %n", row);
                        } else {
                            formatter.format("%3d: %3d|%3d%n", row, slot.left, slot.right);
                        }
                        row++;
                    }
                    result = formatter.toString();
                }
                break;
            }
            // Example: {3, 0, 1} prints "3x^2 + 1". Degree 2 writes 3 and then x^2, degree 1 is
            // skipped because it is zero, and degree 0 adds " + " and then 1.
            case 6: {
                StringBuilder result2 = new StringBuilder(8 * degree());
                int degree = this.degree();
                while (degree >= 0) {
                    int coefficient = this.coefficientAt(degree);
                    if (coefficient != 0) {
                        if (coefficient < 0) {
                            result2.append(" - ");
                            coefficient = -coefficient;
                        } else if (result2.length() > 0) {
                            result2.append(" + ");
                        }
                        if (degree == 0 || coefficient != 1) {
                            result2.append(coefficient);
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                result2.append('x');
                            } else {
                                result2.append("x^");
                                result2.append(degree);
                            }
                        }
                    }
                    --degree;
                }
                result = result2.toString();
                break;
            }
            default: {
                result = super.toString();
                break;
            }
        }
        return result;
    }

    /**
     * Adds two GfField polynomials. Addition in that field is XOR; otherwise it uses the same tail
     * alignment and zero shortcuts as addPolynomial. The two fields must be equal.
     */
    public PartnerClient xorPolynomial(PartnerClient other) {
        GfField field = (GfField) source;
        GfField otherField = (GfField) other.source;
        if (!field.equals(otherField)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (this.isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }

        int[] smaller = (int[]) this.value;
        int[] larger = (int[]) other.value;
        if (smaller.length > larger.length) {
            int[] temp = smaller;
            smaller = larger;
            larger = temp;
        }
        int[] sumCoefficients = new int[larger.length];
        int lengthDiff = larger.length - smaller.length;

        System.arraycopy(larger, 0, sumCoefficients, 0, lengthDiff);

        for (int i = lengthDiff; i < larger.length; i++) {
            sumCoefficients[i] = smaller[i - lengthDiff] ^ larger[i];
        }
        return new PartnerClient(field, sumCoefficients);
    }

    /**
     * Checks the point against the grid, taking width - 1 and height - 1 as the largest valid
     * coordinates.
     */
    public boolean isInBounds(Point2 point) {
        return point.x >= 0.0f && point.x <= ((BitGrid) source).width - 1 &&
                point.y > 0.0f && point.y <= ((BitGrid) source).height - 1;
    }

    // Counts black/white changes along the line between two points (Bresenham walk).
    public int countTransitions(Point2 from, Point2 to) {
        // Coordinates are truncated to int. The end row is clamped to the last grid row, so the
        // walk never samples below the grid.
        int fromX = (int) from.x;
        int fromY = (int) from.y;
        int toX = (int) to.x;
        int toY = Math.min(((BitGrid) source).height - 1, (int) to.y);

        // A steep line is walked along y by swapping axes, so the loop advances one pixel on the
        // major axis each time. Each get call swaps the axes back.
        boolean isSteep = Math.abs(toY - fromY) > Math.abs(toX - fromX);

        int temp;
        if (isSteep) {
            temp = fromX;
            fromX = fromY;
            fromY = temp;

            temp = toX;
            toX = toY;
            toY = temp;
        }

        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        // Starting error at -dx/2 makes the minor-axis step fall near the middle. From (0,0) to
        // (4,1): dx 4, dy 1, error -2; it reaches 1 at x = 2, so y becomes 1 and error drops to
        // -3.
        int error = -dx / 2;
        int ystep = fromY < toY ? 1 : -1;
        int xstep = fromX < toX ? 1 : -1;
        int state = 0;
        // The colour is sampled at the start point, so the first iteration compares that pixel
        // with itself and counts nothing.
        boolean inBlack = ((BitGrid) source).get(isSteep ? fromY : fromX, isSteep ? fromX : fromY);
        // The loop stops before x reaches toX, so the end pixel itself is never sampled.
        for (int x = fromX, y = fromY; x != toX; x += xstep) {
            boolean isBlack = ((BitGrid) source).get(isSteep ? y : x, isSteep ? x : y);
            if (isBlack != inBlack) {
                state++;
                inBlack = isBlack;
            }
            error += dy;
            if (error > 0) {
                // Once the minor axis has reached its target row, the walk ends rather than
                // stepping past it.
                if (y == toY) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
        }
        return state;
    }

    /**
     * Converts an absolute index to a table index by subtracting the range's low bound: with low
     * 10, index 15 maps to 5.
     */
    public int toIndex(int index) {
        return index - ((Range) source).low;
    }

    /**
     * Returns the slot at the index, or the nearest non-null slot up to 4 places away, trying
     * below before above at each distance. For table index 5 the order is 5, 4, 6, 3, 7, 2, 8, 1,
     * 9. Neighbours outside the table are skipped, but the index itself must lie in the range or
     * the first access throws. Returns null if nothing is found.
     */
    public Slot findNearbyEntry(int index) {
        Slot[] table = (Slot[]) value;
        Slot node = table[toIndex(index)];
        if (node != null) return node;
        for (int i = 1; i < 5; i++) {
            int idx = toIndex(index) - i;
            if (idx >= 0) {
                node = table[idx];
                if (node != null) return node;
            }
            idx = toIndex(index) + i;
            if (idx < table.length) {
                node = table[idx];
                if (node != null) return node;
            }
        }
        return null;
    }

    /**
     * Looks up an invitation with no login token, passing null to client.get. The code must
     * already equal what AuthPrefs.parseInviteCode returns for it, so only the canonical form
     * passes. The code is URL-encoded as UTF-8. A body that is not JSON throws JSONException.
     */
    public static QrCodeDecoder resolveInvitation(ApiClient client, String inviteCode)
            throws UnsupportedEncodingException, JSONException {
        if (inviteCode == null || !inviteCode.equals(AuthPrefs.parseInviteCode(inviteCode))) {
            throw new IllegalArgumentException("Invalid invitation code");
        }
        String path = "/api/v1/growth/invitations/resolve?code="
                + URLEncoder.encode(inviteCode, "UTF-8");
        ApiResponse response = client.get(path, null);

        JSONObject payload = new JSONObject(response.body);
        JSONObject data = payload.optJSONObject("data");
        // All four must hold: an HTTP success status, success true, a data object, and data.ok
        // true. Anything else throws with the server's error message.
        if (response.isSuccessStatus()
                && Boolean.TRUE.equals(payload.opt("success"))
                && data != null
                && Boolean.TRUE.equals(data.opt("ok"))) {
            return new QrCodeDecoder(
                    data.optString("inviteCodeMasked", ""),
                    data.optString("referrerDisplayName", ""),
                    data.isNull("referrerLevel")
                            ? null : data.optString("referrerLevel", null),
                    data.optBoolean("bindable", false));
        }
        throw new IllegalStateException(response.extractErrorMessage());
    }

    /**
     * Builds a throwaway login transport with no user id and a fresh CallbackQueue(0) that no
     * caller holds. Like every requestGold call, it must run off the main thread.
     */
    public static boolean isGoldEnabled(Supplier supplier)
            throws LoginExpiredException, IOException, JSONException {
        ApiResponse response = new PartnerClient(supplier, null)
                .requestGold("config", null, new CallbackQueue(0), null, null);
        JSONObject envelope = new JSONObject(response.body);
        // Requires status 200, success true and data.enabled being a real Boolean, so a string
        // "true" is rejected. A missing data object throws JSONException from getJSONObject.
        if (response.statusCode != 200
                || !envelope.optBoolean("success")
                || !(envelope.getJSONObject("data").opt("enabled") instanceof Boolean)) {
            throw new IllegalStateException("Configuration unavailable");
        }
        return envelope.getJSONObject("data").getBoolean("enabled");
    }

    /**
     * Reads a page of 20 point-ledger entries using the partner transport's ApiClient and token.
     * The kind parameter shadows the field of the same name and is URL-encoded. Example: offset 40
     * and kind "x" give "...?limit=20&offset=40&kind=x", while a null or empty kind adds nothing.
     */
    public LabeledValue listPointEntries(int offset, String kind)
            throws UnsupportedEncodingException, JSONException {
        StringBuilder path = new StringBuilder("/api/v1/partner/points/entries?")
                .append("limit=").append(20)
                .append("&offset=").append(offset);
        if (kind != null && !kind.isEmpty()) {
            path.append("&kind=").append(
                    URLEncoder.encode(kind, "UTF-8"));
        }

        ApiResponse response = ((ApiClient) source)
                .get(path.toString(), (String) value);

        JSONObject payload = new JSONObject(response.body);
        JSONObject data = payload.optJSONObject("data");
        JSONArray entries = data == null ? null : data.optJSONArray("entries");
        boolean success = Boolean.TRUE.equals(payload.opt("success"));
        if (!response.isSuccessStatus() || !success || data == null || entries == null) {
            throw new IllegalStateException(response.extractErrorMessage());
        }
        ArrayList<LedgerEvent> events = new ArrayList<>();
        // Entries that are not JSON objects are skipped. The total defaults to 0 when absent.
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null) {
                events.add(new LedgerEvent(entry));
            }
        }
        return new LabeledValue(data.optLong("total", 0L), events);
    }

    /**
     * Returns the referral's invite code and link, each "" when absent. Any failed check throws
     * with the server's error message.
     */
    public StringPair getGrowth() throws JSONException {
        ApiResponse response = ((ApiClient) source)
                .get("/api/v1/growth", (String) value);
        String body = response.body;
        JSONObject payload = new JSONObject(body);
        JSONObject data = payload.optJSONObject("data");
        JSONObject referral = data == null
                ? null : data.optJSONObject("referral");
        boolean success = Boolean.TRUE.equals(payload.opt("success"));

        if (!response.isSuccessStatus()
                || !success
                || referral == null) {
            throw new IllegalStateException(response.extractErrorMessage());
        }
        String inviteCode = referral.optString("inviteCode", "");
        String inviteLink = referral.optString("inviteLink", "");
        referral.optString("qrCodeUrl", "");
        referral.optString("posterApi", "");
        return new StringPair(inviteCode, inviteLink);
    }

    /**
     * Needs a login transport with a verified user id and a non-null canonical invite code. The
     * bind is POSTed through requestGold.
     */
    public void bindInvitation(String inviteCode, CallbackQueue queue)
            throws LoginExpiredException, IOException, JSONException {
        if (value == null || !inviteCode.equals(AuthPrefs.parseInviteCode(inviteCode))) {
            throw new IllegalArgumentException("Verified recipient required");
        }
        ApiResponse response = requestGold(
                "invitation-bind", null, queue, inviteCode, null);

        JSONObject payload = new JSONObject(response.body);
        JSONObject result = payload.optJSONObject("data");
        JSONObject record = result == null
                ? null : result.optJSONObject("record");
        // AuthPrefs.isBoundResult judges the status, both success flags, the step, the record id,
        // the inviteeId, this user's id and the status. A missing data or record object also
        // counts as unconfirmed.
        if (result == null || record == null || !AuthPrefs.isBoundResult(
                response.statusCode,
                Boolean.TRUE.equals(payload.opt("success")),
                Boolean.TRUE.equals(result.opt("ok")),
                result.optString("step"),
                record.optString("id"),
                record.optString("inviteeId"),
                (String) value,
                record.optString("status"))) {
            throw new IllegalStateException("Invitation result unconfirmed");
        }
    }

    /**
     * Partner-transport variant of binding. The inviteCode must be non-null, since the equals call
     * dereferences it, and it must be canonical. Missing response fields default to "".
     */
    public void createInvitation(String inviteCode)
            throws JSONException {
        if (!inviteCode.equals(
                AuthPrefs.parseInviteCode(inviteCode))) {
            throw new IllegalArgumentException("Invalid invitation code");
        }
        JSONObject request = new JSONObject();
        request.put("inviteCode", inviteCode);
        ApiResponse response = ((ApiClient) source).post(
                "/api/v1/growth/invitations", (String) value, request);
        JSONObject payload = new JSONObject(response.body);
        JSONObject result = payload.optJSONObject("data");
        JSONObject record = result == null
                ? null : result.optJSONObject("record");
        boolean envelope = Boolean.TRUE.equals(payload.opt("success"));
        boolean ok = result != null
                && Boolean.TRUE.equals(result.opt("ok"));
        String step = result == null
                ? "" : result.optString("step", "");
        String recordId = record == null
                ? "" : record.optString("id", "");
        String inviteeId = record == null
                ? "" : record.optString("inviteeId", "");

        // The session is fetched after the invitation POST, and its userId is passed to
        // isBoundResult as the expected owner. A failed session call leaves the owner as "".
        ApiResponse session = ((ApiClient) source).post(
                "/api/v1/auth/session", (String) value, null);

        JSONObject sessionPayload = new JSONObject(session.body);
        JSONObject sessionData = sessionPayload.optJSONObject("data");

        String ownerId = session.isSuccessStatus() && sessionData != null
                ? sessionData.optString("userId", "")
                : "";
        String status = record == null
                ? "" : record.optString("status", "");
        if (!AuthPrefs.isBoundResult(
                response.statusCode,
                envelope, ok, step, recordId, inviteeId,
                ownerId, status)) {
            throw new IllegalStateException(response.extractErrorMessage());
        }
    }

    /**
     * Moves a point one unit away from the reference (dx, dy) on each axis, with ties moving in
     * the positive direction. Example: (5, 5) against the reference (10, 2) gives (4, 6).
     */
    public static Point2 nudgeAway(Point2 point, float dx, float dy) {
        float x = point.x < dx ? point.x - 1.0f : point.x + 1.0f;
        float y = point.y < dy ? point.y - 1.0f : point.y + 1.0f;
        return new Point2(x, y);
    }

    /**
     * Returns the point a fraction 1/(state + 1) of the way from from to to. With state 1 it is
     * halfway: (0, 0) to (10, 20) gives (5, 10). With state 0 it gives to. Float division by zero
     * at state -1 yields infinity or NaN instead of throwing.
     */
    public static Point2 midpoint(Point2 from, Point2 to, int state) {
        float dx = (to.x - from.x) / (state + 1);
        float dy = (to.y - from.y) / (state + 1);
        return new Point2(from.x + dx, from.y + dy);
    }

    /**
     * Requires data.kind to equal "ok". The level defaults to "none", and the referrer id and bind
     * time are null when absent or JSON null.
     */
    public StringTriple getReferral()
            throws JSONException {
        ApiResponse response = ((ApiClient) source)
                .get("/api/v1/partner/referral/current", (String) value);

        JSONObject payload = new JSONObject(response.body);
        JSONObject data = payload.optJSONObject("data");
        boolean success = Boolean.TRUE.equals(payload.opt("success"));
        boolean ok = data != null
                && "ok".equals(data.optString("kind", ""));
        if (!response.isSuccessStatus()
                || !success
                || data == null
                || !ok) {
            throw new IllegalStateException(response.extractErrorMessage());
        }
        return new StringTriple(
                data.optString("level", "none"),
                data.isNull("referrerUserId")
                        ? null : data.optString("referrerUserId", null),
                data.isNull("bindAt")
                        ? null : data.optString("bindAt", null));
    }

    /**
     * value is the anchor user id and must be set. The scope goes through
     * MembersResponse.isValidScope. after and cursor are either both null or both set, with after
     * a lowercase hyphenated UUID and cursor exactly 64 lowercase hex characters.
     */
    public MembersResponse listMembers(
            String scope, String after, String cursor,
            CallbackQueue queue)
            throws LoginExpiredException, IOException, JSONException {
        String anchor = (String) value;
        if (anchor == null
                || !MembersResponse.isValidScope(scope)
                || (after == null) != (cursor == null)
                || (after != null && (!after.matches(
                "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")
                || !cursor.matches(
                "[a-f0-9]{64}")))) {
            throw new IllegalArgumentException("Invalid member query");
        }
        // Example: scope s with no paging gives "?relation=s&limit=20". requestGold appends the
        // whole string to the members path.
        String query = "?relation=" + scope + "&limit=20"
                + (after == null
                ? "" : "&after=" + after + "&revision=" + cursor);
        ApiResponse response = requestGold(
                "members", null, queue, null, query);

        // On status 409, the message tells the user that member ownership changed and the list
        // should be refreshed before reading again.
        if (response.statusCode == 409) {
            throw new IllegalStateException("成员归属已变化，请刷新列表后重新读取。");
        }
        if (response.statusCode == 200) {
            String body = response.body;
            // The size is measured in UTF-8 bytes, using the same 65536 cap that requestGold
            // applies while reading.
            if (body != null && body.getBytes(StandardCharsets.UTF_8).length <= 65536) {
                // Strict parse: a single JSON object with success == true
                try (JsonReader reader = new JsonReader(new StringReader(body))) {
                    reader.setLenient(false);
                    Serializable parsed = OverviewParser.readJsonValue(reader, 0);
                    // Rejects a top level that is not an object, as well as any content after the
                    // first value.
                    if (!(parsed instanceof Map) || reader.peek() != JsonToken.END_DOCUMENT) {
                        throw new IllegalArgumentException();
                    }
                    Map envelope = (Map) parsed;
                    if (!Boolean.TRUE.equals(envelope.get("success"))) {
                        throw new IllegalArgumentException();
                    }
                    return new MembersResponse(envelope.get("data"), anchor, scope, after);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Member read unavailable");
                }
            }
        }
        // Reached for any status other than 200 or 409, and for a null or oversized body.
        throw new IllegalArgumentException("Member read unavailable");
    }

    /**
     * The new code must be non-null and canonical; the message asks for the new referrer's valid
     * invite code. The reason is sent trimmed only if it contains a non-whitespace code point; a
     * null or blank reason is left out.
     */
    public void submitRebind(String newCode, String reason)
            throws JSONException {
        if (newCode == null || !newCode.equals(AuthPrefs.parseInviteCode(newCode))) {
            throw new IllegalArgumentException("请填写新推荐人的有效邀请码");
        }
        JSONObject body = new JSONObject();
        body.put("newReferrerInviteCode", newCode);
        boolean hasReason = false;
        if (reason != null) {
            for (int i = 0; i < reason.length(); i++) {
                int code = reason.codePointAt(i);
                if (!Character.isWhitespace(code)) {
                    hasReason = true;
                    break;
                }
                // Together with the loop's i++, subtracting 1 makes each step equal to charCount,
                // so a surrogate pair is skipped as a whole.
                i += Character.charCount(code) - 1;
            }
        }
        if (hasReason) body.put("reason", reason.trim());
        ApiResponse response = ((ApiClient) source)
                .post("/api/v1/partner/rebind/submit",
                        (String) value, body);
        JSONObject payload = new JSONObject(response.body);
        JSONObject data = payload.optJSONObject("data");
        boolean success = Boolean.TRUE.equals(payload.opt("success"));
        // Requires an HTTP success status, success true and a data object.
        if (!response.isSuccessStatus()
                || !success
                || data == null) {
            throw new IllegalStateException(response.extractErrorMessage());
        }
        data.optString("requestId", "");
    }

    /**
     * The reason must contain a non-whitespace code point and is sent trimmed, together with the
     * requestId. Only the HTTP status is checked, not the success flag.
     */
    public void submitRebindAppeal(String requestId, String reason)
            throws JSONException {
        boolean hasReason = false;
        if (reason != null) {
            for (int i = 0; i < reason.length(); i++) {
                int code = reason.codePointAt(i);
                if (!Character.isWhitespace(code)) {
                    hasReason = true;
                    break;
                }
                i += Character.charCount(code) - 1;
            }
        }
        if (!hasReason) {
            throw new IllegalArgumentException("请填写申诉原因");
        }
        JSONObject body = new JSONObject();
        body.put("requestId", requestId);
        body.put("reason", reason.trim());
        ApiResponse response = ((ApiClient) source)
                .post("/api/v1/partner/rebind/appeal",
                        (String) value, body);
        if (!response.isSuccessStatus()) {
            throw new IllegalStateException(response.extractErrorMessage());
        }
    }

    /**
     * Requires a non-blank real name, a documentType of "id_card" or "passport", and a non-blank
     * document number. Both strings must be non-null. The document number is scanned only once a
     * name has been found. Both values are trimmed before posting, and only the HTTP status is
     * checked.
     */
    public void submitRealname(String realName, String documentType,
                               String documentNumber) throws JSONException {
        boolean hasName = false;
        int i = 0;
        while (i < realName.length()) {
            int code = realName.codePointAt(i);
            if (!Character.isWhitespace(code)) {
                hasName = true;
                break;
            }
            i += Character.charCount(code);
        }
        boolean validDocument = "id_card".equals(documentType)
                || "passport".equals(documentType);
        boolean hasDocument = false;
        if (hasName) {
            for (int j = 0; j < documentNumber.length(); j++) {
                int code = documentNumber.codePointAt(j);
                if (!Character.isWhitespace(code)) {
                    hasDocument = true;
                    break;
                }
                j += Character.charCount(code) - 1;
            }
        }

        // The message asks the user to fill in the real name, the document type and the document
        // number.
        if (!hasName || !validDocument || !hasDocument) {
            throw new IllegalArgumentException(
                    "请填写真实姓名、证件类型与证件号码");
        }
        JSONObject body = new JSONObject();
        body.put("realName", realName.trim());
        body.put("documentType", documentType);
        body.put("documentNumber", documentNumber.trim());
        ApiResponse response = ((ApiClient) source)
                .post("/api/v1/partner/realname/submit",
                        (String) value, body);

        if (!response.isSuccessStatus()) {
            throw new IllegalStateException(response.extractErrorMessage());
        }
    }

    /**
     * Returns one ReferrerChange per object in data.requests, skipping anything that is not an
     * object. An empty array gives an empty list.
     */
    public ArrayList getRebindStatus() throws JSONException {
        ApiResponse response = ((ApiClient) source)
                .get("/api/v1/partner/rebind/status", (String) value);

        JSONObject payload = new JSONObject(response.body);
        JSONObject data = payload.optJSONObject("data");
        JSONArray requests = data == null
                ? null : data.optJSONArray("requests");
        boolean success = Boolean.TRUE.equals(payload.opt("success"));
        if (!response.isSuccessStatus()
                || !success
                || requests == null) {
            throw new IllegalStateException(response.extractErrorMessage());
        }
        ArrayList<ReferrerChange> result = new ArrayList<>();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject item = requests.optJSONObject(i);
            if (item != null) {
                result.add(new ReferrerChange(item));
            }
        }
        return result;
    }

    /**
     * The status defaults to "unverified". Each other field is null when absent or JSON null.
     */
    public TextFields getRealnameStatus()
            throws JSONException {
        ApiResponse response = ((ApiClient) source)
                .get("/api/v1/partner/realname/status", (String) value);

        JSONObject payload = new JSONObject(response.body);
        JSONObject data = payload.optJSONObject("data");
        JSONObject realname = data == null
                ? null : data.optJSONObject("realname");
        boolean success = Boolean.TRUE.equals(payload.opt("success"));
        if (!response.isSuccessStatus()
                || !success
                || realname == null) {
            throw new IllegalStateException(response.extractErrorMessage());
        }
        return new TextFields(
                realname.optString("status", "unverified"),
                realname.isNull("realName")
                        ? null : realname.optString("realName", null),
                realname.isNull("documentType")
                        ? null : realname.optString("documentType", null),
                realname.isNull("failureReason")
                        ? null : realname.optString("failureReason", null),
                realname.isNull("submittedAt")
                        ? null : realname.optString("submittedAt", null),
                realname.isNull("reviewedAt")
                        ? null : realname.optString("reviewedAt", null));
    }

    /**
     * Redeems through requestGold with a fresh queue that no caller can cancel. A known refusal
     * becomes a TaskException only when success is exactly false, details is an object, the status
     * is 409 and acceptanceUnknown is not true.
     */
    public String redeemQualification(
            String requestId, String code, String expectedUser)
            throws TaskException, LoginExpiredException,
            IOException, JSONException {
        ApiResponse response = requestGold(
                "qualification-redeem", requestId,
                new CallbackQueue(0), code, null);

        JSONObject payload = new JSONObject(response.body);
        JSONObject data = payload.optJSONObject("data");
        JSONObject error = payload.optJSONObject("error");
        JSONObject details = error == null
                ? null : error.optJSONObject("details");
        boolean explicitFailure = Boolean.FALSE.equals(
                payload.opt("success"));
        String errorCode = details == null
                ? "" : details.optString("code");
        boolean acceptanceUnknown = details != null
                && details.optBoolean("acceptanceUnknown");
        String failureMessage = null;
        if (explicitFailure && details != null
                && response.statusCode == 409
                && !acceptanceUnknown) {
            // Maps four refusal codes to user messages: the card is unavailable or already
            // redeemed, the card has expired, the card does not fit the current agent level, or
            // the referral needs an admin check. Any other code falls through to the unconfirmed
            // error.
            if ("card_unavailable".equals(errorCode)) {
                failureMessage = "该资格卡不可用或已被兑换，请在个人中心核对当前代理身份。";
            } else if ("card_expired".equals(errorCode)) {
                failureMessage = "该资格卡已过期，请联系管理员核对。";
            } else if ("wrong_transition".equals(errorCode)) {
                failureMessage = "当前代理身份不适用这张资格卡，请核对卡种。";
            } else if ("attribution_requires_admin_review".equals(errorCode)) {
                failureMessage = "推荐归属需要管理员核对，暂不能兑换此资格卡。";
            }
        }
        if (failureMessage != null) {
            throw new TaskException(failureMessage);
        }
        // Any result that is not a clean success, including an unknown refusal code, throws
        // IllegalStateException, so the caller never treats an uncertain outcome as a refusal.
        if (response.statusCode != 200
                || !payload.optBoolean("success")
                || data == null) {
            throw new IllegalStateException(
                    "Qualification result unconfirmed");
        }
        String kind = data.optString("kind");
        String confirmedLevel = data.optString("currentLevel");
        JSONObject receipt = data.optJSONObject("receipt");
        // The kind must be accepted or replayed, the level first or second, and the receipt's
        // userId must equal expectedUser, which must be non-null. Only then is the confirmed level
        // returned.
        if ((!"accepted".equals(kind)
                && !"replayed".equals(kind))
                || (!"first".equals(confirmedLevel)
                && !"second".equals(confirmedLevel))
                || receipt == null
                || !expectedUser.equals(
                receipt.optString("userId"))) {
            throw new IllegalStateException(
                    "Qualification receipt unavailable");
        }
        return confirmedLevel;
    }

    /**
     * Downloads poster bytes from the base URL plus path, using an access token refreshed from the
     * stored value. Timeouts are 12 s to connect and 30 s to read. A status outside 200 to 299
     * throws a message containing the status.
     */
    public byte[] downloadPoster(String path)
            throws LoginExpiredException, IOException {
        String url = app.core.ApiClient.getBaseUrl() + path;
        String accessToken = AuthPrefs.refreshAccessToken(
                (String) value, null);

        HttpURLConnection connection = app.core.ApiClient.openConnection2(url);
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty(
                    "Accept", "image/svg+xml,application/octet-stream");
            connection.setRequestProperty(
                    "Authorization", "Bearer " + accessToken);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("海报下载失败（" + status + "）");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The cap is 2097152 bytes (2 × 1024 × 1024). It is checked before each chunk
                    // is written, so a body of exactly that size passes.
                    if (output.size() + read > 2097152) {
                        throw new IllegalStateException("海报文件过大");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    // One authenticated JSON call to the gold/growth endpoints, cancellable through the queue.
    public ApiResponse requestGold(String id, String requestId, CallbackQueue queue, String code, String query)
            throws LoginExpiredException, IOException, JSONException {

        // Refuses to run on the Android main thread, because the call blocks on the network.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Gold network must run off UI thread");
        }
        // Read ids are requests without a requestId. invitation-bind is a POST that carries an
        // invite code. Transfer ids need a requestId.
        boolean read = "overview".equals(id)
                || "config".equals(id)
                || "session".equals(id)
                || "team".equals(id)
                || "members".equals(id)
                || "invitations".equals(id);
        boolean invitationBind = "invitation-bind".equals(id);
        boolean transfer = "draw".equals(id)
                || "qualification-redeem".equals(id)
                || "recover".equals(id);
        // The queue must exist and not be done. Any id that is neither a read id nor a bind must
        // be a transfer id with a requestId of 1 to 128 letters, digits, underscores or hyphens.
        // Read ids and the bind must have a null requestId. An unknown id fails because !transfer
        // is true.
        if (queue == null
                || queue.isDone()
                || (!read && !invitationBind ? !transfer
                || requestId == null
                || !requestId.matches("[A-Za-z0-9_-]{1,128}")
                : requestId != null)) {
            throw new IllegalArgumentException("Invalid gold request");
        }
        // Binding needs a verified user id in value and a canonical invite code.
        if (invitationBind && (value == null
                || code == null
                || !code.equals(AuthPrefs.parseInviteCode(code)))) {
            throw new IllegalArgumentException("Invalid invitation code");
        }
        // A redeem code is at most 160 characters, drawn from letters, digits, hyphen, space, CR,
        // LF and tab.
        if ("qualification-redeem".equals(id)
                && (code == null
                || code.length() > 160
                || !code.matches("[- 0-9A-Za-z\\r\\n\\t]+"))) {
            throw new IllegalArgumentException("Invalid qualification code");
        }
        // The stored token must be non-blank and free of CR and LF, because it ends up in the
        // Authorization header.
        String storedToken = (String) ((Supplier) source).get();
        if (storedToken == null
                || storedToken.trim().isEmpty()
                || storedToken.indexOf('\r') >= 0
                || storedToken.indexOf('\n') >= 0) {
            throw new IllegalStateException("Existing login required");
        }
        // Refreshing may block, so cancellation is checked again before a connection is opened.
        String accessToken = AuthPrefs.refreshAccessToken(storedToken, null);
        if (queue.isDone()) {
            throw new IllegalStateException("Request cancelled");
        }
        boolean post = "draw".equals(id)
                || "qualification-redeem".equals(id)
                || invitationBind;
        // Examples of the chosen path: the bind goes to the growth invitations path, and
        // "invitations" goes to the growth root. "members" gets the gold prefix, the id and the
        // query. "recover" with requestId abc gets the gold prefix plus "recover?requestId=abc".
        // Draw, redeem and the other reads get the gold prefix plus the id alone.
        String path = invitationBind
                ? "/api/v1/growth/invitations"
                : "invitations".equals(id)
                ? "/api/v1/growth"
                : "/api/v1/baobao-gold/" + id
                + ("members".equals(id) ? query
                : post || read ? "" : "?requestId=" + requestId);

        HttpURLConnection connection = app.core.ApiClient.openConnection2(path);
        Runnable cancel = connection::disconnect;
        boolean cancelled;
        // Registration reads done under the queue's lock. So a concurrent cancel either finds this
        // disconnect hook in items or this thread sees done. If done, it disconnects at once and
        // swallows any exception, and the isDone checks further on then throw.
        synchronized (queue) {
            cancelled = queue.done;
            if (!cancelled) ((ArrayList) queue.items).add(cancel);
        }
        if (cancelled) try {
            cancel.run();
        } catch (Exception ignored) {
        }
        ApiResponse result;
        try {
            connection.setRequestMethod(post ? "POST" : "GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Redirects are not followed, and caching is disabled both locally and through the
            // no-store header.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (queue.isDone()) {
                throw new IllegalStateException("Request cancelled");
            }

            // The body sends inviteCode for the bind and requestId for draw and redeem, and redeem
            // also adds its code. Fixed-length streaming uses the exact UTF-8 byte count.
            if (post) {
                JSONObject body = new JSONObject();
                if (invitationBind) body.put("inviteCode", code);
                else body.put("requestId", requestId);
                if ("qualification-redeem".equals(id)) body.put("code", code);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            if (queue.isDone()) {
                throw new IllegalStateException("Request cancelled");
            }

            int status = connection.getResponseCode();
            String contentType = connection.getContentType();
            String encoding = connection.getContentEncoding();
            // Content-Type must be application/json, optionally followed by parameters, in any
            // letter case. Content-Encoding must be absent or identity. The declared length must
            // be at most 65536; an unknown length reports -1, passes here, and is capped by the
            // read loop.
            if (contentType == null
                    || !contentType.matches("(?i)application/json(?:\\s*;.*)?")
                    || (encoding != null && !encoding.equalsIgnoreCase("identity"))
                    || connection.getContentLengthLong() > 65536) {
                throw new IllegalStateException("Invalid gold response");
            }
            // For a status of 400 or above the body comes from the error stream. A null stream is
            // rejected.
            try (InputStream input = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) throw new IllegalStateException("Invalid gold response");
                byte[] buffer = new byte[4096];
                int read2;
                while ((read2 = input.read(buffer)) != -1) {
                    // Cancellation and the size cap are checked on every chunk, so a body of
                    // exactly 65536 bytes passes.
                    if (queue.isDone() || output.size() + read2 > 65536) {
                        throw new IllegalStateException("Invalid gold response");
                    }
                    output.write(buffer, 0, read2);
                }
                // Strict UTF-8 decoding throws a CharacterCodingException on malformed or
                // unmappable bytes, instead of substituting replacement characters.
                String body = StandardCharsets.UTF_8
                        .newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(output.toByteArray()))
                        .toString();
                result = new ApiResponse(status, 4, body);
            }
        } finally {
            connection.disconnect();
        }
        return result;
    }

    /**
     * Needs a verified owner in value. OverviewParser.parseOverview then checks the status, the
     * body and ownership against that owner.
     */
    public AccountOverview getOverview(CallbackQueue queue)
            throws LoginExpiredException, IOException, JSONException {
        String owner = (String) value;
        if (owner == null) {
            throw new IllegalStateException("Verified overview owner required");
        }
        ApiResponse response = requestGold("overview", null, queue, null, null);
        return OverviewParser.parseOverview(response.statusCode, response.body, owner);
    }

    /**
     * Needs a verified owner. The policy kind must be agent-invitations and its userId must equal
     * the owner. Missing data, policy, level or referral fields throw JSONException from the get
     * calls.
     */
    public JSONObject getInvitations(CallbackQueue queue)
            throws LoginExpiredException, IOException, URISyntaxException, JSONException {
        String owner = (String) value;
        if (owner == null) {
            throw new IllegalStateException("Verified invitation owner required");
        }
        ApiResponse response = requestGold("invitations", null, queue, null, null);
        JSONObject envelope = new JSONObject(response.body);
        if (response.statusCode != 200
                || !envelope.optBoolean("success")) {
            throw new IllegalStateException("Invitation unavailable");
        }
        JSONObject data = envelope.getJSONObject("data");
        JSONObject policy = data.getJSONObject("invitationPolicy");
        if (!"agent-invitations".equals(policy.optString("kind"))
                || !owner.equals(policy.optString("userId"))) {
            throw new IllegalStateException("Invitation owner mismatch");
        }
        String level = policy.getString("level");
        Object canInvite = policy.get("canInvite");
        Object membersValue = policy.get("currentMembers");
        // canInvite must be a real Boolean. currentMembers must be a whole number from 0 to 2^53 -
        // 1, the largest range a double holds exactly: 1.5 fails because its longValue, 1, differs
        // from it. The level must be none, first or second.
        if (!(canInvite instanceof Boolean)
                || !(membersValue instanceof Number)
                || ((Number) membersValue).doubleValue() < 0
                || ((Number) membersValue).doubleValue()
                > Math.pow(2, 53) - 1
                || ((Number) membersValue).doubleValue()
                != ((Number) membersValue).longValue()
                || !("none".equals(level)
                || "first".equals(level)
                || "second".equals(level))) {
            throw new IllegalStateException("Invalid invitation policy");
        }
        JSONObject referral = data.getJSONObject("referral");
        // When inviting is allowed, the level must not be none. The code must be 1 to 64 uppercase
        // letters, digits, underscores or hyphens, and must match the referral's code. The link
        // must use https on one of four listed hosts, with no explicit port, user info or
        // fragment, the path /register, and a raw query of exactly "invite=" plus the code; code
        // AB12 needs "invite=AB12".
        if ((Boolean) canInvite) {
            String inviteCode = policy.getString("inviteCode");
            String rawLink = referral.getString("inviteLink");
            URI link = new URI(rawLink);
            if ("none".equals(level)
                    || !inviteCode.matches("[A-Z0-9_-]{1,64}")
                    || !inviteCode.equals(referral.getString("inviteCode"))
                    || !"https".equals(link.getScheme())
                    || link.getHost() == null
                    || !Arrays.asList("partner-site-cn.example", "www.partner-site-cn.example",
                            "partner-site.example", "www.partner-site.example")
                    .contains(link.getHost())
                    || link.getPort() != -1
                    || link.getUserInfo() != null
                    || link.getFragment() != null
                    || !"/register".equals(link.getPath())
                    || !("invite=" + inviteCode).equals(link.getRawQuery())) {
                throw new IllegalStateException("Invalid invitation link");
            }
        } else if (!policy.isNull("inviteCode")
                || !referral.getString("inviteLink").isEmpty()) {
            throw new IllegalStateException("Unexpected invitation link");
        }
        return data;
    }

    /**
     * Reads the session with a fresh queue. The returned userId must have the UUID shape in either
     * letter case, or it throws.
     */
    public String getSessionUserId()
            throws LoginExpiredException, IOException, JSONException {
        ApiResponse response = requestGold("session", null, new CallbackQueue(0), null, null);

        JSONObject envelope = new JSONObject(response.body);
        if (response.statusCode != 200
                || !envelope.optBoolean("success")) {
            throw new IllegalStateException("Login unavailable");
        }
        String userId = envelope.getJSONObject("data")
                .getString("userId");
        if (!userId.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
            throw new IllegalStateException("Invalid owner");
        }
        return userId;
    }

    /**
     * Uses the same strict single-object parse as listMembers, without the 409 branch.
     * TeamSnapshot receives data and the owner, and any failure collapses into one message.
     */
    public TeamSnapshot getTeam(CallbackQueue queue)
            throws LoginExpiredException, IOException, JSONException {
        String owner = (String) value;
        if (owner == null) throw new IllegalStateException("Verified team owner required");
        ApiResponse response = requestGold("team", null, queue, null, null);
        if (response.statusCode == 200) {
            String body = response.body;
            if (body != null && body.getBytes(StandardCharsets.UTF_8).length <= 65536) {
                // Strict parse: a single JSON object with success == true
                try (JsonReader reader = new JsonReader(new StringReader(body))) {
                    reader.setLenient(false);
                    Serializable parsed = OverviewParser.readJsonValue(reader, 0);
                    if (!(parsed instanceof Map) || reader.peek() != JsonToken.END_DOCUMENT) {
                        throw new IllegalArgumentException();
                    }
                    Map envelope = (Map) parsed;
                    if (!Boolean.TRUE.equals(envelope.get("success"))) {
                        throw new IllegalArgumentException();
                    }
                    return new TeamSnapshot(envelope.get("data"), owner);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Team read unavailable");
                }
            }
        }
        throw new IllegalArgumentException("Team read unavailable");
    }

    /**
     * Runs a gold call and turns the response into a PreviewItem. The body must be at most 65536
     * UTF-8 bytes.
     */
    public PreviewItem fetchGoldRecord(String id, String requestId, CallbackQueue queue)
            throws LoginExpiredException, IOException, JSONException {
        ApiResponse response = requestGold(id, requestId, queue, null, null);
        String body = response.body;
        if (body == null || body.getBytes(StandardCharsets.UTF_8).length > 65536) {
            throw new IllegalArgumentException("Invalid gold response");
        }
        JSONObject payload = new JSONObject(body);
        // A status other than 200, or success not exactly true, takes the failure path. There,
        // success must be exactly false: status 500 with success true is treated as malformed.
        if (response.statusCode != 200
                || !Boolean.TRUE.equals(payload.opt("success"))) {
            if (!Boolean.FALSE.equals(payload.opt("success"))) {
                throw new IllegalArgumentException("Invalid gold response");
            }
            Object errorValue = payload.opt("error");
            if (!(errorValue instanceof JSONObject)) {
                throw new IllegalArgumentException("Invalid gold response");
            }
            Object detailValue =
                    ((JSONObject) errorValue).opt("details");
            if (!(detailValue instanceof JSONObject)) {
                throw new IllegalArgumentException("Invalid gold response");
            }
            JSONObject details = (JSONObject) detailValue;
            String code = OverviewParser.requireString(details, "code");
            Object unknown = details.opt("acceptanceUnknown");
            if (unknown != null && !(unknown instanceof Boolean)) {
                throw new IllegalArgumentException("Invalid gold response");
            }
            // Codes that are not in failureReasons collapse to "unknown". An absent
            // acceptanceUnknown counts as false.
            String safeCode = OverviewParser.failureReasons.contains(code)
                    ? code : "unknown";
            boolean acceptance = Boolean.TRUE.equals(unknown);
            return new PreviewItem(
                    response.statusCode, null, null, safeCode, acceptance);
        }
        Object dataValue = payload.opt("data");
        if (!(dataValue instanceof JSONObject)) {
            throw new IllegalArgumentException("Invalid gold response");
        }
        JSONObject data = (JSONObject) dataValue;
        String kind = OverviewParser.requireString(data, "kind");
        // The kind must be one of acceptedOutcomes, and the record key must be present, even if
        // its value is null.
        if (!OverviewParser.acceptedOutcomes.contains(kind) || !data.has("record")) {
            throw new IllegalArgumentException("Invalid gold response");
        }
        Object recordValue = data.get("record");
        // A null record is allowed only when the kind is recovered, which yields a PreviewItem
        // with no record.
        if (recordValue == JSONObject.NULL) {
            if (!"recovered".equals(kind)) {
                throw new IllegalArgumentException("Invalid gold response");
            }
            return new PreviewItem(response.statusCode, kind, null, null, false);
        }
        if (!(recordValue instanceof JSONObject)) {
            throw new IllegalArgumentException("Invalid gold response");
        }
        JSONObject record = (JSONObject) recordValue;
        Object timestamp = record.opt("acceptedAt");
        // acceptedAt must be an integer as org.json parses it, either Integer or Long. A decimal
        // such as 1.5 arrives as a Double and is rejected, and so is a string.
        if (!(timestamp instanceof Long)
                && !(timestamp instanceof Integer)) {
            throw new IllegalArgumentException("Invalid gold timestamp");
        }
        // requireString reads each of the four string fields of the record.
        DraftRecord parsed = new DraftRecord(
                OverviewParser.requireString(record, "id"),
                OverviewParser.requireString(record, "userId"),
                OverviewParser.requireString(record, "animal"),
                OverviewParser.requireString(record, "period"),
                ((Number) timestamp).longValue());
        return new PreviewItem(response.statusCode, kind, parsed, null, false);
    }

}
