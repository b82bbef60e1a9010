package injectors;

import dagger.android.AndroidInjector;

import login.LoginScreen;

/**
 * Members injector for LoginScreen; its Builder is the AndroidInjector factory.
 */
public interface LoginInjector extends AndroidInjector<LoginScreen> {

    interface Builder extends AndroidInjector.Factory<LoginScreen> {
    }
}
