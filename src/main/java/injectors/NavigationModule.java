package injectors;

import login.AuthNavigator;
import navigation.ScreenNavigator;

/**
 * Provides the navigators; each call makes a new one (they keep no state).
 */
public class NavigationModule {

  public AuthNavigator provideAuthNavigator() {
    return new AuthNavigator();
  }

  public ScreenNavigator provideScreenNavigator() {
    return new ScreenNavigator();
  }
}
