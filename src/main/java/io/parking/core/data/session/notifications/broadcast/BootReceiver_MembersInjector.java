package io.parking.core.data.session.notifications.broadcast;

import android.content.SharedPreferences;

import ec.a_2;

/**
 * Sets the sharedPreferences field on a BootReceiver that already exists. The receiver is created
 * before this injector runs.
 */
public final class BootReceiver_MembersInjector implements a_2<BootReceiver> {
  private final vg.a_2<SharedPreferences> sharedPreferencesProvider;

  public BootReceiver_MembersInjector(vg.a_2<SharedPreferences> sharedPreferencesProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  public static a_2<BootReceiver> create(
      vg.a_2<SharedPreferences> sharedPreferencesProvider) {
    return new BootReceiver_MembersInjector(sharedPreferencesProvider);
  }

  @Override
  public void injectMembers(BootReceiver instance) {
    injectSharedPreferences(instance, sharedPreferencesProvider.get());
  }

  public static void injectSharedPreferences(BootReceiver instance,
      SharedPreferences sharedPreferences) {
    // This assigns the field directly, so BootReceiver must keep it visible to this package.
    instance.sharedPreferences = sharedPreferences;
  }
}
