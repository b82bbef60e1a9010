/*
 * Members injector for ConfirmPaymentController; its nested Builder is the AndroidInjector factory
 * for it.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.checkout.payment.ConfirmPaymentController;

public interface ConfirmPaymentControllerInjector extends AndroidInjector<ConfirmPaymentController> {

    interface Builder extends AndroidInjector.Factory<ConfirmPaymentController> {
    }
}
