/*
 * Dagger MembersInjector for NearbyZonesFragment that writes the shared find-parking view model
 * and a ScreenNavigator into its fields. Each injectMembers call draws one fresh value from each
 * provider and routes it through a static helper. The helpers can also be used directly with
 * existing instances. The fragment shares the view model with the other find-parking screens only
 * if the provider hands out the same instance.
 */
package findparking;

import dagger.MembersInjector;

import javax.inject.Provider;

import navigation.ScreenNavigator;

public final class NearbyZonesFragmentInjector implements MembersInjector<NearbyZonesFragment> {
    private final Provider<FindParkingSharedViewModel> findParkingViewModelProvider;

    private final Provider<ScreenNavigator> screenNavigatorProvider;

    public NearbyZonesFragmentInjector(Provider<FindParkingSharedViewModel> findParkingViewModelProvider,
            Provider<ScreenNavigator> screenNavigatorProvider) {
        this.findParkingViewModelProvider = findParkingViewModelProvider;
        this.screenNavigatorProvider = screenNavigatorProvider;
    }

    public static MembersInjector<NearbyZonesFragment> create(Provider<FindParkingSharedViewModel> findParkingViewModelProvider,
            Provider<ScreenNavigator> screenNavigatorProvider) {
        return new NearbyZonesFragmentInjector(findParkingViewModelProvider, screenNavigatorProvider);
    }

    @Override
    public void injectMembers(NearbyZonesFragment instance) {
        injectFindParkingViewModel(instance, findParkingViewModelProvider.get());
        // The two injections run in fixed order: view model first, navigator second.
        injectMainNavigationEventHandler(instance, screenNavigatorProvider.get());
    }

    public static void injectFindParkingViewModel(NearbyZonesFragment instance, FindParkingSharedViewModel findParkingViewModel) {
        instance.findParkingViewModel = findParkingViewModel;
    }

    public static void injectMainNavigationEventHandler(NearbyZonesFragment instance, ScreenNavigator screenNavigator) {
        // The field receiving the navigator is named mainNavigationEventHandler, not
        // screenNavigator.
        instance.mainNavigationEventHandler = screenNavigator;
    }
}
