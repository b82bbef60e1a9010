/*
 * Sets the dispatching Android injector on an InjectableFragment as a Dagger MembersInjector.
 * injectMembers takes one value from the provider per call and hands it to the static helper. The
 * helper writes the package-private field that the fragment's androidInjector() returns to its
 * children.
 */
package app.injection;

import dagger.android.DispatchingAndroidInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FragmentInjector implements MembersInjector<InjectableFragment> {
    private final Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider;

    public FragmentInjector(Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
        this.androidInjectorProvider = androidInjectorProvider;
    }

    public static MembersInjector<InjectableFragment> create(Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
        return new FragmentInjector(androidInjectorProvider);
    }

    @Override
    public void injectMembers(InjectableFragment instance) {
        injectMembers(instance, androidInjectorProvider.get());
    }

    public static void injectMembers(InjectableFragment injectableFragment, DispatchingAndroidInjector<Object> dispatchingAndroidInjector) {
        // The non-final field is simply overwritten, so injecting twice keeps only the latest
        // injector.
        injectableFragment.androidInjector = dispatchingAndroidInjector;
    }
}
