/*
 * Members injector for SplashActivity; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import io.parking.core.ui.activities.SplashActivity;

public interface SplashActivityInjector extends AndroidInjector<SplashActivity> {

    interface Builder extends AndroidInjector.Factory<SplashActivity> {
    }
}
