/*
 * Downloads remote media, checks update-feed data and saves files into the device gallery,
 * alongside a few numeric and grid-sampling helpers. A download goes through downloadAsset, which
 * opens the connection and follows at most one vetted redirect. It then passes the buffered stream
 * to validateMedia to choose the MIME type and extension, and gives saveToGallery a StreamWriter
 * lambda that copies the bytes while enforcing the size limits. Update data is read as a
 * size-capped UTF-8 string by fetchJson, parseRelease turns an already decoded map into a FeedItem
 * or null, and checkRelease grades a FeedItem. Every method is static and the only shared state is
 * the constants below.
 */
package app.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;

import app.grid.BitGrid;
import app.grid.GridTransform;
import app.scan.NotFoundException;
import app.ui.AuthPrefs;
import lombok.SneakyThrows;

/**
 * Media download, gallery and release validation helpers.
 */
public abstract class MediaUtils {
  /**
   * Both parseRelease and checkRelease compare the feed's package name against this value exactly.
   */
  private static final String PACKAGE_NAME = "cn.brarolix.app";
  private static final String PRODUCTION_HOST = "mediavault.example";
  private static final String ALTERNATE_HOST = "mediavault-global.example";
  /**
   * Upper bounds in bytes: 32 MiB for images, 512 MiB for videos and 64 KiB for an update JSON
   * body.
   */
  private static final long MAX_IMAGE_SIZE = 32L * 1024L * 1024L;
  private static final long MAX_VIDEO_SIZE = 512L * 1024L * 1024L;
  private static final long MAX_JSON_SIZE = 64L * 1024L;
  private static final String PNG = ".png", MP4 = ".mp4";
  /**
   * A release may carry at most 8 notes, and each note may be at most 500 characters long.
   */
  private static final int RELEASE_NOTES_MAX = 8, RELEASE_NOTE_MAX_LENGTH = 500;

  /** Binomial coefficient: number of ways to choose k of n. */
  public static int combinations(int n, int k) {
    // Multiplies n downward to the larger of k and n-k while dividing by 1, 2, … in step, so every
    // division is exact. For n=5, k=2: min=2 and max=3; i=5 gives r=5/1=5, then i=4 gives
    // r=20/2=10, and the loop stops at i=3, returning 10.
    int minCount = n - k, maxCount = k;
    if (minCount > maxCount) {
      minCount = k;
      maxCount = n - k;
    }
    int i = n, j = 1, r = 1;
    while (i > maxCount) {
      r *= i;
      if (j <= minCount) {
        r /= j;
        j++;
      }
      i--;
    }
    while (j <= minCount) {
      r /= j;
      j++;
    }
    return r;
  }

  public static int checkRelease(FeedItem release, String packageName, int sdkInt) {
    // Checks run in this order: a wrong package gives 4, a null release 5, a minSdk above
    // sdkInt 3, and otherwise versionCode decides between 1 and 2.
    if (!PACKAGE_NAME.equals(packageName)) return 4;
    if (release == null) return 5;
    if (release.minSdk > sdkInt) return 3;
    // The comparison is strict, so a versionCode of 41 returns 1 and a versionCode of 40 returns
    // 2.
    return release.versionCode > 40L ? 1 : 2;
  }

  /**
   * Euclidean distance: the squares and the root are computed in double, and only the result is
   * narrowed to float.
   */
  public static float distance(float aX, float aY, float bX, float bY) {
    double deltaX = aX - bX, deltaY = aY - bY;
    return (float) Math.sqrt(deltaY * deltaY + deltaX * deltaX);
  }

  /**
   * Same as the float overload, except that each difference is taken in int arithmetic before it
   * is widened to double.
   */
  public static float distance(int aX, int aY, int bX, int bY) {
    double deltaX = aX - bX, deltaY = aY - bY;
    return (float) Math.sqrt(deltaY * deltaY + deltaX * deltaX);
  }

