package injectors;

import dagger.android.AndroidInjector;

import rate.RateScreen;

/**
 * Members injector for RateScreen; its Builder is the AndroidInjector factory.
 */
public interface RateInjector extends AndroidInjector<RateScreen> {

    interface Builder extends AndroidInjector.Factory<RateScreen> {
    }
}
