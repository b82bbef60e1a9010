/*
 * Members injector for the checkout PaymentListController; its nested Builder is the
 * AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.checkout.payment.PaymentListController;

public interface CheckoutPaymentListControllerInjector extends AndroidInjector<PaymentListController> {

    interface Builder extends AndroidInjector.Factory<PaymentListController> {
    }
}