  /**
   * For every position except the last, adds up the ways to spread the remaining nodes over the
   * remaining positions for each value below counts[round]. Arrangements that would put more than
   * totalNodes into a single position are subtracted. An empty array yields 0.
   */
  public static int countStates(int[] counts, int totalNodes, boolean sequentialFill) {
    int available = sum(counts), rounds = counts.length - 1, states = 0, mask = 0;

    for (int round = 0; round < rounds; round++) {
      int nodes = available;
      int item;
      // The mask bit for this round stays set until its inner loop has run once. So the
      // sequentialFill correction is skipped for the first value of each round, and for every
      // round after one whose count was 1 or less.
      mask |= (1 << round);
      for (item = 1; item < counts[round]; item++) {
        nodes--;
        int removed = counts.length - round, distributions = combinations(nodes - 1, removed - 2);
        if (sequentialFill && mask == 0 && nodes - (removed - 1) >= removed - 1) {
          distributions -= combinations(nodes - removed, removed - 2);
        }
        if (removed - 1 > 1) {
          int spares = 0;
          // Counts the distributions in which one position gets k > totalNodes nodes. The result
          // is multiplied by the number of later positions that could hold that excess.
          for (int k = nodes - (removed - 2); k > totalNodes; k--) {
            spares += combinations(nodes - k - 1, removed - 3);
          }
          distributions -= (rounds - round) * spares;
        } else if (nodes > totalNodes) {
          distributions--;
        }
        states += distributions;
        mask &= ~(1 << round);
      }
      // After the loop item equals counts[round], or 1 when that count is 0 or less, and that
      // amount leaves the pool.
      available -= item;
    }
    return states;
  }

  public static int sum(int[] values) {
    int result = 0;
    // Returns 0 for an empty array.
    for (int value : values) result += value;
    return result;
  }

