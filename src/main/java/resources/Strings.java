/*
 * Gathers string resource ids for the feedback form: three name errors (empty, too short, special
 * characters), the e-mail error and hint, the empty-message error and the sent toast. The class
 * has no instances.
 */
package resources;

import com.parkgenius.ParkGenius.R;

/**
 * The feedback form's texts.
 */
public final class Strings {
  private Strings() {
  }

  public static final int nameEmptyError = R.string.feedback_name_empty;
  public static final int nameTooShortError = R.string.feedback_name_too_short;
  public static final int nameSpecialCharsError = R.string.feedback_name_special_chars;
  public static final int invalidEmailError = R.string.error_invalid_email_address;
  public static final int emailHint = R.string.email_address;
  public static final int messageError = R.string.feedback_message_empty;
  public static final int toastMessage = R.string.feedback_sent;
}
