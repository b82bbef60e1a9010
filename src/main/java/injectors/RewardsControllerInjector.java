package injectors;

import dagger.android.AndroidInjector;

import rewards.RewardsController;

/**
 * Members injector for RewardsController; its Builder is the AndroidInjector factory.
 */
public interface RewardsControllerInjector extends AndroidInjector<RewardsController> {

    interface Builder extends AndroidInjector.Factory<RewardsController> {
    }
}