  /** Checks status, declared length, file signature and MIME of a download before it is saved. */
  public static TimedEntry validateMedia(int status, String contentType, String contentLength, String expectedExtension,
      BufferedInputStream input) throws IOException {
    // Any status other than 200 is rejected before a single body byte is read.
    if (status != HttpURLConnection.HTTP_OK) throw new IOException("Download response not accepted");
    boolean image = PNG.equals(expectedExtension);
    // The expected extension only picks the family: ".png" stands for any image and ".mp4" for any
    // video. The real extension comes from the file signature.
    if (!image && !MP4.equals(expectedExtension)) throw new IllegalArgumentException("Unknown media kind");
    long maximumSize = image ? MAX_IMAGE_SIZE : MAX_VIDEO_SIZE;
    // A value of -1 means no Content-Length was sent, so the copy loop later enforces only
    // maximumSize.
    long expectedSize = -1L;
    if (contentLength != null) {
      // The regex rejects signs, spaces and empty strings. A 20-digit value still overflows Long
      // and is reported through the catch as an invalid length.
      if (!contentLength.matches("[0-9]+")) throw new IOException("Invalid file length");
      try {
        expectedSize = Long.parseLong(contentLength);
      } catch (NumberFormatException exception) {
        throw new IOException("Invalid file length");
      }
      // A declared length of "0" is rejected just like one above the family limit.
      if (expectedSize <= 0 || expectedSize > maximumSize) throw new IOException("File size not accepted");
    }

    // The mark limit of 33 is above the 32 bytes read below, so reset() returns to the start and
    // the saved copy still includes these header bytes.
    input.mark(33);
    byte[] header = new byte[32];
    int bytesRead = 0;
    // Short reads are repeated until 32 bytes are in. End of stream stops early, leaving bytesRead
    // below 32, and a zero-byte read is treated as a stall.
    while (bytesRead < header.length) {
      int count = input.read(header, bytesRead, header.length - bytesRead);
      if (count < 0) break;
      if (count == 0) throw new IOException("Stalled file stream");
      bytesRead += count;
    }
    input.reset();
    String outputExtension, canonicalMime;
    if (image) {
      // The PNG check needs all 8 signature bytes; startsWithBytes returns false if fewer were
      // read.
      if (startsWithBytes(header, bytesRead, 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)) {
        outputExtension = PNG;
        canonicalMime = "image/png";
      } else if (bytesRead >= 4 && startsWithBytes(header, bytesRead, 0xff, 0xd8, 0xff)) {
        outputExtension = ".jpg";
        canonicalMime = "image/jpeg";
      } else if (bytesRead >= 6 && new String(header, 0, 6, StandardCharsets.US_ASCII).matches("GIF8[79]a")) {
        outputExtension = ".gif";
        canonicalMime = "image/gif";
      } else if (bytesRead >= 12
          && new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
          && new String(header, 8, 4, StandardCharsets.US_ASCII).equals("WEBP")) {
        outputExtension = ".webp";
        canonicalMime = "image/webp";
      } else {
        outputExtension = null;
        canonicalMime = null;
      }
    } else {
      // ISO media needs "ftyp" at offset 4 and one of the listed major brands at offset 8, and at
      // least 24 bytes must have been read.
      if (bytesRead >= 24
          && new String(header, 4, 4, StandardCharsets.US_ASCII).equals("ftyp")
          && new String(header, 8, 4, StandardCharsets.US_ASCII)
              .matches("isom|iso[2-9]|mp4[12]|avc1|dash|M4V |MSNV")) {
        outputExtension = ".mp4";
        canonicalMime = "video/mp4";
      } else if (bytesRead >= 8 && startsWithBytes(header, bytesRead, 0x1a, 0x45, 0xdf, 0xa3)) {
        outputExtension = ".webm";
        canonicalMime = "video/webm";
      } else {
        outputExtension = null;
        canonicalMime = null;
      }
    }
    if (canonicalMime == null) throw new IOException("Invalid media signature");
    // Parameters after ';' are dropped and the rest is lowercased, so "Image/PNG; charset=x"
    // becomes "image/png".
    String advertisedMime =
        contentType == null ? "" : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    boolean genericBinaryMime = advertisedMime.isEmpty()
        || advertisedMime.equals("application/octet-stream")
        || advertisedMime.equals("binary/octet-stream");
    // Generic or missing types are accepted; any other type must equal the detected one, so an
    // "image/jpeg" header on PNG bytes is rejected.
    if (!genericBinaryMime && !advertisedMime.equals(canonicalMime)) throw new IOException("File MIME mismatch");
    // Carries the detected MIME type, the extension and both size limits to the copy loop in
    // downloadAsset.
    return new TimedEntry(canonicalMime, outputExtension, expectedSize, maximumSize);
  }

  public static boolean startsWithBytes(byte[] bytes, int length, int... expected) {
    if (length < expected.length) return false;
    for (int i = 0; i < expected.length; i++) {
      // Masking with 0xff compares unsigned values, so the signed byte -119 matches 0x89.
      if ((bytes[i] & 0xff) != expected[i]) return false;
    }
    return true;
  }

  public static Long toBoundedLong(Object value, long minimum, long maximum) {
    // A null or non-numeric value yields null, the same as any other failure.
    if (!(value instanceof Number)) return null;
    double number = ((Number) value).doubleValue();
    // Rejects NaN, infinities and fractional values such as 15.5, while 2.0 is accepted and
    // becomes 2L.
    if (!Double.isFinite(number) || number != Math.rint(number)) return null;
    if (number < minimum || number > maximum) return null;
    return (long) number;
  }

  public static boolean isSavingAnother(String status, String savingId, String requestId) {
    // True only for the exact status "saving" with a different id. requestId must be non-null,
    // while a null savingId simply counts as different.
    return "saving".equals(status) && !requestId.equals(savingId);
  }

  public static boolean isUuid(String value) {
    // Matches the 8-4-4-4-12 hex layout in either case, without checking version or variant
    // digits; null yields false.
    return value != null
        && value.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
  }

