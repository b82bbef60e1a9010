/*
 * Members injector for DefaultOnBoardingScreen; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import login.DefaultOnBoardingScreen;

public interface DefaultOnBoardingScreenInjector extends AndroidInjector<DefaultOnBoardingScreen> {

    interface Builder extends AndroidInjector.Factory<DefaultOnBoardingScreen> {
    }
}
