/*
 * Extracts "@图N" and "@视频N" references from text as distinct 1-based numbers in first-seen order.
 * Any reference out of 1..count, or written in a non-canonical form, fails the whole parse with
 * IllegalArgumentException rather than being skipped.
 */
package app.ui;

import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 文本 @图N / @视频N 引用解析。 */
public abstract class MediaRefParser {

  public static final Pattern imageRefPattern = Pattern.compile("@图([0-9]+)");
  public static final Pattern videoRefPattern = Pattern.compile("@视频([0-9]+)");

  public static int[] parseImageRefs(int imageCount, String text) {
    LinkedHashSet<Integer> refs = new LinkedHashSet<>();
    Matcher matcher = imageRefPattern.matcher(text);
    while (matcher.find()) {
      int n;
      try {
        // Digit runs too long for an int throw NumberFormatException, which is reported as an
        // invalid number.
        n = Integer.parseInt(matcher.group(1));
      } catch (NumberFormatException ignored) {
        throw new IllegalArgumentException("图片引用编号无效");
      }
      // The round-trip check rejects leading zeros: "@图01" parses to 1, but "1" differs from "01".
      // With imageCount 3, "@图2 @图1 @图2" gives [2, 1].
      if (n < 1 || n > imageCount || !matcher.group(1).equals(Integer.toString(n)))
        throw new IllegalArgumentException("图片引用已失效，请重新选择参考图片");
      refs.add(n);
    }
    return refs.stream().mapToInt(Integer::intValue).toArray();
  }

  /**
   * Same rules as parseImageRefs, checked against videoCount.
   */
  public static int[] parseVideoRefs(int videoCount, String text) {
    LinkedHashSet<Integer> refs = new LinkedHashSet<>();
    Matcher matcher = videoRefPattern.matcher(text);
    while (matcher.find()) {
      int n;
      try {
        n = Integer.parseInt(matcher.group(1));
      } catch (NumberFormatException ignored) {
        throw new IllegalArgumentException("视频引用编号无效");
      }
      if (n < 1 || n > videoCount || !matcher.group(1).equals(Integer.toString(n)))
        throw new IllegalArgumentException("视频引用已失效，请重新选择参考视频");
      refs.add(n);
    }
    return refs.stream().mapToInt(Integer::intValue).toArray();
  }
}
