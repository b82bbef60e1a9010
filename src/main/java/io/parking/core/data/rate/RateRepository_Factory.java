package io.parking.core.data.rate;

import hc.d_2;

import io.parking.core.data.AppExecutors;

import vg.a_2;

public final class RateRepository_Factory implements d_2<RateRepository> {
  private final a_2<RateService> rateServiceProvider;

  private final a_2<AppExecutors> appExecutorsProvider;

  /**
   * Stores providers rather than instances, so nothing is resolved until get() runs.
   */
  public RateRepository_Factory(a_2<RateService> rateServiceProvider,
      a_2<AppExecutors> appExecutorsProvider) {
    this.rateServiceProvider = rateServiceProvider;
    this.appExecutorsProvider = appExecutorsProvider;
  }

  @Override
  public RateRepository get() {
    // Both providers are read on every call, so each get() builds a separate RateRepository.
    return newInstance(rateServiceProvider.get(), appExecutorsProvider.get());
  }

  public static RateRepository_Factory create(a_2<RateService> rateServiceProvider,
      a_2<AppExecutors> appExecutorsProvider) {
    return new RateRepository_Factory(rateServiceProvider, appExecutorsProvider);
  }

  public static RateRepository newInstance(RateService rateService, AppExecutors appExecutors) {
    return new RateRepository(rateService, appExecutors);
  }
}
