package findparking;

import membersinjection.FieldInjector;

import navigation.ScreenNavigator;

/**
 * Writes the fragment's fields directly, so those fields must stay non-private and in package
 * findparking.
 */
public final class FindParkingFragmentInjector implements FieldInjector<FindParkingFragment> {
    public static void injectFirstDependency(FindParkingFragment instance, FindParkingSharedViewModel findParkingViewModel) {
        instance.findParkingViewModel = findParkingViewModel;
    }

    public static void injectSecondDependency(FindParkingFragment instance, ScreenNavigator screenNavigator) {
        instance.mainNavigationEventHandler = screenNavigator;
    }
}
