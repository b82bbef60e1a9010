package util;

import java.util.Locale;

/**
 * A size in bytes as read: "512 B", "1.5 KB", "2.3 MB".
 */
public final class FileSizeFormatter {
  private FileSizeFormatter() {
  }

  public static String format(Long bytes) {
    if (bytes == null || bytes < 0) return "";
    if (bytes < 1024) return bytes + " B";
    if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
    return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
  }
}