  public static boolean isValidApkUrl(String url, String version, long code) {
    // version must be non-null. It must be three dot-separated numbers without leading zeros, so
    // "1.2.3" passes and "01.2.3" fails.
    if (url == null || version.length() > 64 || code < 15L || code > 9007199254740991L
        || !version.matches("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)")) {
      return false;
    }
    String path = "/downloads/android/mediavault-v" + version + "-" + code + "-release.apk";
    // The URL must equal, character for character, an https URL on one of the two fixed hosts with
    // the path built from version and code.
    return url.equals("https://" + PRODUCTION_HOST + path)
        || url.equals("https://" + ALTERNATE_HOST + path);
  }

  public static FeedItem parseRelease(HashMap map) {
    // Only Boolean.TRUE counts as published, so a "true" string fails. Every failed check in this
    // method returns null rather than throwing.
    if (!Boolean.TRUE.equals(map.get("published")) || !PACKAGE_NAME.equals(map.get("packageName"))) return null;
    Long code = toBoundedLong(map.get("versionCode"), 15L, 9007199254740991L);
    // The APK size must be between 1 byte and 200 MiB, and minSdk must be between 26 and 50.
    Long size = toBoundedLong(map.get("apkSize"), 1L, 200L * 1024L * 1024L);
    Long minSdk = toBoundedLong(map.get("minSdk"), 26L, 50L);
    Object version = map.get("versionName"), url = map.get("apkUrl"), sha = map.get("sha256");
    Object signature = map.get("signerSha256"), mandatory = map.get("mandatory");
    if (code == null || size == null || minSdk == null || !(version instanceof String) || !(url instanceof String)
        || ((String) version).length() > 64 || !((String) version).matches("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)")
        || !(sha instanceof String) || !((String) sha).matches("[a-fA-F0-9]{64}") || !(signature instanceof String)
        || !((String) signature).matches("[a-fA-F0-9]{64}") || !(mandatory instanceof Boolean)
        || !isValidApkUrl((String) url, (String) version, code)) {
      return null;
    }
    Object notesValue = map.get("releaseNotes");
    // A missing or non-list releaseNotes value fails, as does one with more than eight entries; an
    // empty list is accepted.
    if (!(notesValue instanceof List) || ((List<?>) notesValue).size() > RELEASE_NOTES_MAX) return null;
    ArrayList<String> notes = new ArrayList<>();
    for (Object note : (List<?>) notesValue) {
      if (!(note instanceof String) || ((String) note).length() > RELEASE_NOTE_MAX_LENGTH) return null;
      notes.add((String) note);
    }
    return new FeedItem(code, (String) version, (String) url, (String) sha, (String) signature, minSdk.intValue(), notes,
        (Boolean) mandatory);
  }

