/*
 * Static helpers with no shared state: SHA-256 hex digests, assembly of post text from title, body
 * and tags, numeric checks and clamping, visible-text tests, icon id mapping and string
 * extraction. buildPostSignature builds on buildPostText, so it throws the same validation errors
 * and changes whenever the post text changes. pickApprovedValue relies on hasVisibleText for its
 * blank checks.
 */
package app.ui;

import android.widget.LinearLayout;

import cn.brarolix.app.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Locale;

/** 纯静态辅助方法。 */
public abstract class AppHelpers {

  /**
   * Trims and lower-cases with Locale.ROOT before hashing, so " ABC " and "abc" give the same
   * 64-character lowercase hex digest; a null value throws from trim.
   */
  public static String sha256Hex(String value) {
    try {
      byte[] hash =
          MessageDigest.getInstance("SHA-256")
              .digest(value.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder();
      // Masking with 255 turns signed bytes into 0..255, so byte -1 prints as "ff" rather than a
      // sign-extended value.
      for (byte item : hash) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
      return builder.toString();
    } catch (NoSuchAlgorithmException error) {
      // SHA-256 is a standard algorithm on Java platforms, so the checked exception is rethrown
      // unchecked instead of being declared.
      throw new IllegalStateException(error);
    }
  }

  public static String buildPostText(String title, String body, String tags) {
    String cleanTitle = title.trim();
    String cleanBody = body.trim();
    // Blank title or body after trimming aborts with an exception; tags may be empty.
    if (cleanTitle.isEmpty() || cleanBody.isEmpty())
      throw new IllegalArgumentException("请填写标题和正文");
    LinkedHashSet<String> extraTags = new LinkedHashSet<>();
    // An empty tags string splits to [""], and that empty tag is skipped by the blank check below.
    for (String item : tags.trim().split("\\s+")) {
      // Strips any run of leading '#' characters, so "##b" and "b" both become "#b"; the
      // LinkedHashSet keeps the first occurrence and its order.
      String tag = item.replaceFirst("^#+", "");
      if (tag.chars().allMatch(Character::isWhitespace)) continue;
      // A plain substring test: a tag already written as "#tag" in the body is not appended again.
      // Example: title " Hi ", body "Text #a", tags "#a ##b b" gives "Hi\n\nText #a\n\n#b".
      if (!cleanBody.contains("#" + tag)) extraTags.add("#" + tag);
    }
    return cleanTitle
        + "\n\n"
        + cleanBody
        + (extraTags.isEmpty() ? "" : "\n\n" + String.join(" ", extraTags));
  }

  /**
   * Hashes "selection:sort:" followed by the built post text, so the same post under a different
   * selection or sort gets a different digest. Unlike sha256Hex, the text is not lower-cased.
   */
  public static String buildPostSignature(String title, String body, String tags, int selection, int sort) {
    try {
      byte[] hash =
          MessageDigest.getInstance("SHA-256")
              .digest(
                  (selection + ":" + sort + ":" + buildPostText(title, body, tags))
                      .getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder();
      for (byte item : hash) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
      return builder.toString();
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  public static String pickApprovedValue(
      String status,
      String state,
      String state2,
      String active,
      String quality,
      LinearLayout optionBox,
      LinearLayout contentBox,
      boolean fail) {
    // Returns state2 only when every check passes. optionBox and contentBox must be the same
    // non-null instance, active must have visible text and equal quality, status and state must
    // match "ready" and "approved" exactly, and state2 must be visible; otherwise null.
    return fail
            && optionBox != null
            && optionBox == contentBox
            && hasVisibleText(active)
            && active.equals(quality)
            && "ready".equals(status)
            && "approved".equals(state)
            && hasVisibleText(state2)
        ? state2
        : null;
  }

  public static double clampOrDefault(float value, int max, double defaultValue) {
    // NaN and infinities take the default. Finite values are clamped to [0, max]: value 12.5 with
    // max 10 gives 10.0, and -3 gives 0.0.
    if (Float.isNaN(value) || Float.isInfinite(value)) return defaultValue;
    return Math.max(0.0, Math.min((double) max, (double) value));
  }

  /**
   * Counts both Java whitespace and Unicode space characters, such as a no-break space, as
   * invisible.
   */
  public static boolean hasVisibleText(String value) {
    if (value == null || value.isEmpty()) return false;
    // Steps by code point so a surrogate pair is tested as one character.
    for (int index = 0; index < value.length(); index += Character.charCount(value.codePointAt(index))) {
      int point = value.codePointAt(index);
      if (!Character.isWhitespace(point) && !Character.isSpaceChar(point)) return true;
    }
    return false;
  }

  public static double saturatingAdd(double left, double right) {
    // Caps the sum at Double.MAX_VALUE when left exceeds the headroom MAX_VALUE - right. Example:
    // MAX_VALUE plus MAX_VALUE returns MAX_VALUE because left > 0.
    return left > Double.MAX_VALUE - right ? Double.MAX_VALUE : left + right;
  }

  public static boolean isPositiveFinite(double value) {
    return Double.isFinite(value) && value > 0;
  }

  public static int toCoinBalance(Object value) {
    // A null or non-numeric value is reported as unavailable; a number that fails the checks below
    // is reported as invalid.
    if (!(value instanceof Number)) throw new IllegalArgumentException("Coin balance unavailable");
    double number = ((Number) value).doubleValue();
    // Accepts only whole, finite values in 0..Integer.MAX_VALUE: 12.0 gives 12, while 12.5, -1 and
    // 3e9 are rejected.
    if (!Double.isFinite(number) || number < 0 || number > Integer.MAX_VALUE || number != Math.rint(number))
      throw new IllegalArgumentException("Invalid coin balance");
    return (int) number;
  }

  /**
   * Unknown ids come back unchanged. ic_material_add and ic_brarolix_plus map to the same icon.
   */
  public static int mapMaterialIconToPhosphor(int iconResId) {
    // Plain equality checks in sequence; the first matching id decides the result.
    if (iconResId == R.drawable.ic_material_home) return R.drawable.ic_phosphor_house;
    if (iconResId == R.drawable.ic_material_home_filled) return R.drawable.ic_phosphor_house_fill;
    if (iconResId == R.drawable.ic_material_bulb) return R.drawable.ic_phosphor_lightbulb;
    if (iconResId == R.drawable.ic_material_person) return R.drawable.ic_phosphor_user;
    if (iconResId == R.drawable.ic_material_person_filled) return R.drawable.ic_phosphor_user_fill;
    if (iconResId == R.drawable.ic_material_edit) return R.drawable.ic_phosphor_pencil_simple;
    if (iconResId == R.drawable.ic_material_folder) return R.drawable.ic_phosphor_folder;
    if (iconResId == R.drawable.ic_material_lock) return R.drawable.ic_phosphor_lock_key;
    if (iconResId == R.drawable.ic_material_help) return R.drawable.ic_phosphor_question;
    if (iconResId == R.drawable.ic_material_settings) return R.drawable.ic_phosphor_gear_six;
    if (iconResId == R.drawable.ic_material_search) return R.drawable.ic_phosphor_magnifying_glass;
    if (iconResId == R.drawable.ic_material_mail) return R.drawable.ic_phosphor_envelope_simple;
    if (iconResId == R.drawable.ic_material_visibility) return R.drawable.ic_phosphor_eye;
    if (iconResId == R.drawable.ic_material_visibility_off) return R.drawable.ic_phosphor_eye_slash;
    if (iconResId == R.drawable.ic_material_calendar) return R.drawable.ic_phosphor_calendar_dots;
    if (iconResId == R.drawable.ic_material_favorite) return R.drawable.ic_phosphor_heart;
    if (iconResId == R.drawable.ic_material_download) return R.drawable.ic_phosphor_download_simple;
    if (iconResId == R.drawable.ic_material_history) return R.drawable.ic_phosphor_clock_counter_clockwise;
    if (iconResId == R.drawable.ic_material_chevron) return R.drawable.ic_phosphor_caret_right;
    if (iconResId == R.drawable.ic_material_add) return R.drawable.ic_phosphor_plus;
    if (iconResId == R.drawable.ic_material_play) return R.drawable.ic_phosphor_play;
    if (iconResId == R.drawable.ic_material_image) return R.drawable.ic_phosphor_image;
    if (iconResId == R.drawable.ic_material_videocam) return R.drawable.ic_phosphor_video_camera;
    if (iconResId == R.drawable.ic_material_document) return R.drawable.ic_phosphor_file_text;
    if (iconResId == R.drawable.ic_material_credit_card) return R.drawable.ic_phosphor_credit_card;
    if (iconResId == R.drawable.ic_material_copy) return R.drawable.ic_phosphor_copy;
    if (iconResId == R.drawable.ic_material_share) return R.drawable.ic_phosphor_share_network;
    if (iconResId == R.drawable.ic_material_save) return R.drawable.ic_phosphor_floppy_disk;
    if (iconResId == R.drawable.ic_material_send) return R.drawable.ic_phosphor_paper_plane_tilt;
    if (iconResId == R.drawable.ic_material_delete) return R.drawable.ic_phosphor_trash;
    if (iconResId == R.drawable.ic_material_check) return R.drawable.ic_phosphor_check;
    if (iconResId == R.drawable.ic_material_check_circle) return R.drawable.ic_phosphor_check_circle;
    if (iconResId == R.drawable.ic_material_business) return R.drawable.ic_phosphor_buildings;
    if (iconResId == R.drawable.ic_material_groups) return R.drawable.ic_phosphor_users_three;
    if (iconResId == R.drawable.ic_material_renew) return R.drawable.ic_phosphor_arrows_clockwise;
    if (iconResId == R.drawable.ic_material_rocket) return R.drawable.ic_phosphor_rocket;
    if (iconResId == R.drawable.ic_material_sparkle) return R.drawable.ic_phosphor_sparkle;
    if (iconResId == R.drawable.ic_brarolix_bell) return R.drawable.ic_phosphor_bell;
    if (iconResId == R.drawable.ic_brarolix_crown) return R.drawable.ic_phosphor_crown;
    if (iconResId == R.drawable.ic_brarolix_plus) return R.drawable.ic_phosphor_plus;
    return iconResId;
  }

  public static int roundToNonNegativeInt(double value) {
    // Math.round returns a long, so clamping before the cast avoids wrap-around. -2.6 rounds to -3
    // and becomes 0, 3.5 becomes 4, 1e12 becomes Integer.MAX_VALUE, and NaN rounds to 0.
    return (int) Math.max(0, Math.min(Integer.MAX_VALUE, Math.round(value)));
  }

  public static String optTrimmedString(boolean present, Object value, String fallback) {
    Object candidate = present ? value : fallback;
    // A null or non-String candidate yields "", not the fallback.
    if (!(candidate instanceof String)) return "";
    String trimmed = ((String) candidate).trim();
    // The literal words "null" and "undefined" in any case, after trimming, also yield "". For
    // example, present=false with fallback " NULL " returns "".
    return "null".equalsIgnoreCase(trimmed) || "undefined".equalsIgnoreCase(trimmed) ? "" : trimmed;
  }
}
