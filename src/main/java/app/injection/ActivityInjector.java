/*
 * Sets the dispatching Android injector on an InjectableActivity as a Dagger MembersInjector.
 * injectMembers takes one value from the provider on each call and passes it to the static helper.
 * The helper writes the package-private field that the activity's androidInjector() returns.
 */
package app.injection;

import dagger.android.DispatchingAndroidInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActivityInjector implements MembersInjector<InjectableActivity> {
    private final Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider;

    public ActivityInjector(Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
        this.androidInjectorProvider = androidInjectorProvider;
    }

    public static MembersInjector<InjectableActivity> create(Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
        return new ActivityInjector(androidInjectorProvider);
    }

    @Override
    public void injectMembers(InjectableActivity instance) {
        injectMembers(instance, androidInjectorProvider.get());
    }

    public static void injectMembers(InjectableActivity instance, DispatchingAndroidInjector<Object> dispatchingAndroidInjector) {
        // A direct field write works only because both classes share the app.injection package; a
        // second call replaces the earlier injector.
        instance.androidInjector = dispatchingAndroidInjector;
    }
}
