/*
 * Dagger factory that gets an AuthNavigator from NavigationModule.provideAuthNavigator on every
 * get call and caches nothing itself; checkNotNull makes a null result from the module throw
 * instead of being returned.
 */
package injectors;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import login.AuthNavigator;

public final class AuthNavigatorFactory implements Factory<AuthNavigator> {
  private final NavigationModule module;

  public AuthNavigatorFactory(NavigationModule module) {
    this.module = module;
  }

  @Override
  public AuthNavigator get() {
    return provideAuthNavigator(module);
  }

  public static AuthNavigatorFactory create(NavigationModule module) {
    return new AuthNavigatorFactory(module);
  }

  public static AuthNavigator provideAuthNavigator(NavigationModule instance) {
    return Preconditions.checkNotNull(instance.provideAuthNavigator());
  }
}
