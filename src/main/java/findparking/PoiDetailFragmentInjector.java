package findparking;

import membersinjection.FieldInjector;

import navigation.ScreenNavigator;

/**
 * Writes the fragment's fields directly, so those fields must stay non-private and in package
 * findparking.
 */
public final class PoiDetailFragmentInjector implements FieldInjector<PoiDetailFragment> {
    public static void injectFirstDependency(PoiDetailFragment instance, FindParkingSharedViewModel findParkingViewModel) {
        instance.findParkingViewModel = findParkingViewModel;
    }

    public static void injectSecondDependency(PoiDetailFragment instance, ScreenNavigator screenNavigator) {
        instance.mapController = screenNavigator;
    }
}
