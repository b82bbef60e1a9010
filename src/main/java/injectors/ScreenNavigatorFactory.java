/*
 * Dagger factory that gets a ScreenNavigator from NavigationModule.provideScreenNavigator on every
 * get call and caches nothing itself; checkNotNull makes a null result from the module throw
 * rather than being returned.
 */
package injectors;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import navigation.ScreenNavigator;

public final class ScreenNavigatorFactory implements Factory<ScreenNavigator> {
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
    return Preconditions.checkNotNull(instance.provideScreenNavigator());
  }
}
