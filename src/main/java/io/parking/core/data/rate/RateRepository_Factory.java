/*
 * Builds RateRepository objects for Dagger by taking a RateService and an AppExecutors from two
 * providers and passing them to the constructor. create wraps the providers in a new factory, and
 * newInstance lets a caller that already holds both objects skip the providers.
 */
package io.parking.core.data.rate;

import dagger.internal.Factory;

import io.parking.core.data.AppExecutors;

import javax.inject.Provider;

public final class RateRepository_Factory implements Factory<RateRepository> {
  private final Provider<RateService> rateServiceProvider;

  private final Provider<AppExecutors> appExecutorsProvider;

  public RateRepository_Factory(Provider<RateService> rateServiceProvider,
      Provider<AppExecutors> appExecutorsProvider) {
    this.rateServiceProvider = rateServiceProvider;
    this.appExecutorsProvider = appExecutorsProvider;
  }

  @Override
  public RateRepository get() {
    // Both providers are asked again on every get, so whether two repositories share a service or
    // executors depends on how those providers are bound.
    return newInstance(rateServiceProvider.get(), appExecutorsProvider.get());
  }

  public static RateRepository_Factory create(Provider<RateService> rateServiceProvider,
      Provider<AppExecutors> appExecutorsProvider) {
    return new RateRepository_Factory(rateServiceProvider, appExecutorsProvider);
  }

  public static RateRepository newInstance(RateService rateService, AppExecutors appExecutors) {
    return new RateRepository(rateService, appExecutors);
  }
}
