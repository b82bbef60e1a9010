package findparking;

import membersinjection.FieldInjector;

import navigation.ScreenNavigator;

/**
 * Writes the bottom sheet's fields directly, so those fields must stay non-private and in package
 * findparking.
 */
public final class ZoneDetailBottomSheetInjector implements FieldInjector<ZoneDetailBottomSheet> {
    public static void injectFirstDependency(ZoneDetailBottomSheet instance, FindParkingSharedViewModel findParkingViewModel) {
        instance.findParkingViewModel = findParkingViewModel;
    }

    public static void injectSecondDependency(ZoneDetailBottomSheet instance, ScreenNavigator zoneNavigator) {
        instance.zoneNavigator = zoneNavigator;
    }
}
