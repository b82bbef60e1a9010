/*
 * Creates SessionRepository objects for Dagger from five providers: executors, the session DAO,
 * the session service, a SessionManager and an Android Context. Nothing is resolved while the
 * factory is built. Each get asks every provider once and passes the results through newInstance
 * to the constructor, and create is the static entry point that wraps the providers.
 */
package io.parking.core.data.session;

import android.content.Context;

import dagger.internal.Factory;

import io.parking.core.data.AppExecutors;

import javax.inject.Provider;

public final class SessionRepository_Factory implements Factory<SessionRepository> {
  private final Provider<AppExecutors> appExecutorsProvider;

  private final Provider<SessionDao> daoProvider;

  private final Provider<SessionService> serviceProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<Context> contextProvider;

  public SessionRepository_Factory(Provider<AppExecutors> appExecutorsProvider,
      Provider<SessionDao> daoProvider, Provider<SessionService> serviceProvider,
      Provider<SessionManager> sessionManagerProvider, Provider<Context> contextProvider) {
    this.appExecutorsProvider = appExecutorsProvider;
    this.daoProvider = daoProvider;
    this.serviceProvider = serviceProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SessionRepository get() {
    // The argument order must match newInstance: executors, dao, service, manager, context. This
    // differs from SessionManager_Factory, which takes executors, service, dao, so the two must
    // not be copied between each other.
    return newInstance(appExecutorsProvider.get(), daoProvider.get(), serviceProvider.get(), sessionManagerProvider.get(), contextProvider.get());
  }

  public static SessionRepository_Factory create(Provider<AppExecutors> appExecutorsProvider,
      Provider<SessionDao> daoProvider, Provider<SessionService> serviceProvider,
      Provider<SessionManager> sessionManagerProvider, Provider<Context> contextProvider) {
    return new SessionRepository_Factory(appExecutorsProvider, daoProvider, serviceProvider, sessionManagerProvider, contextProvider);
  }

  public static SessionRepository newInstance(AppExecutors appExecutors, SessionDao dao,
      SessionService service, SessionManager sessionManager, Context context) {
    return new SessionRepository(appExecutors, dao, service, sessionManager, context);
  }
}
