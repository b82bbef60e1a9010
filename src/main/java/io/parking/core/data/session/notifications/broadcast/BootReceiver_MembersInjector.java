/*
 * Fills the sharedPreferences field of a BootReceiver that already exists. injectMembers reads one
 * SharedPreferences from the provider and passes it to the static injectSharedPreferences, which
 * writes the field directly.
 */
package io.parking.core.data.session.notifications.broadcast;

import android.content.SharedPreferences;

import dagger.MembersInjector;

public final class BootReceiver_MembersInjector implements MembersInjector<BootReceiver> {
  private final javax.inject.Provider<SharedPreferences> sharedPreferencesProvider;

  public BootReceiver_MembersInjector(javax.inject.Provider<SharedPreferences> sharedPreferencesProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  public static MembersInjector<BootReceiver> create(
      javax.inject.Provider<SharedPreferences> sharedPreferencesProvider) {
    return new BootReceiver_MembersInjector(sharedPreferencesProvider);
  }

  @Override
  public void injectMembers(BootReceiver instance) {
    // The provider is read on each injection, so every receiver instance gets whatever the
    // provider returns at that moment.
    injectSharedPreferences(instance, sharedPreferencesProvider.get());
  }

  public static void injectSharedPreferences(BootReceiver instance,
      SharedPreferences sharedPreferences) {
    // Assigning the field directly needs it to be visible from this package, so the field cannot
    // be private.
    instance.sharedPreferences = sharedPreferences;
  }
}
