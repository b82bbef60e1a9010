/*
 * Holds the attachment placeholder's drawable id; the private constructor blocks instances.
 */
package resources;

import com.parkgenius.ParkGenius.R;

/**
 * The feedback form's images.
 */
public final class Drawables {
  private Drawables() {
  }

  public static final int attachmentPlaceholder = R.drawable.attachment_placeholder;
}
