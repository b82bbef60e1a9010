/*
 * Members injector for OnBoardingActivity; its nested Builder is the AndroidInjector factory for
 * it.
 */
package injectors;

import dagger.android.AndroidInjector;

import io.parking.core.ui.activities.onboarding.OnBoardingActivity;

public interface OnBoardingActivityInjector extends AndroidInjector<OnBoardingActivity> {

    interface Builder extends AndroidInjector.Factory<OnBoardingActivity> {
    }
}
