package findparking;

import membersinjection.FieldInjector;

import navigation.ScreenNavigator;

/**
 * Writes the fragment's fields directly, so those fields must stay non-private and in package
 * findparking.
 */
public final class NearbyZonesFragmentInjector implements FieldInjector<NearbyZonesFragment> {
    public static void injectFirstDependency(NearbyZonesFragment instance, FindParkingSharedViewModel findParkingViewModel) {
        instance.findParkingViewModel = findParkingViewModel;
    }

    public static void injectSecondDependency(NearbyZonesFragment instance, ScreenNavigator screenNavigator) {
        instance.analyticsTracker = screenNavigator;
    }
}
