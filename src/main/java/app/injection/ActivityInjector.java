package app.injection;

import dagger.android.DispatchingAndroidInjector;

import membersinjection.FieldInjector;

public final class ActivityInjector implements FieldInjector<InjectableActivity> {
    /**
     * Writes the package-private field directly, so this class must stay in app.injection.
     */
    public static void injectMembers(InjectableActivity instance, DispatchingAndroidInjector<Object> dispatchingAndroidInjector) {
        instance.androidInjector = dispatchingAndroidInjector;
    }
}
