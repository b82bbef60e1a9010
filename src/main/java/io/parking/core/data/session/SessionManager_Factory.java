package io.parking.core.data.session;

import hc.d_2;

import io.parking.core.data.AppExecutors;

import vg.a_2;

public final class SessionManager_Factory implements d_2<SessionManager> {
  private final a_2<AppExecutors> appExecutorsProvider;

  private final a_2<SessionService> serviceProvider;

  private final a_2<SessionDao> daoProvider;

  /**
   * Stores providers only; no dependency is resolved while this factory is being built.
   */
  public SessionManager_Factory(a_2<AppExecutors> appExecutorsProvider,
      a_2<SessionService> serviceProvider, a_2<SessionDao> daoProvider) {
    this.appExecutorsProvider = appExecutorsProvider;
    this.serviceProvider = serviceProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public SessionManager get() {
    // Providers are resolved in constructor order: executors, service, dao. Each get() yields a
    // new SessionManager.
    return newInstance(appExecutorsProvider.get(), serviceProvider.get(), daoProvider.get());
  }

  public static SessionManager_Factory create(a_2<AppExecutors> appExecutorsProvider,
      a_2<SessionService> serviceProvider, a_2<SessionDao> daoProvider) {
    return new SessionManager_Factory(appExecutorsProvider, serviceProvider, daoProvider);
  }

  /**
   * Lets a caller that already holds the three instances build a manager without providers.
   */
  public static SessionManager newInstance(AppExecutors appExecutors, SessionService service,
      SessionDao dao) {
    return new SessionManager(appExecutors, service, dao);
  }
}
