/*
 * Members injector for WalletCurrencyController; its nested Builder is the AndroidInjector
 * factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import currency.WalletCurrencyController;

public interface WalletCurrencyControllerInjector extends AndroidInjector<WalletCurrencyController> {

    interface Builder extends AndroidInjector.Factory<WalletCurrencyController> {
    }
}
