package util;

/**
 * Text checks the Java screens share.
 */
public final class StringUtils {
  private StringUtils() {
  }

  public static boolean isEmpty(String text) {
    return text == null || text.trim().isEmpty();
  }
}