  @SneakyThrows
  public static String fetchJson(HttpURLConnection connection) {
    try {
      connection.setRequestMethod("GET");
      // Redirects are not followed, so any 3xx status fails the 200 check below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(6_000);
      connection.setReadTimeout(6_000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Cache-Control", "no-cache");
      int status = connection.getResponseCode();
      // A 404 means no update data and returns null; every other non-200 status throws.
      if (status == HttpURLConnection.HTTP_NOT_FOUND) return null;
      if (status != HttpURLConnection.HTTP_OK) throw new IllegalStateException("更新服务暂不可用");
      String contentType = connection.getContentType();
      String encoding = connection.getContentEncoding();
      // A declared length of -1 (unknown) passes here, and the read loop below then enforces the
      // cap.
      if (contentType == null || !contentType.matches("(?i)application/json(?:\\s*;.*)?")
          || (encoding != null && !encoding.equalsIgnoreCase("identity"))
          || connection.getContentLengthLong() > MAX_JSON_SIZE) {
        throw new IllegalStateException("更新信息无效");
      }

      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // The cap is checked before each write, so a body that arrives after an absent or false
          // Content-Length still cannot exceed 64 KiB.
          if (output.size() + count > MAX_JSON_SIZE) throw new IllegalStateException("更新信息过大");
          output.write(buffer, 0, count);
        }
        // The REPORT actions make malformed UTF-8 throw instead of being replaced with substitute
        // characters.
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(output.toByteArray()))
            .toString();
      }
    } finally {
      // Disconnects on every exit path, including the early null return.
      connection.disconnect();
    }
  }

  public static int roundToInt(float value) {
    // Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3, because the cast truncates
    // toward zero.
    return (int) (value + (value < 0.0f ? -0.5f : 0.5f));
  }

  /**
   * Builds one output row at a time. Each cell centre is mapped through a projective transform
   * into image space, points just past an edge are clamped, and the image pixel at each point is
   * copied into the result.
   */
  public static BitGrid sampleGrid(BitGrid image, int dimensionX, int dimensionY, GridTransform transform)
      throws NotFoundException {
    if (dimensionX <= 0 || dimensionY <= 0) throw NotFoundException.create();
    BitGrid bits = new BitGrid(dimensionX, dimensionY);
    float[] points = new float[2 * dimensionX];
    for (int y = 0; y < dimensionY; y++) {
      float pixelY = y + 0.5f;
      final int max = points.length;
      for (int x = 0; x < max; x += 2) {
        // points holds x,y pairs, and x/2 is the column; for dimensionX=3 the x values are 0.5,
        // 1.5 and 2.5.
        points[x] = (float) (x / 2) + 0.5f;
        points[x + 1] = pixelY;
      }
      // Apply the perspective transform to every sampled point.
      for (int p = 0; p < max - 1; p += 2) {
        float sourceX = points[p], sourceY = points[p + 1];
        // x' = (a11·x + a21·y + a31)/(a13·x + a23·y + a33), and y' likewise with a12, a22 and a32.
        float denominator = transform.a23 * sourceY + transform.a13 * sourceX + transform.a33;
        points[p] = (transform.a21 * sourceY + transform.a11 * sourceX + transform.a31) / denominator;
        points[p + 1] = (transform.a22 * sourceY + transform.a12 * sourceX + transform.a32) / denominator;
      }
      int width = image.width, height = image.height;
      // Pull points that fall just outside the image back onto its border.
      boolean nudged = true;
      // The scan continues only while the previous point needed clamping, so it covers the leading
      // run of edge points; the first point is always checked.
      for (int p = 0; p < max && nudged; p += 2) {
        // The int cast truncates toward zero, so -0.5 becomes 0 and needs no clamp, -1.5 becomes
        // -1 and is clamped to 0, and -2.3 becomes -2 and throws.
        int px = (int) points[p], py = (int) points[p + 1];
        if (px < -1 || px > width || py < -1 || py > height) throw NotFoundException.create();
        nudged = false;
        if (px == -1) {
          points[p] = 0f;
          nudged = true;
        } else if (px == width) {
          points[p] = width - 1;
          nudged = true;
        }
        if (py == -1) {
          points[p + 1] = 0f;
          nudged = true;
        } else if (py == height) {
          points[p + 1] = height - 1;
          nudged = true;
        }
      }
      nudged = true;
      // The same clamping pass runs from the last point backward, so both ends of the row are
      // covered.
      for (int p = max - 2; p >= 0 && nudged; p -= 2) {
        int px = (int) points[p], py = (int) points[p + 1];
        if (px < -1 || px > width || py < -1 || py > height) throw NotFoundException.create();
        nudged = false;
        if (px == -1) {
          points[p] = 0f;
          nudged = true;
        } else if (px == width) {
          points[p] = width - 1;
          nudged = true;
        }
        if (py == -1) {
          points[p + 1] = 0f;
          nudged = true;
        } else if (py == height) {
          points[p + 1] = height - 1;
          nudged = true;
        }
      }
      try {
        // Any index error while sampling is reported as NotFoundException rather than escaping.
        for (int p = 0; p < max; p += 2) if (image.get((int) points[p], (int) points[p + 1])) bits.set(p / 2, y);
      } catch (ArrayIndexOutOfBoundsException exception) {
        throw NotFoundException.create();
      }
    }
    return bits;
  }

  public static Uri saveBitmap(Context context, Bitmap bitmap, String uuid, String title) throws IOException, JSONException {
    // Rejects a missing or recycled bitmap before anything is recorded.
    if (bitmap == null || bitmap.isRecycled()) throw new IOException("Image unavailable");
    String mime = "image/png";
    // The MIME type is recorded before the gallery write, so it stays recorded even if saving
    // fails.
    DownloadHistory.setMime(context, uuid, title, mime);
    // PNG is lossless, so the quality value of 100 has no effect.
    return saveToGallery(context, false, mime, ".png", output -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, output));
  }

  @SneakyThrows
  public static Uri downloadAsset(Context context, String url, String kind, String accessToken, String uuid, String title) throws IOException {
    LinkScanner endpoint = ApiClient.settings;
    String resolved = endpoint.resolveUrl(url);
    // Only same-origin URLs get a refreshed token, and only they receive the Authorization header
    // below.
    String token = endpoint.isSameOrigin(resolved)
        ? AuthPrefs.refreshAccessToken(accessToken, null)
        : accessToken;
    // Direct mode applies only to a same-origin asset-download path with a 36-character
    // hex-and-dash id. It appends "&delivery=direct" and expects a 302.
    boolean direct = endpoint.isSameOrigin(resolved)
        && url.matches("/api/v1/content-assets/download\\?recordId=" + "[0-9a-fA-F-]{36}");
    HttpURLConnection connection =
        ApiClient.openConnection(direct ? resolved + "&delivery=direct" : resolved);
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(12_000);
      connection.setReadTimeout("video".equals(kind) ? 60_000 : 30_000);
      connection.setRequestProperty("Accept-Encoding", "identity");
      if (endpoint.isSameOrigin(resolved)) connection.setRequestProperty("Authorization", "Bearer " + token);
      int status = connection.getResponseCode();
      // Exactly one redirect is followed, and only to a URL that passes isSignedStorageUrl. The
      // new connection is opened without an Authorization header.
      if (direct && status == 302) {
        String redirect = connection.getHeaderField("Location");
        if (!isSignedStorageUrl(redirect, kind)) throw new StreamException("原文件下载地址无效");
        connection.disconnect();
        connection = ApiClient.openConnection(redirect);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout("video".equals(kind) ? 60_000 : 30_000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        status = connection.getResponseCode();
      }
      if (status != HttpURLConnection.HTTP_OK) {
        // A 401 or 403 status gets a distinct authorization message; every other status gets a
        // generic retry message.
        throw new StreamException(status == 401 || status == 403
            ? "视频或图片的下载授权已失效，请刷新资产后重试"
            : "暂时无法下载原文件，请稍后重试");
      }
      try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream())) {
        TimedEntry media = null;
        try {
          media = validateMedia(status, connection.getContentType(),
              connection.getHeaderField("Content-Length"), "video".equals(kind) ? MP4 : PNG, input);
        } catch (SocketTimeoutException exception) {
          throw exception;
        } catch (IOException exception) {
          throw new StreamException("原文件暂不可用或格式异常，请刷新资产后重试");
        }
        DownloadHistory.setMime(context, uuid, title, media.mimeType);
        // An effectively final copy is needed for the lambda below.
        TimedEntry validated = media;
        return saveToGallery(context, "video".equals(kind), validated.mimeType, validated.extension,
            output -> {
              byte[] buffer = new byte[1 << 16];
              long written = 0;
              int count;
              while ((count = input.read(buffer)) != -1) {
                written += count;
                // Because of the earlier reset, the byte count includes the header. Going past
                // maximumSize, or past a declared Content-Length, aborts the copy.
                if (written > validated.maximumSize || (validated.expectedSize >= 0 && written > validated.expectedSize)) {
                  throw new StreamException("原文件大小与下载信息不一致");
                }
                output.write(buffer, 0, count);
              }
              // Checks for a short body: with a Content-Length of 1000, receiving only 999 bytes
              // fails here.
              if (validated.expectedSize >= 0 && written != validated.expectedSize) {
                throw new StreamException("下载数据不完整，请重新保存");
              }
            });
      }
    } finally {
      // Disconnects whichever connection is current at that point, which is the redirected one if
      // a redirect happened.
      connection.disconnect();
    }
  }

  @SneakyThrows
  public static String getSigningSha256(Context context) {
    Signature[] signatures;
    // From Android P onward the signing info is used, and a missing record or multiple signers is
    // rejected.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageInfo info = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
      if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) {
        throw new IllegalStateException("应用签名无法确认");
      }
      signatures = info.signingInfo.getApkContentsSigners();
    } else {
      PackageInfo info = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      signatures = info.signatures;
    }
    // Exactly one signer is required on both paths.
    if (signatures == null || signatures.length != 1) throw new IllegalStateException("应用签名无法确认");
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
    StringBuilder result = new StringBuilder();
    // Produces 64 lowercase hex characters, two per digest byte.
    for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return result.toString();
  }

  public static boolean isSignedStorageUrl(String url, String kind) {
    if (url == null) return false;
    try {
      URI uri = URI.create(url);
      String collection = "video".equals(kind) ? "generated-videos" : "generated-images";
      String prefix = "/storage/v1/object/sign/" + collection + "/";
      // The URL must use https on the fixed host with the default port, no user info and no
      // fragment, and it must have a query.
      return "https".equals(uri.getScheme())
          && "storage.mediavault.example".equalsIgnoreCase(uri.getHost())
          && (uri.getPort() == -1 || uri.getPort() == 443)
          && uri.getRawUserInfo() == null
          && uri.getRawFragment() == null
          && uri.getRawPath().startsWith(prefix)
          && uri.getPath().startsWith(prefix)
          && uri.getRawQuery() != null;
    } catch (IllegalArgumentException exception) {
      // Malformed URI syntax makes URI.create throw, and that case is reported as not signed.
      return false;
    }
  }

  @SneakyThrows
  public static Uri saveToGallery(Context context, boolean video, String mime, String extension,
      StreamWriter writer) throws IOException {
    ContentResolver resolver = context.getContentResolver();
    Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    String folder = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
    // The random UUID in the display name keeps every saved file name distinct.
    String name = "MediaVault-" + UUID.randomUUID() + extension;
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
    Uri uri = null;
    File legacyFile = null;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/MediaVault");
        // From Android Q onward the row is inserted as pending, written, then published by
        // clearing IS_PENDING. The update must change exactly one row.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        uri = resolver.insert(collection, values);
        if (uri == null) throw new IOException("Gallery unavailable");
        try (OutputStream output = resolver.openOutputStream(uri, "w")) {
          if (output == null) throw new IOException("Gallery unavailable");
          writer.writeTo(output);
        }
        ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        if (resolver.update(uri, published, null, null) != 1) throw new IOException("Gallery publication failed");
      } else {
        File directory = new File(Environment.getExternalStoragePublicDirectory(folder), "MediaVault");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Gallery unavailable");
        legacyFile = new File(directory, name);
        // Before Android Q the file is written into the public folder first, and createNewFile
        // fails if the name already exists.
        if (!legacyFile.createNewFile()) throw new IOException("Media already exists");
        try (OutputStream output = new FileOutputStream(legacyFile)) {
          writer.writeTo(output);
        }
        // The gallery row is inserted only after the file is complete, with its path and final
        // size, and a media scan is then requested.
        values.put(MediaStore.MediaColumns.DATA, legacyFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, legacyFile.length());
        uri = resolver.insert(collection, values);
        if (uri == null) throw new IOException("Gallery publication failed");
        MediaScannerConnection.scanFile(context, new String[] {legacyFile.getAbsolutePath()}, new String[] {mime}, null);
      }
      return uri;
    } catch (Exception exception) {
      // On any failure the inserted row and the partial legacy file are removed. Cleanup problems
      // are attached as suppressed exceptions before the original exception is rethrown.
      if (uri != null) {
        try {
          resolver.delete(uri, null, null);
        } catch (RuntimeException cleanupFailure) {
          exception.addSuppressed(cleanupFailure);
        }
      }
      if (legacyFile != null && legacyFile.exists() && !legacyFile.delete()) {
        exception.addSuppressed(new IOException("Partial media cleanup failed"));
      }
      throw exception;
    }
  }
}
