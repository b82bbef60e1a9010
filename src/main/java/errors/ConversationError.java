package errors;

/**
 * Why a conversation could not be sent, with the text shown for it.
 */
public enum ConversationError {
  NETWORK("No connection. Your message will be sent when you are back online."),
  SERVER("Your message could not be sent. Please try again.");

  public final String message;

  ConversationError(String message) {
    this.message = message;
  }
}
