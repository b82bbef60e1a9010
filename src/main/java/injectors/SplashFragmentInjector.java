/*
 * Members injector for SplashFragment; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import io.parking.core.ui.scenes.splash.SplashFragment;

public interface SplashFragmentInjector extends AndroidInjector<SplashFragment> {

    interface Builder extends AndroidInjector.Factory<SplashFragment> {
    }
}
