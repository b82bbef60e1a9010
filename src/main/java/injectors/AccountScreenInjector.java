/*
 * Members injector for AccountScreen; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import account.AccountScreen;

public interface AccountScreenInjector extends AndroidInjector<AccountScreen> {

    interface Builder extends AndroidInjector.Factory<AccountScreen> {
    }
}
