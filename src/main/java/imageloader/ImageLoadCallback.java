package imageloader;

/**
 * Told once an image is shown.
 */
public interface ImageLoadCallback {
  void onSuccess();
}
