/*
 * Bundles several helpers that all read one Object, value, whose type depends on the method used:
 * a base URI for building and checking service addresses, a Galois field for Reed-Solomon error
 * correction, and a bit grid for locating pattern centers and measuring module size in a scanned
 * image. The int constructor picks the field or the base URI, while the Object constructor accepts
 * a grid or anything else directly. correctErrors repairs a codeword array in place using
 * syndromes, the extended Euclidean algorithm, a root search and Forney's formula.
 * estimateModuleSize builds on crossCheck, which runs scanLine in two opposite directions, and
 * detect searches a window of the grid for a center.
 */
package app.core;

import app.ui.PartnerClient;

import config.AppConfig;

import detect.DetectResult;
import detect.FinderSearch;
import detect.Point;

import ecc.CorrectionException;
import ecc.GfField;

import grid.BitGrid;

import java.net.URI;

import scan.NotFoundException;

public final class LinkScanner {
  /**
   * Calling a method whose cast does not match the stored type fails with ClassCastException.
   */
  public final Object value;

  public LinkScanner(Object value) {
    this.value = value;
  }

  // Kind 2 wraps the shared Galois field; any other kind wraps the service base address.
  public LinkScanner(int kind) {
    switch (kind) {
      case 2:
        value = AppConfig.galoisField;
        return;
      default:
        // The system property brarolix.baseUrl overrides the built-in address when set.
        value = URI.create(System.getProperty("brarolix.baseUrl", "https://service.example"));
        return;
    }
  }

