/*
 * Members injector for WalletPaymentFragment; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.ui.payment.WalletPaymentFragment;

public interface WalletPaymentFragmentInjector extends AndroidInjector<WalletPaymentFragment> {

    interface Builder extends AndroidInjector.Factory<WalletPaymentFragment> {
    }
}
