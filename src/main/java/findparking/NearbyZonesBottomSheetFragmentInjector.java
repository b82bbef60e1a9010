/*
 * Dagger MembersInjector for NearbyZonesBottomSheetFragment that sets the shared find-parking view
 * model and a ScreenNavigator. injectMembers pulls one value from each provider on every call and
 * writes it through the matching static helper. The helpers are public so the same fields can be
 * set without providers. Both fields are plain writes, so injecting again replaces both
 * references.
 */
package findparking;

import dagger.MembersInjector;

import javax.inject.Provider;

import navigation.ScreenNavigator;

public final class NearbyZonesBottomSheetFragmentInjector implements MembersInjector<NearbyZonesBottomSheetFragment> {
    private final Provider<FindParkingSharedViewModel> findParkingViewModelProvider;

    private final Provider<ScreenNavigator> screenNavigatorProvider;

    public NearbyZonesBottomSheetFragmentInjector(Provider<FindParkingSharedViewModel> findParkingViewModelProvider,
            Provider<ScreenNavigator> screenNavigatorProvider) {
        this.findParkingViewModelProvider = findParkingViewModelProvider;
        this.screenNavigatorProvider = screenNavigatorProvider;
    }

    public static MembersInjector<NearbyZonesBottomSheetFragment> create(Provider<FindParkingSharedViewModel> findParkingViewModelProvider,
            Provider<ScreenNavigator> screenNavigatorProvider) {
        return new NearbyZonesBottomSheetFragmentInjector(findParkingViewModelProvider, screenNavigatorProvider);
    }

    @Override
    public void injectMembers(NearbyZonesBottomSheetFragment instance) {
        injectFindParkingViewModel(instance, findParkingViewModelProvider.get());
        // The navigator is fetched only after the view model has been written.
        injectMainNavigationEventHandler(instance, screenNavigatorProvider.get());
    }

    public static void injectFindParkingViewModel(NearbyZonesBottomSheetFragment instance, FindParkingSharedViewModel viewModel) {
        instance.findParkingViewModel = viewModel;
    }

    public static void injectMainNavigationEventHandler(NearbyZonesBottomSheetFragment instance, ScreenNavigator screenNavigator) {
        // The ScreenNavigator arrives in the field mainNavigationEventHandler; the sheet uses it
        // under that name.
        instance.mainNavigationEventHandler = screenNavigator;
    }
}