  /**
   * Accepts only a hyphenated UUID in 8-4-4-4-12 hex form, in any case, whose version digit is 1
   * to 8 and variant digit 8, 9, a or b; null or anything else throws, so only hex digits and
   * hyphens ever reach the query string.
   */
  public static String assetDownloadPath(String recordId) {
    if (recordId == null
        || !recordId.matches(
            "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) {
      throw new IllegalArgumentException("Invalid owned asset record");
    }
    return "/api/v1/content-assets/download?recordId=" + recordId;
  }

  /**
   * Each crossCheck result measures a run assumed to span seven modules, the width of a finder
   * pattern, so two results are averaged as (s1 + s2) / 14; for example 70 and 84 give 11. If one
   * side is NaN the other alone is divided by 7, and if both are NaN the result is NaN.
   */
  public float estimateModuleSize(Point firstFinder, Point centralFinder) {
    int fromX = (int) firstFinder.x;
    int fromY = (int) firstFinder.y;
    int toX = (int) centralFinder.x;
    int toY = (int) centralFinder.y;

    float scale1 = crossCheck(fromX, fromY, toX, toY);
    float scale2 = crossCheck(toX, toY, fromX, fromY);
    if (Float.isNaN(scale1)) {
      return scale2 / 7.0f;
    }
    if (Float.isNaN(scale2)) {
      return scale1 / 7.0f;
    }
    return (scale1 + scale2) / 14.0f;
  }

  /**
   * Returns how many codewords were corrected, after patching codewordWords in place; an empty
   * array throws IllegalArgumentException and an uncorrectable word throws CorrectionException.
   */
  public int correctErrors(int[] codewordWords, int numECWords) throws CorrectionException {
    int[] received = codewordWords;
    if (received.length == 0) {
      throw new IllegalArgumentException();
    }
    int fullLen = received.length;
    // Leading zero coefficients are dropped so the received polynomial's first element is its
    // leading term, and an all-zero array becomes {0}. The original array is kept for the final
    // position mapping.
    if (fullLen > 1 && received[0] == 0) {
      int nz;
      for (nz = 1; nz < fullLen && received[nz] == 0; nz++)
        ;
      if (nz == fullLen) {
        received = new int[] {0};
      } else {
        received = new int[fullLen - nz];
        System.arraycopy(codewordWords, nz, received, 0, received.length);
      }
    }
    GfField field = (GfField) value;
    int[] synds = new int[numECWords];
    boolean err = true;
    // Each syndrome evaluates the received polynomial at expTable[generatorBase + p] using
    // Horner's rule from received[0], with shortcuts for the value 0, giving the last coefficient,
    // and 1, giving the XOR of all coefficients.
    for (int p = 0; p < numECWords; p++) {
      int sum = 0;
      int expon = field.generatorBase + p;
      int alphaExp = field.expTable[expon];
      if (alphaExp == 0) {
        sum = received[received.length - 1];
      } else if (alphaExp == 1) {
        for (int r : received) {
          sum ^= r;
        }
      } else {
        sum = received[0];
        for (int i = 1; i < received.length; i++) {
          sum = field.multiply(alphaExp, sum) ^ received[i];
        }
      }
      // Syndromes are stored in reverse order of p so the array is highest-degree first, the same
      // layout as the other coefficient arrays here.
      synds[numECWords - 1 - p] = sum;
      if (sum != 0) err = false;
    }
    // All-zero syndromes mean the codeword is already consistent, so 0 is returned without
    // touching the input.
    if (err) {
      return 0;
    }
    PartnerClient synd = new PartnerClient(field, synds);
    if (numECWords < 0) {
      throw new IllegalArgumentException();
    }
    // Coefficient arrays put the highest degree first, so a leading 1 followed by numECWords zeros
    // is x to the power numECWords.
    int[] monomial = new int[numECWords + 1];
    monomial[0] = 1;
    PartnerClient remainder = new PartnerClient(field, monomial);
    PartnerClient divisor = synd;
    // Combined with the swap at the top of the loop, this makes the first division take the
    // higher-degree polynomial as the dividend.
    if (remainder.degree() >= divisor.degree()) {
      PartnerClient swap = remainder;
      remainder = divisor;
      divisor = swap;
    }

    // Extended Euclidean algorithm; t tracks the error locator candidate.
    PartnerClient zero = field.zero;
    PartnerClient t = field.one;
    PartnerClient tLast = zero;
    while (true) {
      PartnerClient swap = remainder;
      remainder = divisor;
      divisor = swap;
      // Stops once the newest remainder's degree is below half the EC word count; with 10 EC words
      // that means degree 4 or less.
      if (divisor.degree() * 2 < numECWords) {
        break;
      }
      if (divisor.isZero()) {
        throw new CorrectionException("r_{i-1} was zero");
      }
      int dltInverse = field.inverse(divisor.coefficientAt(divisor.degree()));
      PartnerClient quotient = zero;
      PartnerClient subtrahend;
      // Long division over GF(2^n): each pass cancels the dividend's leading term by XOR-ing in
      // scale times x^degreeDiff times the divisor, and adds that same monomial to the quotient.
      for (;
          remainder.degree() >= divisor.degree() && !remainder.isZero();
          remainder = remainder.xorPolynomial(subtrahend)) {
        int degreeDiff = remainder.degree() - divisor.degree();
        int scale = field.multiply(remainder.coefficientAt(remainder.degree()), dltInverse);
        if (degreeDiff < 0) {
          throw new IllegalArgumentException();
        }
        PartnerClient monomialTerm;
        if (scale == 0) {
          monomialTerm = zero;
        } else {
          int[] termCoefficients = new int[degreeDiff + 1];
          termCoefficients[0] = scale;
          monomialTerm = new PartnerClient(field, termCoefficients);
        }
        quotient = quotient.xorPolynomial(monomialTerm);
        if (degreeDiff < 0) {
          throw new IllegalArgumentException();
        }
        GfField divisorField = (GfField) divisor.source;
        if (scale == 0) {
          subtrahend = divisorField.zero;
        } else {
          int[] divisorCoefficients = (int[]) divisor.value;
          int size = divisorCoefficients.length;
          // Leaving degreeDiff zeros after the scaled coefficients multiplies by x^degreeDiff in
          // this highest-first layout.
          int[] shifted = new int[degreeDiff + size];
          for (int k = 0; k < size; k++) {
            shifted[k] = divisorField.multiply(divisorCoefficients[k], scale);
          }
          subtrahend = new PartnerClient(divisorField, shifted);
        }
      }
      // The locator candidate follows t = quotient * t + tLast, with the product done as a
      // schoolbook convolution and addition as XOR.
      GfField tField = (GfField) t.source;
      GfField quotientField = (GfField) quotient.source;
      if (!quotientField.equals(tField)) {
        throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
      }
      PartnerClient product;
      if (!quotient.isZero() && !t.isZero()) {
        int[] quotientCoefficients = (int[]) quotient.value;
        int quotientLength = quotientCoefficients.length;
        int[] tCoefficients = (int[]) t.value;
        int tLength = tCoefficients.length;
        int[] productCoefficients = new int[quotientLength + tLength - 1];
        for (int k = 0; k < quotientLength; k++) {
          int quotientCoefficient = quotientCoefficients[k];
          for (int m = 0; m < tLength; m++) {
            productCoefficients[k + m] ^=
                quotientField.multiply(quotientCoefficient, tCoefficients[m]);
          }
        }
        product = new PartnerClient(quotientField, productCoefficients);
      } else {
        product = quotientField.zero;
      }
      PartnerClient nextT = product.xorPolynomial(tLast);
      // The inner loop must have left the remainder of lower degree than the divisor; otherwise
      // the state is inconsistent and the loop cannot progress.
      if (remainder.degree() >= divisor.degree()) {
        throw new IllegalStateException(
            "Division algorithm failed to reduce polynomial? r: " + remainder + ", rLast: " + divisor);
      }
      tLast = t;
      t = nextT;
    }
    // Both the locator and the last remainder are scaled by the inverse of the locator's constant
    // term so sigma has constant term 1; a zero constant term cannot be normalized and aborts the
    // correction.
    int sigmaTildeAtZero = t.coefficientAt(0);
    if (sigmaTildeAtZero == 0) {
      throw new CorrectionException("sigmaTilde(0) was zero");
    }
    PartnerClient[] sigmaOmega = new PartnerClient[2];
    int inverse = field.inverse(sigmaTildeAtZero);
    sigmaOmega[0] = t.scale(inverse);
    sigmaOmega[1] = divisor.scale(inverse);
    PartnerClient sigma = sigmaOmega[0];
    PartnerClient omega = sigmaOmega[1];

    // Sigma's degree is the error count. With one error sigma is 1 + X x, so X is read from the
    // degree-1 coefficient; otherwise every nonzero field element is tried, each root j gives
    // location inverse(j), and finding fewer roots than the degree fails.
    int numErrors = sigma.degree();
    int[] errorLocations;
    if (numErrors == 1) {
      errorLocations = new int[] {sigma.coefficientAt(1)};
    } else {
      errorLocations = new int[numErrors];
      int e = 0;
      for (int j = 1; j < field.size && e < numErrors; j++) {
        if (sigma.evaluateAt(j) == 0) {
          errorLocations[e] = field.inverse(j);
          e++;
        }
      }
      if (e != numErrors) {
        throw new CorrectionException("Error locator degree does not match number of roots");
      }
    }

    // Forney's formula for the error values.
    int[] errorMagnitudes = new int[errorLocations.length];
    for (int k = 0; k < errorLocations.length; k++) {
      int xiInverse = field.inverse(errorLocations[k]);
      int denominator = 1;
      for (int m = 0; m < errorLocations.length; m++) {
        if (k != m) {
          int term = field.multiply(errorLocations[m], xiInverse);
          // 1 + term in GF(2^n) flips the lowest bit
          denominator = field.multiply(denominator, (term & 1) == 0 ? term | 1 : term & ~1);
        }
      }
      errorMagnitudes[k] = field.multiply(omega.evaluateAt(xiInverse), field.inverse(denominator));
      // For a nonzero generator base each magnitude is further multiplied by the location's
      // inverse.
      if (field.generatorBase != 0) {
        errorMagnitudes[k] = field.multiply(errorMagnitudes[k], xiInverse);
      }
    }

    for (int i = 0; i < errorLocations.length; i++) {
      int location = errorLocations[i];
      if (location == 0) {
        throw new IllegalArgumentException();
      }
      // A location alpha^e names the coefficient e places from the end of the full array, stripped
      // leading zeros included; for a 26-word array e = 3 gives index 22, and an e past the start
      // gives a negative index and fails.
      int position = codewordWords.length - 1 - field.logTable[location];
      if (position < 0) {
        throw new CorrectionException("Bad error location");
      }
      // XOR both adds and subtracts in GF(2^n), so this cancels the error value.
      codewordWords[position] ^= errorMagnitudes[i];
    }
    return errorLocations.length;
  }

  /**
   * Searches a square window of about moduleMargin modules around (x, y) and returns the first
   * confirmed center, else the first stored candidate. The window is clipped to the grid and must
   * span at least three modules each way; for moduleSize 4 and margin 4 it reaches 16 pixels to
   * each side, so x = 10 starts at column 0.
   */
  public DetectResult detect(float moduleSize, int x, int y, float moduleMargin)
      throws NotFoundException {
    int margin = (int) (moduleMargin * moduleSize);
    int backtrackStart = Math.max(0, x - margin);
    int backtrackRegion =
        Math.min(((BitGrid) value).width - 1, x + margin) - backtrackStart;
    if (backtrackRegion < 3.0f * moduleSize) {
      throw NotFoundException.instance();
    }
    int bottomStart = Math.max(0, y - margin);
    int bottomBacktrackRegion =
        Math.min(((BitGrid) value).height - 1, y + margin) - bottomStart;
    if (bottomBacktrackRegion < 3.0f * moduleSize) {
      throw NotFoundException.instance();
    }

    FinderSearch center =
        new FinderSearch(
            (BitGrid) value,
            backtrackStart,
            bottomStart,
            backtrackRegion,
            bottomBacktrackRegion,
            moduleSize);
    int startX = center.startX;
    int startY = center.startY;
    int maxJ = startX + center.width;
    int height = center.height;
    int middleI = startY + height / 2;
    int[] stateCount = new int[3];
    // Scan rows outward from the middle, alternating below and above.
    for (int iGen = 0; iGen < height; iGen++) {
      // Row offsets go 0, -1, +1, -2, +2 and so on from the middle, so rows nearest the given
      // point are tried first.
      int i = middleI + ((iGen & 0x01) == 0 ? ((iGen + 1) / 2) : -((iGen + 1) / 2));
      stateCount[0] = 0;
      stateCount[1] = 0;
      stateCount[2] = 0;

      int j = startX;
      // Pixels reading false are skipped first, since the length of a run entered midway is
      // meaningless.
      while (j < maxJ && !center.image.get(j, i)) {
        j++;
      }
      // States count three runs: 0 a false run, 1 a true run and 2 the following false run. A true
      // pixel in state 2 ends the pattern; after a check the trailing false run becomes the new
      // leading run and counting restarts in state 1.
      int currentState = 0;
      for (; j < maxJ; j++) {
        if (center.image.get(j, i)) {
          if (currentState == 1) {
            stateCount[1]++;
          } else if (currentState == 2) {
            if (center.matchesPattern(stateCount)) {
              DetectResult found = center.confirmCenter(i, j, stateCount);
              if (found != null) {
                return found;
              }
            }
            stateCount[0] = stateCount[2];
            stateCount[1] = 1;
            stateCount[2] = 0;
            currentState = 1;
          } else {
            currentState++;
            stateCount[currentState]++;
          }
        } else {
          if (currentState == 1) {
            currentState++;
          }
          stateCount[currentState]++;
        }
      }
      // A pattern that reaches the window's right edge is checked once more with maxJ as its end
      // column.
      if (center.matchesPattern(stateCount)) {
        DetectResult found = center.confirmCenter(i, maxJ, stateCount);
        if (found != null) {
          return found;
        }
      }
    }

    // When no center is confirmed, the first entry in the search's candidate list is returned if
    // there is one.
    if (!center.candidates.isEmpty()) {
      return (DetectResult) center.candidates.get(0);
    }
    throw NotFoundException.instance();
  }

  /**
   * Same origin means equal scheme and host, ignoring case, and equal effective port, where a
   * missing port counts as 443 for https and 80 for anything else; a candidate with user info,
   * without a host, or that fails to parse gives false. For example, an explicit port 443 on an
   * https candidate matches an https base with no port.
   */
  public boolean isSameOrigin(String candidateUrl) {
    java.net.URI base = (java.net.URI) value;
    try {
      java.net.URI candidate = java.net.URI.create(candidateUrl);
      if (candidate.getRawUserInfo() != null
          || candidate.getHost() == null
          || !base.getScheme().equalsIgnoreCase(candidate.getScheme())
          || !base.getHost().equalsIgnoreCase(candidate.getHost())) {
        return false;
      }
      int basePort =
          base.getPort() >= 0
              ? base.getPort()
              : ("https".equalsIgnoreCase(base.getScheme()) ? 443 : 80);
      int candidatePort =
          candidate.getPort() >= 0
              ? candidate.getPort()
              : ("https".equalsIgnoreCase(candidate.getScheme()) ? 443 : 80);
      return basePort == candidatePort;
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }

  /**
   * Rejects null, empty, protocol-relative and backslash-containing input before parsing; a
   * relative path is appended to the base with one leading slash added if missing, so a/b and /a/b
   * resolve alike. The result must be http or https with a host and no user info or fragment, and
   * URI.create failures also surface as IllegalArgumentException.
   */
  public String resolveUrl(String pathOrUrl) {
    if (pathOrUrl == null
        || pathOrUrl.isEmpty()
        || pathOrUrl.startsWith("//")
        || pathOrUrl.indexOf('\\') >= 0) {
      throw new IllegalArgumentException("Invalid resource address");
    }
    java.net.URI target = java.net.URI.create(pathOrUrl);
    if (!target.isAbsolute()) {
      target =
          java.net.URI.create(
              ((java.net.URI) value).toString()
                  + (pathOrUrl.startsWith("/") ? pathOrUrl : "/" + pathOrUrl));
    }
    if (target.getHost() == null
        || target.getRawUserInfo() != null
        || target.getRawFragment() != null
        || (!"https".equalsIgnoreCase(target.getScheme())
            && !"http".equalsIgnoreCase(target.getScheme()))) {
      throw new IllegalArgumentException("Invalid resource address");
    }
    return target.toString();
  }

  /**
   * Walks the line with Bresenham's algorithm, swapping axes when it is steep so x steps by one
   * each iteration, and returns the distance from the start to where a true, false, true run of
   * pixels ends, or NaN if it does not finish. Reaching the end still in the last run returns the
   * distance to one step past the end point.
   */
  public float scanLine(int startX, int startY, int endX, int endY) {
    int x;
    int y;
    int tailX;
    int tailY;
    boolean steep = Math.abs(endY - startY) > Math.abs(endX - startX);
    if (steep) {
      x = startY;
      y = startX;
      tailX = endY;
      tailY = endX;
    } else {
      x = startX;
      y = startY;
      tailX = endX;
      tailY = endY;
    }
    int deltaX = Math.abs(tailX - x);
    int deltaY = Math.abs(tailY - y);
    int error = -deltaX / 2;
    int ystep = y < tailY ? 1 : -1;
    int xstep = x < tailX ? 1 : -1;
    int state = 0;
    for (int x2 = x, y2 = y; x2 != tailX + xstep; x2 += xstep) {
      int realX = steep ? y2 : x2;
      int realY = steep ? x2 : y2;
      // State 0 advances on the first false pixel, state 1 on the next true one, and in state 2
      // the next false pixel ends the scan.
      if ((state == 1) == ((BitGrid) value).get(realX, realY)) {
        if (state == 2) {
          return MediaUtils.distance(x2, y2, x, y);
        }
        state++;
      }
      error += deltaY;
      // The error term decides when y moves by ystep; once y has reached its end value the walk
      // stops instead of overshooting.
      if (error > 0) {
        if (y2 == tailY) {
          break;
        }
        y2 += ystep;
        error -= deltaX;
      }
    }
    if (state == 2) {
      return MediaUtils.distance(tailX + xstep, tailY, x, y);
    }
    return Float.NaN;
  }

  /**
   * Scans from the start toward the end and then the same length the other way, by reflecting the
   * end through the start, and adds both, minus 1 because the start pixel is counted twice.
   */
  public float crossCheck(int startX, int startY, int endX, int endY) {
    float s1 = scanLine(startX, startY, endX, endY);
    // Mirror the end point through the start point, clipped to the grid.
    int distance = startX - (endX - startX);
    float scale;
    int midX;
    int midY;
    // The reflected point is clipped to the grid by shrinking the reflection proportionally. For
    // start (20, 50) and end (60, 50), the reflected x is -20, so scale is 20 / 40 = 0.5 and the
    // point becomes (0, 50).
    if (distance < 0) {
      scale = (float) startX / (startX - distance);
      midX = 0;
      midY = (int) (startY - (endY - startY) * scale);
    } else if (distance >= ((BitGrid) value).width) {
      scale = (float) (((BitGrid) value).width - 1 - startX) / (distance - startX);
      midX = ((BitGrid) value).width - 1;
      midY = (int) (startY - (endY - startY) * scale);
    } else {
      scale = 1.0f;
      midX = distance;
      midY = (int) (startY - (endY - startY) * scale);
    }
    // The y clip applies the same proportional shrink, recomputing x along the reflected line.
    if (midY < 0) {
      scale = (float) startY / (startY - midY);
      midY = 0;
      midX = (int) (startX + (midX - startX) * scale);
    } else if (midY >= ((BitGrid) value).height) {
      scale = (float) (((BitGrid) value).height - 1 - startY) / (midY - startY);
      midY = ((BitGrid) value).height - 1;
      midX = (int) (startX + (midX - startX) * scale);
    }
    float s2 = scanLine(startX, startY, midX, midY);
    return s1 + s2 - 1.0f;
  }
}
