package model;

/**
 * What the feedback form's fields can be wrong with.
 */
public final class SessionUiModels {
  private SessionUiModels() {
  }

  public enum ValidationError {
    EMPTY,
    ONLY_SPECIAL_CHARACTERS,
    LESS_THAN_MINIMUM_LENGTH,
    INVALID_EMAIL
  }
}
