package injectors;

import dagger.android.AndroidInjector;

import login.PhoneEntryController;

/**
 * Members injector for PhoneEntryController; its Builder is the AndroidInjector factory.
 */
public interface LoginInjector extends AndroidInjector<PhoneEntryController> {

    interface Builder extends AndroidInjector.Factory<PhoneEntryController> {
    }
}
