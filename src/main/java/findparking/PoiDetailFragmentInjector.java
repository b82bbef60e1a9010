/*
 * Dagger MembersInjector for PoiDetailFragment that sets the shared find-parking view model and a
 * ScreenNavigator on it. injectMembers gets one value from each provider per call and assigns it
 * through the static helpers. The helpers accept ready values, so the fields can be set without
 * providers. Repeat calls overwrite both fields with whatever the providers return next.
 */
package findparking;

import dagger.MembersInjector;

import javax.inject.Provider;

import navigation.ScreenNavigator;

public final class PoiDetailFragmentInjector implements MembersInjector<PoiDetailFragment> {
    private final Provider<FindParkingSharedViewModel> findParkingViewModelProvider;

    private final Provider<ScreenNavigator> screenNavigatorProvider;

    public PoiDetailFragmentInjector(Provider<FindParkingSharedViewModel> findParkingViewModelProvider,
            Provider<ScreenNavigator> screenNavigatorProvider) {
        this.findParkingViewModelProvider = findParkingViewModelProvider;
        this.screenNavigatorProvider = screenNavigatorProvider;
    }

    public static MembersInjector<PoiDetailFragment> create(Provider<FindParkingSharedViewModel> findParkingViewModelProvider,
            Provider<ScreenNavigator> screenNavigatorProvider) {
        return new PoiDetailFragmentInjector(findParkingViewModelProvider, screenNavigatorProvider);
    }

    @Override
    public void injectMembers(PoiDetailFragment instance) {
        injectFindParkingViewModel(instance, findParkingViewModelProvider.get());
        // Runs after the view model is assigned, so the navigator provider is asked second.
        injectMainNavigationEventHandler(instance, screenNavigatorProvider.get());
    }

    public static void injectFindParkingViewModel(PoiDetailFragment instance, FindParkingSharedViewModel findParkingViewModel) {
        instance.findParkingViewModel = findParkingViewModel;
    }

    public static void injectMainNavigationEventHandler(PoiDetailFragment instance, ScreenNavigator screenNavigator) {
        // The navigator is kept in mainNavigationEventHandler, the name the fragment uses for it.
        instance.mainNavigationEventHandler = screenNavigator;
    }
}
