package actions;

/**
 * The feedback form's menu actions.
 */
public enum ActionType {
  SCREENSHOT_ATTACHMENT,
  START_NEW_CONVERSATION
}
