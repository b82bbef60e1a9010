package injectors;

import navigation.ScreenNavigator;

/**
 * Delegates to NavigationModule.provideScreenNavigator without caching, so every get() call asks
 * the module again.
 */
public final class ScreenNavigatorFactory implements di.Factory<ScreenNavigator> {
  private final NavigationModule module;

  public ScreenNavigatorFactory(NavigationModule module) {
    this.module = module;
  }

  @Override
  public ScreenNavigator get() {
    return provideScreenNavigator(module);
  }

  public static ScreenNavigatorFactory create(NavigationModule module) {
    return new ScreenNavigatorFactory(module);
  }

  public static ScreenNavigator provideScreenNavigator(NavigationModule instance) {
    return di.Preconditions.checkNotNull(instance.provideScreenNavigator());
  }
}
