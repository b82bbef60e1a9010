package injectors;

import dagger.android.AndroidInjector;

import rate.AddTimeFragment;

/**
 * Members injector for AddTimeFragment; its Builder is the AndroidInjector factory.
 */
public interface RateInjector extends AndroidInjector<AddTimeFragment> {

    interface Builder extends AndroidInjector.Factory<AddTimeFragment> {
    }
}
