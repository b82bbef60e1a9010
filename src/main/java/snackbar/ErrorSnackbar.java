package snackbar;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import errors.ConversationError;

/**
 * Shows a conversation error at the bottom of the screen.
 */
public final class ErrorSnackbar {
  private ErrorSnackbar() {
  }

  public static void show(ConversationError error, View view) {
    Snackbar.make(view, error.message, Snackbar.LENGTH_LONG).show();
  }
}
