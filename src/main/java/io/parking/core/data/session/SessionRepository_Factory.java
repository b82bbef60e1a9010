package io.parking.core.data.session;

import android.content.Context;

import hc.d_2;

import io.parking.core.data.AppExecutors;

import vg.a_2;

public final class SessionRepository_Factory implements d_2<SessionRepository> {
  private final a_2<AppExecutors> appExecutorsProvider;

  private final a_2<SessionDao> daoProvider;

  private final a_2<SessionService> serviceProvider;

  private final a_2<SessionManager> sessionManagerProvider;

  private final a_2<Context> contextProvider;

  /**
   * The parameter order here is executors, dao, service, manager, context. That differs from
   * SessionManager_Factory, where service precedes dao, so check the order when wiring by
   * position.
   */
  public SessionRepository_Factory(a_2<AppExecutors> appExecutorsProvider,
      a_2<SessionDao> daoProvider, a_2<SessionService> serviceProvider,
      a_2<SessionManager> sessionManagerProvider, a_2<Context> contextProvider) {
    this.appExecutorsProvider = appExecutorsProvider;
    this.daoProvider = daoProvider;
    this.serviceProvider = serviceProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SessionRepository get() {
    // All five providers are resolved on each call. Whether the SessionManager passed in is shared
    // with other objects depends on its provider, not on this factory.
    return newInstance(appExecutorsProvider.get(), daoProvider.get(), serviceProvider.get(), sessionManagerProvider.get(), contextProvider.get());
  }

  public static SessionRepository_Factory create(a_2<AppExecutors> appExecutorsProvider,
      a_2<SessionDao> daoProvider, a_2<SessionService> serviceProvider,
      a_2<SessionManager> sessionManagerProvider, a_2<Context> contextProvider) {
    return new SessionRepository_Factory(appExecutorsProvider, daoProvider, serviceProvider, sessionManagerProvider, contextProvider);
  }

  /**
   * Arguments go to the constructor in the same order as they are declared here.
   */
  public static SessionRepository newInstance(AppExecutors appExecutors, SessionDao dao,
      SessionService service, SessionManager sessionManager, Context context) {
    return new SessionRepository(appExecutors, dao, service, sessionManager, context);
  }
}
