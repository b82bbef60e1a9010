package findparking;

import membersinjection.FieldInjector;

import navigation.ScreenNavigator;

/**
 * Writes the bottom sheet's fields directly, so those fields must stay non-private and in package
 * findparking.
 */
public final class NearbyZonesBottomSheetFragmentInjector implements FieldInjector<NearbyZonesBottomSheetFragment> {
    public static void injectFirstDependency(NearbyZonesBottomSheetFragment instance, FindParkingSharedViewModel viewModel) {
        instance.viewModel = viewModel;
    }

    public static void injectSecondDependency(NearbyZonesBottomSheetFragment instance, ScreenNavigator screenNavigator) {
        instance.mainNavigationEventHandler = screenNavigator;
    }
}
