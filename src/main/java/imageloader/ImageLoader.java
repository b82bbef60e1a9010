package imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Shows an image file in a view, scaled down to the view's size; the placeholder stays when the
 * file cannot be read.
 */
public final class ImageLoader {
  private static final ImageLoader INSTANCE = new ImageLoader();

  private ImageLoader() {
  }

  public static ImageLoader getInstance() {
    return INSTANCE;
  }

  public void load(String path, ImageView view, Drawable placeholder, ImageLoadCallback callback) {
    view.setImageDrawable(placeholder);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
    int target = Math.max(view.getWidth(), 256);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / target);
    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
    if (bitmap == null) return;
    view.setImageBitmap(bitmap);
    callback.onSuccess();
  }
}
