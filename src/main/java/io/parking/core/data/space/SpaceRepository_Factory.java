/*
 * Builds SpaceRepository objects for Dagger from five providers: executors, the space DAO, the
 * space service, the query DAO and the ParkingDb database. The factory only stores the providers.
 * get resolves all five on each call and passes them through newInstance to the constructor, and
 * create is the static way to build the factory from providers.
 */
package io.parking.core.data.space;

import dagger.internal.Factory;

import io.parking.core.data.AppExecutors;
import io.parking.core.data.db.ParkingDb;
import io.parking.core.data.query.QueryDao;

import javax.inject.Provider;

public final class SpaceRepository_Factory implements Factory<SpaceRepository> {
  private final Provider<AppExecutors> appExecutorsProvider;

  private final Provider<SpaceDao> daoProvider;

  private final Provider<SpaceService> serviceProvider;

  private final Provider<QueryDao> queryDaoProvider;

  private final Provider<ParkingDb> dbProvider;

  public SpaceRepository_Factory(Provider<AppExecutors> appExecutorsProvider,
      Provider<SpaceDao> daoProvider, Provider<SpaceService> serviceProvider,
      Provider<QueryDao> queryDaoProvider, Provider<ParkingDb> dbProvider) {
    this.appExecutorsProvider = appExecutorsProvider;
    this.daoProvider = daoProvider;
    this.serviceProvider = serviceProvider;
    this.queryDaoProvider = queryDaoProvider;
    this.dbProvider = dbProvider;
  }

  @Override
  public SpaceRepository get() {
    // Every provider is resolved on every get. Whether the DAOs and the database handed to one
    // repository match those handed to another depends on how the providers themselves are scoped.
    return newInstance(appExecutorsProvider.get(), daoProvider.get(), serviceProvider.get(), queryDaoProvider.get(), dbProvider.get());
  }

  public static SpaceRepository_Factory create(Provider<AppExecutors> appExecutorsProvider,
      Provider<SpaceDao> daoProvider, Provider<SpaceService> serviceProvider,
      Provider<QueryDao> queryDaoProvider, Provider<ParkingDb> dbProvider) {
    return new SpaceRepository_Factory(appExecutorsProvider, daoProvider, serviceProvider, queryDaoProvider, dbProvider);
  }

  public static SpaceRepository newInstance(AppExecutors appExecutors, SpaceDao dao,
      SpaceService service, QueryDao queryDao, ParkingDb db) {
    // The parameter order executors, dao, service, queryDao, db must stay in step with the
    // argument order in get, since the two DAO types are easy to swap when editing.
    return new SpaceRepository(appExecutors, dao, service, queryDao, db);
  }
}
