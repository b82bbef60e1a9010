/*
 * Members injector for PaymentDetailsFragment; its nested Builder is the AndroidInjector factory
 * for it.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.wallet.onboarding.PaymentDetailsFragment;

public interface PaymentDetailsFragmentInjector extends AndroidInjector<PaymentDetailsFragment> {

    interface Builder extends AndroidInjector.Factory<PaymentDetailsFragment> {
    }
}
