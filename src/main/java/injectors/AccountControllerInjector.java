/*
 * Members injector for AccountController; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import account.AccountController;

public interface AccountControllerInjector extends AndroidInjector<AccountController> {

    interface Builder extends AndroidInjector.Factory<AccountController> {
    }
}
