package app.injection;

import dagger.android.DispatchingAndroidInjector;

import membersinjection.FieldInjector;

public final class FragmentInjector implements FieldInjector<InjectableFragment>  {
    /**
     * Writes the package-private field directly, so this class must stay in app.injection.
     */
    public static void injectMembers(InjectableFragment injectableFragment, DispatchingAndroidInjector<Object> dispatchingAndroidInjector) {
        injectableFragment.androidInjector = dispatchingAndroidInjector;
    }
}
