package io.parking.core.data.space;

import hc.d_2;

import io.parking.core.data.AppExecutors;
import io.parking.core.data.db.ParkingDb;
import io.parking.core.data.query.QueryDao;

import vg.a_2;

public final class SpaceRepository_Factory implements d_2<SpaceRepository> {
  private final a_2<AppExecutors> appExecutorsProvider;

  private final a_2<SpaceDao> daoProvider;

  private final a_2<SpaceService> serviceProvider;

  private final a_2<QueryDao> queryDaoProvider;

  private final a_2<ParkingDb> dbProvider;

  /**
   * Stores five providers; none is resolved until get().
   */
  public SpaceRepository_Factory(a_2<AppExecutors> appExecutorsProvider,
      a_2<SpaceDao> daoProvider, a_2<SpaceService> serviceProvider,
      a_2<QueryDao> queryDaoProvider, a_2<ParkingDb> dbProvider) {
    this.appExecutorsProvider = appExecutorsProvider;
    this.daoProvider = daoProvider;
    this.serviceProvider = serviceProvider;
    this.queryDaoProvider = queryDaoProvider;
    this.dbProvider = dbProvider;
  }

  @Override
  public SpaceRepository get() {
    // Every call resolves all five providers and builds a new SpaceRepository.
    return newInstance(appExecutorsProvider.get(), daoProvider.get(), serviceProvider.get(), queryDaoProvider.get(), dbProvider.get());
  }

  public static SpaceRepository_Factory create(a_2<AppExecutors> appExecutorsProvider,
      a_2<SpaceDao> daoProvider, a_2<SpaceService> serviceProvider,
      a_2<QueryDao> queryDaoProvider, a_2<ParkingDb> dbProvider) {
    return new SpaceRepository_Factory(appExecutorsProvider, daoProvider, serviceProvider, queryDaoProvider, dbProvider);
  }

  /**
   * The parameter order (executors, dao, service, queryDao, db) must match the SpaceRepository
   * constructor. SpaceDao and QueryDao are different types, but keep the order aligned when adding
   * a parameter.
   */
  public static SpaceRepository newInstance(AppExecutors appExecutors, SpaceDao dao,
      SpaceService service, QueryDao queryDao, ParkingDb db) {
    return new SpaceRepository(appExecutors, dao, service, queryDao, db);
  }
}
