package actions;

/**
 * Told when a menu action of the feedback form is turned on or off.
 */
public interface ActionStateListener {
  void onActionStateChanged(ActionType action, boolean enabled);
}
