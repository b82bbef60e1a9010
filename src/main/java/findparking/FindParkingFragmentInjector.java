/*
 * Dagger MembersInjector that fills two fields on a FindParkingFragment: the shared find-parking
 * view model and a ScreenNavigator. injectMembers takes one value from each provider per call and
 * writes it through a static helper. The helpers can also be called directly with ready-made
 * values. Whether several fragments get the same view model instance depends only on what the
 * provider returns.
 */
package findparking;

import dagger.MembersInjector;

import javax.inject.Provider;

import navigation.ScreenNavigator;

public final class FindParkingFragmentInjector implements MembersInjector<FindParkingFragment> {
    private final Provider<FindParkingSharedViewModel> findParkingViewModelProvider;

    private final Provider<ScreenNavigator> screenNavigatorProvider;

    public FindParkingFragmentInjector(Provider<FindParkingSharedViewModel> findParkingViewModelProvider,
            Provider<ScreenNavigator> screenNavigatorProvider) {
        this.findParkingViewModelProvider = findParkingViewModelProvider;
        this.screenNavigatorProvider = screenNavigatorProvider;
    }

    public static MembersInjector<FindParkingFragment> create(Provider<FindParkingSharedViewModel> findParkingViewModelProvider,
            Provider<ScreenNavigator> screenNavigatorProvider) {
        return new FindParkingFragmentInjector(findParkingViewModelProvider, screenNavigatorProvider);
    }

    @Override
    public void injectMembers(FindParkingFragment instance) {
        injectFindParkingViewModel(instance, findParkingViewModelProvider.get());
        // The view model is fetched and set before the navigator.
        injectMainNavigationEventHandler(instance, screenNavigatorProvider.get());
    }

    public static void injectFindParkingViewModel(FindParkingFragment instance, FindParkingSharedViewModel findParkingViewModel) {
        instance.findParkingViewModel = findParkingViewModel;
    }

    public static void injectMainNavigationEventHandler(FindParkingFragment instance, ScreenNavigator screenNavigator) {
        // The navigator is stored in the field named mainNavigationEventHandler, so the fragment
        // reads it under that name.
        instance.mainNavigationEventHandler = screenNavigator;
    }
}
