/*
 * Produces SessionManager objects by reading an AppExecutors, a SessionService and a SessionDao
 * from their providers when get runs, and handing them to the constructor in that order. The
 * providers sit in final fields that only the constructor sets, so a factory always resolves the
 * same three sources. newInstance lets callers build straight from ready objects, and create is
 * the static way to wrap providers.
 */
package io.parking.core.data.session;

import dagger.internal.Factory;

import io.parking.core.data.AppExecutors;

import javax.inject.Provider;

public final class SessionManager_Factory implements Factory<SessionManager> {
  private final Provider<AppExecutors> appExecutorsProvider;

  private final Provider<SessionService> serviceProvider;

  private final Provider<SessionDao> daoProvider;

  public SessionManager_Factory(Provider<AppExecutors> appExecutorsProvider,
      Provider<SessionService> serviceProvider, Provider<SessionDao> daoProvider) {
    this.appExecutorsProvider = appExecutorsProvider;
    this.serviceProvider = serviceProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public SessionManager get() {
    return newInstance(appExecutorsProvider.get(), serviceProvider.get(), daoProvider.get());
  }

  public static SessionManager_Factory create(Provider<AppExecutors> appExecutorsProvider,
      Provider<SessionService> serviceProvider, Provider<SessionDao> daoProvider) {
    return new SessionManager_Factory(appExecutorsProvider, serviceProvider, daoProvider);
  }

  public static SessionManager newInstance(AppExecutors appExecutors, SessionService service,
      SessionDao dao) {
    return new SessionManager(appExecutors, service, dao);
  }
}
