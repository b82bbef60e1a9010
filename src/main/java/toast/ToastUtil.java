package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds the app's toasts from string resources.
 */
public final class ToastUtil {
  private ToastUtil() {
  }

  public static Toast makeText(Context context, int textId, int duration) {
    return Toast.makeText(context, textId, duration);
  }
}
