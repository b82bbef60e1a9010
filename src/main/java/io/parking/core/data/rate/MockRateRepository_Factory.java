/*
 * Supplies MockRateRepository objects, which need no dependencies: get and newInstance both build
 * a new one on each call, and create always hands back one shared factory.
 */
package io.parking.core.data.rate;

import dagger.internal.Factory;

public final class MockRateRepository_Factory implements Factory<MockRateRepository> {
  @Override
  public MockRateRepository get() {
    return newInstance();
  }

  public static MockRateRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MockRateRepository newInstance() {
    return new MockRateRepository();
  }

  /**
   * The nested holder builds the shared factory only when create first reads INSTANCE, because the
   * JVM initializes a class lazily.
   */
  private static final class InstanceHolder {
    private static final MockRateRepository_Factory INSTANCE = new MockRateRepository_Factory();
  }
}
