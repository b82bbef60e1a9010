/*
 * Dagger MembersInjector for ZoneDetailBottomSheet that assigns the shared find-parking view model
 * and a ScreenNavigator. injectMembers fetches one value from each provider on every call and
 * writes it through a static helper. Those public helpers let the two fields be set directly
 * without providers. Any later call replaces both references, because each field is a plain
 * assignment.
 */
package findparking;

import dagger.MembersInjector;

import javax.inject.Provider;

import navigation.ScreenNavigator;

public final class ZoneDetailBottomSheetInjector implements MembersInjector<ZoneDetailBottomSheet> {
    private final Provider<FindParkingSharedViewModel> findParkingViewModelProvider;

    private final Provider<ScreenNavigator> screenNavigatorProvider;

    public ZoneDetailBottomSheetInjector(Provider<FindParkingSharedViewModel> findParkingViewModelProvider,
            Provider<ScreenNavigator> screenNavigatorProvider) {
        this.findParkingViewModelProvider = findParkingViewModelProvider;
        this.screenNavigatorProvider = screenNavigatorProvider;
    }

    public static MembersInjector<ZoneDetailBottomSheet> create(Provider<FindParkingSharedViewModel> findParkingViewModelProvider,
            Provider<ScreenNavigator> screenNavigatorProvider) {
        return new ZoneDetailBottomSheetInjector(findParkingViewModelProvider, screenNavigatorProvider);
    }

    @Override
    public void injectMembers(ZoneDetailBottomSheet instance) {
        injectFindParkingViewModel(instance, findParkingViewModelProvider.get());
        // The view model is in place before the navigator provider is called.
        injectMainNavigationEventHandler(instance, screenNavigatorProvider.get());
    }

    public static void injectFindParkingViewModel(ZoneDetailBottomSheet instance, FindParkingSharedViewModel findParkingViewModel) {
        instance.findParkingViewModel = findParkingViewModel;
    }

    public static void injectMainNavigationEventHandler(ZoneDetailBottomSheet instance, ScreenNavigator screenNavigator) {
        // The navigator goes into mainNavigationEventHandler, which is how the bottom sheet refers
        // to it.
        instance.mainNavigationEventHandler = screenNavigator;
    }
}
