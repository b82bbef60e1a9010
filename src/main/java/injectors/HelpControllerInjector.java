package injectors;

import dagger.android.AndroidInjector;

import support.SupportFragment;

/**
 * Members injector for SupportFragment; its Builder is the AndroidInjector factory.
 */
public interface HelpControllerInjector extends AndroidInjector<SupportFragment> {

    interface Builder extends AndroidInjector.Factory<SupportFragment> {
    }
}
